/*
 * Shows a bottom sheet where the user edits a first name, a last name and a male/female choice,
 * prefilled from AppPreferences and written back on save. onCreateView binds the views into
 * fields, then onViewCreated fills them, highlights the stored gender and wires the click
 * handlers. The chosen gender lives in one AtomicReference created in onViewCreated and shared by
 * the save handler and both gender handlers, so a tap on a gender row is what save later reads.
 * The callback receives true after a save and false after a cancel, and the sheet dismisses itself
 * either way.
 */
package app.sheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvodex.base.utils.AppPreferences;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.solsanor.utils.LinkOpener;

import java.util.concurrent.atomic.AtomicReference;

import compat.ContextColors;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;
import app.resources.ColorIds;
import app.resources.StyleIds;
import app.callbacks.CheckoutCallback;

public class CheckoutProfileSheet extends BottomSheetDialogFragment {

    /**
     * Null when the sheet is built through the no-arg constructor, as the system does when it
     * re-creates a fragment; onViewCreated dismisses the sheet in that case, so the click handlers
     * only run with a callback present.
     */
    private final CheckoutCallback callback;


    /**
     * These view fields are assigned in onCreateView and read by every handler and by
     * resetGenderSelection, so none of those may run before the view exists.
     */
    private TextView cancelButton;
    private TextView saveButton;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private ImageButton femaleIcon;
    private ImageButton maleIcon;
    private LinearLayout femaleLayout;
    private LinearLayout maleLayout;

    public CheckoutProfileSheet() {
        this(null);
    }

    public CheckoutProfileSheet(CheckoutCallback callback) {
        this.callback = callback;
    }
    /**
     * Calls LinkOpener.openLink with the cancel key, then reports false to the callback before
     * dismissing; nothing is written to AppPreferences.
     */
    private void onCancelClick(View view) {

        LinkOpener.openLink(view.getContext(), "avc_checkout_discount_cancel", "");
        callback.onResult(false);
        dismiss();
    }
    /**
     * Writes both name fields exactly as typed, empty text included, then stores the gender;
     * gender holds male or female here because onViewCreated sets one of the two before any
     * listener is attached.
     */
    private void onSaveClick(AtomicReference<String> gender, View view) {

        new AppPreferences(requireContext()).setFirstName(firstNameEdit.getText().toString());
        new AppPreferences(requireContext()).setLastName(lastNameEdit.getText().toString());
        // Any value other than male is stored as female, so the two branches cover every case.
        if (gender.get().contentEquals("male")) {
            new AppPreferences(requireContext()).setGender("male");
        } else {
            new AppPreferences(requireContext()).setGender("female");
        }
        // The callback is told true only after all three preferences have been set.
        callback.onResult(true);
        dismiss();
    }

    /**
     * Clears both rows first so only one row looks selected; without the reset, tapping female
     * after male would leave both highlighted. The gender value changes only in memory until save.
     */
    private void onFemaleClick(AtomicReference<String> gender, View view) {
        resetGenderSelection();
        femaleLayout.setBackground(ContextColors.getDrawable(getResources(), DrawableIds.selectedBackground, requireActivity().getTheme()));
        femaleIcon.setColorFilter(ContextColors.getColor(getResources(), ColorIds.colorSelected, requireActivity().getTheme()));
        femaleIcon.setBackground(ContextColors.getDrawable(getResources(), DrawableIds.selectedIconBackground, requireActivity().getTheme()));
        gender.set("female");
    }

    private void onMaleClick(AtomicReference<String> gender, View view) {
        resetGenderSelection();
        maleLayout.setBackground(ContextColors.getDrawable(getResources(), DrawableIds.selectedBackground, requireActivity().getTheme()));
        maleIcon.setColorFilter(ContextColors.getColor(getResources(), ColorIds.colorSelected, requireActivity().getTheme()));
        maleIcon.setBackground(ContextColors.getDrawable(getResources(), DrawableIds.selectedIconBackground, requireActivity().getTheme()));
        gender.set("male");
    }

    /**
     * Puts both rows and both icons back to the unselected background and tint; every path that
     * highlights a row calls this first.
     */
    private void resetGenderSelection() {
        femaleLayout.setBackground(ContextColors.getDrawable(getResources(), DrawableIds.unselectedBackground, requireActivity().getTheme()));
        maleLayout.setBackground(ContextColors.getDrawable(getResources(), DrawableIds.unselectedBackground, requireActivity().getTheme()));
        maleIcon.setBackground(ContextColors.getDrawable(getResources(), DrawableIds.unselectedIconBackground, requireActivity().getTheme()));
        femaleIcon.setBackground(ContextColors.getDrawable(getResources(), DrawableIds.unselectedIconBackground, requireActivity().getTheme()));
        maleIcon.setColorFilter(ContextColors.getColor(getResources(), ColorIds.colorUnselected, requireActivity().getTheme()));
        femaleIcon.setColorFilter(ContextColors.getColor(getResources(), ColorIds.colorUnselected, requireActivity().getTheme()));
    }

    @Override
    public void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it sits in onCreate.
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
                LayoutIds.checkoutProfileSheet,
                container,
                false
        );
        cancelButton = v.findViewById(ResourceIds.cancelText);
        saveButton = v.findViewById(ResourceIds.saveText);
        firstNameEdit = v.findViewById(ResourceIds.firstNameEdit);
        lastNameEdit = v.findViewById(ResourceIds.lastNameEdit);
        maleLayout = v.findViewById(ResourceIds.maleLayout);
        femaleLayout = v.findViewById(ResourceIds.femaleLayout);
        maleIcon = v.findViewById(ResourceIds.maleIcon);
        femaleIcon = v.findViewById(ResourceIds.femaleIcon);
        return v;
    }

    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (callback == null) { dismiss(); return; }
        // Sets the soft input mode on the sheet's dialog window, so the
        // keyboard resizes the layout instead of covering the name fields.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Each read builds a new AppPreferences from the fragment's context; the stored gender may
        // be null, which the check below allows for.
        String firstName = new AppPreferences(requireContext()).getFirstName();
        String lastName = new AppPreferences(requireContext()).getLastName();
        AtomicReference<String> gender = new AtomicReference<>(new AppPreferences(requireContext()).getGender());

        firstNameEdit.setText(firstName);
        lastNameEdit.setText(lastName);
        // Starts from all-unselected so exactly one row ends up highlighted after the branch
        // below.
        resetGenderSelection();
        // Anything other than a stored "male" falls back to female
        if (gender.get() != null && gender.get().contentEquals("male")) {
            gender.set("male");
            maleLayout.setBackground(ContextColors.getDrawable(getResources(), DrawableIds.selectedBackground, requireActivity().getTheme()));
            maleIcon.setColorFilter(ContextColors.getColor(getResources(), ColorIds.colorSelected, requireActivity().getTheme()));
            maleIcon.setBackground(ContextColors.getDrawable(getResources(), DrawableIds.selectedIconBackground, requireActivity().getTheme()));
            gender.set("male");
        } else {
            femaleLayout.setBackground(ContextColors.getDrawable(getResources(), DrawableIds.selectedBackground, requireActivity().getTheme()));
            femaleIcon.setColorFilter(ContextColors.getColor(getResources(), ColorIds.colorSelected, requireActivity().getTheme()));
            femaleIcon.setBackground(ContextColors.getDrawable(getResources(), DrawableIds.selectedIconBackground, requireActivity().getTheme()));
            gender.set("female");
        }


        // Listeners are attached only after gender holds a value, so save never sees an unset
        // reference. For example, with a stored gender of female, a tap on the male row sets
        // gender to male, and save then stores male.
        cancelButton.setOnClickListener(this::onCancelClick);
        saveButton.setOnClickListener(v -> onSaveClick(gender, v));
        femaleLayout.setOnClickListener( v -> onFemaleClick(gender, v));
        maleLayout.setOnClickListener( v -> onMaleClick(gender, v));
    }
}
