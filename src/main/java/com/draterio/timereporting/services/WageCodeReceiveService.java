/*
 * Fetches every wage code from the cloud, page by page, and merges them into the local WageCode
 * table. Codes not yet stored are inserted and changed ones are updated; nothing is deleted. All
 * pages are collected before the database is touched. Any unauthorized, offline or cloud error
 * broadcasts its message and returns before any write. The merge runs in one transaction and
 * records the fetch time after commit. A final broadcast without an error extra signals success,
 * on the same INTENT_ACTION that carries errors.
 */
package com.draterio.timereporting.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.draterio.appframework.PropertyUtils;
import com.draterio.appframework.cloud.CloudException;
import com.draterio.appframework.cloud.OfflineException;
import com.draterio.appframework.cloud.UnauthorizedException;
import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.db.Transaction;
import com.draterio.appframework.services.AwakeIntentService;
import com.draterio.timereporting.R;
import com.draterio.timereporting.cloud.WageCodeResource;
import com.draterio.timereporting.cloud.proxies.WageCodeResourceProxy;
import com.draterio.timereporting.db.WageCode;

import java.util.ArrayList;

public class WageCodeReceiveService extends AwakeIntentService {
	private static final String TAG = WageCodeReceiveService.class.getSimpleName();

	/**
	 * Rows asked for per page; a page of exactly this size means another page is requested.
	 */
	private static final int PAGE_SIZE = 500;
	private static final String PARAM_PAGE = "page";
	private static final String PARAM_PAGE_SIZE = "pageSize";
	
	public static final String INTENT_ACTION = WageCodeReceiveService.class.getName() + "_ACTION";
	/**
	 * Added only to failure broadcasts; a broadcast without it means success.
	 */
	public static final String INTENT_EXTRA_ERROR = WageCodeReceiveService.class.getName() + "_error";
	/**
	 * Holds System.currentTimeMillis() from the last merge, written only after its commit.
	 */
	public static final String PROPERTY_LATEST_WAGE_CODE_FETCH =  WageCodeReceiveService.class.getName() + "_latest_wage_code_fetch";
	
    public WageCodeReceiveService() {
            super("WageCodeReceiveService");
    }

    @Override
    protected void doWorkWhileAwake(String instanceId, Intent intent) {
			if (isLatest(instanceId)) {
				// Each entry is one page array, kept as received; the merge walks the pages and
				// then the rows in each page.
				ArrayList<WageCodeResource[]> serverResources = new ArrayList<WageCodeResource[]>();
				int currentPage = 0;
				boolean cloudHasMore = true;
				while (cloudHasMore) {
					try {
						WageCodeResource[] serverResult = getWageCodes(currentPage++);
						if (serverResult != null && serverResult.length > 0) {
							// A failure arrives as the first element of a page and is turned into
							// CloudException, which the catches below report.
							if (serverResult[0].hasError()) {
								throw new CloudException(serverResult[0].getError().getErrorText());
							}
							serverResources.add(serverResult);
							cloudHasMore = serverResult.length == PAGE_SIZE;
						} else {
							cloudHasMore = false;
						}						
					} catch (UnauthorizedException e) {
						broadcastMessage(e.getMessage());
						return;
					} catch (OfflineException e) {
						broadcastMessage(e.getMessage());
						return;
					} catch (CloudException e) {
						broadcastMessage(e.getMessage());
						return;
					}
				}
					if (serverResources.size() > 0) {
						Transaction transaction = DbHelper.createTransaction(this);
						try {
							WageCode template = new WageCode();
							transaction.begin();
							for (int i = 0; i < serverResources.size(); i++) {
								for (WageCodeResource serverResource : serverResources.get(i)) {
									// Looks up the stored row whose wCode matches the server's
									// code.
									QueryBuilder.Query<WageCode> wageCodeQuery = QueryBuilder.selectAllFrom(template)
										.where(template.wCode).is(serverResource.wCode).getQuery();
									WageCode wageCode = transaction.get(wageCodeQuery);
									
									// A code not stored yet is inserted with all four server
									// fields.
									if (wageCode == null) {
										wageCode = new WageCode();
										wageCode.wCode.setValue(serverResource.wCode); 
										wageCode.wCodeGroupId.setValue(serverResource.wCodeGroupId);
										wageCode.wCodeGroup.setValue(serverResource.wCodeGroup);
										wageCode.wCodeName.setValue(serverResource.wCodeName);
										wageCode.save(transaction);
									} else if ((!wageCode.wCodeGroup.getValue().equals(serverResource.wCodeGroup))
											|| (!wageCode.wCodeGroupId.getValue().equals(serverResource.wCodeGroupId))
											|| (!wageCode.wCodeName.getValue().equals(serverResource.wCodeName))) {
										// An existing row is rewritten only when its group, group
										// id or name differs from the server's; unchanged codes
										// cause no save.
										wageCode.wCodeGroup.setValue(serverResource.wCodeGroup);
										wageCode.wCodeGroupId.setValue(serverResource.wCodeGroupId);
										wageCode.wCodeName.setValue(serverResource.wCodeName);
										wageCode.save(transaction);
									}
								}
							}
							// The fetch time is stored only after commit; an exception during the
							// merge skips it.
							transaction.commit();
							
							// Set latest fetch time in properties
							PropertyUtils.set(this, PROPERTY_LATEST_WAGE_CODE_FETCH, System.currentTimeMillis());
						} finally {
							// Undoes the partial merge when an exception left the transaction
							// open.
							if (transaction.isActive()) {
								transaction.rollback();
							}
						}
					} else {
						// No page had rows. This message is broadcast, and execution then falls
						// through to broadcastSuccess, so receivers get an error intent followed
						// by one without an error.
						broadcastMessage(getString(R.string.work_order_search_service_no_match));
					}
					broadcastSuccess();
			}
    }

	/**
	 * Requests one page of all wage codes, with no filter.
	 */
	WageCodeResource[] getWageCodes(int page) throws UnauthorizedException, OfflineException, CloudException {
		WageCodeResourceProxy proxy = new WageCodeResourceProxy(this);
		return proxy.get(page, PAGE_SIZE);
	}
	
	private void broadcastSuccess() {
		/* A null message signals success */
		broadcastMessage(null);
	}

	/**
	 * A null message sends the intent without the error extra, which receivers read as success.
	 */
	private void broadcastMessage(String message) {
		Intent broadcastIntent = new Intent(INTENT_ACTION);
		if (message != null) {
			broadcastIntent.putExtra(INTENT_EXTRA_ERROR, message);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
