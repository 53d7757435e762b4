/*
 * Shows a bottom sheet with four option rows, each mapped to one MoreMenuListener method. The
 * caller passes firstSelected to say which of the last two options is current, and onViewCreated
 * dims that row to half opacity before attaching the listeners. Without a listener, as after
 * system re-creation with the no-arg constructor, the sheet closes itself and no row is wired.
 */
package app.sheet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.resources.LayoutIds;
import app.resources2.ResourceIds;
import listeners.MoreMenuListener;
import app.resources.StyleIds;

public class ItemOptionsSheet extends BottomSheetDialogFragment {

    private final MoreMenuListener itemActions;

    /**
     * True dims the third row, the one calling onShowAll, and keeps the fourth at full opacity;
     * false does the reverse.
     */
    private final boolean firstSelected;

    public ItemOptionsSheet() {
        this(null, false);
    }

    public ItemOptionsSheet(MoreMenuListener itemActions, boolean firstSelected) {
        this.itemActions = itemActions;
        this.firstSelected = firstSelected;
    }

    /**
     * Every option handler follows the same order: dismiss first, then call the matching
     * MoreMenuListener method.
     */
    private void onOptionOneClick(View view) {
        dismiss();
        itemActions.onMarkAllRead();
    }

    private void onOptionTwoClick(View view) {
        dismiss();
        itemActions.onClearAll();
    }

    private void onOptionThreeClick(View view) {
        dismiss();
        itemActions.onShowAll();
    }

    private void onOptionFourClick(View view) {
        dismiss();
        itemActions.onShowUnread();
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
            LayoutIds.itemOptionsSheet,
            container,
            false
        );

        return v;
    }

    @Override
    public void onDismiss(@androidx.annotation.NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (itemActions == null) { dismiss(); return; }

        // The first two rows use the same ids as the rows in DeleteOptionsSheet, confirmLayout and
        // deleteLayout, here mapped to onMarkAllRead and onClearAll.
        LinearLayout optionOneButton = view.findViewById(ResourceIds.confirmLayout);
        LinearLayout optionTwoButton = view.findViewById(ResourceIds.deleteLayout);
        LinearLayout optionThreeButton = view.findViewById(ResourceIds.thirdOptionLayout);
        LinearLayout optionFourButton = view.findViewById(ResourceIds.fourthOptionLayout);

        // Dim whichever of the two toggle options is currently active
        if (firstSelected) {
            optionThreeButton.setAlpha(.5f);
            optionFourButton.setAlpha(1.0f);

        } else {
            optionThreeButton.setAlpha(1.0f);
            optionFourButton.setAlpha(.5f);
        }

        // Dimmed rows keep their listeners, so tapping the current option still dismisses and
        // calls its method.
        optionOneButton.setOnClickListener(this::onOptionOneClick);
        optionTwoButton.setOnClickListener(this::onOptionTwoClick);
        optionThreeButton.setOnClickListener(this::onOptionThreeClick);
        optionFourButton.setOnClickListener(this::onOptionFourClick);
    }
}
