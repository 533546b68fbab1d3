package com.draterio.timereporting.utils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Shared number format pinned to en-US, so '.' is always the decimal separator whatever the device
 * locale.
 */
public final class DefaultDecimalFormat {
	
	private static DefaultDecimalFormat instance;
	
	private DecimalFormat format;
	
	public static DefaultDecimalFormat getInstance() {
		if (instance == null) {
			instance = new DefaultDecimalFormat();
		}
		return instance;
	}
	
	private DefaultDecimalFormat() {
		// Starting with a decimal format that do not look at the locale
		format = (DecimalFormat) DecimalFormat.getInstance(new Locale("en", "US"));

		// Setting up the default number formats
		format.setMinimumFractionDigits(1);
		// Examples: 8 gives "8.0", 7.5 gives "7.5", 1.234 gives "1.23", and 1234.5 gives "1234.5"
		// with no grouping.
		format.setMaximumFractionDigits(2);
		format.setGroupingUsed(false);
	}
	
	/**
	 * Formats a double value.
	 * @see java.text.NumberFormat#format(double)
	 * @param value The value to format.
	 * @return The formatted text.
	 */
	public String format(double value) {
		return format.format(value);
	}
	
	/**
	 * Formats a Double value.
	 * @see java.text.NumberFormat#format(double)
	 * @param value The value to format. A null value is formatted as zero.
	 * @return The formatted text.
	 */
	public String format(Double value) {
		return value == null ? format.format(0) : format.format(value);
	}
	
	/**
	 * Parses a string representing a decimal number.
	 * @see java.text.NumberFormat#parse(String)
	 * @param text The string to be parsed.
	 * @return A double value parsed form the string.
	 * @throws ParseException if the beginning of the specified string cannot be parsed.
	 */
	public double parse(String text) throws ParseException {
		// Only a leading number is read: "7.5h" gives 7.5, and "7,5" gives 7 because ',' is not
		// accepted. Empty text throws ParseException.
		return format.parse(text).doubleValue();
	}
}
