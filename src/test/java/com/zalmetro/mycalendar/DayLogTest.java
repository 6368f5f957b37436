/*
 * Exercises the day log through the screen and through MainActivity's hasEntry and daySummary. One
 * test fills every field of today's log and checks the summary text, which must still show after
 * going back. Another checks that the number dialog refuses values with a range toast, and the
 * last shows which empty values do not count as an entry.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The day log. */
@RunWith(RobolectricTestRunner.class)
public class DayLogTest {
    @Test
    public void plusOpensTodaysLogAndEachFieldSavesAtOnce() throws Exception {
        MainActivity a = welcomed();
        tap(a, "Log today");
        // Choice fields open a dialog where the item is tapped; a dialog still showing after the
        // tap also needs Save.
        String[][] choices = {{"Flow", "Heavy"}, {"Symptoms", "Cramps"}, {"Moods", "Exhausted"}, {"Energy", "High"},
                {"Breasts", "Tender"}, {"Ovulation test", "Positive"}, {"Cervical mucus", "Creamy"}, {"Cervix", "Low"},
                {"Discharge", "Brown"}};
        for (String[] choice : choices) {
            tap(a, choice[0]);
            inDialog(choice[1]);
            if (dialog().isShowing()) inDialog("Save");
        }
        // Each row is the field to tap, the label of its input in the dialog, and the text typed
        // into it.
        String[][] typed = {{"Note", "Note", "Slept well"}, {"Medicine", "Medicine", "Iron"}, {"Weight", "Weight (kg)", "61.5"},
                {"Temperature", "Temperature (\u00b0C)", "36.6"}, {"Water", "Water (ml)", "500"}, {"Sex", "Sex", "2"}};
        for (String[] field : typed) {
            tap(a, field[0]);
            type(dialog().getWindow().getDecorView(), field[1], field[2]);
            inDialog("Save");
        }
        // Condom and Orgasm are plain toggles, saved by a tap with no dialog.
        tap(a, "Condom");
        tap(a, "Orgasm");
        // The summary keeps a fixed field order, not the order of entry: Note comes second
        // although it was typed after all the choices.
        String summary = "Flow: Heavy\nNote: Slept well\nSymptoms: Cramps\nMoods: Exhausted\nEnergy: High\nMedicine: Iron\n"
                + "Breasts: Tender\nOvulation test: Positive\nCervical mucus: Creamy\nCervix: Low\nDischarge: Brown\n"
                + "Weight: 61.5 kg\nTemperature: 36.6 \u00b0C\nWater: 500 ml\nSex: 2\nCondom: Yes\nOrgasm: Yes";
        assertEquals(summary, a.daySummary(store().day(Dates.today())));
        // Going back from the log must leave the same summary on screen.
        a.onBackPressed();
        idle();
        assertTrue(shows(a, summary));
    }

    @Test
    public void numberDialogRefusesValuesOutsideItsRange() throws Exception {
        MainActivity a = welcomed();
        a.edit(Dates.today() - 3);
        // 301 lies above the range and heavy is not a number, and both must give the same toast.
        for (String typed : new String[]{"301", "heavy"}) {
            tap(a, "Weight");
            type(dialog().getWindow().getDecorView(), "Weight (kg)", typed);
            inDialog("Save");
            assertEquals("Enter a number from 20.0 to 300.0.", ShadowToast.getTextOfLatestToast());
        }
        // Neither refused value was stored, so the day three days back still has no entry.
        assertFalse(a.hasEntry(store().day(Dates.today() - 3)));
    }

    @Test
    public void emptyValuesAreNoEntry() throws Exception {
        MainActivity a = welcomed();
        // Empty text, an empty list, zero, false, the check-in answer and _modified together still
        // leave the day without an entry.
        JSONObject day = new JSONObject().put("note", "").put("symptoms", new JSONArray()).put("water", 0).put("condom", false)
                .put("periodCheckIn", new JSONObject().put("answer", "not-yet")).put("_modified", 5);
        assertFalse(a.hasEntry(day));
        assertEquals("", a.daySummary(day));
        // A single sex count of 1 is enough to make it an entry.
        day.put("sexTimes", 1);
        assertTrue(a.hasEntry(day));
        assertEquals("Sex: 1", a.daySummary(day));
    }
}
