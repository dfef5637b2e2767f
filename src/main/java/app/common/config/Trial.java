/*
 * Trial settings from the config, with an expiry check that compares whole days and ignores the
 * time of day.
 */
package app.common.config;

import java.util.Calendar;

public class Trial {
    private final boolean enabled;
    private final int days;
    private final boolean exitOnExpiry;
    private final String message;

    public Trial(boolean enabled, int days, boolean exitOnExpiry, String message) {
        this.enabled = enabled;
        this.days = days;
        this.exitOnExpiry = exitOnExpiry;
        this.message = message;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExitOnExpiry() {
        return exitOnExpiry;
    }

    public String getMessage() {
        return message;
    }

    // True once today's date is past the trial's days after the start date
    public boolean hasExpired(Calendar start, Calendar today) {
        // Cloned so that adding days does not change the caller's start.
        Calendar lastDay = (Calendar) start.clone();
        lastDay.add(Calendar.DAY_OF_MONTH, days);
        // e.g. days 7 from day 10 of a year: day 17 is not expired, day 18 is.
        return dayOf(today) > dayOf(lastDay);
    }

    private static int dayOf(Calendar date) {
        // Day of year is at most 366, so year times 1000 orders days across years.
        return date.get(Calendar.YEAR) * 1000 + date.get(Calendar.DAY_OF_YEAR);
    }
}
