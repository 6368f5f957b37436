/*
 * Seeds a store with three periods and two weight entries, opens the Analysis tab, and checks the
 * averages, the predicted window, the regularity text, the history list and the text each chart
 * draws. It then opens a past period from the history and saves it again. The helper drawn renders
 * a tagged chart onto an offscreen bitmap through a Canvas that records every text call.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Analysis tab. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    @Test
    public void analysisShowsAveragesWindowHistoryAndCharts() throws Exception {
        int t = Dates.today();
        Store store = store();
        store.putPeriod(null, t - 59, t - 55);
        store.putPeriod(null, t - 29, t - 24);
        // A null end leaves this period open, which the history lists as Ongoing.
        store.putPeriod(null, t - 2, null);
        store.field(t - 10, "weight", 60.5);
        store.field(t - 3, "weight", 61.0);
        MainActivity a = welcomed();
        tap(a, "Analysis");
        // Gaps 30 and 27 days, periods 5 and 6 days: both averages round up from .5.
        assertTrue(shows(a, "29 days"));
        assertTrue(shows(a, "6 days"));
        assertTrue(shows(a, "Possible start \u00b7 " + Dates.format(t + 22, "d MMM") + " \u2013 " + Dates.format(t + 32, "d MMM yyyy")));
        assertTrue(shows(a, PredictionText.basis(a.store.prediction(t))));
        assertTrue(shows(a, "Your cycles look regular"));
        assertTrue(shows(a, Dates.format(t - 2, "d MMM yyyy") + " \u2013 Ongoing"));
        // The weight chart labels only the two days that have entries, in date order, while the
        // temperature chart falls back to its empty text.
        assertEquals(List.of(Dates.format(t - 10, "d MMM"), Dates.format(t - 3, "d MMM")), drawn(a, "chart-weight"));
        assertEquals(List.of("No entries yet"), drawn(a, "chart-temperature"));

        // Tapping a history row opens that period for editing, and saving it reports its inclusive
        // length of 6 days.
        tap(a, Dates.format(t - 29, "d MMM yyyy") + " \u2013 " + Dates.format(t - 24, "d MMM yyyy"));
        tap(a, "Save period");
        assertTrue(shows(a, "Just saved \u00b7 6 days"));
    }

    // The text a chart draws, less its axis numbers.
    private static List<String> drawn(MainActivity a, String tag) {
        // The bitmap size comes from the laid-out chart, so the view must already be measured and
        // have a nonzero width and height.
        View chart = a.body.findViewWithTag(tag);
        List<String> texts = new ArrayList<>();
        // Only drawText is overridden, so other drawing still goes to the bitmap while text is
        // collected in call order.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                // Strings made only of digits, dots and commas are treated as axis labels and
                // dropped, so date labels and "No entries yet" pass through.
                if (!text.matches("[0-9.,]+")) texts.add(text);
            }
        });
        return texts;
    }
}
