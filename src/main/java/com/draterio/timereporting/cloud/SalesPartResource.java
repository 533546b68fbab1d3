package com.draterio.timereporting.cloud;

import com.draterio.appframework.cloud.CloudResource;

/**
 * Represents an IFS Sales Part, used to represent them when making requests against the
 * cloud services.
 * 
 */
public class SalesPartResource extends CloudResource {
	public String description;
	public String gtin;
	/**
	 * isDef is an int and price a double, so unset they read as zero.
	 */
	public int isDef;
	public double price;
	public String roleCode;
	public String salesPartNo;
	public String woNo;
}
