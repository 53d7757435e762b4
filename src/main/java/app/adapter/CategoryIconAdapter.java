/*
 * Shows categories as rows with a name and an icon, casting each raw list element to Category at
 * bind time. A tap calls LinkOpener with the category's own event when it is non-empty, then
 * always with the fixed "avc_discover_caticon" event. It then starts MainActivity with the
 * category under "cat", the same extra key CategoryAdapter uses.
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
import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.base.model.Category;
import com.solsanor.garvodex.MainActivity;
import com.solsanor.utils.AppUtils;
import com.solsanor.utils.LinkOpener;

import java.util.List;

import app.resources.LayoutIds;
import app.resources2.ResourceIds;

public class CategoryIconAdapter extends RecyclerView.Adapter {
    private final List categories;
    Context context;

    public CategoryIconAdapter(Context context, List categories) {
        this.categories = categories;
        this.context = context;
    }

    static class CategoryIconViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView iconImage;

        CategoryIconViewHolder(@NonNull View v) {
            super(v);
            nameText = v.findViewById(ResourceIds.nameText);
            iconImage = v.findViewById(ResourceIds.iconImage);
        }
    }
    private void openCategory(Category category, View v) {
        // No null check here, so each element must be a non-null Category whose event is non-null.
        if (category.getEvent().length() > 0) {
            LinkOpener.openLink(context, category.getEvent(),"");
        }
        // Sent on every tap, after the category's own event if that was sent.
        LinkOpener.openLink(context, "avc_discover_caticon","");

        Intent intent = new Intent(v.getContext(), MainActivity.class);
        intent.putExtra("cat", category);
        context.startActivity(intent);
    }
    public void bindCategoryIcon(CategoryIconViewHolder holder, int position) {
        Category category = (Category) categories.get(position);

        // The icon always goes through plain loadImage; unlike the avatar adapters there is no
        // ".svg" branch.
        AppUtils.loadImage(holder.iconImage, category.getIcon());

        // Set on every bind, so a recycled row always shows this category's name.
        holder.nameText.setText(category.getName());

        holder.itemView.setOnClickListener(v -> openCategory(category, v));
    }
    @NonNull
    @Override
    public CategoryIconViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.layoutCategoryIcon, parent, false);
        return new CategoryIconViewHolder(v);

    }
    @Override
    public int getItemCount() {
        // A null list is treated as empty, giving zero rows.
        return categories != null ? categories.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindCategoryIcon((CategoryIconViewHolder) holder, position);
    }
}
