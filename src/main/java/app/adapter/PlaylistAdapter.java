/*
 * Lists playlists with an avatar, up to three complexity icons, a pod count and a rate. A tap may
 * report up to two events through LinkOpener, one built from eventPrefix and one from the
 * playlist's own open event. It then starts ExploreJourneyActivity with the playlist and, when the
 * banners list is non-empty, that list too. Banners are never shown in the rows; they are only
 * carried to the next screen, and the same list goes with every playlist.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.base.base.Playlist;
import com.garvodex.base.utils.UiUtils;
import com.solsanor.garvodex.ExploreJourneyActivity;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.LinkOpener;

import app.resources.DrawableIds;

import java.io.Serializable;
import java.util.List;

import app.resources.LayoutIds;
import app.resources2.ResourceIds;

public class PlaylistAdapter extends RecyclerView.Adapter {
    /**
     * Raw list; each element is cast to Playlist in bindPlaylist.
     */
    private final List playlists;
    Context context;
    /**
     * Cast to Serializable when put into the intent, so the list object must be serializable at
     * run time or the cast throws ClassCastException.
     */
    private final List banners;
    private final String eventPrefix;
    /**
     * When true the playlist id is appended to the prefix, so prefix "pl_" and id 42 give "pl_42";
     * when false every playlist reports the bare prefix.
     */
    private final boolean appendId;

    public PlaylistAdapter(Context context, List playlists, List banners, String eventPrefix,boolean appendId) {
        this.playlists = playlists;
        this.context = context;
        this.banners = banners;
        this.eventPrefix = eventPrefix;
        this.appendId = appendId;
    }

    static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView avatarImage;
        TextView podsText;
        TextView rateText;
        ImageView level1Image;
        ImageView level2Image;
        ImageView level3Image;

        PlaylistViewHolder(@NonNull View v) {
            super(v);
            avatarImage = v.findViewById(ResourceIds.coverImage);
            podsText = v.findViewById(ResourceIds.podCountText);
            rateText = v.findViewById(ResourceIds.rateText);
            level1Image = v.findViewById(ResourceIds.levelOneImage);
            level2Image = v.findViewById(ResourceIds.levelTwoImage);
            level3Image = v.findViewById(ResourceIds.levelThreeImage);
        }
    }
    private void openPlaylist(Playlist playlist,View v) {
        // A null playlist makes the tap do nothing.
        if (playlist != null) {
            if (eventPrefix != null && !eventPrefix.isEmpty()) {
                String event = appendId ?eventPrefix + playlist.getId() :eventPrefix ;
                LinkOpener.openLink(context, event,"");
            }
            // The open event must be non-null; an empty one only skips this second LinkOpener
            // call.
            if (!playlist.getOpenEvent().isEmpty()) {
                LinkOpener.openLink(context, playlist.getOpenEvent(),"");
            }

            Intent intent = new Intent(v.getContext(), ExploreJourneyActivity.class);
            intent.putExtra("playlist", playlist);
            // The banners list must be non-null; when it is empty no "banners" extra is added at
            // all, so the next screen finds it absent instead of empty.
            if (!banners.isEmpty()) {
                intent.putExtra("banners", (Serializable) banners);
            }
            context.startActivity(intent);
        }
    }
    public void bindPlaylist(PlaylistViewHolder holder, int position) {
        Playlist playlist = (Playlist) playlists.get(position);

        // A null or empty avatar skips loading, so no image request is made for this row.
        if (playlist != null && playlist.getAvatar() != null && !playlist.getAvatar().isEmpty()) {
            // Same extension test as the categories: a case-sensitive ".svg" uses the URI loader,
            // and an avatar with no dot uses the plain image loader.
            if(playlist.getAvatar().endsWith(".svg")){
                AppUtils.loadImageUri(holder.avatarImage, playlist.getAvatar());
            }else{
                AppUtils.loadImage(holder.avatarImage, playlist.getAvatar());

            }
        }

        // One filled level icon per complexity step, up to three. All three start empty, so a
        // recycled row never keeps an earlier playlist's filled icons.
        holder.level1Image.setImageResource(DrawableIds.complexityEmpty);
        holder.level2Image.setImageResource(DrawableIds.complexityEmpty);
        holder.level3Image.setImageResource(DrawableIds.complexityEmpty);
        if (playlist != null && playlist.getComplexity() != null && !playlist.getComplexity().isEmpty()) {
            // Complexity must be a decimal integer string or parseInt throws
            // NumberFormatException. For example "2" fills icons one and two and leaves three
            // empty, "5" fills all three, and "0" or a negative value leaves all three empty.
            int complexity = Integer.parseInt(playlist.getComplexity());
            if (complexity > 0) {
                holder.level1Image.setImageResource(DrawableIds.complexityIcon);
                if (complexity >= 2) {
                    holder.level2Image.setImageResource(DrawableIds.complexityIcon);
                }
                if (complexity >= 3) {
                    holder.level3Image.setImageResource(DrawableIds.complexityIcon);
                }
            }
        }


        // A playlist with no pods shows a blank pod count and also a blank rate, whatever its rate
        // is. Its pod list must be non-null.
        if (playlist != null&& !playlist.getPods().isEmpty()) {
            // The count comes from the pod list's size, so 3 pods give "3", which then goes
            // through toPersianDigits; the rate follows the same path.
            holder.podsText.setText(new UiUtils().toPersianDigits(String.valueOf(playlist.getPods().size())));
            holder.rateText.setText(new UiUtils().toPersianDigits(String.valueOf(playlist.getRate())));
        } else {
            holder.podsText.setText("");
            holder.rateText.setText("");
        }

        // The listener captures this position's playlist, which may be null; openPlaylist then
        // does nothing.
        holder.itemView.setOnClickListener(v -> openPlaylist(playlist, v));
    }
    @NonNull
    @Override
    public PlaylistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.layoutPlaylist, parent, false);
        return new PlaylistViewHolder(v);

    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, giving zero rows.
        return playlists != null ? playlists.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindPlaylist((PlaylistViewHolder) holder, position);
    }
}
