/*
 * Fetches one page of diary resources for a date range through DiaryResourceProxy, passing a fixed
 * page size.
 */
package com.draterio.timereporting.services;

import android.content.Context;

import com.draterio.appframework.cloud.CloudException;
import com.draterio.timereporting.cloud.DiaryResource;
import com.draterio.timereporting.cloud.proxies.DiaryResourceProxy;

import java.util.Date;

final class DiaryResourceRetriever {

	private static final String TAG = DiaryResourceRetriever.class.getSimpleName();
	/**
	 * Passed as the page size on every call to getDiary.
	 */
	private static final int PAGE_SIZE = 2;
	
	private DiaryResourceRetriever() {
		// You should not instantiate this class!
	}
	
	static DiaryResource[] getDiary(Context context, Date startDate, Date endDate, int pageNumber) throws CloudException {	
		// Perform Cloud request
		DiaryResource queryRecord = new DiaryResource();
		// The query gets new Date objects, so it does not share the caller's mutable dates.
		queryRecord.StartDayDate = new Date(startDate.getTime());
		queryRecord.EndDayDate = new Date(endDate.getTime());
		return new DiaryResourceProxy(context).get(queryRecord, pageNumber, PAGE_SIZE);
	}
}
