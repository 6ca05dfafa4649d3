package fr.evvizo.android.vvm.util;

import java.util.Calendar;

/**
 * Date helpers.
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * True when both calendars fall on the same calendar day (era, year and day of year).
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }
}
