/*
 * Shows categories as rows with a count and an avatar image. Each element of the raw list is cast
 * to Category at bind time. A tap calls LinkOpener with the category's event when it has one, then
 * starts MainActivity with the category under the "cat" extra.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.base.model.Category;
import com.solsanor.garvodex.MainActivity;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.LinkOpener;

import java.util.List;

import app.resources.LayoutIds;
import app.resources2.ResourceIds;

public class CategoryAdapter extends RecyclerView.Adapter {
    /**
     * Raw list; bindCategory casts each element to Category, so any other type throws
     * ClassCastException there.
     */
    private final List categories;
    Context context;

    public CategoryAdapter(Context context, List categories) {
        this.categories = categories;
        this.context = context;
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView avatarImage;
        TextView countText;

        CategoryViewHolder(@NonNull View v) {
            super(v);
            avatarImage = v.findViewById(ResourceIds.coverImage);
            countText = v.findViewById(ResourceIds.countText);
        }
    }
    private void openCategory(Category category,View v) {
        // An empty event skips only the LinkOpener call; MainActivity is still started.
        if (category != null && category.getEvent().length() > 0) {
            LinkOpener.openLink(context, category.getEvent(),"");
        }

        Intent intent = new Intent(v.getContext(), MainActivity.class);
        // The Category object itself goes into the intent, which compiles only because Category is
        // Serializable or Parcelable.
        intent.putExtra("cat", category);
        context.startActivity(intent);
    }
    public void bindCategory(CategoryViewHolder holder,int position) {
        // A null element skips all text and image setup below but still gets a click listener.
        Category category = (Category) categories.get(position);
        if (category != null) {
            // The count is shown as plain digits, so a count of 12 becomes "12".
            holder.countText.setText(String.valueOf(category.getCount()));
            category.getAvatar();
            // An empty avatar string skips loading, so no image request is made for this row.
            if(category.getAvatar().length()>0){
                // The extension is everything from the last dot: "a/b.svg" gives ".svg" and uses
                // the URI loader. The match is case-sensitive, and an avatar with no dot uses
                // the plain image loader.
                if(category.getAvatar().endsWith(".svg")){

                    AppUtils.loadImageUri(holder.avatarImage, category.getAvatar());
                }else{
                    AppUtils.loadImage(holder.avatarImage, category.getAvatar());

                }
            }
        }
        // The listener captures this position's category; binding the holder again replaces it.
        holder.itemView.setOnClickListener(v ->openCategory(category, v));
    }
    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.layoutCategory, parent, false);
        return new CategoryViewHolder(v);

    }
    @Override
    public int getItemCount() {
        // A null list is treated as empty, giving zero rows.
        return categories != null ? categories.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindCategory((CategoryViewHolder) holder, position);
    }
}
