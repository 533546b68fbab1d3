/*
 * Binds a new SalesPartResource to the resource name "TimeTracker.SalesPart" by passing both, with
 * the Android context, to the ResourceProxy constructor.
 */
package com.draterio.timereporting.cloud.proxies;

import android.content.Context;

import com.draterio.appframework.cloud.ResourceProxy;
import com.draterio.timereporting.cloud.SalesPartResource;

public class SalesPartResourceProxy extends ResourceProxy<SalesPartResource> {

	private static final String URI = "TimeTracker.SalesPart";

	public SalesPartResourceProxy(Context context) {
		super(context, new SalesPartResource(), URI);
	}

}
