package com.draterio.appbase.utils;

import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDateTime;

/**
 * Methods which check if values pass a specific check and report to user if validation failed.
 */
public class ValueCheckUtil {

    /**
     * DATE_ONLY compares calendar dates, TIME_ONLY compares time of day ignoring the date, and
     * DATE_TIME compares raw millis.
     */
    public enum ComparisonMode {
        DATE_ONLY, TIME_ONLY, DATE_TIME
    }

    public static boolean isCursorNotEmpty(Cursor cursor) {
        return cursor != null && cursor.getCount() != 0;
    }

    public static boolean isCursorNotEmptyWithToast(Context ctx, Cursor cursor, int errorTextResId) {
        // The toast is built on every call but shown only when the check fails.
        return executeReturn(isCursorNotEmpty(cursor), Toast.makeText(ctx, errorTextResId, Toast.LENGTH_LONG));
    }

    public static boolean isNotEmpty(String text) {
        // Length 0 means at least one character is required.
        return isNotEmpty(text, 0);
    }

    public static boolean isNotEmpty(String text, int length) {
        // Upper bound is one day's worth of millis below the int maximum
        return isNotEmpty(text, length, Integer.MAX_VALUE - DateTimeConstants.MILLIS_PER_DAY);
    }
    
    /**
     * Both bounds are exclusive and null fails. With minLength 2 and maxLength 5, only lengths 3
     * and 4 pass.
     */
    public static boolean isNotEmpty(String text, int minLength, int maxLength) {
        return !(text == null || (text.length() <= minLength || text.length() >= maxLength));
    }

    public static boolean isNotEmptyWithToast(Context ctx, String text, int errorTextResId) {
        return executeReturn(isNotEmpty(text), Toast.makeText(ctx, errorTextResId, Toast.LENGTH_LONG));
    }

    public static boolean isNotEmptyWithToast(Context ctx, String text, int length, int errorTextResId) {
        return executeReturn(isNotEmpty(text, length), Toast.makeText(ctx, errorTextResId, Toast.LENGTH_LONG));
    }

    public static boolean isNotEmptyWithToast(Context ctx, String text, int minLength, int maxLength, int errorTextResId) {
        return executeReturn(isNotEmpty(text, minLength, maxLength), Toast.makeText(ctx, errorTextResId, Toast.LENGTH_LONG));
    }

    public static boolean isDateAfter(long dateInMillis, long minDateInMillis, ComparisonMode compareMode) {
        return isDateInRange(dateInMillis, minDateInMillis, latestDateInMillis(), compareMode);
    }

    public static boolean isDateBefore(long dateInMillis, long maxDateInMillis, ComparisonMode compareMode) {
        return isDateInRange(dateInMillis, earliestDateInMillis(), maxDateInMillis, compareMode);
    }

    /**
     * @return True if the date is considered in the range, else false. Dates that are equal are regarded as being in range.
     */
    public static boolean isDateInRange(long dateInMillis, long minDateInMillis, long maxDateInMillis, ComparisonMode compareMode) {
        boolean result = true;

        if (compareMode == ComparisonMode.DATE_TIME)
            result = dateInMillis >= minDateInMillis && dateInMillis <= maxDateInMillis;
        else {
            // These conversions use the default time zone, so DATE_ONLY and TIME_ONLY results
            // depend on it.
            LocalDateTime date = new LocalDateTime(dateInMillis);
            LocalDateTime minDate = new LocalDateTime(minDateInMillis);
            LocalDateTime maxDate = new LocalDateTime(maxDateInMillis);

            // In TIME_ONLY a minimum later than the maximum, such as 22:00 to 02:00, matches no
            // time.
            if (compareMode == ComparisonMode.DATE_ONLY)
                result = date.toLocalDate().compareTo(minDate.toLocalDate()) >= 0 && date.toLocalDate().compareTo(maxDate.toLocalDate()) <= 0;
            else
                result = date.toLocalTime().compareTo(minDate.toLocalTime()) >= 0 && date.toLocalTime().compareTo(maxDate.toLocalTime()) <= 0;
        }

        return result;
    }

    public static boolean isDateAfterWithToast(Context ctx, long dateInMillis, long minDateInMillis, int errorTextResId, ComparisonMode compareMode) {
        return executeReturn(isDateInRange(dateInMillis, minDateInMillis, latestDateInMillis(), compareMode), Toast.makeText(ctx, errorTextResId, Toast.LENGTH_LONG));
    }

    public static boolean isDateBeforeWithToast(Context ctx, long dateInMillis, long maxDateInMillis, int errorTextResId, ComparisonMode compareMode) {
        return executeReturn(isDateInRange(dateInMillis, earliestDateInMillis(), maxDateInMillis, compareMode), Toast.makeText(ctx, errorTextResId, Toast.LENGTH_LONG));
    }

    public static boolean isDateInRangeWithToast(Context ctx, long dateInMillis, long minDateInMillis, long maxDateInMillis, int errorTextResId,
            ComparisonMode compareMode) {
        return executeReturn(isDateInRange(dateInMillis, minDateInMillis, maxDateInMillis, compareMode), Toast.makeText(ctx, errorTextResId, Toast.LENGTH_LONG));
    }

    /**
     * Upper bound for the "after" checks: the last local instant of year 9999, which joda can
     * still turn into a local date-time in every mode.
     */
    private static long latestDateInMillis() {
        return new LocalDateTime(9999, 12, 31, 23, 59, 59, 999).toDate().getTime();
    }

    /**
     * Lower bound for the "before" checks: the first local instant of year 1, which reads as
     * midnight and as the earliest date in every mode.
     */
    private static long earliestDateInMillis() {
        return new LocalDateTime(1, 1, 1, 0, 0, 0, 0).toDateTime().getMillis();
    }

    /**
     * Returns the check result unchanged; the toast only shows for false.
     */
    private static boolean executeReturn(boolean validation, Toast toast) {
        if (!validation)
            toast.show();

        return validation;
    }

}
