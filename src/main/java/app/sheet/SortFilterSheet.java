/*
 * Shows a bottom sheet of radio buttons for choosing one sort order, pre-checked with the order
 * passed in. onViewCreated attaches a RadioGroup listener that maps the checked id to sortType and
 * then calls checkSelectedSort. That method's setChecked call fires the listener while
 * initializing is still true, so the sheet stays open. After that, picking a different order
 * updates sortType and dismisses, and onDismiss logs the order through LinkOpener.openLink and
 * hands it to the SortListener. Any dismissal, including swiping the sheet away, reaches onDismiss
 * and reports the current sortType.
 */
package app.sheet;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.solsanor.classes.Classes.FilterTypes;
import com.solsanor.utils.LinkOpener;

import app.resources.LayoutIds;
import app.resources2.ResourceIds;
import app.resources.StyleIds;
import app.callbacks.SortListener;

public class SortFilterSheet extends BottomSheetDialogFragment {

    // True while the current sort is being pre-checked, so that doesn't dismiss the sheet
    private boolean initializing = true;

    /**
     * Holds the order passed in until the user picks another; after a dismissal without a pick,
     * the listener receives the original value. It is null with the no-arg constructor, in which
     * case no radio is pre-checked.
     */
    private FilterTypes sortType;

    private AppCompatRadioButton garvodexRadio;
    private AppCompatRadioButton mostViewedRadio;
    private AppCompatRadioButton easy2HardRadio;
    private AppCompatRadioButton hard2EasyRadio;
    private AppCompatRadioButton short2LongRadio;
    private AppCompatRadioButton long2ShortRadio;
    private AppCompatRadioButton eslNumberRadio;
    private AppCompatRadioButton downloadedRadio;
    private AppCompatRadioButton playedRadio;
    private RadioGroup sortGroup;

    /**
     * May be null; onDismiss checks before calling it.
     */
    private SortListener sortListener;

    public SortFilterSheet() {
    }

    public SortFilterSheet(FilterTypes sortType, SortListener sortListener) {
        this.sortType = sortType;
        this.sortListener = sortListener;
    }

    /**
     * Checks the radio matching sortType; the RadioGroup listener is already attached, so this
     * setChecked call runs onCheckedChanged once with the same id and sortType doesn't change.
     */
    private void checkSelectedSort() {

        if (sortType == FilterTypes.avcSortGARVODEX) {
            garvodexRadio.setChecked(true);

        } else if (sortType == FilterTypes.avcSortEslNumber) {
            eslNumberRadio.setChecked(true);

        } else if (sortType == FilterTypes.avcSortMostViewed) {
            mostViewedRadio.setChecked(true);

        } else if (sortType == FilterTypes.avcSortEasy2Hard) {
            easy2HardRadio.setChecked(true);

        } else if (sortType == FilterTypes.avcSortHard2Easy) {
            hard2EasyRadio.setChecked(true);

        } else if (sortType == FilterTypes.avcSortShort2Long) {
            short2LongRadio.setChecked(true);

        } else if (sortType == FilterTypes.avcSortLong2Short) {
            long2ShortRadio.setChecked(true);

        } else if (sortType == FilterTypes.avcSortDownloaded) {
            downloadedRadio.setChecked(true);

        } else if (sortType == FilterTypes.avcSortPlayed) {
            playedRadio.setChecked(true);
        }

        // Cleared after the if-chain so it happens even when sortType matches no radio; from here
        // on every checked change dismisses the sheet.
        initializing = false;
    }

    /**
     * Maps sortType to a fixed key and passes it to LinkOpener.openLink; the branch order mirrors
     * checkSelectedSort and the RadioGroup listener, so a new sort order needs a branch in all
     * three.
     */
    private void logSortSelection() {

        String paramValue = "";

        if (sortType == FilterTypes.avcSortGARVODEX) {
            paramValue = "avc_sort_garvodex";

        } else if (sortType == FilterTypes.avcSortEslNumber) {
            paramValue = "avc_sort_esl_number";

        } else if (sortType == FilterTypes.avcSortMostViewed) {
            paramValue = "avc_sort_most_viewed";

        } else if (sortType == FilterTypes.avcSortEasy2Hard) {
            paramValue = "avc_sort_easy2hard";

        } else if (sortType == FilterTypes.avcSortHard2Easy) {
            paramValue = "avc_sort_hard2easy";

        } else if (sortType == FilterTypes.avcSortShort2Long) {
            paramValue = "avc_sort_short2long";

        } else if (sortType == FilterTypes.avcSortLong2Short) {
            paramValue = "avc_sort_long2short";

        } else if (sortType == FilterTypes.avcSortDownloaded) {
            paramValue = "avc_sort_downloaded";

        } else if (sortType == FilterTypes.avcSortPlayed) {
            paramValue = "avc_sort_played";
        }

        LinkOpener.openLink(getContext(), paramValue, "");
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
                LayoutIds.sortFilterSheet,
                container,
                false
        );

        sortGroup = v.findViewById(ResourceIds.sortGroup);

        garvodexRadio = v.findViewById(ResourceIds.sortGarvodexRadio);
        mostViewedRadio = v.findViewById(ResourceIds.sortMostViewedRadio);
        easy2HardRadio = v.findViewById(ResourceIds.sortEasy2HardRadio);
        hard2EasyRadio = v.findViewById(ResourceIds.sortHard2EasyRadio);
        short2LongRadio = v.findViewById(ResourceIds.sortShort2LongRadio);
        long2ShortRadio = v.findViewById(ResourceIds.sortLong2ShortRadio);
        eslNumberRadio = v.findViewById(ResourceIds.sortEslNumberRadio);
        downloadedRadio= v.findViewById(ResourceIds.sortDownloadedRadio);
        playedRadio = v.findViewById(ResourceIds.sortPlayedRadio);

        return v;
    }

    @Override
    public void onDismiss(@androidx.annotation.NonNull DialogInterface dialog) {
        // Example: the sheet is opened with avcSortEasy2Hard and the user taps the Played radio,
        // so sortType becomes avcSortPlayed and the listener dismisses. Here, openLink then gets
        // avc_sort_played and onSortChanged gets avcSortPlayed.
        logSortSelection();
        if (sortListener != null) {
            sortListener.onSortChanged(sortType);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // RadioGroup passes the checked button's id, which is compared to each radio id;
                // an id matching no branch leaves sortType as it was but still dismisses once
                // initializing is false.
                if (checkedId == ResourceIds.sortGarvodexRadio) {
                    sortType = FilterTypes.avcSortGARVODEX;

                } else if (checkedId == ResourceIds.sortEslNumberRadio) {
                    sortType = FilterTypes.avcSortEslNumber;

                } else if (checkedId == ResourceIds.sortMostViewedRadio) {
                    sortType = FilterTypes.avcSortMostViewed;

                } else if (checkedId == ResourceIds.sortEasy2HardRadio) {
                    sortType = FilterTypes.avcSortEasy2Hard;

                } else if (checkedId == ResourceIds.sortHard2EasyRadio) {
                    sortType = FilterTypes.avcSortHard2Easy;

                } else if (checkedId == ResourceIds.sortShort2LongRadio) {
                    sortType = FilterTypes.avcSortShort2Long;

                } else if (checkedId == ResourceIds.sortLong2ShortRadio) {
                    sortType = FilterTypes.avcSortLong2Short;

                } else if (checkedId == ResourceIds.sortDownloadedRadio) {
                    sortType = FilterTypes.avcSortDownloaded;

                } else if (checkedId == ResourceIds.sortPlayedRadio) {
                    sortType = FilterTypes.avcSortPlayed;
                }

                // Tapping the radio that is already checked doesn't change the group, so no
                // callback arrives and the sheet stays open until it is closed another way.
                if (!initializing) {
                    dismiss();
                }
            }

        });

        // Runs after the listener is attached, so the pre-check goes through onCheckedChanged
        // while initializing is true; once it returns, taps dismiss the sheet.
        checkSelectedSort();

        // Makes the dialog's container transparent so only the inflated layout's own background is
        // visible.
        View bottomSheet = (View) (this.getView().getParent());
        bottomSheet.setBackgroundColor(Color.TRANSPARENT);
    }
}
