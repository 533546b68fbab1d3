package com.draterio.appbase.utils;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * Miscellaneous utility functions.
 */
public class GenericUtil {

    /**
     * Returns millis of this LocalDateTime as local time.
     */
    public static long getMillis(LocalDateTime localDateTime) {
        // Gives the wall-clock time encoded as UTC millis; 10:00 in UTC+2 yields the millis of
        // 10:00Z.
        return DateTimeZone.getDefault().convertUTCToLocal(localDateTime.toDateTime().getMillis());
    }

    public LocalDateTime getLocalDateTime(long millis) {
        return new LocalDateTime(millis);
    }
}
