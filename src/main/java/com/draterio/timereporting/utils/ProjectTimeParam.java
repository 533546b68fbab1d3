/*
 * Parcelable holder of one project time entry for a single day, so it can be written to an Android
 * Parcel and rebuilt. It is filled from a project activity, a diary day project row or a diary day
 * overview row, or field by field through setters, and each source copies a different subset of
 * fields. writeToParcel and the private Parcel constructor move all nineteen fields in one fixed
 * order, which both must keep. title and subTitle fall back to texts built from the descriptions
 * when they are not set.
 */
package com.draterio.timereporting.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.draterio.timereporting.db.AbstractProjectActivity;
import com.draterio.timereporting.db.DiaryDayOverview;
import com.draterio.timereporting.db.DiaryDayProject;

import java.util.Date;

public class ProjectTimeParam implements Parcelable {
	
	/**
	 * Public key constant; nothing in this class uses it.
	 */
	public static final String PROJECT_TIME_PARAM = "EXTRA_PROJECT_TIME_PARAM";
	
	/**
	 * Android rebuilds instances through this static CREATOR; createFromParcel hands the parcel to
	 * the private constructor.
	 */
	public static final Creator<ProjectTimeParam> CREATOR = new Creator<ProjectTimeParam>() {
		public ProjectTimeParam createFromParcel(Parcel source) {
			return new ProjectTimeParam(source);
		}
		// Its slots start as null.
		public ProjectTimeParam[] newArray(int size) {
			return new ProjectTimeParam[size];
		}
	};
	
	public String getActivityShortName() {
		return activityShortName;
	}
	public void setActivityShortName(String activityShortName) {
		this.activityShortName = activityShortName;
	}
	
	public String getActivityDesc() {
		return activityDesc;
	}
	public void setActivityDesc(String activityDesc) {
		this.activityDesc = activityDesc;
	}
	
	public long getProjectActivityId() {
		return projectActivityId;
	}
	public void setProjectActivityId(long projectActivityId) {
		this.projectActivityId = projectActivityId;
	}
	
	public String getProjectId() {
		return projectId;
	}
	/**
	 * Stored as epoch milliseconds, so the caller's Date object is not kept; a null Date throws
	 * NullPointerException.
	 */
	public void setDayDate(Date dayDate) {
		this.dayDate = dayDate.getTime();
	}
	
	/**
	 * Builds a new Date on each call, so changing the result leaves this object unchanged; an
	 * unset day gives the epoch.
	 */
	public Date getDayDate() {
		return new Date(dayDate);
	}
	
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	
	public String getProjectDesc() {
		return projectDesc;
	}
	public void setProjectDesc(String projectDesc) {
		this.projectDesc = projectDesc;
	}
	
	public String getSubProjectId() {
		return subProjectId;
	}
	public void setSubProjectId(String subProjectId) {
		this.subProjectId = subProjectId;
	}
	
	public String getSubProjectDesc() {
		return subProjectDesc;
	}
	public void setSubProjectDesc(String subProjectDesc) {
		this.subProjectDesc = subProjectDesc;
	}
	
	/**
	 * Falls back to activityDesc while no title is set.
	 */
	public String getTitle() {
		return title != null ? title : activityDesc;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Without a set subtitle, subProjectDesc "Extended Features" and projectDesc "Customer
	 * Application" give "Extended Features, Customer Application".
	 */
	public String getSubTitle() {
		return subTitle != null ? subTitle : subProjectDesc + ", " + projectDesc;
	}
	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}
	
	public String getReportCode() {
		return reportCode;
	}
	public void setReportCode(String reportCode) {
		this.reportCode = reportCode;
	}
	
	public String getReportCodeDesc() {
		return reportCodeDesc;
	}
	public void setReportCodeDesc(String reportCodeDesc) {
		this.reportCodeDesc = reportCodeDesc;
	}
	
	public long getDiaryDayProjectServerRowId() {
		return diaryDayProjectServerRowId;
	}
	public void setDiaryDayProjectServerRowId(long diaryDayProjectServerRowId) {
		this.diaryDayProjectServerRowId = diaryDayProjectServerRowId;
	}
	
	public long getDiaryDayProjectClientRowId() {
		return diaryDayProjectClientRowId;
	}
	public void setDiaryDayProjectClientRowId(long diaryDayProjectClientRowId) {
		this.diaryDayProjectClientRowId = diaryDayProjectClientRowId;
	}
	
	public double getHours() {
		return hours;
	}
	public void setHours(double hours) {
		this.hours = hours;
	}
	
	public String getInvoiceComment() {
		return invoiceComment;
	}
	public void setInvoiceComment(String invoiceComment) {
		this.invoiceComment = invoiceComment;
	}
	
	public String getInternalComment() {
		return internalComment;
	}
	public void setInternalComment(String internalComment) {
		this.internalComment = internalComment;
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
	 * Leaves all strings null and all numbers zero, to be filled by setters or by one of the
	 * set...Fields methods.
	 */
	public ProjectTimeParam() {
	}
	
	public ProjectTimeParam(AbstractProjectActivity pa) {
		setProjectActivityFields(pa);
	}
	
	public ProjectTimeParam(DiaryDayProject ddp) {
		setDiaryDayProjectFields(ddp);
	}

	public ProjectTimeParam(DiaryDayOverview ddo) {
		setDiaryDayOverviewFields(ddo);
	}

	/**
	 * Copies only the activity, project and report code fields. The day, hours, comments, ids and
	 * titles keep their values, so calling this on an existing entry changes only its activity.
	 */
	public void setProjectActivityFields(AbstractProjectActivity pa) {
		this.activityShortName = pa.activityShortName.getValue();
		this.activityDesc = pa.activityDesc.getValue();
		this.projectId = pa.projectId.getValue();
		this.projectDesc = pa.projectDesc.getValue();
		this.subProjectId = pa.subProjectId.getValue();
		this.subProjectDesc = pa.subProjectDesc.getValue();
		this.reportCode = pa.reportCode.getValue();
		this.reportCodeDesc = pa.reportCodeDesc.getValue();
	}
	
	/**
	 * Copies every field except title, subTitle and the two row ids. dayDate must hold a Date,
	 * because getTime is called on it.
	 */
	public void setDiaryDayProjectFields(DiaryDayProject ddp) {
		this.dayDate = ddp.dayDate.getValue().getTime();
		this.activityShortName = ddp.activityShortName.getValue();
		this.activityDesc = ddp.activityDesc.getValue();
		this.projectActivityId = ddp.projectActivityId.getValue();
		this.projectId = ddp.projectId.getValue();
		this.projectDesc = ddp.projectDesc.getValue();
		this.subProjectId = ddp.subProjectId.getValue();
		this.subProjectDesc = ddp.subProjectDesc.getValue();
		this.reportCode = ddp.reportCode.getValue();
		this.reportCodeDesc = ddp.reportCodeDesc.getValue();
		this.hours = ddp.hours.getValue();
		this.invoiceComment = ddp.invoiceComments.getValue();
		this.internalComment = ddp.internalComments.getValue();
		this.objId = ddp.objId.getValue();
		this.objVersion = ddp.objVersion.getValue();
	}
	
	/**
	 * An overview row supplies a combined report code, titles and row ids but no descriptions, so
	 * the description fields keep their earlier values.
	 */
	public void setDiaryDayOverviewFields(DiaryDayOverview ddo) {
		if (ddo.codeType.getValue() != DiaryDayOverview.TYPE_PROJECT) {
			// Any other code type is rejected.
			throw new IllegalArgumentException("Trying to set project time params from non project row");
		}
		
		// A null client id or server id becomes 0.
		this.diaryDayProjectClientRowId = ddo.clientId.getValue() != null ? ddo.clientId.getValue() : 0;
		this.diaryDayProjectServerRowId = ddo.serverId.getValue() != null ? ddo.serverId.getValue() : 0;
		this.objId = ddo.objId.getValue();
		this.objVersion = ddo.objVersion.getValue();
		this.dayDate = ddo.dayDate.getValue().getTime();
		
		// codeId is taken as the project activity id.
		this.projectActivityId = ddo.codeId.getValue();
		
		// Splitting report code into reportCode and activityShortName
		String activityShortName = ddo.reportCode.getValue();
		String reportCode = activityShortName;
		if (activityShortName != null) {
			// The text after the last dot is the report code and the text before it is the short
			// name, so "A.B.C" gives "A.B" and "C". A null code leaves both null.
			int lastDotIndex = activityShortName.lastIndexOf(".");
			reportCode = activityShortName.substring(lastDotIndex + 1);
			// A code without a dot is all report code, with an empty short name.
			activityShortName = activityShortName.substring(0, Math.max(0, lastDotIndex));
		}
		
		// When not null, these stored titles override the fallbacks in getTitle and getSubTitle.
		this.title = ddo.title.getValue();
		this.subTitle = ddo.subTitle.getValue();
		this.activityShortName = activityShortName;
		this.reportCode = reportCode;
		this.hours = ddo.hours.getValue();
		this.invoiceComment = ddo.invoiceComments.getValue();
		this.internalComment = ddo.internalComments.getValue();
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so adding or moving a field
	 * needs the same change in both places.
	 */
	private ProjectTimeParam(Parcel source) {
		
		this.activityShortName = source.readString();
		this.activityDesc = source.readString();
		this.dayDate = source.readLong();
		this.projectActivityId = source.readLong();
		this.projectId = source.readString();
		this.projectDesc = source.readString();
		this.subProjectId = source.readString();
		this.subProjectDesc = source.readString();
		this.title = source.readString();
		this.subTitle = source.readString();
		this.reportCode = source.readString();
		this.reportCodeDesc = source.readString();
		this.diaryDayProjectServerRowId = source.readLong();
		this.diaryDayProjectClientRowId = source.readLong();
		this.hours = source.readDouble();
		this.invoiceComment = source.readString();
		this.internalComment = source.readString();
		this.objId = source.readString();
		this.objVersion = source.readString();
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	/**
	 * title and subTitle are written raw, not through their getters, so an unset title stays unset
	 * after the round trip. flags is not used.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(activityShortName);
		dest.writeString(activityDesc);
		dest.writeLong(dayDate);
		dest.writeLong(projectActivityId);
		dest.writeString(projectId);
		dest.writeString(projectDesc);
		dest.writeString(subProjectId);
		dest.writeString(subProjectDesc);
		dest.writeString(title);
		dest.writeString(subTitle);
		dest.writeString(reportCode);
		dest.writeString(reportCodeDesc);
		dest.writeLong(diaryDayProjectServerRowId);
		dest.writeLong(diaryDayProjectClientRowId);
		dest.writeDouble(hours);
		dest.writeString(invoiceComment);
		dest.writeString(internalComment);
		dest.writeString(objId);
		dest.writeString(objVersion);
	}
	
	//----------------------------------------------------------------------------------
	// Private members
	//----------------------------------------------------------------------------------
	
	private String activityShortName;
	private String activityDesc;
	/**
	 * Epoch milliseconds, kept as a long so it can be parceled with writeLong; it stays 0 until a
	 * day is set.
	 */
	private long dayDate;
	private long projectActivityId;
	private String projectId;
	private String projectDesc;
	private String subProjectId;
	private String subProjectDesc;
	private String title;
	private String subTitle;
	private String reportCode;
	private String reportCodeDesc;
	/**
	 * Row ids are 0 when unknown, which is the value setDiaryDayOverviewFields gives to null ids.
	 */
	private long diaryDayProjectServerRowId;
	private long diaryDayProjectClientRowId;
	private double hours;
	private String invoiceComment;
	private String internalComment;
	private String objId;
	private String objVersion;
	
}
