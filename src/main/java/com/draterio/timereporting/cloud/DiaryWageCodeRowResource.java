package com.draterio.timereporting.cloud;

import com.draterio.appframework.cloud.CloudResource;

import java.util.Date;

/**
 * Represents an IFS DiaryWageCodeRow, used to represent them when making
 * requests against the cloud services.
 * 
 */
public class DiaryWageCodeRowResource extends CloudResource {
	public Date dayDate;
	/**
	 * A double, so fractional values such as 0.25 are allowed; unset, it reads as 0.0.
	 */
	public double hours;
	public String objId;
	public String objVersion;

	public String wCodeType;
	public String wCodeClass;
	public String wCode;
	public String wCodeGroup;

	public String wCodeName;
	public String wCodeGroupId;
}
