/*
 * Shows one blank placeholder row per list item without reading the items; binding does nothing,
 * so only the number of items affects what appears.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.resources.LayoutIds;

public class PlaceholderAdapter extends RecyclerView.Adapter {
    /**
     * Only its size is used; the elements are never read.
     */
    private List items;
    Context context;

    public PlaceholderAdapter(Context context, List items) {
        this.items = items;
        this.context = context;
    }

    static class PlaceholderViewHolder extends RecyclerView.ViewHolder {

        PlaceholderViewHolder(@NonNull View v) {
            super(v);
        }
    }
    /**
     * Nothing to bind: each row is shown exactly as the placeholder layout inflates it.
     */
    public void bindPlaceholder(PlaceholderViewHolder holder,int position) {
    }
    @NonNull
    @Override
    public PlaceholderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.layoutPlaceholder, parent, false);
        return new PlaceholderViewHolder(v);

    }
    @Override
    public int getItemCount() {
        // A null list is treated as empty, giving zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindPlaceholder((PlaceholderViewHolder) holder, position);
    }
}
