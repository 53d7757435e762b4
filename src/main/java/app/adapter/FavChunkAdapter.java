/*
 * Shows favourite lesson chunks in a RecyclerView, one row per ChunkFav and its Lesson.
 * onCreateViewHolder inflates a row, ChunkViewHolder finds its views once, and onBindViewHolder
 * hands the holder to bindChunk, which decides whether the row is locked and what a click does. A
 * row is open when the lesson type is "free" or UserManager grants lesson permission. Otherwise
 * the lock overlay shows, and a click leads to the login dialog or to PlansActivity depending on
 * whether the user is logged out. Click handlers write shared static state on LessoneActivity,
 * AppConfig.accessor and BillingPlans before opening another screen.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.garvodex.base.model.ChunkFav;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.DialogHelper;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.MediaPlaybackHelper;
import com.garvodex.base.utils.UserManager;
import com.garvodex.purchase.activities.PlansActivity;
import com.solsanor.garvodex.LessoneActivity;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

import app.billing.BillingPlans;
import app.database.LessonProgressStore;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

public class FavChunkAdapter extends RecyclerView.Adapter {
    /**
     * List of ChunkFav items; getItemCount treats null as empty.
     */
    private List items;
    Context context;

    public FavChunkAdapter(Context c,List items) {
        this.items = items;
        this.context = c;
    }

    /**
     * Every path through the try and the catch sets both the lock overlay visibility and a click
     * listener, so a recycled holder never keeps the previous row's lock state or action.
     */
    public void bindChunk(ChunkViewHolder holder, int pos) {
        ChunkFav item = (ChunkFav) items.get(pos);
        Lesson lesson = item.getLesson();
        // Opacity is restored to full on every bind; locking is shown through the overlay, not
        // through alpha.
        holder.container.setAlpha(1);

        try{
            // The free label depends only on the type being exactly "free", not on the user's
            // permission.
            if(lesson.getType().contentEquals("free")){
                holder.freeLabel.setVisibility(View.VISIBLE);
            }else{
                holder.freeLabel.setVisibility(View.GONE);
            }
            // Open path: a click resets the last lesson in MediaPlaybackHelper, then stores this
            // chunk's id and turns on auto scroll in LessoneActivity's static fields before
            // openLesson runs, so both values are already set when it does.
            if(lesson.getType().contentEquals("free") || (new UserManager()).hasEslLessonPermission(context)) {
                //no needed lock
                holder.lockOverlay.setVisibility(View.GONE);
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new MediaPlaybackHelper().resetLastLesson(v.getContext());
                        LessoneActivity.currentChunkNumber = item.getIdChunk();
                        LessoneActivity.autoScrollEnabled = true;
                        AppUtils.openLesson(v.getContext(),lesson);
                    }
                });
            }else{
                // Locked path for every type other than "free" when permission is missing:
                // logged-out users get the login dialog, and logged-in users get PlansActivity
                // after the lesson and chunk id are stored.
                if(!lesson.getType().contentEquals("not_ready")){
                    //allow user to subscribe and view lesson
                    if(new UserManager().isLoggedOut(context)){
                        holder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new DialogHelper().showLoginDialog(v.getContext());
                            }
                        });
                    }else {
                        holder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppConfig.accessor.setLesson(lesson);
                                (new MediaPlaybackHelper()).resetLastLesson(v.getContext());
                                LessoneActivity.currentChunkNumber = item.getIdChunk();
                                // The bazaar flag on the shared BillingPlans instance is cleared
                                // each time this row routes to the plan screen.
                                BillingPlans.instance.setBazaarFlag(false);
                                v.getContext().startActivity(new Intent(v.getContext(), PlansActivity.class));
                            }
                        });
                    }
                    holder.lockOverlay.setVisibility(View.VISIBLE);
                }else{
                    // A "not_ready" lesson gets the lock overlay and the same login or plans
                    // routing as other locked lessons.
                    if(new UserManager().isLoggedOut(context)){
                        holder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new DialogHelper().showLoginDialog(v.getContext());
                            }
                        });
                    }else{
                        holder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                (new MediaPlaybackHelper()).resetLastLesson(v.getContext());
                                AppConfig.accessor.setLesson(lesson);
                                LessoneActivity.currentChunkNumber = item.getIdChunk();
                                BillingPlans.instance.setBazaarFlag(false);
                                v.getContext().startActivity(new Intent(v.getContext(), PlansActivity.class));
                            }
                        });
                    }
                    holder.lockOverlay.setVisibility(View.VISIBLE);
                }

            }

        }catch(Exception ex){
            // Any exception above, for example a null lesson type reaching contentEquals, falls
            // back to the locked behaviour: the same login or plans routing, overlay shown and
            // free label hidden.
            new FileLogger().logError(ex.getMessage(),"FavChunkAdapter",ex);
            //map to locked portion
            if(new UserManager().isLoggedOut(context)){
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new DialogHelper().showLoginDialog(v.getContext());
                    }
                });
            }else{
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        (new MediaPlaybackHelper()).resetLastLesson(v.getContext());
                        AppConfig.accessor.setLesson(lesson);
                        LessoneActivity.currentChunkNumber = item.getIdChunk();
                        BillingPlans.instance.setBazaarFlag(false);
                        v.getContext().startActivity(new Intent(v.getContext(), PlansActivity.class));
                    }
                });
            }
            holder.lockOverlay.setVisibility(View.VISIBLE);
            holder.freeLabel.setVisibility(View.GONE);

        }

        // The title view shows the chunk text, not the lesson title.
        holder.title.setText(item.getChunk());

        try {
            AppUtils.loadCachedJpg(holder.image, Classes.getImageUrl(lesson.getNumber()), lesson.getNumber());
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(),"FavChunkAdapter",e);
        }
        // Progress is looked up per lesson, not per chunk; a result of 0 or below hides the bar,
        // and any positive value is shown as is.
        int percent = new LessonProgressStore().getProgressPercent(context,lesson);
        if(percent > 0){
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(percent);
        }else{
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Caches a row's views, found once when the row is inflated; title is bound to the description
     * text view id.
     */
    static class ChunkViewHolder extends RecyclerView.ViewHolder {
        RoundCornerProgressBar progressBar;
        RoundedImageView image;
        LinearLayout container;
        RelativeLayout lockOverlay;
        TextView freeLabel;
        TextView title;

        ChunkViewHolder(View itemView) {
            super(itemView);
            progressBar = (RoundCornerProgressBar) itemView.findViewById(ResourceIds.lessonProgress);
            container = (LinearLayout) itemView.findViewById(ResourceIds.itemContainer);
            image = (RoundedImageView) itemView.findViewById(ResourceIds.lessonImage);
            lockOverlay = (RelativeLayout)itemView.findViewById(ResourceIds.lockLayout);
            freeLabel = (TextView)itemView.findViewById(ResourceIds.freeLabel);
            title = (TextView)itemView.findViewById(ResourceIds.descriptionText);
        }
    }

    @Override
    public FavChunkAdapter.ChunkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent for layout parameters but without attaching, since RecyclerView
        // attaches rows itself.
        return new FavChunkAdapter.ChunkViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.favChunkLayout, parent, false));
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only ChunkViewHolder instances.
        FavChunkAdapter.ChunkViewHolder vh = (FavChunkAdapter.ChunkViewHolder) holder;
        bindChunk(vh, position );
    }


}
