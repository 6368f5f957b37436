/*
 * Draws a line chart of at most the last 12 values, with the y range scaled to fit them, five
 * horizontal grid lines labelled with values, and x labels under the first, middle and last
 * points. The data, labels and unit are fixed at construction and read again on each onDraw, and
 * labels must have an entry for every index of data that is drawn.
 */
package com.zalmetro.mycalendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.List;
import java.util.Locale;

final class ChartView extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final List<Double> data; final List<String> labels; final String unit;

    ChartView(Context context, List<Double> data, List<String> labels, String unit) {
        super(context); this.data = data; this.labels = labels; this.unit = unit;
        setContentDescription("Recorded " + unit + " chart with " + data.size() + " entries");
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float left = 38f * density, top = 18f * density, right = getWidth() - 14f * density;
        float bottom = getHeight() - 35f * density;
        paint.setTextSize(10f * density); paint.setStrokeWidth(density);
        if (data.isEmpty()) {
            paint.setColor(Ui.MUTED); canvas.drawText("No entries yet", left, top + 40f * density, paint); return;
        }
        // Only the last 12 entries are drawn, so the range below is computed from those values
        // alone.
        int first = Math.max(0, data.size() - 12);
        double low = Double.POSITIVE_INFINITY, high = Double.NEGATIVE_INFINITY;
        for (int i = first; i < data.size(); i++) {
            low = Math.min(low, data.get(i)); high = Math.max(high, data.get(i));
        }
        // The range is widened by 15% on each side, with a minimum of 0.15 for °C and 1.0
        // otherwise. For example, values 36.5 to 36.9 have a range of 0.4, and 15% of that is
        // 0.06, so 0.15 is used, giving 36.35 to 37.05. The minimum also keeps high - low above
        // zero when all values are equal, so the division at the y step never divides by zero.
        double padding = (high - low) * .15d;
        padding = Math.max(padding, unit.equals("°C") ? .15d : 1.0d);
        low -= padding; high += padding;
        // Five grid lines at quarter steps, labelled from high at the top down to low at the
        // bottom.
        for (int i = 0; i <= 4; i++) {
            float y = top + (bottom - top) * i / 4f;
            paint.setColor(0xffeeeeee); canvas.drawLine(left, y, right, y, paint);
            paint.setColor(Ui.MUTED);
            String axisLabel = String.format(Locale.getDefault(), unit.equals("°C") ? "%.1f" : "%.0f",
                    high - (high - low) * i / 4d);
            canvas.drawText(axisLabel, 0, y + 4 * density, paint);
        }
        float previousX = 0, previousY = 0;
        int count = data.size() - first;
        for (int i = 0; i < count; i++) {
            int dataIndex = first + i;
            // A single point is centred; otherwise points are spread evenly from left to right.
            float x = count == 1 ? (left + right) / 2f : left + (right - left) * i / (count - 1);
            float y = (float) (bottom - (data.get(dataIndex) - low) / (high - low) * (bottom - top));
            paint.setColor(Ui.PINK); paint.setStrokeWidth(2f * density);
            if (i > 0) canvas.drawLine(previousX, previousY, x, y, paint);
            canvas.drawCircle(x, y, 3f * density, paint);
            // With two points, count / 2 is 1, which is also the last point, so it is labelled
            // once with right alignment.
            if (i == 0 || i == count - 1 || i == count / 2) {
                paint.setColor(Ui.MUTED);
                paint.setTextAlign(i == 0 ? Paint.Align.LEFT : i == count - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER);
                // Labels sit at bottom + top, one top margin below the plot area.
                canvas.drawText(labels.get(dataIndex), x, bottom + top, paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }
            previousX = x; previousY = y;
        }
    }
}
