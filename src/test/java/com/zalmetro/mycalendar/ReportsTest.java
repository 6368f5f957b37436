/*
 * Opens Settings then Reports, taps a report and follows the share chooser: the wrapped
 * ACTION_SEND intent carries a content Uri that is read back through the app's content resolver,
 * so every assertion runs on bytes served by ShareProvider. The CSV test checks quoting, the
 * byte-order mark, CRLF row ends and formulas turned into text. The PDF test counts pages from the
 * file's page tree, and the provider test checks which paths and modes it refuses.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.Phone.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reports shared from Settings, and the provider that serves them. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private static MainActivity reports() throws Exception {
        MainActivity a = welcomed();
        tap(a, "Settings");
        tap(a, "Reports");
        return a;
    }

    // Taps a report and returns the bytes the share chooser's receiver reads through the Uri.
    private static byte[] share(MainActivity a, String report, String type) throws Exception {
        tap(a, report);
        // The chooser started by the app wraps the real send intent in EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        // Without the read grant the receiving app could not open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return read(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private static byte[] read(Uri uri) throws Exception {
        try (InputStream in = app().getContentResolver().openInputStream(uri)) { return in.readAllBytes(); }
    }

    @Test
    public void csvReportSharesEveryLogAndPeriodWithFormulasAsText() throws Exception {
        int t = Dates.today();
        Store store = store();
        store.putPeriod(null, t - 30, t - 26);
        store.putPeriod(null, t - 2, null);
        // Notes cover a comma with quotes, each character that can start a spreadsheet formula (=,
        // +, -, @), a formula over two lines and a dash that is not first; they fill days t-9 to
        // t-3.
        String[] notes = {"Cramps, \"bad\"", "=1+1", "+1", "-2", "@A1", "=1\n+2", "1-2"};
        for (int i = 0; i < notes.length; i++) store.field(t - 9 + i, "note", notes[i]);
        store.field(t - 9, "symptoms", new JSONArray().put("Cramps"));
        store.field(t - 1, "weight", 61.5);
        String csv = new String(share(reports(), "Spreadsheet (CSV)", "text/csv"), UTF_8);
        // The file opens with a UTF-8 byte-order mark and quoted headers.
        assertTrue(csv.startsWith("\ufeff\"date\",\"flow\",\"note\",\"symptoms\","));
        // Inner quotes are doubled, symptoms appear as their JSON array text, and cells beginning
        // with =, +, - or @ gain a leading apostrophe, while "1-2" is kept as it is because its
        // dash is not first.
        for (String cell : new String[]{"\r\n\"" + Dates.key(t - 9) + "\",\"\",\"Cramps, \"\"bad\"\"\",\"[\"\"Cramps\"\"]\",",
                "\"'=1+1\"", "\"'+1\"", "\"'-2\"", "\"'@A1\"", "\"'=1\n+2\"", ",\"1-2\",", "\r\n\"" + Dates.key(t - 1) + "\",", ",\"61.5\","})
            assertTrue(cell, csv.contains(cell));
        // After a blank line the periods follow as a second table, and a period with no end is
        // written as "Ongoing".
        assertTrue(csv.endsWith("\r\n\r\nPeriod start,Period end\r\n\"" + Dates.key(t - 30) + "\",\"" + Dates.key(t - 26) + "\"\r\n\""
                + Dates.key(t - 2) + "\",\"Ongoing\"\r\n"));
    }

    @Test
    public void pdfReportIsAPdfWithMorePagesForALongerLog() throws Exception {
        MainActivity a = reports();
        // With no logged days the report fits on one page; sixty days of notes push it past three.
        assertEquals(1, pages(share(a, "Report (PDF)", "application/pdf")));
        for (int day = 0; day < 60; day++) a.store.field(Dates.today() - day, "note", "Note for day " + day);
        assertTrue(pages(share(a, "Report (PDF)", "application/pdf")) > 3);
    }

    // The page count of a PDF file, after checking its header, trailer and page objects.
    private static int pages(byte[] file) {
        // ISO-8859-1 maps each byte to one character, so binary stream bytes survive the
        // conversion.
        String pdf = new String(file, ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.") && pdf.endsWith("%%EOF\n"));
        // Picks the /Count of the page tree; if nothing matches, replaceAll returns the whole text
        // and the next assertion fails.
        String count = pdf.replaceAll("(?s).*/Type /Pages /Kids \\[[^\\]]*\\] /Count (\\d+).*", "$1");
        // Splitting on the page-object marker gives one more piece than there are page objects,
        // and that number must equal the tree's count.
        assertEquals(count, String.valueOf(pdf.split("/Type /Page /Parent").length - 1));
        return Integer.parseInt(count);
    }

    @Test
    public void providerServesOnlyItsFoldersAndOnlyForReading() throws Exception {
        // Writes a CSV export and turns its file into a provider Uri.
        Uri shared = ShareProvider.uri(app(), Exports.csv(app(), store()));
        // Opening for writing, alone or with reading, is refused.
        for (String mode : new String[]{"w", "rw"})
            assertThrows(FileNotFoundException.class, () -> app().getContentResolver().openFileDescriptor(shared, mode));
        File apk = new File(app().getFilesDir(), "app-updates/new.apk"), cached = new File(app().getCacheDir(), "app-updates/new.apk");
        // The same file name goes in the files folder and in the cache, with a private cache file
        // beside them.
        for (File file : new File[]{apk, cached, new File(app().getCacheDir(), "private/x.csv")}) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[]{1, 2});
        }
        assertArrayEquals(new byte[]{1, 2}, read(ShareProvider.uri(app(), apk)));
        apk.delete(); // app-updates is served from the files folder, never from the cache
        // Refused in turn: the update once its files copy is gone though its cache copy remains, a
        // folder the provider does not serve, an encoded "../" escape from shared, a missing file,
        // and a bare folder.
        for (String refused : new String[]{"/app-updates/new.apk", "/private/x.csv", "/shared/..%2Fprivate%2Fx.csv", "/shared/missing.csv", "/shared"})
            assertThrows(refused, FileNotFoundException.class, () -> read(Uri.parse("content://com.zalmetro.mycalendar.files" + refused)));
    }
}
