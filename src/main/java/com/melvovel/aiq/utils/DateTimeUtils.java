/*
 * Gives the current time and tests whether a date lies on today's calendar day, using the device's
 * default time zone and calendar.
 */
package com.melvovel.aiq.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date and time helpers.
 */
public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    /**
     * The current time.
     */
    public static Date now() {
        return new Date();
    }

    /**
     * True when the date falls on the current day in the device's time zone. Null gives false.
     */
    public static boolean isToday(Date date) {
        if (date == null) {
            return false;
        }
        Calendar today = Calendar.getInstance();
        Calendar other = Calendar.getInstance();
        other.setTime(date);
        // Era, year and day of year are compared instead of the time difference: 23:59 yesterday
        // and 00:01 today are two minutes apart but give false.
        return today.get(Calendar.ERA) == other.get(Calendar.ERA)
                && today.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }
}
