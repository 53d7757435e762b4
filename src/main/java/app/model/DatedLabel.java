/*
 * Pairs a label with a required date. The constructor rejects a null date after assigning both
 * fields. Equality compares labels null-safely and dates through DateComparison.compare returning
 * zero, and toString yields only the label.
 */
package app.model;

import java.util.Date;

import dates.DateComparison;

public class DatedLabel {
    public final String label;
    public final Date date;

    public DatedLabel(String label, Date date) {
        this.label = label;
        this.date = date;
        if (date == null) throw new IllegalArgumentException("null value provided. label=["+label+"], " +
                "date=["+date+"]");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DatedLabel) {
            DatedLabel other = (DatedLabel) obj;
            // Two null labels count as equal, and a null label never equals a non-null one.
            return (this.label == null ? other.label == null : this.label.equals(other.label)) && (DateComparison.compare(this.date, other.date) == 0);
        }
        return false;
    }

    @Override
    public int hashCode() {
        throw new IllegalStateException("Not implemented");
    }

    @Override
    public String toString() {
        return label;
    }
}
