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

import app.home.BaseActivity;

import core.AppState;

import java.util.ArrayList;

import res.R;

import t7.b_2;
import t7.i_2;

/**
 * Statistics screen: a range spinner and a two-series bar chart over seven week days.
 */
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

        s7.e_2 legend = statsChart.getLegend();
        legend.H(new ArrayList());
        legend.N(s7.e_2.f_2.TOP);
        legend.L(s7.e_2.d_2.RIGHT);
        legend.M(s7.e_2.e_3.VERTICAL);
        legend.J(false);
        legend.I(null);
        legend.j(0.0f);
        legend.i(10.0f);
        legend.O(0.0f);
        legend.h(8.0f);

        s7.g_2 xAxis = statsChart.getXAxis();
        xAxis.S(s7.g_2.a_2.BOTTOM);
        xAxis.L(1.0f);
        xAxis.I(false);
        xAxis.J(false);
        xAxis.K(false);
        xAxis.H(true);
        xAxis.O(new u7.d_2() {
            @Override
            public String d(float value) {
                // The cast truncates, so 3.9 shows the third day. Only 1 to 7 map to getWeekDays()
                // entries 0 to 6; anything else gets an empty label.
                int index = (int) value;
                if (index > 0 && index <= 7) {
                    return (String) AppState.getWeekDays().get(index - 1);
                }
                return "";
            }
        });

        statsChart.getAxisRight().g(false);
        statsChart.getAxisLeft().g(false);

        loadChartData();
    }

    private void loadChartData() {
        ArrayList primaryEntries = new ArrayList();
        ArrayList secondaryEntries = new ArrayList();

        // X positions run 1 to 7 to match the label formatter; each position gets two values drawn
        // from [0, 200000).
        for (int i = 1; i < 8; i++) {
            float primaryValue = (float) (Math.random() * 200000.0d);
            float secondaryValue = (float) (Math.random() * 200000.0d);
            primaryEntries.add(new t7.c_2((float) i, primaryValue));
            secondaryEntries.add(new t7.c_2((float) i, secondaryValue));
        }

        b_2 primarySet;
        b_2 secondarySet;

        // A chart without data gets two new colored sets. Otherwise the existing sets are refilled
        // in place, which keeps their styling.
        if (statsChart.getData() == null
                || ((t7.a_2) statsChart.getData()).f() <= 0) {
            primarySet = new b_2(primaryEntries, "");
            primarySet.S(Color.parseColor("#3dc3eb"));
            secondarySet = new b_2(secondaryEntries, "");
            secondarySet.S(Color.parseColor("#4ded86"));
            t7.a_2 barData = new t7.a_2(primarySet, secondarySet);
            barData.t(new u7.c_2());
            statsChart.setData(barData);
        } else {
            primarySet = (b_2) ((t7.a_2) statsChart.getData()).e(0);
            i_2 existingSecondary = (b_2) ((t7.a_2) statsChart.getData()).e(1);
            primarySet.X(primaryEntries);
            existingSecondary.X(secondaryEntries);
            ((t7.a_2) statsChart.getData()).s();
            statsChart.q();
        }

        statsChart.getBarData().x(0.4f);
        statsChart.getXAxis().G(1.0f);
        // The same 0.12 and 0.03 arguments are passed here and in the call below; keep them in
        // step.
        statsChart.getXAxis().F(
                (statsChart.getBarData().v(0.12f, 0.03f) * 7.0f) + 1.0f);
        statsChart.P(1.0f, 0.12f, 0.03f);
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
        // currentActivity is also set in initViews, and is set again here so it points to this
        // screen after returning from another one.
        AppState.currentActivity = this;
        setupServerStatusView(this, (ImageView) findViewById(R.id.header_image));
    }
}
