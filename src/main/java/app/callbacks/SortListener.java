package app.callbacks;

import com.solsanor.classes.Classes.FilterTypes;

/**
 * Receives the sort order picked in the sort sheet.
 */
public interface SortListener {
    void onSortChanged(FilterTypes sortType);
}
