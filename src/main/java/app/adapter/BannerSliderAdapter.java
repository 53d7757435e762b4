/*
 * Fills an auto-image slider with home banners. setBanners swaps in a new list and asks the slider
 * to redraw, getCount reports that list's size, and each page is bound from the banner at its
 * position. Binding picks one of two image views by the banner's file type and loads the remote
 * image into it. It then sets a tap handler that calls LinkOpener with the banner's related event
 * and opens the link path, either as an in-app deep link or in BrowserActivity. The list starts
 * empty, so the slider has no pages until setBanners is called.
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

import app.resources.DrawableIds;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

import com.smarteist.autoimageslider.SliderViewAdapter;

import app.resources.LayoutIds;
import app.resources2.ResourceIds;

/**
 * Adapter for the banner slider.
 */
public class BannerSliderAdapter extends SliderViewAdapter<BannerSliderAdapter.BannerViewHolder> {

    /**
     * Held by reference and indexed directly by page position; setBanners replaces it as a whole.
     */
    private List<HomeBanner> banners = new ArrayList<>();
    private Context context;

    public BannerSliderAdapter(Context context) {
        this.context = context;
    }

    @Override
    public BannerViewHolder onCreateViewHolder(ViewGroup parent) {
        // Inflated with a null parent, so the layout root's own layout_* attributes are not
        // applied from a parent here.
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.layoutBanner, null);
        return new BannerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BannerViewHolder viewHolder, int position) {
      bindBanner(viewHolder,position);
    }

    public void bindBanner(BannerViewHolder holder, int position) {
        // Pages are reused, so every bind first resets to the GIF view with a placeholder image;
        // only the ".svg" branch switches to the plain image view.
        holder.image.setVisibility(View.GONE);
        holder.gifImage.setVisibility(View.VISIBLE);

        holder.image.setImageResource(DrawableIds.placeholderImage);
        holder.gifImage.setImageResource(DrawableIds.placeholderImage);
        final HomeBanner banner = banners.get(position);
        String remoteImageUrl = banner.getImageLink();
        // contentEquals matches exactly, so ".GIF" or "gif" fall through to the last branch, which
        // still loads into the GIF view through loadImage.
        if (banner.getFileType().contentEquals(".gif")) {
            AppUtils.loadGif(holder.gifImage, remoteImageUrl);

        } else if (banner.getFileType().contentEquals(".svg")) {
            holder.image.setVisibility(View.VISIBLE);
            holder.gifImage.setVisibility(View.GONE);
            AppUtils.loadImageUri(holder.image, remoteImageUrl);
        } else {
            AppUtils.loadImage(holder.gifImage, remoteImageUrl);
        }

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // A null or empty link path makes the tap do nothing at all, not even the
                    // LinkOpener call.
                    if (banner.getLinkPath() != null && banner.getLinkPath().length() > 0) {
                        LinkOpener.openLink(v.getContext(), banner.getRelatedEvent(),"");
                        // Only the exact text "Internal" opens a deep link; every other link type
                        // opens the path as a "url" extra in BrowserActivity.
                        if (banner.getLinkType().contentEquals("Internal")) {
                            AppUtils.openDeepLink(context, banner.getLinkPath());
                        } else {
                            Intent intent = new Intent(context, BrowserActivity.class);
                            intent.putExtra("url", banner.getLinkPath());
                            v.getContext().startActivity(intent);
                        }
                    }
                } catch (Exception ex) {
                    // Any exception thrown while handling the tap is written to the file logger
                    // and goes no further, so the tap simply has no effect.
                    new FileLogger().logError(ex.getMessage(),"DiscoverSliderAdapter", ex);
                }
            }
        });
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    public void setBanners(List<HomeBanner> banners) {
        this.banners = banners;
        notifyDataSetChanged();
    }

    /**
     * Keeps both image views because bindBanner shows exactly one of them per page, plus the root
     * view that receives taps.
     */
    class BannerViewHolder extends SliderViewAdapter.ViewHolder {

        View root;
        AppCompatImageView image;
        GifImageView gifImage;

        public BannerViewHolder(View itemView) {
            super(itemView);
            gifImage = itemView.findViewById(ResourceIds.gifImage);
            image = itemView.findViewById(ResourceIds.bannerImage);

            root = itemView;
        }
    }
}
