/*
 * Carries the values needed to report time against a work order between Android components as a
 * Parcelable. Fields come from one of three sources. A DiaryDayOverview row of work order type
 * supplies most of them. A WorkOrder fills only the number, description and PM type. Individual
 * setters cover the rest. writeToParcel and the private Parcel constructor share one field order,
 * with workOrderId last, so both must change together.
 */
package com.draterio.timereporting.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.draterio.timereporting.db.DiaryDayOverview;
import com.draterio.timereporting.db.WorkOrder;

import java.util.Date;

/**
 * Contains the parameters needed when reporting time on a work order.
 * 
 */
public class WorkOrderTimeParam implements Parcelable {
	public static final String WORK_ORDER_TIME_PARAM = "EXTRA_WORK_ORDER_TIME_PARAM";

	/**
	 * Neither set...Fields method assigns this; only setWorkOrderId or reading from a Parcel does,
	 * so it stays 0 otherwise.
	 */
	private long workOrderId;

	/**
	 * Stored as epoch milliseconds so the date travels through the Parcel as a long.
	 */
	private long dayDate;
	private long diaryDayWorkOrderClientRowId;
	private long diaryDayWorkOrderServerRowId;
	private String woNo;
	private String description;
	private String pmType;
	private double hours;
	private String craftId;
	private String craftDescription;
	private String salesPartNo;
	private String salesPartDescription;
	private String objId;
	private String objVersion;

	/**
	 * Returns a new Date each call, so callers cannot alter the stored value through it.
	 */
	public Date getDayDate() {
		return new Date(dayDate);
	}

	public void setDayDate(Date dayDate) {
		this.dayDate = dayDate.getTime();
	}

	public long getDiaryDayWorkOrderServerRowId() {
		return diaryDayWorkOrderServerRowId;
	}

	public void setDiaryDayWorkOrderServerRowId(long diaryDayWorkOrderServerRowId) {
		this.diaryDayWorkOrderServerRowId = diaryDayWorkOrderServerRowId;
	}

	public long getDiaryDayWorkOrderClientRowId() {
		return diaryDayWorkOrderClientRowId;
	}

	public void setDiaryDayWorkOrderClientRowId(long diaryDayWorkOrderClientRowId) {
		this.diaryDayWorkOrderClientRowId = diaryDayWorkOrderClientRowId;
	}

	public long getWorkOrderId() {
		return workOrderId;
	}

	public void setWorkOrderId(long workOrderId) {
		this.workOrderId = workOrderId;
	}

	public String getWoNo() {
		return woNo;
	}

	public void setWoNo(String woNo) {
		this.woNo = woNo;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPmType() {
		return pmType;
	}

	public void setPmType(String pmType) {
		this.pmType = pmType;
	}

	public double getHours() {
		return hours;
	}

	public void setHours(double hours) {
		this.hours = hours;
	}

	public String getCraftId() {
		return craftId;
	}

	public void setCraftId(String craftId) {
		this.craftId = craftId;
	}

	public String getCraftDescription() {
		return craftDescription;
	}

	public void setCraftDescription(String craftDescription) {
		this.craftDescription = craftDescription;
	}

	public String getSalesPartNo() {
		return salesPartNo;
	}

	public void setSalesPartNo(String salesPartNo) {
		this.salesPartNo = salesPartNo;
	}

	public String getSalesPartDescription() {
		return salesPartDescription;
	}

	public void setSalesPartDescription(String salesPartDescription) {
		this.salesPartDescription = salesPartDescription;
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
	 * Leaves numbers at 0 and strings null until setters or the set...Fields methods fill them.
	 */
	public WorkOrderTimeParam() {

	}

	/**
	 * Creates a work order time param object from a DiaryDayOverview row.
	 * 
	 * @param ddo
	 */
	public WorkOrderTimeParam(DiaryDayOverview ddo) {
		setDiaryDayOverviewFields(ddo);
	}

	/**
	 * Creates a work order time param object from a WorkOrder row. The parameter is not all the time needed, but is used for the convenience when creating time.
	 * 
	 * @param workOrder
	 */
	public WorkOrderTimeParam(WorkOrder workOrder) {
		setWorkOrderFields(workOrder);
	}

	/**
	 * Accepts only rows whose codeType equals TYPE_WORK_ORDER; otherwise IllegalArgumentException
	 * is thrown before any field changes. craftDescription, salesPartDescription and workOrderId
	 * are not part of this mapping and keep their prior values.
	 */
	public void setDiaryDayOverviewFields(DiaryDayOverview ddo) {
		if (ddo.codeType.getValue() == DiaryDayOverview.TYPE_WORK_ORDER) {
			// A null client or server id becomes 0; a row with client id 5 and no server id yields
			// client 5 and server 0.
			diaryDayWorkOrderClientRowId = ddo.clientId.getValue() != null ? ddo.clientId.getValue() : 0;
			diaryDayWorkOrderServerRowId = ddo.serverId.getValue() != null ? ddo.serverId.getValue() : 0;
			objId = ddo.objId.getValue();
			objVersion = ddo.objVersion.getValue();
			// getTime is called directly, so the row must have a day date.
			dayDate = ddo.dayDate.getValue().getTime();
			// The row's report code, title and subtitle map to the work order number, description
			// and PM type.
			woNo = ddo.reportCode.getValue();
			description = ddo.title.getValue();
			pmType = ddo.subTitle.getValue();
			craftId = ddo.craftId.getValue();
			salesPartNo = ddo.salesPartNo.getValue();
			hours = ddo.hours.getValue();
		} else {
			throw new IllegalArgumentException("Trying to set work order time params from non work order row");
		}
	}

	/**
	 * Copies only number, description and PM type; date, hours, row ids, craft, sales part, objId
	 * and objVersion keep their current values. This is why the WorkOrder constructor gives an
	 * incomplete set.
	 */
	public void setWorkOrderFields(WorkOrder wo) {
		this.woNo = wo.woNo.getValue();
		this.description = wo.description.getValue();
		this.pmType = wo.pmType.getValue();
	}

	/**
	 * Mirrors writeToParcel field by field; here the client row id precedes the server row id, the
	 * reverse of the wage code class.
	 */
	private WorkOrderTimeParam(Parcel source) {
		this.dayDate = source.readLong();
		this.diaryDayWorkOrderClientRowId = source.readLong();
		this.diaryDayWorkOrderServerRowId = source.readLong();
		this.woNo = source.readString();
		this.description = source.readString();
		this.pmType = source.readString();
		this.hours = source.readDouble();
		this.craftId = source.readString();
		this.craftDescription = source.readString();
		this.salesPartNo = source.readString();
		this.salesPartDescription = source.readString();
		this.objId = source.readString();
		this.objVersion = source.readString();
		// Read last because writeToParcel writes it last; moving only one side would misalign this
		// long with the strings before it.
		this.workOrderId = source.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(this.dayDate);
		out.writeLong(this.diaryDayWorkOrderClientRowId);
		out.writeLong(this.diaryDayWorkOrderServerRowId);
		out.writeString(woNo);
		out.writeString(description);
		out.writeString(pmType);
		out.writeDouble(hours);
		out.writeString(craftId);
		out.writeString(craftDescription);
		out.writeString(salesPartNo);
		out.writeString(salesPartDescription);
		out.writeString(objId);
		out.writeString(objVersion);
		out.writeLong(workOrderId);
	}

	/**
	 * Android rebuilds instances through this public static field; createFromParcel delegates to
	 * the private Parcel constructor.
	 */
	public static final Parcelable.Creator<WorkOrderTimeParam> CREATOR = new Parcelable.Creator<WorkOrderTimeParam>() {
		public WorkOrderTimeParam createFromParcel(Parcel source) {
			return new WorkOrderTimeParam(source);
		}

		public WorkOrderTimeParam[] newArray(int size) {
			return new WorkOrderTimeParam[size];
		}
	};
}
