/*
 * Shows purchase history rows, each with the amount plus a currency suffix, a Persian-calendar
 * date built from the purchase's epoch time, and an empty description. Tapping a row does nothing.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.base.model.Purchase;

import java.util.List;
import java.util.Locale;

import app.resources.LayoutIds;
import app.resources2.ResourceIds;
import app.resources.StringIds;

import saman.zamani.persiandate.PersianDate;

public class PurchaseAdapter2 extends RecyclerView.Adapter {
    Context context;
    private List purchases;

    public PurchaseAdapter2(Context context, List purchases) {
        this.purchases = purchases;
        this.context = context;
    }

    static class PurchaseViewHolder extends RecyclerView.ViewHolder {
        TextView amountText;
        TextView dateText;
        TextView descriptionText;

        PurchaseViewHolder(View purchaseView) {
            super(purchaseView);
            this.amountText = (TextView) purchaseView.findViewById(ResourceIds.purchaseAmount);
            this.dateText = (TextView) purchaseView.findViewById(ResourceIds.purchaseDate);
            this.descriptionText = (TextView) purchaseView.findViewById(ResourceIds.purchaseDescription);
        }

    }

    public void bindPurchase(PurchaseViewHolder purchaseVh, int i) {
        Purchase purchase = (Purchase) this.purchases.get(i);

        // Locale.ENGLISH with "%,d" gives comma grouping and ASCII digits whatever the device
        // locale. For example, 150000 becomes "150,000", followed directly by the currency string.
        purchaseVh.amountText.setText(String.format(Locale.ENGLISH, "%,d", new Object[]{Integer.valueOf(purchase.getAmount())}) + this.context.getString(StringIds.currencyUnit));

        // The stored epoch value is treated as seconds and scaled by 1000 to the milliseconds
        // PersianDate takes.
        PersianDate persianDate = new PersianDate(purchase.getDateEpoch() * 1000);
        purchaseVh.dateText.setText(persianDate.G() + "/" + persianDate.F() + "/" + persianDate.E());

        // Cleared explicitly because holders are recycled and could otherwise keep earlier text.
        purchaseVh.descriptionText.setText("");

        // The empty listener still marks the row clickable, but a tap triggers no action.
        purchaseVh.itemView.setOnClickListener(view -> {
        });
    }

    @NonNull
    @Override
    public PurchaseAdapter2.PurchaseViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View purchaseView = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.purchaseItem, viewGroup, false);
        return new PurchaseAdapter2.PurchaseViewHolder(purchaseView);
    }

    @Override
    public int getItemCount() {
        List list = this.purchases;
        // A null purchase list shows as zero rows.
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindPurchase((PurchaseViewHolder) holder, position);
    }
}
