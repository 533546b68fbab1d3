/*
 * Runs a project activity search against the cloud, stores the results locally in place of any
 * earlier search, and reports the outcome by a local broadcast. Success sends INTENT_ACTION with
 * no extra. No match, too many rows, offline and any exception send it with a message in
 * INTENT_EXTRA_ERROR. isLatest(instanceId) is checked before the call and again after it, and a
 * result that fails the second check is neither saved nor broadcast.
 */
package com.draterio.timereporting.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.db.Transaction;
import com.draterio.appframework.services.AwakeService;
import com.draterio.timereporting.R;
import com.draterio.timereporting.cloud.ProjectActivitySearchResource;
import com.draterio.timereporting.cloud.proxies.ProjectActivitySearchResourceProxy;
import com.draterio.timereporting.db.ProjectActivitySearchResult;

import java.util.Date;

public class ProjectActivitySearchService extends AwakeService {

	private final static String TAG = ProjectActivitySearchService.class.getSimpleName();

	/**
	 * Receivers filter on this action; the error extra is absent on success, so its presence marks
	 * a failure.
	 */
	public static final String INTENT_ACTION = ProjectActivitySearchService.class.getName() + "_ACTION";
	public static final String INTENT_EXTRA_ERROR = ProjectActivitySearchService.class.getName() + "_error";
	
	public static final String PARAM_SEARCH_STRING = "search_string";
	public static final String PARAM_VALID_FROM = "valid_from";
	public static final String PARAM_VALID_TO = "valid_to";

	private static final int PAGE = 0;
	private static final int PAGE_SIZE = 1000;

	@Override
	protected void doWorkWhileAwake(String instanceId, Intent intent) {
		String searchString = intent.getStringExtra(PARAM_SEARCH_STRING);
		// A missing extra defaults to 0 ms, the Unix epoch.
		Date validFrom = new Date(intent.getLongExtra(PARAM_VALID_FROM, 0));
		Date validTo = new Date(intent.getLongExtra(PARAM_VALID_TO, 0));
		
		if(isLatest(instanceId))
		{
			Transaction tx;
			
			ProjectActivitySearchResourceProxy proxy = new ProjectActivitySearchResourceProxy(ProjectActivitySearchService.this);
			if(proxy.isOnline())
			{
				tx = DbHelper.createTransaction(ProjectActivitySearchService.this);
				try
				{
					ProjectActivitySearchResource queryRecord = new ProjectActivitySearchResource();
					queryRecord.searchStr = searchString;
					queryRecord.validFromDate = validFrom;
					queryRecord.validToDate = validTo;
					
					ProjectActivitySearchResource[] response = proxy.get(queryRecord, PAGE, PAGE_SIZE);
										
					// The result is stored and broadcast only if isLatest(instanceId) still holds after
					// the network call.
					if(isLatest(instanceId))
					{
						// A null response is ignored and no broadcast is sent.
						if(response != null)
						{
							// Empty sends the no-match message, exactly PAGE_SIZE sends the
							// too-much-data message and stores nothing, and 1 to 999 rows are
							// stored.
							if(response.length == 0) {
								broadcastMessage(getString(R.string.project_activity_search_service_no_match));
							} else if (response.length != PAGE_SIZE) {
								tx.begin();
								
								// Deletes every earlier search result, not just those for this
								// search string, so the table holds only the latest search.
								QueryBuilder.Query<?> query = QueryBuilder.deleteFrom(new ProjectActivitySearchResult())
										.getQuery();
								tx.delete(query);
								
								for(ProjectActivitySearchResource responseRecord : response)
								{
									ProjectActivitySearchResult dbRecord = new ProjectActivitySearchResult();
									dbRecord.activityDesc.setValue(responseRecord.activityDesc);
									dbRecord.activityShortName.setValue(responseRecord.activityShortName);
									dbRecord.projectDesc.setValue(responseRecord.projectDesc);
									dbRecord.projectId.setValue(responseRecord.projectId);
									dbRecord.reportCode.setValue(responseRecord.reportCode);
									dbRecord.reportCodeDesc.setValue(responseRecord.reportCodeDesc);
									dbRecord.subProjectDesc.setValue(responseRecord.subProjectDesc);
									dbRecord.subProjectId.setValue(responseRecord.subProjectId);
									dbRecord.save(tx);									
								}
								
								tx.commit();
								// Nulling tx after commit makes the finally block skip the
								// rollback check.
								tx = null;
								
								broadcastSuccess();
							} else {
								broadcastMessage(getString(R.string.project_activity_search_service_too_much_data));
							}
						}
					}
				}
				catch (Exception e) {
					// Any exception, including a database error, is reported with its message, or
					// its name when it has none.
					if(isLatest(instanceId))
						broadcastMessage(e.getMessage() != null ? e.getMessage() : e.toString());
				}
				finally
				{
					// Rolls back when begin was reached but commit was not, e.g. a save threw.
					if(tx != null && tx.isActive())
						tx.rollback();
				}
			} 
			else 
			{
				broadcastMessage(getString(R.string.offline));
			}
		}
	}
	
	/**
	 * A null message means success: broadcastMessage then adds no error extra.
	 */
	private void broadcastSuccess() {
		broadcastMessage(null);
	}
	
	private void broadcastMessage(String message) {
		Intent intent = new Intent(INTENT_ACTION);
		if(message != null)
			intent.putExtra(INTENT_EXTRA_ERROR, message);
		
		// LocalBroadcastManager delivers only to receivers inside this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

}
