/*
 * Supplies banner pages to an auto image slider, using the lock banner layout and placeholder.
 * addBanner appends one banner at a time and notifies the slider. onBindViewHolder hands each
 * holder to bindBanner, which picks an image view by file type and sets a click that opens the
 * banner's link.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.garvodex.base.model.HomeBanner;
import com.garvodex.base.utils.FileLogger;
import com.solsanor.garvodex.BrowserActivity;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.LinkOpener;
import com.smarteist.autoimageslider.SliderViewAdapter;

import app.resources.DrawableIds;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

import app.resources.LayoutIds;
import app.resources2.ResourceIds;

public class LessonLockSliderAdapter extends SliderViewAdapter {
    private Context context;
    /**
     * Starts empty and only grows through addBanner; nothing here removes or replaces banners.
     */
    private List banners = new ArrayList<>();

    public LessonLockSliderAdapter(Context c){
        this.context = c;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public void onBindViewHolder(SliderViewAdapter.ViewHolder viewHolder, int position) {
        bindBanner((LessonLockBannerHolder)viewHolder, position);
    }

    public void addBanner(HomeBanner b){
        banners.add(b);
        notifyDataSetChanged();
    }

    /**
     * Before loading, the holder is reset to the gif view shown, the plain view hidden and the
     * placeholder in both, so a reused holder does not keep an earlier banner's state.
     */
    public void bindBanner(LessonLockBannerHolder holder, int position){
        holder.image.setVisibility(View.GONE);
        holder.gifImage.setVisibility(View.VISIBLE);

        holder.image.setImageResource(DrawableIds.lockBannerPlaceholder);
        holder.gifImage.setImageResource(DrawableIds.lockBannerPlaceholder);
        HomeBanner homeBannerItem = (HomeBanner) banners.get(position);
        String imageLink = homeBannerItem.getImageLink();
        // ".gif" loads into the gif view, ".svg" switches to the plain view and loads a URI, and
        // every other type goes through loadImage into the gif view.
        if(homeBannerItem.getFileType().contentEquals(".gif")){
            AppUtils.loadGif(holder.gifImage, imageLink);
        }else if(homeBannerItem.getFileType().contentEquals(".svg")){
            holder.image.setVisibility(View.VISIBLE);
            holder.gifImage.setVisibility(View.GONE);
            AppUtils.loadImageUri(holder.image, imageLink);
        } else{
            AppUtils.loadImage(holder.gifImage, imageLink);
        }

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors anywhere in the click path, such as a null link type, are only logged.
                try {
                    // A null or empty link path makes the click do nothing. Otherwise a single
                    // openLink call with the related event comes first. Then an "Internal" link
                    // opens as a deep link from the adapter's context, and anything else starts
                    // BrowserActivity with the path under "url".
                    if (homeBannerItem.getLinkPath() != null && homeBannerItem.getLinkPath().length() > 0) {
                        LinkOpener.openLink(v.getContext(), homeBannerItem.getRelatedEvent(), "");
                        if (homeBannerItem.getLinkType().contentEquals("Internal")) {
                            AppUtils.openDeepLink(LessonLockSliderAdapter.this.context, homeBannerItem.getLinkPath());
                        } else {
                            Intent i = new Intent(LessonLockSliderAdapter.this.context, BrowserActivity.class);
                            i.putExtra("url", homeBannerItem.getLinkPath());
                            v.getContext().startActivity(i);
                        }
                    }
                }catch (Exception e){
                    new FileLogger().logError(e.getMessage(),"LessonLockSliderAdapter",e);
                }
            }
        });




    }

    @Override
    public LessonLockBannerHolder onCreateViewHolder(ViewGroup parent) {
        // Inflated with no parent, so root layout parameters are not resolved against the slider.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.lessonLockBannerLayout, null);
        return new LessonLockBannerHolder(inflate);
    }

    class LessonLockBannerHolder extends SliderViewAdapter.ViewHolder {
        View root;
        GifImageView gifImage;
        AppCompatImageView image;

        public LessonLockBannerHolder(View itemView) {
            super(itemView);
            gifImage = (GifImageView)itemView.findViewById(ResourceIds.lockBannerGifImage);
            image = (AppCompatImageView) itemView.findViewById(ResourceIds.lockBannerImage);
            // The full page view is kept as the click target.
            this.root = itemView;

        }
    }
}
