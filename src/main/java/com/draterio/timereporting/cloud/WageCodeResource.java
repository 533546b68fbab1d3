package com.draterio.timereporting.cloud;

import com.draterio.appframework.cloud.CloudResource;

/**
 * Represents an IFS WageCode, used to represent them when making requests against
 * the cloud services.
 * 
 */
public class WageCodeResource extends CloudResource {
	/**
	 * These four fields share their names with fields of DiaryWageCodeRowResource.
	 */
	public String wCode;
	public String wCodeName;
	public String wCodeGroup;
	public String wCodeGroupId;
	
}
