/*
 * Shows a bottom sheet in which the user edits a SearchFilter: four groups of single-choice
 * options, stored as the strings "1" to "5" or "" in the filter's first to fourth choices, and a
 * tag cloud that adds or removes category names in the filter's category list. Views are found in
 * onCreateView, and click handlers are bound in onViewCreated, which runs after it. Each option
 * click edits filterState in place and then calls refreshOptionStyles, which restyles every option
 * and rebuilds the tags from categories. A tag click changes only its own entry in the parallel
 * tagLabels and tagColors lists. Reset empties the filter, and apply hands the same SearchFilter
 * instance to the FilterListener and closes the sheet.
 */
package app.sheet;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.garvodex.base.model.Category;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.solsanor.classes.Classes;

import androidx.core.content.ContextCompat;

import app.resources.ColorIds;
import app.resources.DrawableIds;
import app.resources.FontIds;

import compat.ContextColors;

import filters.SearchFilter;

import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import listener.FilterListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The sheet keeps no copy of the filter; every click writes straight into filterState, so the
 * caller's object holds the edits even before apply is pressed.
 */
public class CategoryFilterFragment extends BottomSheetDialogFragment {

    // region constructor dependencies
    private final FilterListener navigator;
    /**
     * The filter being edited; it is null only when the sheet was built through the no-argument
     * constructor.
     */
    private final SearchFilter filterState;
    // endregion

    public CategoryFilterFragment() {
        // Leaves both dependencies null, and onViewCreated then closes the sheet at once instead
        // of binding handlers that would dereference filterState.
        this(null, null);
    }

    /**
     * Both values are stored as given; neither is checked here, and a null listener is first
     * touched when apply is clicked.
     */
    public CategoryFilterFragment(SearchFilter state, FilterListener nav) {
        this.navigator = nav;
        this.filterState = state;
    }


    // region fields (views, colors, collections)
    private TextView resetButton, applyButton;
    /**
     * Three option views per choice group, except the fourth group (dOption...), which has five;
     * each view maps to one string value of its group's choice.
     */
    private TextView bOptionOne, bOptionTwo, bOptionThree;
    private TextView eOptionOne, eOptionTwo, eOptionThree;
    private TextView cOptionOne, cOptionTwo, cOptionThree;
    private TextView dOptionOne, dOptionTwo, dOptionThree, dOptionFour, dOptionFive;
    private TextView expandToggle;
    private RelativeLayout expandableLayout;

    /**
     * Shows one tag per entry in categories, in the same order, so a tag's position is also an
     * index into categories, tagLabels and tagColors.
     */
    private TagContainerLayout tagContainer;

    /**
     * Four color ints handed to the tag container for each tag; the selected array differs from
     * this one only in its second entry, the border color.
     */
    private int[] unselectedColors;
    private int[] selectedColors;

    /**
     * Parallel lists filled by rebuildTags, holding one color array and one label per category;
     * handleTagClick replaces single entries by position.
     */
    private List tagColors = new ArrayList();
    private List tagLabels = new ArrayList();

    /**
     * Filled when the fragment object is created; onCreateView then removes its last element
     * before any tag is built from it.
     */
    List categories = Classes.getAllCategories();
    // endregion

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Returning here leaves every click listener unset, so none of the handlers below can run
        // against a null filter.
        if (filterState == null) { dismiss(); return; }

        // transparent sheet background
        ((View) requireView().getParent()).setBackgroundColor(Color.TRANSPARENT);

        // bind click handlers
        resetButton.setOnClickListener(this::onResetClicked);
        applyButton.setOnClickListener(this::onApplyClicked);

        expandToggle.setOnClickListener(this::onExpandToggleClicked);

        bOptionOne.setOnClickListener(this::onBOptionOneClicked);
        bOptionTwo.setOnClickListener(this::onBOptionTwoClicked);
        bOptionThree.setOnClickListener(this::onBOptionThreeClicked);

        eOptionOne.setOnClickListener(this::onEOptionOneClicked);
        eOptionTwo.setOnClickListener(this::onEOptionTwoClicked);
        eOptionThree.setOnClickListener(this::onEOptionThreeClicked);

        cOptionOne.setOnClickListener(this::onCOptionOneClicked);
        cOptionTwo.setOnClickListener(this::onCOptionTwoClicked);
        cOptionThree.setOnClickListener(this::onCOptionThreeClicked);

        dOptionOne.setOnClickListener(this::onDOptionOneClicked);
        dOptionTwo.setOnClickListener(this::onDOptionTwoClicked);
        dOptionThree.setOnClickListener(this::onDOptionThreeClicked);
        dOptionFour.setOnClickListener(this::onDOptionFourClicked);
        dOptionFive.setOnClickListener(this::onDOptionFiveClicked);

        // Only onTagClick reaches handleTagClick; the other callbacks do nothing here.
        tagContainer.setOnTagClickListener(
            new TagView.OnTagClickListener() {
                @Override
                public void a(int position, String text) {}

                @Override
                public void onTagCrossClick(int position) {}

                @Override
                public void onTagClick(int position, String text) {
                    handleTagClick(position, text);
                }

                @Override
                public void d(int position, String text) {}
            }
        );

        // Styles the options from the filter's current values and builds the tag cloud for the
        // first time; before this call tagLabels and tagColors are empty.
        refreshOptionStyles();
    }

    // toggles the clicked category and redraws its tag with the matching colors
    private void handleTagClick(int position, String text) {
        // Searches for a category whose getNameFa value equals the clicked tag text and whose name
        // is already in the filter; after the loop, category holds the match or, if nothing
        // matched, the last element checked.
        boolean isSelected = false;
        Category category = null;
        for (Object o : categories) {
            category = (Category) o;
            if (category.getNameFa().contentEquals(text) && filterState.getCategories().contains(category.getName())) {
                isSelected = true;
                break;
            }
        }

        // A selected category is found by its label text, while an unselected one is taken by
        // position from categories, so position must index categories in the same order
        // rebuildTags used.
        if (isSelected) {
            filterState.getCategories().remove(category.getName());
            tagColors.set(position, unselectedColors);

            // After the color entry changes, the tag at position is passed to removeTag and then to
            // addTag with its unchanged label; a click never changes tagLabels.
            tagContainer.removeTag(position);
            tagContainer.addTag((String) tagLabels.get(position), position);

        } else {
            // The color entry is set before removeTag and addTag rebuild the tag at the same
            // index, and the label is re-added from tagLabels so the tag order stays aligned with
            // categories.
            filterState.getCategories().add(((Category) categories.get(position)).getName());

            tagColors.set(position, selectedColors);
            tagContainer.removeTag(position);

            tagContainer.addTag((String) tagLabels.get(position), position);
        }
    }

    // region click handlers
    private void onResetClicked(View view) {
        // Replaces the category list with a new empty list rather than clearing the old one;
        // refreshOptionStyles then rebuilds every tag with the unselected colors.
        filterState.setCategories(new ArrayList());

        // An empty string matches none of the option values "1" to "5", so after the refresh no
        // option in any group is highlighted.
        filterState.setFirstChoice("");
        filterState.setFourthChoice("");
        filterState.setThirdChoice("");
        filterState.setSecondChoice("");

        refreshOptionStyles();
    }

    private void onApplyClicked(View view) {
        // Passes the same filterState instance that the clicks edited; dismiss() runs only after the
        // listener returns.
        navigator.onFilterApplied(filterState);
        dismiss();
    }

    /**
     * Each group choice holds at most one value: clicking the highlighted option sets "" and
     * clicking any other option overwrites the value. For example, with the first choice "2",
     * clicking option two gives "" and clicking option three gives "3".
     */
    private void onBOptionOneClicked(View view) {
        if (filterState.getFirstChoice().contentEquals("1")) filterState.setFirstChoice("");
        else filterState.setFirstChoice("1");

        refreshOptionStyles();
    }

    /**
     * Same toggle on the first choice with value "2"; refreshOptionStyles must follow so the
     * highlight moves off the option chosen before.
     */
    private void onBOptionTwoClicked(View view) {
        if (filterState.getFirstChoice().contentEquals("2")) filterState.setFirstChoice("");
        else filterState.setFirstChoice("2");

        refreshOptionStyles();
    }

    private void onBOptionThreeClicked(View view) {
        if (filterState.getFirstChoice().contentEquals("3")) filterState.setFirstChoice("");
        else filterState.setFirstChoice("3");

        refreshOptionStyles();
    }

    /**
     * The second group (eOption...) toggles the filter's second choice between "" and "1" to "3".
     */
    private void onEOptionOneClicked(View view) {
        if (filterState.getSecondChoice().contentEquals("1")) filterState.setSecondChoice("");
        else filterState.setSecondChoice("1");

        refreshOptionStyles();
    }

    private void onEOptionTwoClicked(View view) {
        if (filterState.getSecondChoice().contentEquals("2")) filterState.setSecondChoice("");
        else filterState.setSecondChoice("2");

        refreshOptionStyles();
    }

    private void onEOptionThreeClicked(View view) {
        if (filterState.getSecondChoice().contentEquals("3")) filterState.setSecondChoice("");
        else filterState.setSecondChoice("3");

        refreshOptionStyles();
    }

    /**
     * The third group (cOption...) toggles the filter's third choice between "" and "1" to "3".
     */
    private void onCOptionOneClicked(View view) {
        if (filterState.getThirdChoice().contentEquals("1")) filterState.setThirdChoice("");
        else filterState.setThirdChoice("1");

        refreshOptionStyles();
    }

    private void onCOptionTwoClicked(View view) {
        if (filterState.getThirdChoice().contentEquals("2")) filterState.setThirdChoice("");
        else filterState.setThirdChoice("2");

        refreshOptionStyles();
    }

    private void onCOptionThreeClicked(View view) {
        if (filterState.getThirdChoice().contentEquals("3")) filterState.setThirdChoice("");
        else filterState.setThirdChoice("3");

        refreshOptionStyles();
    }

    /**
     * The fourth group (dOption...) is the only one with five values, "1" to "5", all stored in
     * the filter's fourth choice.
     */
    private void onDOptionOneClicked(View view) {
        if (filterState.getFourthChoice().contentEquals("1")) filterState.setFourthChoice("");
        else filterState.setFourthChoice("1");

        refreshOptionStyles();
    }

    private void onDOptionTwoClicked(View view) {
        if (filterState.getFourthChoice().contentEquals("2")) filterState.setFourthChoice("");
        else filterState.setFourthChoice("2");

        refreshOptionStyles();
    }

    private void onDOptionThreeClicked(View view) {
        if (filterState.getFourthChoice().contentEquals("3")) filterState.setFourthChoice("");
        else filterState.setFourthChoice("3");

        refreshOptionStyles();
    }

    private void onDOptionFourClicked(View view) {
        if (filterState.getFourthChoice().contentEquals("4")) filterState.setFourthChoice("");
        else filterState.setFourthChoice("4");

        refreshOptionStyles();
    }

    /**
     * Toggling "5" follows the same pattern; refreshOptionStyles checks the fourth choice against
     * "1" through "5" in the same order.
     */
    private void onDOptionFiveClicked(View view) {
        if (filterState.getFourthChoice().contentEquals("5")) filterState.setFourthChoice("");
        else filterState.setFourthChoice("5");

        refreshOptionStyles();
    }

    private void onExpandToggleClicked(View view) {
        // Visibility alone decides the branch: a visible panel becomes GONE, and any other state
        // (INVISIBLE or GONE) is made VISIBLE, with the toggle's start icon changed to match the
        // new state.
        if (expandableLayout.getVisibility() == View.VISIBLE) {

            expandableLayout.setVisibility(View.GONE);
            Drawable minusDrawable = ContextCompat.getDrawable(
                requireContext(),
                DrawableIds.collapsedIndicator
            );
            expandToggle.setCompoundDrawablesRelativeWithIntrinsicBounds(minusDrawable, null, null, null);

        } else {

            expandableLayout.setVisibility(View.VISIBLE);
            Drawable plusDrawable = ContextCompat.getDrawable(
                requireContext(),
                DrawableIds.expandedIndicator
            );
            expandToggle.setCompoundDrawablesRelativeWithIntrinsicBounds(plusDrawable, null, null, null);

        }
    }
    // endregion


    // region lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        // inflate layout
        View fragmentView = inflater.inflate(LayoutIds.categoryFilterSheet, container, false);
        // All views are found here, before onViewCreated binds listeners to them and before
        // refreshOptionStyles first reads them.
        resetButton = fragmentView.findViewById(ResourceIds.resetButton);
        bOptionOne = fragmentView.findViewById(ResourceIds.firstChoiceOne);
        bOptionTwo = fragmentView.findViewById(ResourceIds.firstChoiceTwo);
        bOptionThree = fragmentView.findViewById(ResourceIds.firstChoiceThree);
        eOptionOne = fragmentView.findViewById(ResourceIds.secondChoiceOne);
        eOptionTwo = fragmentView.findViewById(ResourceIds.secondChoiceTwo);
        eOptionThree = fragmentView.findViewById(ResourceIds.secondChoiceThree);
        cOptionOne = fragmentView.findViewById(ResourceIds.thirdChoiceOne);
        cOptionTwo = fragmentView.findViewById(ResourceIds.thirdChoiceTwo);
        cOptionThree = fragmentView.findViewById(ResourceIds.thirdChoiceThree);
        dOptionOne = fragmentView.findViewById(ResourceIds.fourthChoiceOne);
        dOptionTwo = fragmentView.findViewById(ResourceIds.fourthChoiceTwo);
        dOptionThree = fragmentView.findViewById(ResourceIds.fourthChoiceThree);
        dOptionFour = fragmentView.findViewById(ResourceIds.fourthChoiceFour);
        dOptionFive = fragmentView.findViewById(ResourceIds.fourthChoiceFive);
        expandToggle = fragmentView.findViewById(ResourceIds.expandToggle);
        tagContainer = fragmentView.findViewById(ResourceIds.tagContainer);
        expandableLayout = fragmentView.findViewById(ResourceIds.expandableLayout);
        applyButton = fragmentView.findViewById(ResourceIds.applyButton);

        // colors and tag container
        unselectedColors = new int[] {
            ContextColors.getColor(requireContext().getResources(), ColorIds.tagBackground, requireContext().getTheme()),
            ContextColors.getColor(requireContext().getResources(), ColorIds.tagBorder, requireContext().getTheme()),
            ContextColors.getColor(requireContext().getResources(), ColorIds.tagText, requireContext().getTheme()),
            ContextColors.getColor(requireContext().getResources(), ColorIds.tagBackground, requireContext().getTheme())
        };

        // Same background, text and fourth color as the unselected array; only the border color,
        // tagBorderSelected, marks a category as chosen.
        selectedColors = new int[] {
            ContextColors.getColor(requireContext().getResources(), ColorIds.tagBackground, requireContext().getTheme()),
            ContextColors.getColor(requireContext().getResources(), ColorIds.tagBorderSelected, requireContext().getTheme()),
            ContextColors.getColor(requireContext().getResources(), ColorIds.tagText, requireContext().getTheme()),
            ContextColors.getColor(requireContext().getResources(), ColorIds.tagBackground, requireContext().getTheme())
        };

        // The tag typeface is set before any tags exist; rebuildTags adds them later, from
        // onViewCreated.
        tagContainer.setTagTypeface(ContextColors.getFont(requireContext(), FontIds.tagFont));

        // drop the last category
        if(categories.size() != 0) {
            // The size check keeps an empty list from calling remove(-1); the removal runs on
            // every onCreateView call, so each time this instance builds its view the list loses
            // one more entry.
            categories.remove(categories.size() - 1);
        }

        // The window is checked before use. When it is null, no window gets the resize mode.
        if(requireDialog().getWindow() != null)
            Objects.requireNonNull(requireDialog().getWindow())
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The returned view is the one onViewCreated receives; its parent is the sheet container
        // whose background is made transparent there.
        return fragmentView;
    }
    // endregion


    // region helpers (tags & styles)
    private void rebuildTags() {
        // Appends to tagColors and tagLabels without clearing them, so a caller must empty both
        // first, as refreshOptionStyles does through resetOptionStyles; otherwise each tag would
        // appear twice.
        for (Object o : categories) {
            Category category = (Category) o;
            if (filterState.getCategories().contains(category.getName())) {
                tagColors.add(selectedColors);
            } else {
                tagColors.add(unselectedColors);
            }
            tagLabels.add(category.getNameFa());
        }

        // The whole tag cloud is replaced here; handleTagClick later edits single positions of
        // these same lists.
        tagContainer.setTags(tagLabels, tagColors);
    }

    private void refreshOptionStyles() {
        // Every option is put back to its plain style first, because the branches below only
        // highlight and never unstyle an option.
        resetOptionStyles();

        // Within a group at most one branch matches; a value outside "1" to "3" (or "1" to "5" for
        // the fourth group), including "", leaves that whole group plain.
        if (filterState.getFirstChoice().contentEquals("1")) {
            bOptionOne.setBackgroundResource(DrawableIds.optionSelectedBackground);
            bOptionOne.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionSelectedText, requireActivity().getTheme()));
        } else if (filterState.getFirstChoice().contentEquals("2")) {
            bOptionTwo.setBackgroundResource(DrawableIds.optionSelectedBackground);
            bOptionTwo.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionSelectedText, requireActivity().getTheme()));
        } else if (filterState.getFirstChoice().contentEquals("3")) {
            bOptionThree.setBackgroundResource(DrawableIds.optionSelectedBackground);
            bOptionThree.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionSelectedText, requireActivity().getTheme()));
        }

        if (filterState.getSecondChoice().contentEquals("1")) {
            eOptionOne.setBackgroundResource(DrawableIds.optionSelectedBackground);
            eOptionOne.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionSelectedText, requireActivity().getTheme()));
        } else if (filterState.getSecondChoice().contentEquals("2")) {
            eOptionTwo.setBackgroundResource(DrawableIds.optionSelectedBackground);
            eOptionTwo.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionSelectedText, requireActivity().getTheme()));
        } else if (filterState.getSecondChoice().contentEquals("3")) {
            eOptionThree.setBackgroundResource(DrawableIds.optionSelectedBackground);
            eOptionThree.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionSelectedText, requireActivity().getTheme()));
        }

        if (filterState.getThirdChoice().contentEquals("1")) {
            cOptionOne.setBackgroundResource(DrawableIds.optionSelectedBackground);
            cOptionOne.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionSelectedText, requireActivity().getTheme()));
        } else if (filterState.getThirdChoice().contentEquals("2")) {
            cOptionTwo.setBackgroundResource(DrawableIds.optionSelectedBackground);
            cOptionTwo.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionSelectedText, requireActivity().getTheme()));
        } else if (filterState.getThirdChoice().contentEquals("3")) {
            cOptionThree.setBackgroundResource(DrawableIds.optionSelectedBackground);
            cOptionThree.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionSelectedText, requireActivity().getTheme()));
        }

        // The fourth choice is checked against five values, matching its five option views.
        if (filterState.getFourthChoice().contentEquals("1")) {
            dOptionOne.setBackgroundResource(DrawableIds.optionSelectedBackground);
            dOptionOne.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionSelectedText, requireActivity().getTheme()));
        } else if (filterState.getFourthChoice().contentEquals("2")) {
            dOptionTwo.setBackgroundResource(DrawableIds.optionSelectedBackground);
            dOptionTwo.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionSelectedText, requireActivity().getTheme()));
        } else if (filterState.getFourthChoice().contentEquals("3")) {
            dOptionThree.setBackgroundResource(DrawableIds.optionSelectedBackground);
            dOptionThree.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionSelectedText, requireActivity().getTheme()));
        } else if (filterState.getFourthChoice().contentEquals("4")) {
            dOptionFour.setBackgroundResource(DrawableIds.optionSelectedBackground);
            dOptionFour.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionSelectedText, requireActivity().getTheme()));
        } else if (filterState.getFourthChoice().contentEquals("5")) {
            dOptionFive.setBackgroundResource(DrawableIds.optionSelectedBackground);
            dOptionFive.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionSelectedText, requireActivity().getTheme()));
        }

        // Must come after resetOptionStyles, which swaps in the empty lists that rebuildTags fills
        // again from the current filter categories.
        rebuildTags();
    }

    private void resetOptionStyles() {
        // Each option view gets the plain background and the optionText color, which
        // refreshOptionStyles then overrides for the one chosen option per group.
        bOptionOne.setBackgroundResource(DrawableIds.optionBackground);
        bOptionTwo.setBackgroundResource(DrawableIds.optionBackground);
        bOptionThree.setBackgroundResource(DrawableIds.optionBackground);

        bOptionOne.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionText, requireActivity().getTheme()));
        bOptionTwo.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionText, requireActivity().getTheme()));
        bOptionThree.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionText, requireActivity().getTheme()));


        eOptionOne.setBackgroundResource(DrawableIds.optionBackground);
        eOptionTwo.setBackgroundResource(DrawableIds.optionBackground);
        eOptionThree.setBackgroundResource(DrawableIds.optionBackground);

        eOptionOne.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionText, requireActivity().getTheme()));
        eOptionTwo.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionText, requireActivity().getTheme()));
        eOptionThree.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionText, requireActivity().getTheme()));

        cOptionOne.setBackgroundResource(DrawableIds.optionBackground);
        cOptionTwo.setBackgroundResource(DrawableIds.optionBackground);
        cOptionThree.setBackgroundResource(DrawableIds.optionBackground);

        cOptionOne.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionText, requireActivity().getTheme()));
        cOptionTwo.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionText, requireActivity().getTheme()));
        cOptionThree.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionText, requireActivity().getTheme()));

        dOptionOne.setBackgroundResource(DrawableIds.optionBackground);
        dOptionTwo.setBackgroundResource(DrawableIds.optionBackground);
        dOptionThree.setBackgroundResource(DrawableIds.optionBackground);
        dOptionFour.setBackgroundResource(DrawableIds.optionBackground);
        dOptionFive.setBackgroundResource(DrawableIds.optionBackground);


        dOptionOne.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionText, requireActivity().getTheme()));
        dOptionTwo.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionText, requireActivity().getTheme()));
        dOptionThree.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionText, requireActivity().getTheme()));
        dOptionFour.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionText, requireActivity().getTheme()));
        dOptionFive.setTextColor(ContextColors.getColor(getResources(), ColorIds.optionText, requireActivity().getTheme()));

        // reset tag colors and labels containers
        tagColors = new ArrayList();
        // New lists are created instead of clearing the old ones, so the lists last passed to
        // setTags are never changed by this reset.
        tagLabels = new ArrayList();
    }
    // endregion
}
