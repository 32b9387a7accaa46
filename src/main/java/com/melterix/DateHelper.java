package com.melterix;

import java.util.Calendar;
import java.util.Date;

import calrarel.CalraRel;

/**
 * The guide's clock: the phone's time moved by the time correction, as text for the screens and
 * as the day keys of the guide data.
 */
public class DateHelper {
    private Calendar calendar = Calendar.getInstance();
    private long timeOffset = 0;

    static {
        CalraRel.classLoaded("DateHelper");
    }

    public void setTimeOffset(long seconds) {
        this.timeOffset = seconds;
    }

    // Now plus the correction plus the given seconds.
    public void setNowPlus(long seconds) {
        this.calendar.setTime(new Date(System.currentTimeMillis() + (this.timeOffset + seconds) * 1000L));
    }

    public String formatTime() {
        return pad(this.calendar.get(Calendar.HOUR_OF_DAY)) + ":" + pad(this.calendar.get(Calendar.MINUTE));
    }

    // Parts 0 year, 1 month, 2 day in the order given: (2, 1, 0, '.') gives DD.MM.YYYY.
    public String formatDate(int first, int second, int third, char delimiter) {
        String[] parts = new String[]{String.valueOf(this.calendar.get(Calendar.YEAR)), pad(this.calendar.get(Calendar.MONTH) + 1), pad(this.calendar.get(Calendar.DAY_OF_MONTH))};
        return parts[first] + delimiter + parts[second] + delimiter + parts[third];
    }

    public int minutesOfDay() {
        return this.calendar.get(Calendar.HOUR_OF_DAY) * 60 + this.calendar.get(Calendar.MINUTE);
    }

    private static String pad(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("DateHelper");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
