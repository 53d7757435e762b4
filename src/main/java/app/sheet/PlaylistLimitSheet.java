/*
 * Shows a bottom sheet whose single card opens PlansActivity; it takes no callback and reports
 * nothing back to the caller.
 */
package app.sheet;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import com.garvodex.purchase.activities.PlansActivity;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.solsanor.utils.LinkOpener;

import app.resources.LayoutIds;
import app.resources2.ResourceIds;
import app.resources.StyleIds;

public class PlaylistLimitSheet extends BottomSheetDialogFragment {

    private CardView plansCard;

    /**
     * Starts PlansActivity first, then calls LinkOpener.openLink with the plans key; this handler
     * doesn't dismiss the sheet.
     */
    private void onPlansClick(View view) {
        Intent i = new Intent(view.getContext(), PlansActivity.class);
        startActivity(i);
        LinkOpener.openLink(view.getContext(), "avc_playlistlimit_plans", "");
    }

    @Override
    public void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(
            STYLE_NORMAL, StyleIds.bottomSheetTheme
        );
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        @androidx.annotation.Nullable ViewGroup container,
        @androidx.annotation.Nullable Bundle savedInstanceState
    ) {
        View v = inflater.inflate(
            LayoutIds.playlistLimitSheet,
            container,
            false
        );

        // Kept in a field because onViewCreated attaches the listener after onCreateView returns.
        plansCard = v.findViewById(ResourceIds.plansCard);

        return v;
    }

    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        plansCard.setOnClickListener(this::onPlansClick);

        // The inflated layout's parent is the container the bottom-sheet dialog wraps it in;
        // clearing its color leaves only the layout's own background visible. getView() is
        // non-null here because onCreateView has returned a view.
        View bottomSheet = (View) (this.getView().getParent());
        bottomSheet.setBackgroundColor(Color.TRANSPARENT);
    }
}
