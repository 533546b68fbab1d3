/*
 * Binds a new DiaryResource to the resource name "TimeTracker.Diary" by passing both, with the
 * Android context, to the ResourceProxy constructor.
 */
package com.draterio.timereporting.cloud.proxies;

import android.content.Context;

import com.draterio.appframework.cloud.ResourceProxy;
import com.draterio.timereporting.cloud.DiaryResource;

public class DiaryResourceProxy extends ResourceProxy<DiaryResource> {

	private static final String URI = "TimeTracker.Diary";
	
	public DiaryResourceProxy(Context context) {
		super(context, new DiaryResource(), URI);
	}

}
