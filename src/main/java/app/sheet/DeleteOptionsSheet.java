/*
 * Shows a bottom sheet with two rows whose taps dismiss the sheet and then call onMarkRead or
 * delete on the NotificationCallback given at construction. When the sheet was built without a
 * callback, as on system re-creation through the no-arg constructor, it dismisses itself in
 * onViewCreated before any row gets a listener.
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
import callbacks.NotificationCallback;
import app.resources.StyleIds;

public class DeleteOptionsSheet extends BottomSheetDialogFragment {

    private final NotificationCallback callback;

    public DeleteOptionsSheet() {
        this(null);
    }

    public DeleteOptionsSheet(NotificationCallback callback) {
        this.callback = callback;
    }

    /**
     * Dismisses before calling the callback, so the sheet is already closing while the callback's
     * work runs; onDeleteClick keeps the same order.
     */
    private void onConfirmClick(View view) {
        dismiss();
        callback.onMarkRead();
    }

    private void onDeleteClick(View view) {
        dismiss();
        callback.delete();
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
            LayoutIds.deleteOptionsSheet,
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
        if (callback == null) { dismiss(); return; }

        // The rows are looked up on the view passed in rather than kept in fields, since only the
        // listeners need them.
        LinearLayout confirmButton = view.findViewById(ResourceIds.confirmLayout);
        LinearLayout deleteButton = view.findViewById(ResourceIds.deleteLayout);

        confirmButton.setOnClickListener(this::onConfirmClick);
        deleteButton.setOnClickListener(this::onDeleteClick);
    }
}
