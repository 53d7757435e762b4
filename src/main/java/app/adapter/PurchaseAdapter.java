/*
 * Lists purchase records, with two layouts chosen by whether the record's state string is empty.
 * With an empty state the row shows the amount, a date read as epoch seconds and the empty-state
 * background, and clears the detail text. With a state it shows the filled background, a date read
 * as a millisecond string, the amount, and a label followed by the record's data as detail text.
 * The authority and link are logged at debug level on every bind.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.base.model.Purchase;
import com.solsanor.classes.Classes;

import java.util.List;
import java.util.Locale;

import app.resources.DrawableIds;
import app.resources.StringIds;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import saman.zamani.persiandate.PersianDate;

public class PurchaseAdapter extends RecyclerView.Adapter {
    private List items;
    Context context;

    public PurchaseAdapter(Context context, List items) {
        this.items = items;
        this.context = context;
    }

    static class PurchaseViewHolder extends RecyclerView.ViewHolder {
        TextView amountText;
        TextView dateText;
        TextView detailText;
        RelativeLayout statusLayout;

        PurchaseViewHolder(@NonNull View v) {
            super(v);
            amountText = v.findViewById(ResourceIds.amountText);
            dateText = v.findViewById(ResourceIds.dateText);
            detailText = v.findViewById(ResourceIds.descriptionText);
            statusLayout = v.findViewById(ResourceIds.statusLayout);
        }
    }
    public void bindPurchase(PurchaseViewHolder holder,int position) {
        Purchase item = (Purchase) items.get(position);
        Log.d(Classes.T, item.getAuthority());
        Log.d(Classes.T, item.getLink());

        // The state must be non-null; any non-empty value, whatever its text, selects the filled
        // layout.
        if (item.getState().isEmpty()) {
            // Amount must be a decimal string that fits in an int, or Integer.valueOf throws.
            // Locale.ENGLISH gives comma grouping and ASCII digits on any device, so "1234567"
            // becomes "1,234,567" followed by the currency unit string.
            String amountTemp = String.format(Locale.ENGLISH, "%,d", Integer.valueOf(item.getAmount())) + context.getString(StringIds.currencyUnit);
            holder.amountText.setText(amountTemp);
            // PersianDate takes milliseconds, so the epoch seconds are scaled by 1000. The long
            // literal makes the product a long, so 90 becomes 90000 without int overflow for large
            // values.
            PersianDate pdate = new PersianDate(item.getDateEpoch() * 1000L);
            holder.dateText.setText(pdate.toString());
            holder.statusLayout.setBackgroundResource(DrawableIds.emptyStateBackground);
            holder.detailText.setText("");
        } else {
            holder.statusLayout.setBackgroundResource(DrawableIds.filledStateBackground);
            // Here the date is already in milliseconds and must be a decimal string, or parseLong
            // throws NumberFormatException.
            PersianDate pdate = new PersianDate(Long.parseLong(item.getDate()));
            holder.dateText.setText(pdate.toString());
            String amountTemp = String.format(Locale.ENGLISH, "%,d", Integer.valueOf(item.getAmount())) + context.getString(StringIds.currencyUnit);
            holder.amountText.setText(amountTemp);
            // getText returns a CharSequence; concatenating it makes plain text, so any styling in
            // the label resource is dropped.
            String details = context.getText(StringIds.labelPrefix) + " " + item.getData();
            holder.detailText.setText(details);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }
    @NonNull
    @Override
    public PurchaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.layoutPurchase, parent, false);
        return new PurchaseViewHolder(v);

    }
    @Override
    public int getItemCount() {
        // A null list is treated as empty, giving zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindPurchase((PurchaseViewHolder) holder, position);
    }
}
