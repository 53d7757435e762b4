// Stand-in for MPAndroidChart's BarChart (not served by any registry): draws the bars of its
// data plainly, with the x labels under them; the rest of the chart library appears under
// the renamed names s7, t7 and u7 that app code uses. q and P are the renamed
// notifyDataSetChanged and groupBars.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class BarChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final s7.e_2 legend = new s7.e_2();
    private final s7.g_2 xAxis = new s7.g_2();
    private final s7.a_2 axisLeft = new s7.a_2();
    private final s7.a_2 axisRight = new s7.a_2();
    private t7.a_2 data;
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

    public s7.e_2 getLegend() {
        return legend;
    }

    public s7.g_2 getXAxis() {
        return xAxis;
    }

    public s7.a_2 getAxisLeft() {
        return axisLeft;
    }

    public s7.a_2 getAxisRight() {
        return axisRight;
    }

    public t7.a_2 getData() {
        return data;
    }

    public t7.a_2 getBarData() {
        return data;
    }

    public void setData(t7.a_2 data) {
        this.data = data;
        invalidate();
    }

    /** The data changed: redraw. */
    public void q() {
        invalidate();
    }

    /** Groups the bars of each x side by side, starting at fromX. */
    public void P(float fromX, float groupSpace, float barSpace) {
        if (data != null) {
            data.groupBars(fromX, groupSpace, barSpace);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.f() == 0 || getWidth() == 0) {
            return;
        }
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = 0f;
        for (int s = 0; s < data.f(); s++) {
            for (t7.c_2 entry : data.e(s).getEntries()) {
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
        for (int s = 0; s < data.f(); s++) {
            t7.b_2 set = data.e(s);
            paint.setColor(set.getColor());
            List<t7.c_2> entries = set.getEntries();
            for (t7.c_2 entry : entries) {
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
                canvas.drawText(xAxis.getFormatter().d(x), (x + 0.5f - minX) * scaleX, getHeight() - textSize / 3f, paint);
            }
        }
    }
}
