/*
 * Binds a new WorkOrderResource to the resource name "TimeTracker.WorkOrder" by passing both, with
 * the Android context, to the ResourceProxy constructor.
 */
package com.draterio.timereporting.cloud.proxies;

import android.content.Context;

import com.draterio.appframework.cloud.ResourceProxy;
import com.draterio.timereporting.cloud.WorkOrderResource;

public class WorkOrderResourceProxy extends ResourceProxy<WorkOrderResource> {

	private static final String URI = "TimeTracker.WorkOrder";

	public WorkOrderResourceProxy(Context context) {
		super(context, new WorkOrderResource(), URI);
	}

}
