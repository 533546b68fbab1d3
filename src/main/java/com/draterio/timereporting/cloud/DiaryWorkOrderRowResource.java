package com.draterio.timereporting.cloud;

import com.draterio.appframework.cloud.CloudResource;

import java.util.Date;

/**
 * Represents an IFS DiaryWorkOrderRow, used to represent them when making requests against the
 * cloud services.
 * 
 */
public class DiaryWorkOrderRowResource extends CloudResource {
	public String craftId;
	public Date dayDate;
	/**
	 * A double; unset, it reads as 0.0, and unset Strings are null.
	 */
	public double hours;
	public String maintOrg;
	public String objId;
	public String objVersion;
	public String pmType;
	public String salesPartNo;
	public String woDesc;
	public String woNo;
}
