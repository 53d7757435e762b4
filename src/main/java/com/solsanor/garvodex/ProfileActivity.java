/*
 * Shows a statistics screen with a range spinner and a two-series bar chart over seven day slots.
 * onCreate sets the layout and initViews wires the back button, fills the spinner from
 * AppState.getChartRanges, and configures the legend and both axes before loadChartData fills the
 * chart. Both series are filled with Math.random values from 0 up to 200000 and drawn as
 * side-by-side bar groups.
 */
package com.solsanor.garvodex;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import app.home.BaseActivity;

import core.AppState;

import java.util.ArrayList;

import res.R;

public class ProfileActivity extends BaseActivity {

    ImageButton backButton;
    Spinner rangeSpinner;
    BarChart statsChart;
    TextView firstValueText;
    TextView secondValueText;
    TextView thirdValueText;
    TextView fourthValueText;
    TextView fifthValueText;

    private void initViews() {
        // Set during setup as well as in onResume.
        AppState.currentActivity = this;
        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileActivity.this.finish();
            }
        });

        rangeSpinner = findViewById(R.id.range_spinner);
        statsChart = findViewById(R.id.stats_chart);
        firstValueText = findViewById(R.id.first_value);
        secondValueText = findViewById(R.id.second_value);
        thirdValueText = findViewById(R.id.third_value);
        fourthValueText = findViewById(R.id.fourth_value);
        fifthValueText = findViewById(R.id.fifth_value);

        rangeSpinner.setAdapter(new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, AppState.getChartRanges()));

        statsChart.setDrawBarShadow(false);
        statsChart.setDrawGridBackground(false);
        statsChart.setDescription(null);

        Legend legend = statsChart.getLegend();
        legend.H(new ArrayList());
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setOrientation(Legend.LegendOrientation.VERTICAL);
        legend.setDrawInside(false);
        legend.I(null);
        legend.setYOffset(0.0f);
        legend.setXOffset(10.0f);
        legend.setYEntrySpace(0.0f);
        legend.setTextSize(8.0f);

        XAxis xAxis = statsChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1.0f);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(false);
        xAxis.setCenterAxisLabels(true);
        // Maps x positions 1 through 7 to AppState.getWeekDays() entries 0 through 6, so 3.6
        // becomes index 3 and returns the third weekday; anything outside that range gives an
        // empty label. Label drawing is switched off above, so this applies only once labels are
        // enabled.
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int index = (int) value;
                if (index > 0 && index <= 7) {
                    return AppState.getWeekDays().get(index - 1);
                }
                return "";
            }
        });

        statsChart.getAxisRight().setEnabled(false);
        statsChart.getAxisLeft().setEnabled(false);

        loadChartData();
    }

    private void loadChartData() {
        ArrayList primaryEntries = new ArrayList();
        ArrayList secondaryEntries = new ArrayList();

        // Counting i from 1 to 7 gives one entry per weekday slot, the same range the x-axis
        // formatter accepts.
        for (int i = 1; i < 8; i++) {
            float primaryValue = (float) (Math.random() * 200000.0d);
            float secondaryValue = (float) (Math.random() * 200000.0d);
            primaryEntries.add(new BarEntry((float) i, primaryValue));
            secondaryEntries.add(new BarEntry((float) i, secondaryValue));
        }

        BarDataSet primarySet;
        BarDataSet secondarySet;

        // On the first call both data sets are created, colored and wrapped in a BarData with a
        // large-number formatter. On later calls the values in the existing sets at indices 0 and
        // 1 are replaced, and both the data and the chart are notified so the change takes effect.
        if (statsChart.getData() == null
                || statsChart.getData().getDataSetCount() <= 0) {
            primarySet = new BarDataSet(primaryEntries, "");
            primarySet.setColor(Color.parseColor("#3dc3eb"));
            secondarySet = new BarDataSet(secondaryEntries, "");
            secondarySet.setColor(Color.parseColor("#4ded86"));
            BarData barData = new BarData(primarySet, secondarySet);
            barData.setValueFormatter(new LargeValueFormatter());
            statsChart.setData(barData);
        } else {
            primarySet = (BarDataSet) statsChart.getData().getDataSetByIndex(0);
            DataSet existingSecondary = (BarDataSet) statsChart.getData().getDataSetByIndex(1);
            primarySet.setValues(primaryEntries);
            existingSecondary.setValues(secondaryEntries);
            statsChart.getData().notifyDataChanged();
            statsChart.notifyDataSetChanged();
        }

        // Bar width must be set before getGroupWidth, which depends on it: (0.4 + 0.03) × 2 sets +
        // 0.12 = 0.98 per group, so seven groups end at 1 + 6.86 = 7.86, matching groupBars
        // starting at x = 1 with the same spacings.
        statsChart.getBarData().setBarWidth(0.4f);
        statsChart.getXAxis().setAxisMinimum(1.0f);
        statsChart.getXAxis().setAxisMaximum(
                (statsChart.getBarData().getGroupWidth(0.12f, 0.03f) * 7.0f) + 1.0f);
        statsChart.groupBars(1.0f, 0.12f, 0.03f);
        statsChart.invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the current-activity reference and the header status image each time the
        // screen returns to the front.
        AppState.currentActivity = this;
        setupServerStatusView(this, (ImageView) findViewById(R.id.header_image));
    }
}
