package com.draterio.timereporting.cloud;

import com.draterio.appframework.cloud.CloudError;
import com.draterio.appframework.cloud.CloudResource;

import java.util.Date;
import java.util.List;

/**
 * Represents an IFS Diary, used to represent them when making requests against the
 * cloud services. It also specifies property names used by the cloud services.
 * 
 */
public class DiaryResource extends CloudResource {
	public List<DiaryDayResource> days;
	/**
	 * putError and putErrorDayDate go together: the error and the day it applies to.
	 */
	public CloudError putError;
	public Date putErrorDayDate;
	public List<DiaryProjectRowResource> projectRows;
	public List<DiaryWageCodeRowResource> wageCodeRows;
	public List<DiaryWorkOrderRowResource> workOrderRows;
	/*
	 * Interval start and end date
	 */
	public Date StartDayDate;	
	/**
	 * StartDayDate and EndDayDate are null unless set.
	 */
	public Date EndDayDate;
}
