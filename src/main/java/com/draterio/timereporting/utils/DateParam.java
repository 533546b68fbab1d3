package com.draterio.timereporting.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A day, passed between screens under "EXTRA_DATE_PARAM". It is held as the day's midnight in
 * GMT, which is how the database stores day_date.
 */
public class DateParam implements Parcelable {

	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	private final long dayDate;

	/**
	 * Today's local date.
	 */
	public DateParam() {
		Calendar local = Calendar.getInstance();
		dayDate = gmtMidnight(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * The GMT date of the given time; the time of day is dropped.
	 */
	public DateParam(Date date) {
		Calendar cal = Calendar.getInstance(GMT);
		cal.setTime(date);
		dayDate = gmtMidnight(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * @param month the 0-based month, as in {@link Calendar}.
	 */
	public DateParam(int year, int month, int day) {
		dayDate = gmtMidnight(year, month, day);
	}

	private static long gmtMidnight(int year, int month, int day) {
		Calendar cal = Calendar.getInstance(GMT);
		cal.setTimeInMillis(0L);
		cal.set(year, month, day);
		return cal.getTimeInMillis();
	}

	private Calendar toCalendar() {
		Calendar cal = Calendar.getInstance(GMT);
		cal.setTimeInMillis(dayDate);
		return cal;
	}

	public int getYear() {
		return toCalendar().get(Calendar.YEAR);
	}

	/**
	 * @return the 0-based month.
	 */
	public int getMonth() {
		return toCalendar().get(Calendar.MONTH);
	}

	public Date toJavaDate() {
		return new Date(dayDate);
	}

	public String getIsoDateString() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setTimeZone(GMT);
		return format.format(toJavaDate());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(dayDate);
	}

	public static final Parcelable.Creator<DateParam> CREATOR = new Parcelable.Creator<DateParam>() {
		public DateParam createFromParcel(Parcel in) {
			return new DateParam(new Date(in.readLong()));
		}

		public DateParam[] newArray(int size) {
			return new DateParam[size];
		}
	};
}
