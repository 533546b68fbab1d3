package com.draterio.timereporting.cloud;

import com.draterio.appframework.cloud.CloudResource;

import java.util.Date;

/**
 * Represents an IFS DiaryDay, used to represent them when making requests against the
 * cloud services.
 * 
 */
public class DiaryDayResource extends CloudResource {
	public Date dayDate;
	public int isConfirmed;
	/**
	 * A double, so fractional hours such as 7.5 are allowed.
	 */
	public double scheduledHours;
}
