package com.draterio.timereporting.cloud;

import com.draterio.appframework.cloud.CloudResource;

/**
 * Represents the enabled types and the work order flag of the basic data.
 * 
 */
public class BasicDataResource extends CloudResource {
	public String enabledTypes;
	/**
	 * Unless set, this reads as false.
	 */
	public boolean mWO=false;
	
}
