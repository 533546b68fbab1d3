package com.draterio.timereporting.cloud;

import com.draterio.appframework.cloud.CloudResource;

import java.util.Date;

/**
 * Represents an IFS DiaryProjectRow, used to represent them when making requests against the
 * cloud services.
 * 
 */
public class DiaryProjectRowResource extends CloudResource {
	public String activityDesc;
	public String activityShortName;
	public Date dayDate;
	public double hours;
	public String internalComments;
	public String invoiceComments;
	/**
	 * Unset String fields are null; hours reads as 0.0 until set.
	 */
	public String objId;
	public String objVersion;
	public String projectDesc;
	public String projectId;
	public String subProjectId;
	public String reportCode;

	/**
	 * Each description sits next to the code it belongs to.
	 */
	public String reportCodeDesc;
	public String subProjectDesc;
}
