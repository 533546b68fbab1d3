/*
 * Carries the values needed to report time against a wage code between Android components as a
 * Parcelable. An instance is filled in one of two ways. A WageCode sets only the code, name,
 * group, group id and time modifier. A DiaryDayOverview row of wage code type sets the ids, date,
 * code text and hours. Single setters can adjust fields afterwards. writeToParcel and the private
 * Parcel constructor must list the fields in the same order, because Parcel values are read back
 * by position.
 */
package com.draterio.timereporting.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.draterio.timereporting.db.DiaryDayOverview;
import com.draterio.timereporting.db.WageCode;

import java.util.Date;

/**
 * Contains the parameters needed when reporting time on a wage code
 *
 */
public class WageCodeTimeParam implements Parcelable {
	public static final String WAGE_CODE_TIME_PARAM = "EXTRA_WAGE_CODE_TIME_PARAM";

	/**
	 * Day date is kept as epoch milliseconds so it can go into a Parcel as a long; the getter and
	 * setter convert to and from Date.
	 */
	private long dayDate;
	private long diaryDayWageCodeServerRowId;
	private long diaryDayWageCodeClientRowId;
	private String wCode;
	private String wCodeName;
	private String wCodeGroup;
	private String wCodeGroupId;
	private long timeModifier;
	private double hours;
	private String objId;
	private String objVersion;

	/**
	 * Returns a fresh Date on each call, so changing the returned object does not change the
	 * stored day.
	 */
	public Date getDayDate() {
		return new Date(dayDate);
	}

	public void setDayDate(Date dayDate) {
		this.dayDate = dayDate.getTime();
	}

	public long getDiaryDayWageCodeServerRowId() {
		return diaryDayWageCodeServerRowId;
	}

	public void setDiaryDayWageCodeServerRowId(long diaryDayWageCodeServerRowId) {
		this.diaryDayWageCodeServerRowId = diaryDayWageCodeServerRowId;
	}

	public long getDiaryDayWageCodeClientRowId() {
		return diaryDayWageCodeClientRowId;
	}

	public void setDiaryDayWageCodeClientRowId(long diaryDayWageCodeClientRowId) {
		this.diaryDayWageCodeClientRowId = diaryDayWageCodeClientRowId;
	}

	public String getwCode() {
		return wCode;
	}

	public void setwCode(String wCode) {
		this.wCode = wCode;
	}

	public String getwCodeName() {
		return wCodeName;
	}

	public void setwCodeName(String wCodeName) {
		this.wCodeName = wCodeName;
	}

	public String getwCodeGroup() {
		return wCodeGroup;
	}

	public void setwCodeGroup(String wCodeGroup) {
		this.wCodeGroup = wCodeGroup;
	}

	public String getwCodeGroupId() {
		return wCodeGroupId;
	}

	public void setwCodeGroupId(String wCodeGroupId) {
		this.wCodeGroupId = wCodeGroupId;
	}

	public long getTimeModifier() {
		return timeModifier;
	}

	public void setTimeModifier(long timeModifier) {
		this.timeModifier = timeModifier;
	}

	public double getHours() {
		return hours;
	}

	public void setHours(double hours) {
		this.hours = hours;
	}

	public String getObjId() {
		return objId;
	}

	public void setObjId(String objId) {
		this.objId = objId;
	}

	public String getObjVersion() {
		return objVersion;
	}

	public void setObjVersion(String objVersion) {
		this.objVersion = objVersion;
	}

	/**
	 * Numeric fields start at 0 and strings at null until setters or the set...Fields methods fill
	 * them.
	 */
	public WageCodeTimeParam() {

	}

	/**
	 * Creates a wage code param object. Time day date and hours is set to default values and must be set separately.
	 * 
	 * @param wc
	 */
	public WageCodeTimeParam(WageCode wc) {
		setWageCodeFields(wc);
	}

	/**
	 * Creates a wage code time param object from a DiaryDayOverview row.
	 * 
	 * @param ddo
	 */
	public WageCodeTimeParam(DiaryDayOverview ddo) {
		setDiaryDayOverviewFields(ddo);
	}

	/**
	 * Copies only the wage code description fields; day date, hours, row ids, objId and objVersion
	 * keep their current values.
	 */
	public void setWageCodeFields(WageCode wc) {
		this.wCode = wc.wCode.getValue();
		this.wCodeName = wc.wCodeName.getValue();
		this.wCodeGroup = wc.wCodeGroup.getValue();
		this.wCodeGroupId = wc.wCodeGroupId.getValue();
		this.timeModifier = wc.timeModifier.getValue();
	}

	/**
	 * Only a row whose codeType equals TYPE_WAGE_CODE is accepted; any other type throws
	 * IllegalArgumentException before a field changes. wCodeGroupId and timeModifier are not part
	 * of this mapping and keep their prior values.
	 */
	public void setDiaryDayOverviewFields(DiaryDayOverview ddo) {
		if (ddo.codeType.getValue() == DiaryDayOverview.TYPE_WAGE_CODE) {
			// A null client or server id becomes 0, so a row with client id 12 and no server id
			// gives client 12 and server 0.
			diaryDayWageCodeClientRowId = ddo.clientId.getValue() != null ? ddo.clientId.getValue() : 0;
			diaryDayWageCodeServerRowId = ddo.serverId.getValue() != null ? ddo.serverId.getValue() : 0;
			objId = ddo.objId.getValue();
			objVersion = ddo.objVersion.getValue();
			// getTime is called directly, so the row must carry a non-null day date.
			dayDate = ddo.dayDate.getValue().getTime();
			wCode = ddo.reportCode.getValue();
			wCodeName = ddo.title.getValue();
			wCodeGroup = ddo.subTitle.getValue();
			hours = ddo.hours.getValue();
		} else {
			throw new IllegalArgumentException("Trying to set wage code time params from non wage code row");
		}
	}

	/**
	 * Reads in exactly the order writeToParcel wrote: the three longs, the four wage code strings,
	 * time modifier, hours, then objId and objVersion.
	 */
	private WageCodeTimeParam(Parcel source) {
		this.dayDate = source.readLong();
		this.diaryDayWageCodeServerRowId = source.readLong();
		this.diaryDayWageCodeClientRowId = source.readLong();
		this.wCode = source.readString();
		this.wCodeName = source.readString();
		this.wCodeGroup = source.readString();
		this.wCodeGroupId = source.readString();
		this.timeModifier = source.readLong();
		this.hours = source.readDouble();
		this.objId = source.readString();
		this.objVersion = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.dayDate);
		dest.writeLong(this.diaryDayWageCodeServerRowId);
		dest.writeLong(this.diaryDayWageCodeClientRowId);
		dest.writeString(wCode);
		dest.writeString(wCodeName);
		dest.writeString(wCodeGroup);
		dest.writeString(wCodeGroupId);
		dest.writeLong(timeModifier);
		dest.writeDouble(hours);
		dest.writeString(objId);
		dest.writeString(objVersion);
	}

	/**
	 * Android rebuilds instances through this public static field; createFromParcel delegates to
	 * the private Parcel constructor.
	 */
	public static final Parcelable.Creator<WageCodeTimeParam> CREATOR = new Parcelable.Creator<WageCodeTimeParam>() {
		public WageCodeTimeParam createFromParcel(Parcel source) {
			return new WageCodeTimeParam(source);
		}

		public WageCodeTimeParam[] newArray(int size) {
			return new WageCodeTimeParam[size];
		}
	};
}
