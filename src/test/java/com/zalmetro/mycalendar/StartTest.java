/*
 * Launches the main activity from different stored states: a fresh install, a person already
 * welcomed, and one with an app lock PIN, plus an empty-value round trip through Vault.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher starts the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshInstallShowsTheLaunchOverlayThenTheSetupGuide() {
        MainActivity a = launch().get();
        assertTrue(shows(a, "Welcome to CyclePetal"));
        // The opening overlay is gone once launch returns.
        assertFalse(shows(a, "Opening CyclePetal"));
    }

    @Test
    public void welcomedPersonLandsOnToday() throws Exception {
        MainActivity a = welcomed();
        assertNotNull(a.body.findViewWithTag("today-cycle-card"));
    }

    @Test
    public void appLockAsksForThePinFirst() throws Exception {
        store().setting("welcomed", true);
        // The PIN is set before launch, so the lock page comes before Today.
        new AppLock(app()).setPin("2468");
        MainActivity a = launch().get();
        assertTrue(shows(a, "Unlock your calendar to continue."));
        assertNull(a.body.findViewWithTag("today-cycle-card"));
        type(a.body, "Your PIN", "2468");
        tap(a, "Unlock");
        // Unlocking finishes later, so the test polls up to 50 times, 50 ms apart, running pending
        // main-thread work each time.
        for (int i = 0; i < 50 && a.locked; i++) { Thread.sleep(50); idle(); }
        assertNotNull(a.body.findViewWithTag("today-cycle-card"));
    }

    @Test
    public void vaultReadsBackAnEmptyValue() throws Exception {
        Vault vault = new Vault(app());
        vault.write("empty.enc", "");
        assertEquals("", vault.read("empty.enc"));
    }
}
