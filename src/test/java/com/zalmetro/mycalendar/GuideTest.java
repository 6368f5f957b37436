/*
 * Walks the setup guide as a person does and checks what it saves into the store's settings,
 * periods and profile reminders. The second test shows that skipping still marks the app welcomed,
 * and that an unfinished guide resumes at the same step after the activity is recreated.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The setup guide. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    final int today = Dates.today();

    @Test
    public void setupSavesTheCycleAndOpensTheCalendar() throws Exception {
        MainActivity a = launch().get();
        // Continuing without a start date is refused with a toast.
        taps(a, "Show me how", "Choose my dates", "Continue");
        assertEquals("Choose your period start date, or tap Skip.", ShadowToast.getTextOfLatestToast());
        tap(a, "Choose start date");
        pickDate(today - 6);
        taps(a, "Continue", "Choose end date");
        pickDate(today - 2);
        tap(a, "Continue");
        enter(a, "Usual cycle length", "30");
        // Going back a step and forward again must keep the 30-day length, which the next screen
        // shows.
        taps(a, "My cycle dates vary", "Previous step");
        assertTrue(shows(a, "When did it end?"));
        tap(a, "Continue");
        assertTrue(shows(a, "30 days"));
        taps(a, "Continue", "3 days before", "Finish setup");
        // The start at today - 6 plus the 30-day cycle gives today + 24 as the first day of the
        // shown range.
        assertTrue(shows(a, PredictionText.range(today + 24, today + 28)));
        JSONObject s = a.store.settings();
        // A period length of 5 is today - 6 through today - 2, counted inclusively.
        assertEquals("5 30 true true true", s.get("periodLength") + " " + s.get("cycleLength") + " "
                + s.get("variableCycles") + " " + s.get("automatic") + " " + s.get("welcomed"));
        assertEquals(Integer.valueOf(today - 2), a.store.periods().get(0).end);
        JSONArray reminders = a.store.profile().getJSONArray("reminders");
        // Choosing 3 days before stores exactly one reminder, with daysBefore 3.
        assertEquals("1 3", reminders.length() + " " + reminders.getJSONObject(0).get("daysBefore"));
        tap(a, "Explore my calendar");
        // Exploring ends the guide and switches to tab 1.
        assertEquals(1, a.tab);
        assertNull(a.guide);
    }

    @Test
    public void skipExploreFirstAndADraftThatResumes() throws Exception {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        tap(a, "Explore first");
        assertTrue(a.store.settings().optBoolean("welcomed"));
        taps(a, "Set up my cycle", "Skip");
        assertNull(a.guide);
        taps(a, "Set up my cycle", "Choose start date");
        pickDate(today);
        tap(a, "Continue");
        // Recreating the activity must bring the draft back at the end-date step.
        a = c.recreate().get();
        idle();
        assertTrue(shows(a, "When did it end?"));
        taps(a, "My period is still ongoing", "Continue", "Continue", "Finish setup");
        assertNull(a.store.periods().get(0).end);
        tap(a, "Period reminders");
        assertEquals("Reminders", a.toolbarTitle.getText().toString());
        tap(a, "Back");
        assertNotNull(a.body.findViewWithTag("today-cycle-card"));
    }
}
