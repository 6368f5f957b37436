/*
 * Holds the period editor's selection in progress: a start and end day, an ongoing flag that means
 * no end yet, which endpoint is being chosen, and whether anything has changed.
 */
package com.zalmetro.mycalendar;

final class PeriodRange {
    final String id;
    Integer start;
    Integer end;
    boolean ongoing;
    boolean selectingEnd;
    boolean changed;

    PeriodRange(String id, Integer start, Integer end, boolean requestedEnd) {
        this.id = id;
        this.start = start;
        this.end = end;
        // A loaded range with a start but no end is treated as ongoing.
        ongoing = start != null && end == null;
        selectingEnd = requestedEnd && start != null;
    }

    void chooseStart(int day, int today) {
        if (day > today) throw new IllegalArgumentException("A period cannot start in the future.");
        start = day;
        end = null;
        ongoing = false;
        selectingEnd = true;
        changed = true;
    }

    void chooseEnd(int day, int today) {
        if (start == null) throw new IllegalArgumentException("Choose the start date first.");
        // The end may equal the start, which gives a one-day period.
        if (day < start || day > today) {
            throw new IllegalArgumentException("Choose an end date between the start and today.");
        }
        end = day;
        ongoing = false;
        changed = true;
    }

    void setOngoing(boolean value) {
        if (start == null) throw new IllegalArgumentException("Choose the start date first.");
        ongoing = value;
        // Turning ongoing off leaves end null, so complete stays false until an end is chosen.
        if (value) end = null;
        changed = true;
    }

    boolean complete() {
        return start != null && (ongoing || end != null);
    }
}
