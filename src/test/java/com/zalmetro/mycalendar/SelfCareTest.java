/*
 * Tests the Self care tab through its dialogs: a Kegel timer that counts down only while running,
 * a sound that stops on Pause, on Done or after its chosen length, and advice cards chosen by
 * cycle state, goal and topic. Timers are advanced with Phone.idle, while sound is judged by
 * whether the ShadowAudioTrack keeps receiving samples over a second of real time.
 * CompanionAdvice.tips is also called directly to check which card ids each combination lists, and
 * in what order.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowAudioTrack;

/** The Self care tab. */
@RunWith(RobolectricTestRunner.class)
public class SelfCareTest {
    private static View dialogView() { return dialog().getWindow().getDecorView(); }

    /**
     * The label doubles as the failure message, so a failing check names the missing text.
     */
    private static void sees(String label) { assertNotNull(label, find(dialogView(), label)); }

    @Test
    public void kegelSessionStartsPausesResumesAndCompletes() throws Exception {
        MainActivity a = welcomed();
        tap(a, "Self Care");
        tap(a, "Kegel exercises");
        inDialog("Start");
        idle(13_000);
        // 4:47 is five minutes less the 13 seconds idled.
        sees("4:47");
        sees("Gently squeeze");
        inDialog("Pause");
        idle(60_000);
        // Sixty seconds while paused leave the clock unchanged.
        sees("4:47");
        inDialog("Resume");
        // Five more minutes exceed the 4:47 left, so the session ends.
        idle(300_000);
        sees("Session complete");
        sees("Start again");
    }

    @Test
    public void soundPlaysUntilPauseDoneOrTheChosenDuration() throws Exception {
        MainActivity a = welcomed();
        tap(a, "Self Care");
        tap(a, "Ocean Waves");
        // Each pass stops playback a different way: the Pause button, the Done button, or letting
        // a 15-minute length run out.
        for (String stop : new String[]{"Pause", "Done", "15 minutes"}) {
            if (stop.equals("15 minutes")) {
                // The duration pass opens the sound again and picks the spinner's second length,
                // found as the parent of its "5 minutes" label.
                tap(a, "Ocean Waves");
                ((Spinner) find(dialogView(), "5 minutes").getParent()).setSelection(1);
            }
            inDialog("Play");
            assertTrue(playing());
            if (stop.equals("15 minutes")) {
                // Just before the 15 minutes end the dialog still offers Pause; a minute later it
                // offers Play again.
                idle(14 * 60_000);
                sees("Pause");
                idle(60_000);
                sees("Play");
            } else inDialog(stop);
            // Gives playback a moment to stop before samples are counted.
            Thread.sleep(300);
            assertFalse(stop, playing());
        }
    }

    // Whether the audio output takes samples within the next second.
    private static boolean playing() throws Exception {
        // Compares the shadow's sample count before and after a one-second real sleep.
        long before = ShadowAudioTrack.samplesWritten();
        Thread.sleep(1000);
        return ShadowAudioTrack.samplesWritten() > before;
    }

    @Test
    public void adviceTopicsListTheirCards() {
        TodaySummary none = new TodaySummary(), pregnant = new TodaySummary();
        pregnant.pregnancy = true;
        // A pregnancy summary gives pregnancy cards; without one, the goal and irregular cycles
        // decide the list.
        assertEquals("[pregnancy-food, pregnancy-snack]", ids(pregnant, false, "Try to conceive", "Food"));
        assertEquals("[pregnancy-care, pregnancy-food, pregnancy-snack, check-in]", ids(pregnant, false, "Avoid pregnancy", "Pregnancy plans"));
        assertEquals("[iron-food, balanced-food, period-food, water]", ids(none, true, "Avoid pregnancy", "Food"));
        assertEquals("[trying, planning, balanced-food]", ids(none, false, "Try to conceive", "Pregnancy plans"));
        // Irregular cycles swap balanced-food for variable-cycles under the same goal and topic.
        assertEquals("[trying, planning, variable-cycles]", ids(none, true, "Try to conceive", "Pregnancy plans"));
        // Tracking only, with irregular cycles, puts the fertile estimate and contraception first.
        assertEquals("[fertile-estimate, contraception, trying, planning, condoms]", ids(none, true, "Track my period", "Pregnancy plans"));
    }

    /**
     * Joins the tip ids in List.toString form, so each expectation is one ordered string.
     */
    private static String ids(TodaySummary summary, boolean irregular, String goal, String topic) {
        List<String> ids = new ArrayList<>();
        for (CompanionAdvice.Tip tip : CompanionAdvice.tips(summary, irregular, goal, true, topic)) ids.add(tip.id);
        return ids.toString();
    }

    @Test
    public void adviceCardsFollowTheTopicWithSourcesAndActions() throws Exception {
        MainActivity a = welcomed();
        tap(a, "Self Care");
        // The caption gives the date the sources were checked.
        assertTrue(shows(a, "Sources checked " + CompanionAdvice.CHECKED + ". This advice does not replace a clinician."));
        // The default topic shows these four cards in this order.
        assertEquals(List.of("A little warmth", "Small, gentle steps", "A quiet minute together", "You do not have to push through"), cards(a));
        tap(a, "Breathe with me");
        assertEquals("Rest & breathe", shadowOf(dialog()).getTitle().toString());
        tap(a, "Food");
        tap(a, "+ 300 ml");
        // The water action adds 300 ml to today's log.
        assertEquals(300, store().day(Dates.today()).optInt("water"));
        tap(a, "Source: NHS");
        // The source link opens the address held in CompanionAdvice.IRON.
        assertEquals(CompanionAdvice.IRON, shadowOf(a).getNextStartedActivity().getDataString());
        // Changing the goal in the store changes what the Pregnancy plans topic lists.
        a.store.setting("goal", "Avoid pregnancy");
        tap(a, "Pregnancy plans");
        assertEquals(List.of("Your plans, your protection", "A little protection reminder", "About this fertile estimate"), cards(a));
    }

    // Titles of the advice cards, which sit between the topic chips and the closing caption.
    private static List<String> cards(MainActivity a) {
        List<String> titles = new ArrayList<>();
        // Starting at 3 skips the children before the cards and stopping one short skips the
        // caption; each card's first child is its title.
        for (int i = 3; i < a.body.getChildCount() - 1; i++)
            titles.add(((TextView) ((ViewGroup) a.body.getChildAt(i)).getChildAt(0)).getText().toString());
        return titles;
    }
}
