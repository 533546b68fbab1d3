/*
 * Sends locked diary days in a date range to the server and then asks DiarySyncService to fetch
 * that range back. In one local transaction it reads the qualifying days and their project, wage
 * code and work order rows, and builds a single DiaryResource from them. Work order rows are
 * flagged as sent before the blocking put, so every failure path clears those flags again. If the
 * server rejects one day, the error is stored on that day, flags for that day and later days are
 * cleared, and a new send starts from the following day. Start and finish are announced through
 * local broadcasts, and the finish broadcast carries any error text.
 */
package com.draterio.timereporting.services;

import static com.draterio.appframework.db.QueryBuilder.selectAllFrom;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.draterio.appframework.PropertyUtils;
import com.draterio.appframework.cloud.CloudException;
import com.draterio.appframework.cloud.OfflineException;
import com.draterio.appframework.cloud.UnauthorizedException;
import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.ListCursor;
import com.draterio.appframework.db.QueryBuilder.Query;
import com.draterio.appframework.db.Transaction;
import com.draterio.appframework.services.AwakeIntentService;
import com.draterio.appframework.services.AwakeIntentServiceStarter;
import com.draterio.timereporting.R;
import com.draterio.timereporting.cloud.DiaryDayResource;
import com.draterio.timereporting.cloud.DiaryProjectRowResource;
import com.draterio.timereporting.cloud.DiaryResource;
import com.draterio.timereporting.cloud.DiaryWageCodeRowResource;
import com.draterio.timereporting.cloud.DiaryWorkOrderRowResource;
import com.draterio.timereporting.cloud.proxies.DiaryResourceProxy;
import com.draterio.timereporting.db.AbstractDiaryDayProject;
import com.draterio.timereporting.db.AbstractDiaryDayWageCode;
import com.draterio.timereporting.db.AbstractDiaryDayWorkOrder;
import com.draterio.timereporting.db.DiaryDayClient;
import com.draterio.timereporting.db.DiaryDayProjectClient;
import com.draterio.timereporting.db.DiaryDayWageCodeClient;
import com.draterio.timereporting.db.DiaryDayWorkOrderClient;
import com.draterio.timereporting.db.ProjectActivity;
import com.draterio.timereporting.db.WageCode;
import com.draterio.timereporting.db.WorkOrder;
import com.draterio.timereporting.utils.DateParam;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Service that sends the locked days to the server, and then tell the DiarySyncService to get the latest times
 * back from the server.
 */
public class DiarySendService extends AwakeIntentService {
	
	/**
	 * Action names for the local broadcasts sent at the start and end of a run. INTENT_EXTRA_ERROR
	 * is put on the finish intent only when there is an error message.
	 */
	public static final String INTENT_ACTION_START   = DiarySendService.class.getName()+"_ACTION_START";
	public static final String INTENT_ACTION_FINISH  = DiarySendService.class.getName()+"_ACTION_FINISH";
	public static final String INTENT_EXTRA_ERROR 	 = DiarySendService.class.getName()+"_error";
	
	/**
	 * Both date extras are epoch milliseconds and are reused as-is on the DiarySyncService intent.
	 * EXTRA_DONT_SYNC is checked only for presence, so its value is ignored.
	 */
	public static final String EXTRA_START_DATE = "start_date";
	public static final String EXTRA_END_DATE = "end_date";
	public static final String EXTRA_DONT_SYNC = "dont_sync";
	/**
	 * Preference key that stores the app version code after a run finishes its try block, or 0 if
	 * the package lookup fails.
	 */
	public static final String KEY_LAST_SYNC_ON_VERSION = "KEY_LAST_SYNC_ON_VERSION";
	
	private static final String TAG = DiarySendService.class.getSimpleName();  
		
	public DiarySendService() {
		super("DiarySendService");
	}

	@Override
	protected void doWorkWhileAwake(String instanceId, Intent intent) {
		// Nothing is done, and nothing is broadcast, unless isLatest accepts this instance id.
		if (isLatest(instanceId)) {
			broadcastStart();
			
			// A missing extra reads as 0 and triggers the exception below. It is thrown outside
			// the try, so listeners get the start broadcast but never a finish broadcast.
			long startDateMillis = intent.getLongExtra(EXTRA_START_DATE, 0);
			long endDateMillis = intent.getLongExtra(EXTRA_END_DATE, 0);			
			if (startDateMillis == 0 || endDateMillis == 0) {
				throw new IllegalArgumentException("Invalid intent extras");
			}
				
			Date startDate = new Date(startDateMillis);
			Date endDate = new Date(endDateMillis);
			
			String errorMessage = null;
			boolean hasDayToSend = false;
			Date errorDayDate = null;
			Iterator<Long> keys;
			
			// The four lists start empty because rows are appended to them inside the day loop.
			DiaryResourceProxy proxy = new DiaryResourceProxy(DiarySendService.this);
			final DiaryResource resource = new DiaryResource();
			resource.days = new ArrayList<DiaryDayResource>();
			resource.projectRows = new ArrayList<DiaryProjectRowResource>();
			resource.wageCodeRows = new ArrayList<DiaryWageCodeRowResource>();
			resource.workOrderRows = new ArrayList<DiaryWorkOrderRowResource>();
			
			// Created before the try so that the finally block can roll back whatever is still
			// open.
			Transaction tx = DbHelper.createTransaction(DiarySendService.this);
		 	
		 	// we will keep track of what has been sent and then set a flag on these objects to indicate 
		 	// that they have been sent to the server, so we dont resend them for a failed transaction.  
		 	HashMap<Long, DiaryDayWorkOrderClient[]> sentWorkOrderDays = new HashMap<Long, DiaryDayWorkOrderClient[]>();	
		 	
	 		try {
	 			// These instances are reused for every iteration, and only to build queries from
	 			// their columns.
	 			final DiaryDayClient ddc = new DiaryDayClient();
	 			final DiaryDayProjectClient ddpc = new DiaryDayProjectClient();
	 			final DiaryDayWageCodeClient ddwcc = new DiaryDayWageCodeClient();	
	 			final DiaryDayWorkOrderClient ddwoc = new DiaryDayWorkOrderClient();
	 			final ProjectActivity pa = new ProjectActivity();
	 			final WageCode wc = new WageCode();
	 			final WorkOrder wo = new WorkOrder();

	 			// only days within the range that have no error message are sent
	 			Query<DiaryDayClient> ddcQuery = selectAllFrom(ddc)
						.where(ddc.dayDate)
						.between(startDate, endDate)
						.and(ddc.errorMessage).isNull().getQuery();
	 							
				// All reads and all sent-flag writes before the network call share this one
				// transaction.
				tx.begin();
				
				ListCursor<DiaryDayClient> ddCursor = tx.query(ddcQuery);
				
				for (DiaryDayClient diaryDayClient : ddCursor) {
					hasDayToSend = true;
					// always add each day to the resource
	 				DiaryDayResource ddr = new DiaryDayResource();
	 				ddr.dayDate = diaryDayClient.dayDate.getValue();
	 				// The server expects confirmation as 1 or 0 rather than a boolean.
	 				ddr.isConfirmed = diaryDayClient.isConfirmed.getValue() ? 1 : 0;
					resource.days.add(ddr);
					
					// only query project rows if project reporting is enabled
					if (PropertyUtils.get(DiarySendService.this, BasicDataCheckService.PREF_PROJECT_ENABLED, false)) {
						// load the day's project rows that have an objVersion
						Query<DiaryDayProjectClient> ddpcQuery = selectAllFrom(ddpc)
								.where(ddpc.dayId)
								.is(diaryDayClient.rowId).and(ddpc.objVersion).like("%_").getQuery();
						
						ListCursor<DiaryDayProjectClient> projectRows = tx.query(ddpcQuery);
					
						if (projectRows.getCount() < 1) {				
							// always include an empty row for a zero hour day
							DiaryProjectRowResource pr = new DiaryProjectRowResource();
							pr.dayDate = diaryDayClient.dayDate.getValue();
							pr.hours = 0;
							resource.projectRows.add(pr);		
						} else {
							for (DiaryDayProjectClient diaryDayProjectClient : projectRows) {
								Query<ProjectActivity> paQuery = selectAllFrom(pa)
										.where(pa.rowId).is(diaryDayProjectClient.projectActivityId).getQuery();
								
								// The activity is looked up by its row id. createProjectResource
								// dereferences it, so a missing activity row would fail there.
								resource.projectRows.add(createProjectResource(diaryDayClient.dayDate.getValue(), diaryDayProjectClient, tx.get(paQuery)));										
							}
						}
						
						projectRows.close();
					}
		
					Query<DiaryDayWageCodeClient> ddwccQuery = selectAllFrom(ddwcc)
							.where(ddwcc.dayId)
							.is(diaryDayClient.rowId).and(ddwcc.objVersion).like("%_").getQuery();
					
					ListCursor<DiaryDayWageCodeClient> wageCodeRows = tx.query(ddwccQuery);
					
					if (wageCodeRows.getCount() < 1) {
						// always include an empty row for a zero hour day
						DiaryWageCodeRowResource wcr = new DiaryWageCodeRowResource();
						wcr.dayDate = diaryDayClient.dayDate.getValue();
						wcr.hours = 0;
						resource.wageCodeRows.add(wcr);	
					} else {
						for (DiaryDayWageCodeClient diaryDayWageCodeClient : wageCodeRows) {
							Query<WageCode> wcQuery = selectAllFrom(wc)
									.where(wc.rowId).is(diaryDayWageCodeClient.wageCodeId).getQuery();
							
							resource.wageCodeRows.add(createWageCodeResource(diaryDayClient.dayDate.getValue(), diaryDayWageCodeClient, tx.get(wcQuery)));									
						}
					}
					
					wageCodeRows.close();
					
					ArrayList<DiaryDayWorkOrderClient> sentWorkOrderRows = new ArrayList<DiaryDayWorkOrderClient>();
					
					// only query work order rows if work order reporting is enabled
					if (PropertyUtils.get(DiarySendService.this, BasicDataCheckService.PREF_WORK_ORDER_ENABLED, false)) {
						Query<DiaryDayWorkOrderClient> ddwocQuery = selectAllFrom(ddwoc)
								.where(ddwoc.dayId)
								.is(diaryDayClient.rowId).and(ddwoc.objVersion).like("%_").and(ddwoc.sentToServer).isNot(true).getQuery();
						
						ListCursor<DiaryDayWorkOrderClient> workOrderRows = tx.query(ddwocQuery);
						
						if (workOrderRows.getCount() < 1) {				
							// always include an empty row for a zero hour day
							DiaryWorkOrderRowResource wor = new DiaryWorkOrderRowResource();
							wor.dayDate = diaryDayClient.dayDate.getValue();
							wor.hours = 0;
							resource.workOrderRows.add(wor);	
						} else {
							for (DiaryDayWorkOrderClient diaryDayWorkOrderClient : workOrderRows) {
								Query<WorkOrder> woQuery = selectAllFrom(wo)
										.where(wo.rowId).is(diaryDayWorkOrderClient.workOrderId).getQuery();
								
								resource.workOrderRows.add(createWorkOrderResource(diaryDayClient.dayDate.getValue(), diaryDayWorkOrderClient, tx.get(woQuery)));	
								
								// The flag is saved in the same transaction, which is committed
								// before the put. That is why the exception handlers and the
								// business-error branch must clear it again.
								diaryDayWorkOrderClient.sentToServer.setValue(true);
								diaryDayWorkOrderClient.save(tx);
									
								sentWorkOrderRows.add(diaryDayWorkOrderClient);
							}
						}
						
						workOrderRows.close();
					}
					
					// Keyed by the day's epoch millis so the error branch can compare each day
					// against the failed day's date.
					if (sentWorkOrderRows.size() > 0) {
						sentWorkOrderDays.put(diaryDayClient.dayDate.getValue().getTime(), sentWorkOrderRows.toArray(new DiaryDayWorkOrderClient[sentWorkOrderRows.size()]));
					}
				}
				
				ddCursor.close();
				// Committing here releases the database before the blocking network call.
				tx.commit();
				
				// When no day matches, nothing is put and no sync starts, but the version is still
				// recorded and a finish broadcast without an error is still sent.
				if (hasDayToSend) {		
					// set dates on resource so cloud can use them.
					resource.StartDayDate = new Date(startDateMillis);
					resource.EndDayDate = new Date(endDateMillis);
					// blocking call to rest method.
					DiaryResource[] results = proxy.put(resource);

					// A failure is recognised only when the first result has both an error date
					// and an error. Any other response, including null or empty, is handled as
					// success.
					if (results != null && results.length > 0 && 
							results[0].putErrorDayDate != null &&
							results[0].putError != null) {
						
						errorMessage = results[0].putError.getErrorText();
						errorDayDate = new DateParam(results[0].putErrorDayDate).toJavaDate();

						// The first transaction is already committed, so the error updates need a
						// fresh one.
						tx = DbHelper.createTransaction(DiarySendService.this);					
						tx.begin();
						 						
						// set the message on the local day entity
						 Query<DiaryDayClient> qddc = selectAllFrom(ddc)
							.where(ddc.dayDate).is(errorDayDate).getQuery();

						 DiaryDayClient existingDayClient = tx.get(qddc);
						 
						 if (existingDayClient != null) {
							 existingDayClient.errorMessage.setValue(errorMessage);
							 existingDayClient.save(tx);
						 }
						 
						 keys = sentWorkOrderDays.keySet().iterator();
						 while (keys.hasNext()) {
						 	long key = keys.next();
						 	
						 	// clear the sent flag only on the entries on or after the day 
						 	// that failed so they can be sent again.
						 	if (key >= errorDayDate.getTime()) {
						 		for (DiaryDayWorkOrderClient sentWo : sentWorkOrderDays.get(key)) {
						 			sentWo.sentToServer.setValue(false);
							 		sentWo.save(tx);	
						 		}
						 	}						 	
						 }
						 
						 tx.commit();
						 
						 // The broadcast message is replaced by a localized text combining the
						 // formatted error date and the server's error.
						 DateFormat df = DateFormat.getInstance();
						 errorMessage = String.format(getString(R.string.diary_send_service_cloud_business_error_with_date),
								 df.format(errorDayDate),
								 errorMessage);
						 
						 // immediately kick off another send from one day after the error, only if
						 // the error date was actually before the end date.
						 if (errorDayDate.getTime() < endDateMillis) {
							 Intent newSendIntent = new Intent(this, DiarySendService.class);
							 newSendIntent.putExtra(DiarySendService.EXTRA_START_DATE, errorDayDate.getTime() + (24*60*60*1000));
							 newSendIntent.putExtra(DiarySendService.EXTRA_END_DATE, endDateMillis);
							 
							 startWork(this, newSendIntent);
						 }
					} else {	 
						// sync the sent date range back from the server unless told not to.
						boolean dontSync = intent.hasExtra(EXTRA_DONT_SYNC);
						if (!dontSync) {
							Intent syncIntent = new Intent(this, DiarySyncService.class);
							syncIntent.putExtra(EXTRA_START_DATE, startDateMillis);
							syncIntent.putExtra(EXTRA_END_DATE, endDateMillis);
							
							AwakeIntentServiceStarter.startWork(this, syncIntent);
						}
					}
				}
				
				// Reached after both a successful put and a business error, but not after any
				// caught exception.
				setSyncOnVersion();
				
				broadcastMessage(errorMessage);
			} catch (UnauthorizedException e) {
				// Network-side failures clear the sent flag on every work order row recorded so
				// far. If tx was already committed, resetSentWoFlag opens its own transaction.
				resetSentWoFlag(tx, sentWorkOrderDays.values());
				broadcastMessage(e.getMessage());
			} catch (OfflineException e) {
				resetSentWoFlag(tx, sentWorkOrderDays.values());
				broadcastMessage(e.getMessage());
			} catch (CloudException e) {
				resetSentWoFlag(tx, sentWorkOrderDays.values());
				broadcastMessage(e.getMessage());
			} catch (SQLException e) {
				// Flags are not reset here. The finally block rolls back the transaction if it is
				// still active, which also discards flag writes that were not yet committed.
				broadcastMessage(e.getMessage());
			} finally {
				if (tx.isActive()) {
					tx.rollback();
				}
			}	
		}
		
		// Reached both when the work ran and when isLatest rejected the instance.
		return;
	}
	
	/**
	 * Hours, comments, objId and objVersion come from the diary row. The project, sub-project,
	 * activity and report code come from the looked-up ProjectActivity, which must not be null.
	 */
	private DiaryProjectRowResource createProjectResource(Date dayDate, AbstractDiaryDayProject diaryDayProjectClient, ProjectActivity projectActivity) {
		DiaryProjectRowResource pr = new DiaryProjectRowResource();
		pr.dayDate = dayDate;

		pr.activityShortName = projectActivity.activityShortName.getValue();
		pr.hours = diaryDayProjectClient.hours.getValue();
		pr.internalComments = diaryDayProjectClient.internalComments.getValue();
		pr.invoiceComments	= diaryDayProjectClient.invoiceComments.getValue();
		pr.objId = diaryDayProjectClient.objId.getValue(); 
		pr.objVersion = diaryDayProjectClient.objVersion.getValue(); 
		pr.projectId	= projectActivity.projectId.getValue();
		pr.reportCode = projectActivity.reportCode.getValue();
		pr.subProjectId = projectActivity.subProjectId.getValue(); 
		return pr;
	}
	
	/**
	 * The wage code fields come from the looked-up WageCode, and hours and object identity come
	 * from the diary row.
	 */
	private DiaryWageCodeRowResource createWageCodeResource(Date dayDate, AbstractDiaryDayWageCode diaryDayWageCodeClient, WageCode wageCode) {
		DiaryWageCodeRowResource wcr = new DiaryWageCodeRowResource();
		wcr.dayDate = dayDate;
		
		wcr.hours = diaryDayWageCodeClient.hours.getValue();
		wcr.objId = diaryDayWageCodeClient.objId.getValue(); 
		wcr.objVersion = diaryDayWageCodeClient.objVersion.getValue(); 
		wcr.wCode = wageCode.wCode.getValue();
		wcr.wCodeGroup = wageCode.wCodeGroup.getValue();
		wcr.wCodeGroupId = wageCode.wCodeGroupId.getValue();
		wcr.wCodeName = wageCode.wCodeName.getValue();
		
		return wcr;
	}
	
	/**
	 * Unlike the work order number, description and PM type, craftId and salesPartNo are taken
	 * from the diary row rather than the WorkOrder.
	 */
	private DiaryWorkOrderRowResource createWorkOrderResource(Date dayDate, AbstractDiaryDayWorkOrder diaryDayWorkOrderClient, WorkOrder workOrder) {
		DiaryWorkOrderRowResource wor = new DiaryWorkOrderRowResource();
		wor.dayDate = dayDate;
				
		wor.hours = diaryDayWorkOrderClient.hours.getValue();
		wor.objId = diaryDayWorkOrderClient.objId.getValue(); 
		wor.objVersion = diaryDayWorkOrderClient.objVersion.getValue(); 
		wor.woNo = workOrder.woNo.getValue();
		wor.woDesc = workOrder.description.getValue();
		wor.pmType = workOrder.pmType.getValue();
		wor.craftId = diaryDayWorkOrderClient.craftId.getValue();
		wor.salesPartNo = diaryDayWorkOrderClient.salesPartNo.getValue();
		
		return wor;
	}
	
	/**
	 * Reuses the caller's transaction when it is still active, otherwise begins a new one, and
	 * commits either way. SQL failures are only logged, so flags can remain set after an error
	 * here.
	 */
	private void resetSentWoFlag(Transaction tx, Collection<DiaryDayWorkOrderClient[]> diaryDayWorkOrderClientsCollection) {
		try {
			// open a new transaction if the given one is not active.
			if (tx == null || !tx.isActive()) {
				tx = DbHelper.createTransaction(DiarySendService.this);	
				tx.begin();
			}
			
			for (DiaryDayWorkOrderClient[] diaryDayWorkOrderClients : diaryDayWorkOrderClientsCollection) {
				for (DiaryDayWorkOrderClient diaryDayWorkOrderClient : diaryDayWorkOrderClients) {
					diaryDayWorkOrderClient.sentToServer.setValue(false);
					diaryDayWorkOrderClient.save(tx);
				}
			}
			
			tx.commit();
		} catch (SQLException e) {
			Log.e(TAG, "resetSentWoFlag(): " + e.getMessage(), e);
		}		
	}
	
	/**
	 * Records which app version last completed a send. The version falls back to 0 when the
	 * package info cannot be found.
	 */
	private void setSyncOnVersion() {
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// do nothing.
		}
		PropertyUtils.set(this, KEY_LAST_SYNC_ON_VERSION, versionCode);
	}
	
	/**
	 * Sent only after isLatest passes and before the date extras are validated.
	 */
	private void broadcastStart() {
		Intent intent = new Intent(INTENT_ACTION_START);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Sends the finish broadcast, with the error extra attached only when errorMessage is not
	 * null.
	 */
	private void broadcastMessage(String errorMessage) {
		Intent intent = new Intent(INTENT_ACTION_FINISH);

		if (errorMessage != null) {
			intent.putExtra(INTENT_EXTRA_ERROR, errorMessage);
		}
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

}
