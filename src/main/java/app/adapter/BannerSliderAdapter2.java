/*
 * Shows home banners in an image slider, one page per HomeBanner added through addBanner, and
 * opens each banner's link when it is tapped. onCreateViewHolder inflates a page that holds two
 * image views. bindBanner uses the GIF-capable view for most file types and the plain image view
 * only for ".svg". A tap with a non-empty link path goes either to AppUtils.openDeepLink or to
 * BrowserActivity, depending on the banner's link type.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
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

public class BannerSliderAdapter2 extends SliderViewAdapter {
    /**
     * Raw list of HomeBanner items in the order they were added. bindBanner casts each element
     * back to HomeBanner, so nothing else may be added here.
     */
    private List banners = new ArrayList();

    /**
     * Used for the deep link and for building the browser Intent. The browser activity itself is
     * started from the tapped view's context.
     */
    private Context context;

    public BannerSliderAdapter2(Context context) {
        this.context = context;
    }

    class BannerViewHolder extends SliderViewAdapter.ViewHolder {
        View container;

        GifImageView gifImage;
        AppCompatImageView svgImage;

        public BannerViewHolder(View view) {
            super(view);
            this.gifImage = (GifImageView) view.findViewById(ResourceIds.bannerGifImage);
            this.svgImage = (AppCompatImageView) view.findViewById(ResourceIds.bannerSvgImage);
            this.container = view;
        }
    }

    @Override
    public int getCount() {
        return this.banners.size();
    }

    @Override
    public void onBindViewHolder(SliderViewAdapter.ViewHolder holder, int position) {
        bindBanner((BannerViewHolder) holder, position);
    }

    public void addBanner(HomeBanner homeBanner) {
        this.banners.add(homeBanner);
        // Refreshes the slider so getCount, and with it the page count, includes the new banner.
        // Each call adds exactly one page.
        notifyDataSetChanged();
    }

    public void bindBanner(BannerViewHolder bannerViewHolder, int i) {
        // Pages are recycled, so both views are reset to the placeholder and the default
        // visibility before loading. Without this, a page last used for an SVG would keep showing
        // the old image in the wrong view until the new load finishes.
        bannerViewHolder.svgImage.setVisibility(View.GONE);
        bannerViewHolder.gifImage.setVisibility(View.VISIBLE);

        bannerViewHolder.svgImage.setImageResource(DrawableIds.placeholder); // SVG
        bannerViewHolder.gifImage.setImageResource(DrawableIds.placeholder); // GIF and others

        final HomeBanner homeBanner = (HomeBanner) banners.get(i);
        String imageLink = homeBanner.getImageLink();

        // File types are matched exactly, with the leading dot. For example, ".png" or ".jpg"
        // falls through to loadImage into the GIF view.
        if (homeBanner.getFileType().contentEquals(".gif")) {
            AppUtils.loadGif(bannerViewHolder.gifImage, imageLink);
        } else if (homeBanner.getFileType().contentEquals(".svg")) {
            bannerViewHolder.svgImage.setVisibility(View.VISIBLE);
            bannerViewHolder.gifImage.setVisibility(View.GONE);

            AppUtils.loadImageUri(bannerViewHolder.svgImage, imageLink);
        } else {
            AppUtils.loadImage(bannerViewHolder.gifImage, imageLink);
        }

        bannerViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                try {
                    homeBanner.getLinkPath();
                    // Banners with an empty link path ignore taps. For any other banner, openLink
                    // is called with the banner's related event before the destination is chosen,
                    // for internal and external links alike.
                    if (homeBanner.getLinkPath().length() > 0) {
                        LinkOpener.openLink(view.getContext(), homeBanner.getRelatedEvent(), "");
                        // For the "Internal" link type, the path is handed to openDeepLink and the
                        // method returns. Any other type passes the path as the "url" extra to
                        // BrowserActivity.
                        if (homeBanner.getLinkType().contentEquals("Internal")) {
                            AppUtils.openDeepLink(BannerSliderAdapter2.this.context, homeBanner.getLinkPath());
                            return;
                        }
                        Intent intent = new Intent(BannerSliderAdapter2.this.context, BrowserActivity.class);
                        intent.putExtra("url", homeBanner.getLinkPath());
                        view.getContext().startActivity(intent);
                    }
                } catch (Exception e) {
                    // Any exception during the tap, such as a null link field, is logged here and
                    // swallowed rather than crashing the slider.
                    new FileLogger().logError(e.getMessage(), "ProfileSliderAdapter", e);
                }
            }
        });
    }

    @Override
    public BannerViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        // The page is inflated without a parent, so the layout root's layout_* attributes are not
        // resolved against the slider's container.
        View bannerView = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.bannerItem, (ViewGroup) null);
        return new BannerViewHolder(bannerView);
    }
}
