/*
 * Supplies banner pages to an auto image slider. Each HomeBanner's file type decides which of two
 * image views shows its picture, and its click action reports through LinkOpener and then opens
 * the banner's link. onCreateViewHolder builds the holders, and onBindViewHolder passes each one
 * to bindBanner. Both list mutators notify the slider after changing the list.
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

/**
 * Slider of home banners. The list starts empty and is filled through addBanner or setItems.
 */
public class HomeSliderAdapter extends SliderViewAdapter {
    private Context context;
    private List banners = new ArrayList<>();

    public HomeSliderAdapter(Context c){
        this.context = c;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public void onBindViewHolder(SliderViewAdapter.ViewHolder viewHolder, int position) {
        bindBanner((HomeBannerViewHolder)viewHolder, position);
    }

    public void addBanner(HomeBanner b){
        banners.add(b);
        notifyDataSetChanged();
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the slider until
     * setItems is called again.
     */
    public void setItems(List items){
        banners = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public void bindBanner(HomeBannerViewHolder holder,int position){
        // Each bind first restores the default, with the gif view shown, the plain view hidden and
        // the placeholder in both, so a reused holder does not keep the previous banner's picture
        // or visibility.
        holder.image.setVisibility(View.GONE);
        holder.gifImage.setVisibility(View.VISIBLE);

        holder.image.setImageResource(DrawableIds.bannerPlaceholder);
        holder.gifImage.setImageResource(DrawableIds.bannerPlaceholder);
        HomeBanner homeBannerItem = (HomeBanner) banners.get(position);
        String imageLink = homeBannerItem.getImageLink();
        // ".gif" loads into the gif view; ".svg" swaps visibility and loads a URI into the plain
        // view; any other type goes through loadImage into the gif view.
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
               // Any exception in the click path, such as a null link type, is only logged, so a
               // faulty banner does nothing on click.
               try {
                   // A null or empty link path makes the click do nothing. Otherwise
                   // LinkOpener.openLink is called twice, first with a fixed banner name and then
                   // with the banner's related event. After that, "Internal" links open through a
                   // deep link and all others start BrowserActivity with the path as the "url"
                   // extra.
                   if (homeBannerItem.getLinkPath() != null && homeBannerItem.getLinkPath().length() > 0) {
                       LinkOpener.openLink(v.getContext(), "avc_nhome_banner", "");
                       LinkOpener.openLink(v.getContext(), homeBannerItem.getRelatedEvent(), "");
                       if (homeBannerItem.getLinkType().contentEquals("Internal")) {
                           AppUtils.openDeepLink(HomeSliderAdapter.this.context, homeBannerItem.getLinkPath());
                       } else {
                           Intent i = new Intent(HomeSliderAdapter.this.context, BrowserActivity.class);
                           i.putExtra("url", homeBannerItem.getLinkPath());
                           v.getContext().startActivity(i);
                       }
                   }
               }catch (Exception e){
                   new FileLogger().logError(e.getMessage(),"HomeSliderAdapter",e);
               }
            }
        });

    }

    @Override
    public HomeBannerViewHolder onCreateViewHolder(ViewGroup parent) {
        // Inflated with no parent, so the layout's root layout parameters are not resolved against
        // the slider.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.homeBannerLayout, null);
        return new HomeBannerViewHolder(inflate);
    }

    class HomeBannerViewHolder extends SliderViewAdapter.ViewHolder {
        /**
         * The whole page view, used as the click target.
         */
        View root;
        GifImageView gifImage;
        AppCompatImageView image;

        public HomeBannerViewHolder(View itemView) {
            super(itemView);
            gifImage = (GifImageView)itemView.findViewById(ResourceIds.bannerGifImage);
            image = (AppCompatImageView) itemView.findViewById(ResourceIds.bannerImage);
            this.root = itemView;

        }
    }
}
