/*
 * Covers profiles through the settings page and directly on Store. Removing a profile marks it
 * _deleted rather than dropping it, keeps at least one live profile and moves the active choice to
 * another live one. Removed profiles still count toward the stored limit, which is reached at 50
 * entries.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The profiles page, and the rules for removing and choosing a profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    @Test
    public void addSwitchAndDeleteProfiles() throws Exception {
        MainActivity a = welcomed();
        tap(a, "Settings");
        tap(a, "Profiles");
        // A name made only of spaces is refused.
        enter(a, "New profile", "  ");
        assertEquals("Enter a profile name", ShadowToast.getTextOfLatestToast());
        // While only one profile exists, it offers no delete button.
        assertNull(find(a.body, "Delete CyclePetal"));
        enter(a, "New profile", "Anna");
        // Adding a profile makes it current; each check opens a fresh Store, so this reads what
        // was saved.
        assertEquals("Anna", store().profile().getString("name"));
        assertEquals(2, store().profiles().size());
        tap(a, "CyclePetal");
        assertEquals("CyclePetal", store().profile().getString("name"));
        assertNotNull(find(find(a.body, "CyclePetal"), "Current profile"));
        tap(a, "Delete Anna");
        inDialog("Delete");
        assertEquals(1, store().profiles().size());
        assertFalse(shows(a, "Anna"));
    }

    @Test
    public void removingKeepsOneLiveProfileActive() throws Exception {
        Store store = store();
        String first = store.profile().getString("id"), second = store.addProfile("Anna");
        // addProfile made second current, so removing it falls back to first.
        store.removeProfile(second);
        assertEquals(first, store.profile().getString("id"));
        assertTrue(store.profile(second).getBoolean("_deleted"));
        assertEquals("Keep at least one profile", assertThrows(IllegalArgumentException.class, () -> store.removeProfile(first)).getMessage());
        String third = store.addProfile("Bea");
        store.select(first);
        // Removing the selected profile moves the choice to the only other live one, third.
        store.removeProfile(first);
        assertEquals(third, store.profile().getString("id"));
        assertThrows(IllegalArgumentException.class, () -> store.select("nobody"));
        // A refused select leaves the saved choice as it was, seen here through a fresh Store.
        assertEquals(third, store().profile().getString("id"));
        // The snapshot must still validate with the deleted entries in it.
        Store.validate(store.snapshot());
    }

    @Test
    public void deletedProfilesCountTowardsTheStoredLimit() throws Exception {
        Store store = store();
        while (store.snapshot().getJSONArray("profiles").length() < 50) store.removeProfile(store.addProfile("Anna"));
        assertThrows(IllegalArgumentException.class, () -> store.addProfile("Bea"));
        assertEquals(1, new Store(app()).profiles().size());
    }
}
