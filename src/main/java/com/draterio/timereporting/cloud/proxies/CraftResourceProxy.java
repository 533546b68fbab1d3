/*
 * Binds a new CraftResource to the resource name "TimeTracker.Craft" by passing both, with the
 * Android context, to the ResourceProxy constructor.
 */
package com.draterio.timereporting.cloud.proxies;

import android.content.Context;

import com.draterio.appframework.cloud.ResourceProxy;
import com.draterio.timereporting.cloud.CraftResource;

public class CraftResourceProxy extends ResourceProxy<CraftResource> {

	private static final String URI = "TimeTracker.Craft";

	public CraftResourceProxy(Context context) {
		super(context, new CraftResource(), URI);
	}

}
