/*
 * Binds a new WageCodeResource to the resource name "TimeTracker.WageCode" by passing both, with
 * the Android context, to the ResourceProxy constructor.
 */
package com.draterio.timereporting.cloud.proxies;

import android.content.Context;

import com.draterio.appframework.cloud.ResourceProxy;
import com.draterio.timereporting.cloud.WageCodeResource;

public class WageCodeResourceProxy extends ResourceProxy<WageCodeResource> {

	private static final String URI = "TimeTracker.WageCode";

	public WageCodeResourceProxy(Context context) {
		super(context, new WageCodeResource(), URI);
	}

}
