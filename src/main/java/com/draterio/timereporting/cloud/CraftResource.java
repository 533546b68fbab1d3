package com.draterio.timereporting.cloud;

import com.draterio.appframework.cloud.CloudResource;

/**
 * Represents an IFS Craft, used to represent them when making requests against
 * the cloud services.
 * 
 */
public class CraftResource extends CloudResource {
	public String craftId;
	public String description;
	/**
	 * Kept as an int rather than a boolean; unset, it reads as zero.
	 */
	public int isDefCraft;
}
