/*
 * Binds a new ProjectActivityCacheResource to the resource name
 * "TimeTracker.ProjectActivityAndReportCode" by passing both, with the Android context, to the
 * ResourceProxy constructor.
 */
package com.draterio.timereporting.cloud.proxies;

import android.content.Context;

import com.draterio.appframework.cloud.ResourceProxy;
import com.draterio.timereporting.cloud.ProjectActivityCacheResource;

public class ProjectActivityCacheResourceProxy extends ResourceProxy<ProjectActivityCacheResource> {

	private static final String URI = "TimeTracker.ProjectActivityAndReportCode";

	public ProjectActivityCacheResourceProxy(Context context) {
		super(context, new ProjectActivityCacheResource(), URI);
	}

}
