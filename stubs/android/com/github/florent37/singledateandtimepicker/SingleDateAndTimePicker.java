// Stand-in for the SingleDateAndTimePicker library (not served by any registry): a row of
// number wheels (year, month, day of month, hour, minute; each shown only when asked) that
// keeps the picked date; getDate() gives it back.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

public class SingleDateAndTimePicker extends LinearLayout {

    private final Calendar calendar = Calendar.getInstance();
    private int stepMinutes = 5;
    private boolean displayDays = true;
    private NumberPicker years;
    private NumberPicker months;
    private NumberPicker daysOfMonth;
    private NumberPicker hours;
    private NumberPicker minutes;

    public SingleDateAndTimePicker(Context context) {
        super(context);
        init();
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        years = wheel(calendar.get(Calendar.YEAR) - 100, calendar.get(Calendar.YEAR) + 100, Calendar.YEAR, 0);
        months = wheel(1, 12, Calendar.MONTH, -1);
        daysOfMonth = wheel(1, 31, Calendar.DAY_OF_MONTH, 0);
        hours = wheel(0, 23, Calendar.HOUR_OF_DAY, 0);
        minutes = wheel(0, 59, Calendar.MINUTE, 0);
        years.setVisibility(GONE);
        months.setVisibility(GONE);
        daysOfMonth.setVisibility(GONE);
    }

    // A wheel showing field (plus shift to get the shown value) that writes back to the date.
    private NumberPicker wheel(int min, int max, final int field, final int shift) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(calendar.get(field) - shift);
        picker.setOnValueChangedListener((view, oldValue, newValue) -> {
            calendar.set(field, newValue + shift);
            if (field == Calendar.MINUTE) {
                calendar.set(Calendar.MINUTE, newValue - newValue % stepMinutes);
            }
        });
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    /**
     * The minute wheel still lists every minute from 0 to 59. A pick is only rounded down in the
     * kept date (step 5, pick 58 stores 55). The library's minute wheel lists only multiples of
     * the step.
     */
    public void setStepSizeMinutes(int step) {
        stepMinutes = Math.max(1, step);
    }

    /**
     * The value is stored but never read, so no day wheel appears, unlike the library, which shows
     * a wheel of dates while this is on.
     */
    public void setDisplayDays(boolean display) {
        displayDays = display;
    }

    public void setDisplayDaysOfMonth(boolean display) {
        daysOfMonth.setVisibility(display ? VISIBLE : GONE);
    }

    public void setDisplayHours(boolean display) {
        hours.setVisibility(display ? VISIBLE : GONE);
    }

    public void setDisplayMinutes(boolean display) {
        minutes.setVisibility(display ? VISIBLE : GONE);
    }

    public void setDisplayMonths(boolean display) {
        months.setVisibility(display ? VISIBLE : GONE);
    }

    public void setDisplayYears(boolean display) {
        years.setVisibility(display ? VISIBLE : GONE);
    }

    public Date getDate() {
        return calendar.getTime();
    }
}
