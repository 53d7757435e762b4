// Stand-in for MPAndroidChart's BarChart (not served by any registry): draws the bars of its
// data plainly, with the x labels under them.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The legend and both y axes only hold settings, and onDraw draws none of them. The library
     * draws a legend and y-axis labels by default.
     */
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final ComponentBase axisLeft = new ComponentBase();
    private final ComponentBase axisRight = new ComponentBase();
    private BarData data;
    /**
     * drawBarShadow, drawGridBackground and description are stored, but onDraw never reads them.
     * The library draws a shadow behind each bar, fills the grid background and draws the
     * description text.
     */
    private boolean drawBarShadow;
    private boolean drawGridBackground;
    private String description;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawBarShadow(boolean draw) {
        drawBarShadow = draw;
    }

    public void setDrawGridBackground(boolean draw) {
        drawGridBackground = draw;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public ComponentBase getAxisLeft() {
        return axisLeft;
    }

    public ComponentBase getAxisRight() {
        return axisRight;
    }

    public BarData getData() {
        return data;
    }

    public BarData getBarData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    /** The data changed: redraw. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    /** Groups the bars of each x side by side, starting at fromX. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (data != null) {
            data.groupBars(fromX, groupSpace, barSpace);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.getDataSetCount() == 0 || getWidth() == 0) {
            return;
        }
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = 0f;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            for (BarEntry entry : data.getDataSetByIndex(s).getEntries()) {
                minX = Math.min(minX, entry.x - data.getBarWidth());
                maxX = Math.max(maxX, entry.x + data.getBarWidth());
                maxY = Math.max(maxY, entry.y);
            }
        }
        if (!Float.isNaN(xAxis.getMinimum())) {
            minX = xAxis.getMinimum();
        }
        if (!Float.isNaN(xAxis.getMaximum())) {
            maxX = xAxis.getMaximum();
        }
        float textSize = 12f * getResources().getDisplayMetrics().density;
        float bottom = getHeight() - (xAxis.drawsLabels() ? textSize * 1.5f : 0f);
        float scaleX = getWidth() / Math.max(1e-3f, maxX - minX);
        float scaleY = maxY > 0 ? bottom / maxY : 0f;
        paint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = data.getDataSetByIndex(s);
            paint.setColor(set.getColor());
            List<BarEntry> entries = set.getEntries();
            for (BarEntry entry : entries) {
                float center = (entry.x - minX) * scaleX;
                float half = data.getBarWidth() * scaleX / 2f;
                canvas.drawRect(center - half, bottom - entry.y * scaleY, center + half, bottom, paint);
            }
        }
        if (xAxis.drawsLabels()) {
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            for (int x = (int) Math.ceil(minX); x < maxX; x++) {
                canvas.drawText(xAxis.getFormatter().getFormattedValue(x), (x + 0.5f - minX) * scaleX, getHeight() - textSize / 3f, paint);
            }
        }
    }
}
