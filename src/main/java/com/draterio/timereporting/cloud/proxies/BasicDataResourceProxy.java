/*
 * Binds a new BasicDataResource to the resource name "TimeTracker.BasicData" by passing both, with
 * the Android context, to the ResourceProxy constructor.
 */
package com.draterio.timereporting.cloud.proxies;

import android.content.Context;

import com.draterio.appframework.cloud.ResourceProxy;
import com.draterio.timereporting.cloud.BasicDataResource;

public class BasicDataResourceProxy extends ResourceProxy<BasicDataResource> {

	private static final String URI = "TimeTracker.BasicData";

	public BasicDataResourceProxy(Context context) {
		super(context, new BasicDataResource(), URI);
	}

}
