package com.draterio.timereporting.cloud;

import com.draterio.appframework.cloud.CloudResource;

import java.util.Date;

/**
 * Represents an IFS Project Activity Cache, used to represent them when making requests
 * against the cloud services.
 * 
 */
public class ProjectActivityCacheResource extends CloudResource {
	public String activityShortName;
	public String activityDesc;
	public String activityNo;
	public String projectDesc;
	public String projectId;
	public String reportCode;
	public String reportCodeDesc;
	public String subProjectDesc;
	public String subProjectId;
	/**
	 * Both Date fields are null unless set.
	 */
	public Date validFromDate;
	public Date validToDate;
}
