package com.draterio.timereporting.cloud;

import com.draterio.appframework.cloud.CloudResource;

import java.util.Date;

/**
 * Represents an IFS Project Activity, used to represent them when making requests
 * against the cloud services.
 * 
 */
public class ProjectActivitySearchResource extends CloudResource {
	public String activityDesc;
	public String activityNo;
	public String activityShortName;
	public String projectDesc;
	public String projectId;
	public String reportCode;
	public String reportCodeDesc;
	/**
	 * Apart from searchStr, every field here has a same-named field in
	 * ProjectActivityCacheResource.
	 */
	public String searchStr;
	public String subProjectDesc;
	public String subProjectId;
	public Date validFromDate;
	public Date validToDate;	
}
