/*
 * Writes the current profile's logged days and period history to a dated file in the app cache's
 * "shared" folder, either as CSV or as a PDF. Both exports read the "days" object of
 * store.profile() and store.periods(), and both walk the days in the key order produced by keys().
 * The CSV is built in memory and written in one go. The PDF is laid out line by line through
 * Writer, which tracks the open page and the vertical position.
 */
package com.zalmetro.mycalendar;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class Exports {
  private Exports() {}

  private static File destination(Context context, String extension) throws IOException {
    File folder = new File(context.getCacheDir(), "shared");
    if (!folder.exists() && !folder.mkdirs()) throw new IOException("Couldn't create export folder");
    // The name carries only today's date key, so a second export of the same type on the same day
    // replaces the earlier file.
    return new File(folder, "CyclePetal-" + Dates.key(Dates.today()) + "." + extension);
  }

  static List<String> keys(JSONObject object) {
    List<String> keys = new ArrayList<>();
    for (Iterator<String> i = object.keys(); i.hasNext(); ) keys.add(i.next());
    // Keys are sorted as plain strings, giving the same order on every export whatever order the
    // JSON object holds them in.
    Collections.sort(keys); return keys;
  }

  public static File csv(Context context, Store store) throws Exception {
    JSONObject days = store.profile().getJSONObject("days");
    String[] fields = {"date","flow","note","symptoms","moods","energy","medicine","breast","ovulation","cervical","cervix","discharge","weight","temperature","water","sexTimes","condom","orgasm"};
    StringBuilder csv = new StringBuilder("\ufeff");
    for (int i = 0; i < fields.length; i++) { if (i > 0) csv.append(','); csv.append(quote(fields[i])); }
    csv.append("\r\n");
    for (String key : keys(days)) {
      JSONObject day = days.getJSONObject(key);
      // Column 0 is the day key itself; a field the day lacks reads as null and becomes an empty
      // cell, and other values are written via toString.
      for (int i = 0; i < fields.length; i++) { if (i > 0) csv.append(','); Object value = i == 0 ? key : day.opt(fields[i]); csv.append(quote(value == null ? "" : value.toString())); }
      csv.append("\r\n");
    }
    // A blank line separates the day table from a second two-column table in the same file.
    csv.append("\r\nPeriod start,Period end\r\n");
    for (CycleEngine.Period period : store.periods()) csv.append(quote(Dates.key(period.start))).append(',')
      .append(quote(period.end == null ? "Ongoing" : Dates.key(period.end))).append("\r\n");
    File file = destination(context, "csv");
    try (OutputStream out = new FileOutputStream(file)) { out.write(csv.toString().getBytes(StandardCharsets.UTF_8)); }
    return file;
  }

  // Prefixes formula-like values so spreadsheets treat them as text.
  private static String quote(String value) {
    // The (?s) flag lets the check run over values containing newlines. For example, -3 becomes
    // '-3.
    if (value.matches("(?s)^[=+@-].*")) value = "'" + value;
    // Wraps the value in quotes and doubles any inner quote, so 5" becomes "5""".
    return "\"" + value.replace("\"", "\"\"") + "\"";
  }

  public static File pdf(Context context, Store store) throws Exception {
    // The PdfDocument is closed in the finally block even if building or writing the report
    // throws.
    File file = destination(context, "pdf"); PdfDocument pdf = new PdfDocument();
    try { Writer writer = new Writer(pdf); writer.line("CyclePetal", 22, true);
      writer.line("Calendar report · " + Dates.format(Dates.today(), "d MMMM yyyy"), 11, false);
      writer.line("Profile: " + store.profile().getString("name"), 14, true);
      writer.line("Logged records and calendar estimates. Measurements are kg, °C and ml.", 10, false); writer.space();
      writer.line("Period history", 15, true);
      for (CycleEngine.Period period : store.periods())
        writer.line(Dates.format(period.start, "d MMM yyyy") + " – " + (period.end == null ? "Ongoing" : Dates.format(period.end, "d MMM yyyy")), 11, false);
      writer.space(); writer.line("Daily logs", 15, true);
      JSONObject days = store.profile().getJSONObject("days");
      for (String key : keys(days)) { JSONObject day = days.getJSONObject(key);
        writer.line(Dates.format(Dates.parse(key), "EEE, d MMM yyyy"), 12, true);
        for (Iterator<String> i = day.keys(); i.hasNext(); ) { String field = i.next(); if (field.startsWith("_")) continue;
          // Fields starting with "_" are skipped, as are values reading empty, "[]", "0" or
          // "false", so only entries that were actually logged are printed.
          String value = day.optString(field, ""); if (!value.isEmpty() && !value.equals("[]") && !value.equals("0") && !value.equals("false")) writer.line(field + ": " + value, 10, false); }
        writer.space(); }
      // finish closes the last open page, which must happen before writeTo.
      writer.finish(); try (OutputStream out = new FileOutputStream(file)) { pdf.writeTo(out); } }
    finally { pdf.close(); } return file;
  }

  /** Writes wrapped lines of text onto A4 pages, starting a new page when the current one is full. */
  static final class Writer { final PdfDocument pdf; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); PdfDocument.Page page;
    /**
     * number counts pages and feeds each page's number; y is the baseline for the next line of
     * text.
     */
    int number = 0; float y = 0;
    Writer(PdfDocument document) { pdf = document; newPage(); }
    void finish() { if (page != null) { pdf.finishPage(page); page = null; } }
    void line(String text, int size, boolean bold) { paint.setTextSize(size); paint.setColor(bold ? 0xff6f609e : 0xff333333);
      paint.setTypeface(bold ? Typeface.create("sans-serif-medium", Typeface.NORMAL) : Typeface.DEFAULT);
      // Splitting with limit -1 keeps empty parts, so "a\n" prints a blank second line: the empty
      // part draws nothing but still advances y.
      for (String part : text.split("\n", -1)) {
        while (true) { if (y + size + 12 > 800) newPage(); int count = paint.breakText(part, true, 505, null);
          // At least one character is taken, so a part that cannot fit even one character still
          // advances and the loop ends.
          if (count == 0 && part.length() > 0) count = 1;
          // The cut moves back to the last space before the limit so words stay whole; a part with
          // no space after index 0 is cut mid-word.
          if (count < part.length()) { int space = part.lastIndexOf(' ', count); if (space > 0) count = space; }
          // Each line moves y down by size + 6, so an 11-point line takes 17. The rest is trimmed
          // so the next line does not start with the space.
          page.getCanvas().drawText(part.substring(0, count), 45, y, paint); y += size + 6; part = part.substring(count).trim(); if (part.isEmpty()) break; }
      } }
    /**
     * 595 × 842 points is A4; y restarts at the 45-point top margin.
     */
    void newPage() { if (page != null) pdf.finishPage(page); page = pdf.startPage(new PdfDocument.PageInfo.Builder(595,842,++number).create()); y = 45; }
    void space() { y += 12; }
  }
}
