/*
 * Backs up the store through the document picker, deletes all data, restores it, and checks that a
 * backup with an unsupported schema is refused without touching the data. refused takes a fresh
 * snapshot and lets a Change edit the document and its first profile. It then expects
 * Store.validate to throw an IllegalArgumentException whose message starts with the given text.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Back up to a document, delete all data, restore; and the checks a restored file must pass. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Edits a snapshot in place; the second argument is the first entry of its profiles array.
     */
    interface Change { void apply(JSONObject document, JSONObject profile) throws Exception; }

    /** Taps the button and plays the document picker, answering with this file. */
    private static void pick(MainActivity a, String button, String action, File file) {
        tap(a, button);
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(action, asked.getAction());
        // Answers the picker with a file URI, so the app reads or writes this local file.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    @Test
    public void backUpDeleteAllAndRestore() throws Exception {
        store().putPeriod(null, Dates.today() - 10, null);
        MainActivity a = welcomed();
        File file = new File(app().getCacheDir(), "backup.json"), foreign = new File(file + "2");
        tap(a, "Settings");
        tap(a, "Backup & Restore");
        pick(a, "Back up", Intent.ACTION_CREATE_DOCUMENT, file);
        // Both sides pass through JSONObject before comparing, so spacing in the written file
        // doesn't matter.
        assertEquals(store().snapshot().toString(), new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).toString());
        tap(a, "Delete all data");
        inDialog("Delete");
        assertTrue(a.store.periods().isEmpty());
        tap(a, "Settings");
        tap(a, "Backup & Restore");
        pick(a, "Restore", Intent.ACTION_OPEN_DOCUMENT, file);
        assertEquals(Dates.today() - 10, a.store.periods().get(0).start);
        // A schema of 2 is refused before anything is replaced, so the one restored period is
        // still there afterwards.
        Files.write(foreign.toPath(), "{\"schema\":2}".getBytes("UTF-8"));
        pick(a, "Restore", Intent.ACTION_OPEN_DOCUMENT, foreign);
        assertEquals("This backup version is not supported", ShadowToast.getTextOfLatestToast());
        assertEquals(1, store().periods().size());
    }

    private static void refused(String message, Change change) throws Exception {
        JSONObject document = store().snapshot();
        change.apply(document, document.getJSONArray("profiles").getJSONObject(0));
        String refusal = assertThrows(IllegalArgumentException.class, () -> Store.validate(document)).getMessage();
        assertTrue(refusal, refusal.startsWith(message));
    }

    @Test
    public void validateRefusesBrokenBackups() throws Exception {
        // An unchanged snapshot must pass, so each later failure comes from its single change.
        Store.validate(store().snapshot());
        refused("This backup version", (d, p) -> d.put("schema", 2));
        refused("Invalid profile count", (d, p) -> d.put("profiles", new JSONArray()));
        refused("Invalid UUID", (d, p) -> p.put("id", "petal"));
        refused("Invalid profile name", (d, p) -> p.put("name", "a".repeat(101)));
        refused("Invalid prediction", (d, p) -> p.getJSONObject("settings").put("cycleLength", 91));
        refused("Invalid date", (d, p) -> p.getJSONObject("days").put("2026-2-30", new JSONObject()));
        refused("Invalid daily entry", (d, p) -> p.getJSONObject("days").put("2026-02-03", "x"));
        // A period whose end falls one day before its start.
        refused("Period end is before start", (d, p) -> p.getJSONArray("periods").put(new JSONObject()
                .put("id", "x").put("start", "2026-02-03").put("end", "2026-02-02")));
        refused("Invalid reminders", (d, p) -> p.remove("reminders"));
        refused("Active profile is missing", (d, p) -> d.put("active", UUID.randomUUID().toString()));
    }
}
