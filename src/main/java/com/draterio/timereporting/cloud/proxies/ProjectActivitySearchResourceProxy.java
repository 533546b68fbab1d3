/*
 * Binds a new ProjectActivitySearchResource to the resource name "TimeTracker.ProjectActivity" by
 * passing both, with the Android context, to the ResourceProxy constructor.
 */
package com.draterio.timereporting.cloud.proxies;

import android.content.Context;

import com.draterio.appframework.cloud.ResourceProxy;
import com.draterio.timereporting.cloud.ProjectActivitySearchResource;

public class ProjectActivitySearchResourceProxy extends ResourceProxy<ProjectActivitySearchResource> {

	private static final String URI = "TimeTracker.ProjectActivity";

	public ProjectActivitySearchResourceProxy(Context context) {
		super(context, new ProjectActivitySearchResource(), URI);
	}

}
