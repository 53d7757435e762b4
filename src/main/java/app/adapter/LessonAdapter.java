/*
 * Lists lessons with a thumbnail, an HTML-stripped title and a category. The thumbnail path is
 * built by AppConfig from the lesson number and passed to UiUtils.loadNumberedImage along with
 * that number. A tap may first report an event built from eventPrefix through LinkOpener, and then
 * hands the lesson to LessonManager.openLesson.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.LessonManager;
import com.garvodex.base.utils.TextHelper;
import com.garvodex.base.utils.UiUtils;
import com.solsanor.utils.LinkOpener;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

import app.resources.LayoutIds;
import app.resources2.ResourceIds;

public class LessonAdapter extends RecyclerView.Adapter {
    private final List lessons;
    Context context;
    /**
     * A null or empty prefix means taps report no event and only open the lesson.
     */
    private final String eventPrefix;

    /**
     * When true the lesson number is appended to the prefix, so prefix "lesson_" and number 7 give
     * "lesson_7"; when false every lesson reports the bare prefix.
     */
    private final boolean appendNumber ;


    public LessonAdapter(Context context, List lessons,String eventPrefix,boolean appendNumber) {
        this.lessons = lessons;
        this.context = context;
        this.eventPrefix = eventPrefix;
        this.appendNumber = appendNumber;
    }

    static class LessonViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView categoryText;
        RoundedImageView thumbnail;

        LessonViewHolder(@NonNull View v) {
            super(v);
            titleText = v.findViewById(ResourceIds.titleText);
            categoryText = v.findViewById(ResourceIds.categoryText);
            thumbnail = v.findViewById(ResourceIds.coverImage);
        }
    }
    private void openLesson(Lesson lesson,View v) {
        if(eventPrefix != null &&eventPrefix.length() >0){

            // String concatenation works for any number type, so no conversion is needed before
            // appending.
            String event =appendNumber? eventPrefix+lesson.getNumber() :eventPrefix ;
            LinkOpener.openLink(v.getContext(), event,"");
        }
        // The lesson opens whether or not an event was reported.
        new LessonManager().openLesson(v.getContext(), lesson);

    }
    public void bindLesson(LessonViewHolder holder, int position) {
        Lesson lesson = (Lesson) lessons.get(position);
        // A fresh AppConfig is built on every bind and used only to derive the image path for this
        // lesson's number.
        AppConfig conf = new AppConfig(context);
        String image = conf.buildImagePath(context,lesson.getNumber());
        new UiUtils().loadNumberedImage(context,holder.thumbnail,image,lesson.getNumber());

        // The title may carry HTML markup; it is stripped to plain text before display, while the
        // category is shown as given.
        holder.titleText.setText(new TextHelper().stripHtml(lesson.getTitle()));
        holder.categoryText.setText(lesson.getCategory());
        holder.itemView.setOnClickListener(v ->openLesson(lesson, v));
    }
    @NonNull
    @Override
    public LessonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.layoutLesson, parent, false);
        return new LessonViewHolder(v);

    }
    @Override
    public int getItemCount() {
        return lessons != null ? lessons.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindLesson((LessonViewHolder) holder, position);
    }
}
