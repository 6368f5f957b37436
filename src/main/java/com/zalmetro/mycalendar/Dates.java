/*
 * Converts between calendar dates and int day numbers and formats and parses them, with every
 * conversion done in UTC so that one day number always maps to the same date. today reads the
 * device's local date first and then encodes it the same way.
 */
package com.zalmetro.mycalendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// Dates are whole days since the epoch, counted in UTC.
public final class Dates {
    public static final long DAY = 86_400_000L;

    private Dates() {}

    /**
     * Unlike %, gives a result in 0..divisor-1 for a positive divisor: -3 with 7 gives 4.
     */
    public static int floorMod(int value, int divisor) {
        int result = value % divisor;
        return result < 0 ? result + divisor : result;
    }

    /**
     * Rounds towards negative infinity, so one millisecond before the epoch maps to day -1 instead
     * of 0.
     */
    public static long floorDiv(long value, long divisor) {
        long result = value / divisor;
        return value < 0 && value % divisor != 0 ? result - 1 : result;
    }

    public static int of(int year, int month0, int day) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Clearing first zeroes the time fields, so the millisecond value is midnight UTC and
        // divides evenly by DAY.
        calendar.clear();
        calendar.set(year, month0, day);
        return (int) floorDiv(calendar.getTimeInMillis(), DAY);
    }

    public static int today() {
        // Uses the device zone's date fields, so today changes at local midnight and not at UTC
        // midnight.
        Calendar now = Calendar.getInstance();
        return of(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
    }

    public static Calendar calendar(int date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // DAY is long, so the product is computed in long and does not overflow int.
        calendar.setTimeInMillis(date * DAY);
        return calendar;
    }

    public static String format(int date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(date * DAY));
    }

    public static String key(int date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(date * DAY));
    }

    public static int parse(String value) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsed = format.parse(value);
            // The round trip rejects input the strict parser still accepts, such as single-digit
            // fields or trailing text; every failure becomes an IllegalArgumentException that
            // names the value.
            if (parsed == null || !format.format(parsed).equals(value)) throw new IllegalArgumentException("Invalid date");
            return (int) floorDiv(parsed.getTime(), DAY);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid date: " + value);
        }
    }

    public static int monthStart(int date) {
        Calendar calendar = calendar(date);
        return of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
    }

    public static int addMonth(int date, int count) {
        Calendar calendar = calendar(date);
        // Calendar.add clamps the day to the target month's length, so 31 January plus one month
        // gives the last day of February.
        calendar.add(Calendar.MONTH, count);
        return of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static int weekStart(int date, boolean mondayFirst) {
        int dow = calendar(date).get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK counts Sunday as 1 and Monday as 2; a Sunday with mondayFirst gives
        // floorMod(-1, 7) = 6, stepping back to the previous Monday.
        return date - floorMod(dow - (mondayFirst ? 2 : 1), 7);
    }
}
