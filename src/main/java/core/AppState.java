package core;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

import app.resources.ArrayIds;

/**
 * State shared by the older screens: the screen on top, and the statistics chart's labels.
 * Written from its caller, ProfileActivity.
 */
public class AppState {
    public static Activity currentActivity;

    /** The statistics spinner's range choices; read once currentActivity is set. */
    public static List<String> getChartRanges() {
        return Arrays.asList(currentActivity.getResources().getStringArray(ArrayIds.chartRanges));
    }

    /** Week-day labels, Saturday first, for the chart's positions 1 to 7. */
    public static List<String> getWeekDays() {
        return Arrays.asList(currentActivity.getResources().getStringArray(ArrayIds.weekDays));
    }
}
