package listener;

import filters.SearchFilter;

/**
 * Receives the filter when the filter sheet's apply button is tapped.
 */
public interface FilterListener {
    void onFilterApplied(SearchFilter filter);
}
