package com.draterio.timereporting.cloud;

import com.draterio.appframework.cloud.CloudResource;

/**
 * Represents an IFS Work Order, used to represent them when making requests against the
 * cloud services.
 * 
 */
public class WorkOrderResource extends CloudResource {
	public String description;
	/**
	 * pmType and woNo share their names with fields of DiaryWorkOrderRowResource.
	 */
	public String pmType;
	public String woNo;
	public String searchStr;
	public String searchUser;
}
