/*
 * Simulates two phones in one process: each phone is a set of top-level files that is saved,
 * deleted and replaced by another before relaunching, while the server account is shared.
 * AccountTest supplies the sign-in helpers. The merge tests call Store.mergeProfile and
 * mergeRemote on hand-built profiles, whose per-field "_fields" stamps and "_modified" times
 * decide which edit survives.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.AccountTest.*;
import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Two phones on one account, sync on resume, calendar ownership, an ended session; the merge rules. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    interface Check { boolean ok() throws Exception; }

    static void until(Check check) throws Exception {
        // Polls up to 200 times, 50 ms apart, running main-thread work in between, then asserts
        // once more so a timeout fails.
        for (int i = 0; i < 200 && !check.ok(); i++) { Thread.sleep(50); idle(); }
        assertTrue(check.ok());
    }

    static Map<String, byte[]> data() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        // Only plain files at the top of the files folder are kept; subfolders are not copied.
        for (File file : app().getFilesDir().listFiles()) if (file.isFile()) files.put(file.getName(), Files.readAllBytes(file.toPath()));
        return files;
    }

    /** Closes the app and puts another phone's data in place of this phone's, which it returns. */
    static Map<String, byte[]> swap(ActivityController<MainActivity> phone, Map<String, byte[]> other) throws Exception {
        // The activity is torn down first so it writes nothing while files are swapped.
        phone.pause().stop().destroy();
        Map<String, byte[]> mine = data();
        for (String name : mine.keySet()) new File(app().getFilesDir(), name).delete();
        for (Map.Entry<String, byte[]> file : other.entrySet()) Files.write(new File(app().getFilesDir(), file.getKey()).toPath(), file.getValue());
        return mine;
    }

    static JSONObject named(Store store, String name) throws Exception {
        // Returns the first profile with this name, or null.
        for (JSONObject profile : store.profiles()) if (profile.getString("name").equals(name)) return profile;
        return null;
    }

    @Test
    public void anEditOnOnePhoneReachesTheOther() throws Exception {
        String email = newEmail();
        store().setting("welcomed", true);
        ActivityController<MainActivity> phoneA = launch();
        MainActivity a = form(phoneA.get());
        a.store.addProfile("Mia"); // made signed out: sign-in gives it to the account
        a.store.field(Dates.today(), "note", "from A");
        signIn(a, email, true);
        // Swapping in an empty map gives phone B a fresh install.
        Map<String, byte[]> dataA = swap(phoneA, Map.of());
        store().setting("welcomed", true);
        ActivityController<MainActivity> phoneB = launch();
        MainActivity b = form(phoneB.get());
        signIn(b, email, false);
        assertEquals("from A", named(b.store, "Mia").getJSONObject("days").getJSONObject(Dates.key(Dates.today())).getString("note"));
        b.store.addProfile("Ola"); // no owner (as from a restore) until it is selected
        tap(b, "Profiles");
        // Selecting Mia makes the next setting change apply to her calendar.
        tap(b, "Mia");
        b.store.setting("cycleLength", 31);
        // Selecting Ola gives it to the account, so the sync sends it.
        tap(b, "Ola");
        tap(b, "Back");
        tap(b, "Account");
        tap(b, "Sync now");
        settle();
        // Phone A gets back its own files, saved before B made its changes.
        swap(phoneB, dataA); // phone A again: it syncs on resume
        MainActivity again = launch().get();
        // Waits for the sync on resume to bring Ola from the server.
        until(() -> named(again.store, "Ola") != null);
        assertEquals(31, named(again.store, "Mia").getJSONObject("settings").getInt("cycleLength"));
    }

    @Test
    public void aSessionEndedOnTheServerSignsTheAppOut() throws Exception {
        store().setting("welcomed", true);
        ActivityController<MainActivity> phone = launch();
        MainActivity a = form(phone.get());
        signIn(a, newEmail(), true);
        Map<String, byte[]> signedIn = data();
        tap(a, "Account");
        tap(a, "Sign out");
        settle();
        // Restoring the files saved while signed in makes the app believe it still is; the server
        // no longer accepts the ended session, so the app signs out.
        swap(phone, signedIn);
        MainActivity again = launch().get();
        until(() -> !again.cloud.signedIn());
        tap(again, "Settings");
        assertTrue(shows(again, "Sign in to sync"));
    }

    static JSONObject stamped(String key, Object value, long time) throws Exception {
        // Holds one field with its value, its own stamp in _fields and the same time as _modified.
        return new JSONObject().put(key, value).put("_fields", new JSONObject().put(key, time)).put("_modified", time);
    }

    static JSONArray item(String id, long time, String key, Object value) throws Exception {
        // A one-item list, as for periods, whose item has only _modified and no per-field stamps.
        return new JSONArray().put(new JSONObject().put("id", id).put("_modified", time).put(key, value));
    }

    @Test
    public void mergeKeepsTheNewestEditOfEachFieldWhicheverCopyComesFirst() throws Exception {
        Store store = store();
        JSONObject a = store.snapshot().getJSONArray("profiles").getJSONObject(0), b = new JSONObject(a.toString());
        // Copy a has the older profile (200) but the newer cycleLength stamp (200 against b's
        // 100).
        a.put("_modified", 200).put("settings", stamped("cycleLength", 30, 200)).put("periods", item("p", 100, "_deleted", true))
                .put("days", new JSONObject().put("2026-12-01", stamped("note", "a", 100)).put("2026-12-02", stamped("note", "3", 100)));
        b.put("_modified", 300).put("settings", stamped("cycleLength", 35, 100).put("periodLength", 6)).put("periods", item("p", 100, "end", "2026-12-05"))
                .put("days", new JSONObject().put("2026-12-01", stamped("note", "b", 200)).put("2026-12-02", stamped("note", "5", 100))
                        .put("2026-12-03", stamped("energy", 2, 50)));
        // Each expectation must hold whichever copy is passed first.
        for (JSONObject merged : new JSONObject[]{Store.mergeProfile(a, b), Store.mergeProfile(b, a)}) {
            JSONObject days = merged.getJSONObject("days"), settings = merged.getJSONObject("settings");
            // The field stamp wins: 30 stamped 200 beats 35 stamped 100, though b's profile is
            // newer at 300.
            assertEquals(30, settings.getInt("cycleLength"));
            // periodLength exists only in b and is kept.
            assertEquals(6, settings.getInt("periodLength"));
            assertEquals("b", days.getJSONObject("2026-12-01").getString("note"));
            // Equal stamps on 2026-12-02 still give "5" in either order.
            assertEquals("5", days.getJSONObject("2026-12-02").getString("note"));
            assertEquals(2, days.getJSONObject("2026-12-03").getInt("energy"));
            // Both period items are stamped 100, and the deletion survives over the edited end.
            assertTrue(merged.getJSONArray("periods").getJSONObject(0).optBoolean("_deleted"));
        }
        // Profiles with different ids cannot be merged.
        assertThrows(IllegalArgumentException.class, () -> Store.mergeProfile(a, store.profile(store.addProfile("Mia"))));
    }

    @Test
    public void mergeRemoteFollowsDeletionsAndRefusesABrokenCalendar() throws Exception {
        Store store = store();
        String first = store.profile().getString("id");
        store.addProfile("Mia");
        long later = System.currentTimeMillis() + 1000;
        // A newer remote copy marked deleted removes the current calendar, Mia, and the first
        // profile becomes current again.
        store.mergeRemote(new JSONArray().put(new JSONObject(store.profile().toString()).put("_deleted", true).put("_modified", later)));
        assertEquals(first, store.profile().getString("id"));
        String before = store.snapshot().toString();
        // A remote copy with id "x" is refused, and neither this Store's snapshot nor the one
        // Phone.store returns changes.
        assertThrows(IllegalArgumentException.class, () -> store.mergeRemote(new JSONArray().put(new JSONObject(store.profile().toString()).put("id", "x"))));
        assertEquals(before, store.snapshot().toString());
        assertEquals(before, store().snapshot().toString());
        // Deleting the only calendar left still leaves one profile, under a new id.
        store.mergeRemote(new JSONArray().put(new JSONObject(store.profile().toString()).put("_deleted", true).put("_modified", later)));
        assertEquals(1, store.profiles().size());
        assertNotEquals(first, store.profile().getString("id"));
    }
}
