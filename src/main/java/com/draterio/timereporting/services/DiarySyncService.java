/*
 * Fetches diary data for a date range from the cloud, writes each day into the local server-side
 * tables, and deletes a client-side day once its content matches what was written.
 * doWorkWhileAwake runs under lockObj and checks isLatest before the fetch and again before any
 * write. It first groups every project, wage code and work order row by its day's millisecond
 * timestamp into three LongSparseArray fields. It then opens one transaction per DiaryResource
 * that replaces each day and its child rows. The three isServerClient…Identical helpers read back
 * the server and client child rows inside that same transaction. Progress is reported through
 * LocalBroadcastManager as START and then FINISH, where FINISH carries INTENT_EXTRA_ERROR only
 * when a cloud exception's message is non-null.
 */
package com.draterio.timereporting.services;

import static com.draterio.appframework.db.QueryBuilder.selectAllFrom;

import android.content.Intent;
import android.database.SQLException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.draterio.appframework.cloud.CloudException;
import com.draterio.appframework.cloud.OfflineException;
import com.draterio.appframework.cloud.UnauthorizedException;
import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.ListCursor;
import com.draterio.appframework.db.QueryBuilder.Query;
import com.draterio.appframework.db.Transaction;
import com.draterio.appframework.services.AwakeIntentService;
import com.draterio.timereporting.cloud.DiaryDayResource;
import com.draterio.timereporting.cloud.DiaryProjectRowResource;
import com.draterio.timereporting.cloud.DiaryResource;
import com.draterio.timereporting.cloud.DiaryWageCodeRowResource;
import com.draterio.timereporting.cloud.DiaryWorkOrderRowResource;
import com.draterio.timereporting.db.DiaryDayClient;
import com.draterio.timereporting.db.DiaryDayProjectClient;
import com.draterio.timereporting.db.DiaryDayProjectServer;
import com.draterio.timereporting.db.DiaryDayServer;
import com.draterio.timereporting.db.DiaryDayWageCodeClient;
import com.draterio.timereporting.db.DiaryDayWageCodeServer;
import com.draterio.timereporting.db.DiaryDayWorkOrderClient;
import com.draterio.timereporting.db.DiaryDayWorkOrderServer;
import com.draterio.timereporting.db.ProjectActivity;
import com.draterio.timereporting.db.WageCode;
import com.draterio.timereporting.db.WorkOrder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class DiarySyncService extends AwakeIntentService {
	private static final String TAG = DiarySyncService.class.getSimpleName();
	
	/**
	 * Both extras are read as epoch milliseconds with getLongExtra, and a missing one falls back
	 * to the current time, so an intent with neither extra asks for the range from now to now.
	 */
	public static final String EXTRA_START_DATE = "start_date";
	public static final String EXTRA_END_DATE = "end_date";

	/**
	 * Instance monitor held for the whole of doWorkWhileAwake, so two runs on this instance never
	 * share the three maps or interleave their database writes.
	 */
	public final Object lockObj = new Object();

	/**
	 * Receivers tell success from failure only by whether INTENT_EXTRA_ERROR is present on the
	 * FINISH intent.
	 */
	public static final String INTENT_ACTION_FINISH = DiarySyncService.class.getName() + "_ACTION_FINISH";
	public static final String INTENT_ACTION_START = DiarySyncService.class.getName() + "_ACTION_START";
	public static final String INTENT_EXTRA_ERROR = DiarySyncService.class.getName() + "_error";
	
	public DiarySyncService() {
		super("DiarySyncService");
	}

	/**
	 * Keyed by dayDate.getTime(), so a row is attached only to the day resource whose dayDate has
	 * exactly the same millisecond value. The maps are rebuilt at the start of every run and are
	 * read only while lockObj is held.
	 */
	private LongSparseArray<ArrayList<DiaryProjectRowResource>> projectMap;
	private LongSparseArray<ArrayList<DiaryWageCodeRowResource>> wageCodeMap;
	private LongSparseArray<ArrayList<DiaryWorkOrderRowResource>> workOrderMap;	
	
	@Override
	protected void doWorkWhileAwake(String instanceId, Intent intent) {
		// only 1 thread at a time, no simultaneous syncs
		synchronized (lockObj) {
			// Returns before any broadcast, so a superseded run leaves listeners without a START
			// or a FINISH.
			if (!isLatest(instanceId)) return;
			
			// START is sent only after the first isLatest check has passed.
			broadcastStart();
			
			// Fresh maps drop the rows grouped by any earlier run on this instance.
			projectMap = new LongSparseArray<ArrayList<DiaryProjectRowResource>>();
			wageCodeMap = new LongSparseArray<ArrayList<DiaryWageCodeRowResource>>();
			workOrderMap = new LongSparseArray<ArrayList<DiaryWorkOrderRowResource>>();
			
			Date startDate = new Date(intent.getLongExtra(EXTRA_START_DATE, System.currentTimeMillis()));
			Date endDate = new Date(intent.getLongExtra(EXTRA_END_DATE, System.currentTimeMillis()));
			
			try {
				// Only page 0 is requested in a run.
				int currentPage = 0; // first page

				// getDiary's cloud exceptions skip all writes and are turned into an error FINISH
				// by the catch blocks at the end. A null array skips the writes but still ends in
				// a success FINISH.
				DiaryResource[] diaryResourceArray = DiaryResourceRetriever.getDiary(this, startDate, endDate, currentPage);
				
				if (diaryResourceArray != null) {
					// All rows of all resources are grouped before anything is written, so a day
					// finds its rows even when they came in a different DiaryResource of the same
					// array.
					for (DiaryResource diaryResource : diaryResourceArray) {
						if (diaryResource.projectRows != null) {
							for (DiaryProjectRowResource dprr : diaryResource.projectRows) {
								addProjectToMap(dprr);
							}
						}
						if (diaryResource.wageCodeRows != null) {
							for (DiaryWageCodeRowResource dwcrr : diaryResource.wageCodeRows) {
								addWageCodeToMap(dwcrr);
							}
						}
						if (diaryResource.workOrderRows != null) {
							for (DiaryWorkOrderRowResource dworr : diaryResource.workOrderRows) {
								addWorkOrderToMap(dworr);
							}
						}
					}
					// Templates are built once and passed to the comparison helpers, which use
					// them only to name columns in their queries.
					DiaryDayServer ddsTemplate = new DiaryDayServer();
					DiaryDayProjectServer ddpsTemplate = new DiaryDayProjectServer();
					DiaryDayWageCodeServer ddwcsTemplate = new DiaryDayWageCodeServer();
					DiaryDayWorkOrderServer ddwosTemplate = new DiaryDayWorkOrderServer();
					DiaryDayProjectClient ddpcTemplate = new DiaryDayProjectClient();
					DiaryDayWageCodeClient ddwccTemplate = new DiaryDayWageCodeClient();
					DiaryDayWorkOrderClient ddwocTemplate = new DiaryDayWorkOrderClient();
					
					// Checked again after the network call so that a superseded run writes
					// nothing. This return sends no FINISH.
					if (!isLatest(instanceId)) return;
					
					// Each DiaryResource gets its own transaction, so a SQLException discards only
					// that resource's days and the loop moves on to the next one.
					for (DiaryResource diaryResource : diaryResourceArray) {
						// One timestamp is shared as syncTimestamp by every day written in this
						// transaction.
						Date now = new Date();
						if (diaryResource.days != null) {
							Transaction tx = DbHelper.createTransaction(this);
							try {
								tx.begin();
								for (DiaryDayResource ddr : diaryResource.days) {
									// The existing server day for this date, if any, is deleted
									// and a new one is saved. Its child rows below use dds.rowId
									// as their dayId, taken after this save.
									Query<DiaryDayServer> qs = selectAllFrom(ddsTemplate).where(ddsTemplate.dayDate).is(ddr.dayDate).getQuery();
									DiaryDayServer dds = tx.get(qs);
									if (dds != null) {
										dds.delete(tx); // remove old server data
									}
									
									dds = new DiaryDayServer();
									dds.dayDate.setValue(ddr.dayDate);
									// Only the value 1 maps to confirmed; 0 or any other number is
									// stored as false.
									dds.isConfirmed.setValue(ddr.isConfirmed == 1);
									dds.scheduledHours.setValue(ddr.scheduledHours);
									dds.syncTimestamp.setValue(now);
									dds.save(tx); // save server data
									// Example: a day dated at 1,000,000 ms receives the project
									// rows that addProjectToMap filed under the key 1000000.
									ArrayList<DiaryProjectRowResource> projectRows = projectMap.get(ddr.dayDate.getTime());
									if (projectRows != null) {
										for (DiaryProjectRowResource dprr : projectRows) {
											ProjectActivity pa = new ProjectActivity();
											// A ProjectActivity is looked up by activityShortName
											// plus reportCode. An existing row is reused as it is,
											// so the descriptions in dprr are written only when
											// the row is first created.
											Query<ProjectActivity> paQuery = selectAllFrom(pa).where(pa.activityShortName).is(dprr.activityShortName).and(pa.reportCode).is(dprr.reportCode).getQuery();
											pa = tx.get(paQuery);
											if (pa == null) {
												pa = new ProjectActivity();
												pa.activityDesc.setValue(dprr.activityDesc);
												pa.activityShortName.setValue(dprr.activityShortName);
												pa.projectDesc.setValue(dprr.projectDesc);
												pa.projectId.setValue(dprr.projectId);
												pa.reportCode.setValue(dprr.reportCode);
												pa.reportCodeDesc.setValue(dprr.reportCodeDesc);
												pa.subProjectDesc.setValue(dprr.subProjectDesc);
												pa.subProjectId.setValue(dprr.subProjectId);
												pa.save(tx);
											}
											DiaryDayProjectServer ddps = new DiaryDayProjectServer();
											// The activity row id comes from either the found row
											// or the one just saved.
											ddps.projectActivityId.setValue(pa.rowId);
											ddps.dayId.setValue(dds.rowId);
											ddps.hours.setValue(dprr.hours);
											ddps.internalComments.setValue(dprr.internalComments);
											ddps.invoiceComments.setValue(dprr.invoiceComments);
											ddps.objId.setValue(dprr.objId);
											ddps.objVersion.setValue(dprr.objVersion);
											ddps.save(tx);
										}
									}
									ArrayList<DiaryWageCodeRowResource> wageCodeRows = wageCodeMap.get(ddr.dayDate.getTime());
									if (wageCodeRows != null) {
										for (DiaryWageCodeRowResource dwcrr : wageCodeRows) {
											WageCode wc = new WageCode();
											// Wage codes are matched on wCode together with
											// wCodeGroupId; the group and name fields are set only
											// on creation.
											Query<WageCode> wcQuery = selectAllFrom(wc).where(wc.wCode).is(dwcrr.wCode).and(wc.wCodeGroupId).is(dwcrr.wCodeGroupId).getQuery();
											wc = tx.get(wcQuery);
											if (wc == null) {
												wc = new WageCode();
												wc.wCode.setValue(dwcrr.wCode);
												wc.wCodeGroup.setValue(dwcrr.wCodeGroup);
												wc.wCodeGroupId.setValue(dwcrr.wCodeGroupId);
												wc.wCodeName.setValue(dwcrr.wCodeName);
												wc.save(tx);
											}
											DiaryDayWageCodeServer ddwcs = new DiaryDayWageCodeServer();
											ddwcs.dayId.setValue(dds.rowId);
											ddwcs.hours.setValue(dwcrr.hours);
											ddwcs.objId.setValue(dwcrr.objId);
											ddwcs.objVersion.setValue(dwcrr.objVersion);
											ddwcs.wageCodeId.setValue(wc.rowId);
											ddwcs.save(tx);
										}
									}
									ArrayList<DiaryWorkOrderRowResource> workOrderRows = workOrderMap.get(ddr.dayDate.getTime());
									if (workOrderRows != null) {
										for (DiaryWorkOrderRowResource dworr : workOrderRows) {
											WorkOrder wo = new WorkOrder();
											// Work orders are matched on woNo alone, and
											// description and pmType are set only on creation.
											Query<WorkOrder> woQuery = selectAllFrom(wo).where(wo.woNo).is(dworr.woNo).getQuery();
											wo = tx.get(woQuery);
											if (wo == null) {
												wo = new WorkOrder();
												wo.woNo.setValue(dworr.woNo);
												wo.description.setValue(dworr.woDesc);
												wo.pmType.setValue(dworr.pmType);
												wo.save(tx);
											}
											DiaryDayWorkOrderServer ddwos = new DiaryDayWorkOrderServer();
										    ddwos.dayId.setValue(dds.rowId);
										    ddwos.hours.setValue(dworr.hours);
										    ddwos.objId.setValue(dworr.objId);
										    ddwos.objVersion.setValue(dworr.objVersion);
										    ddwos.craftId.setValue(dworr.craftId);
										    ddwos.salesPartNo.setValue(dworr.salesPartNo);
										    ddwos.workOrderId.setValue(wo.rowId);
										    ddwos.save(tx);
										}
									}
									
									// a client day whose data now matches the server data
									// is no longer needed and can be deleted
									DiaryDayClient ddcTemplate = new DiaryDayClient();
									// The client day is looked up by the same dayDate as the
									// server day just written.
									Query<DiaryDayClient> qc = selectAllFrom(ddcTemplate).where(ddcTemplate.dayDate).is(ddr.dayDate).getQuery();
									DiaryDayClient ddc = tx.get(qc);
									if (ddc != null) {
										// The checks below are chained so that each comparison
										// runs only while all earlier ones held.
										boolean canDeleteClientDay = ddc.isConfirmed.getValue() == dds.isConfirmed.getValue() 
												? true 
												: false;
										if (canDeleteClientDay) {
											canDeleteClientDay = isServerClientProjectDataIdentical(ddpsTemplate, ddpcTemplate,
													dds, ddc, tx);
										}
										if (canDeleteClientDay) {
											canDeleteClientDay = isServerClientWageCodeDataIdentical(ddwcsTemplate, ddwccTemplate,
													dds, ddc, tx);
										}
										if (canDeleteClientDay) {
											canDeleteClientDay = isServerClientWorkOrderDataIdentical(ddwosTemplate, ddwocTemplate,
													dds, ddc, tx);
										}
										if (canDeleteClientDay) {
											// The client day is deleted only when the confirmed
											// flag and all three kinds of child rows agree.
											ddc.delete(tx);
										}
									}
								}
								// Commits every day of this resource together.
								tx.commit();
							} catch (SQLException se) {
								// The error is only logged; the run still ends with a success
								// FINISH.
								Log.e(TAG, "doWorkWhileAwake(): Database error, " + se.getMessage());
							} finally {
								// Reached without a commit only when an exception was thrown, in
								// which case this resource's writes are rolled back.
								if (tx.isActive()) {
									tx.rollback();
								}
							}
						}
					}
				}
				// Success is also reported when the array was null or when some transactions
				// failed.
				broadcastSuccess();
				new PopulateMostRecentTask().execute(getApplicationContext());
			} catch (UnauthorizedException e) {
				broadcastMessage(e.getMessage());
			} catch (OfflineException e) {
				broadcastMessage(e.getMessage());
			} catch (CloudException e) {
				broadcastMessage(e.getMessage());
			}	
		}
	}

	/**
	 * Appends a row to the list for its day, creating the list on the first row. For example, two
	 * rows both dated 1,000,000 ms end up in one list under the key 1000000, kept in arrival
	 * order.
	 */
	private void addProjectToMap(DiaryProjectRowResource project) {
		ArrayList<DiaryProjectRowResource> projects = projectMap.get(project.dayDate.getTime());
		if (projects == null) {
			projects = new ArrayList<DiaryProjectRowResource>();
			projectMap.put(project.dayDate.getTime(), projects);
		}
		projects.add(project);
	}
	
	private void addWageCodeToMap(DiaryWageCodeRowResource wageCode) {
		ArrayList<DiaryWageCodeRowResource> wageCodes = wageCodeMap.get(wageCode.dayDate.getTime());
		if (wageCodes == null) {
			wageCodes = new ArrayList<DiaryWageCodeRowResource>();
			wageCodeMap.put(wageCode.dayDate.getTime(), wageCodes);
		}
		wageCodes.add(wageCode);
	}

	private void addWorkOrderToMap(DiaryWorkOrderRowResource workOrder) {
		ArrayList<DiaryWorkOrderRowResource> workOrders = workOrderMap.get(workOrder.dayDate.getTime());
		if (workOrders == null) {
			workOrders = new ArrayList<DiaryWorkOrderRowResource>();
			workOrderMap.put(workOrder.dayDate.getTime(), workOrders);
		}
		workOrders.add(workOrder);
	}
	
	/**
	 * Server rows of the day are compared with the client rows whose hours are not 0. Both queries
	 * order by the same columns, so rows are paired by position. For each pair, projectActivityId,
	 * hours and both comments must match, while objId affects only the ordering. Example: server
	 * [A 8h] and client [A 8h, B 0h] give counts 1 and 1 after B is filtered out, so they match.
	 */
	private boolean isServerClientProjectDataIdentical(DiaryDayProjectServer ddpsTemplate, DiaryDayProjectClient ddpcTemplate,
			DiaryDayServer dds, DiaryDayClient ddc, Transaction tx) {
		
		Query<DiaryDayProjectServer> qps = selectAllFrom(ddpsTemplate).where(ddpsTemplate.dayId).is(dds.rowId).orderBy(ddpsTemplate.projectActivityId).and(ddpsTemplate.hours).and(ddpsTemplate.internalComments).and(ddpsTemplate.invoiceComments).and(ddpsTemplate.objId).getQuery();
		ListCursor<DiaryDayProjectServer> ddpsCursor = tx.query(qps);

		// Client rows with 0 hours are left out, so an entry that the user zeroed still counts as
		// equal to a server day that lacks that row.
		Query<DiaryDayProjectClient> qpc = selectAllFrom(ddpcTemplate).where(ddpcTemplate.dayId).is(ddc.rowId).and(ddpcTemplate.hours).isNot(0D).orderBy(ddpcTemplate.projectActivityId).and(ddpcTemplate.hours).and(ddpcTemplate.internalComments).and(ddpcTemplate.invoiceComments).and(ddpcTemplate.objId).getQuery();
		ListCursor<DiaryDayProjectClient> ddpcCursor = tx.query(qpc);
		
		// Different counts after filtering mean the data differs, and no rows are compared.
		if (ddpsCursor.getCount() == ddpcCursor.getCount()) {
			for (DiaryDayProjectServer serverProject : ddpsCursor) {
				// The client cursor is advanced in step with the server loop, which is safe
				// because the counts are already known to be equal.
				DiaryDayProjectClient clientProject = ddpcCursor.next();
				long spId = serverProject.projectActivityId.getValue();
				long cpId = clientProject.projectActivityId.getValue();
				if (spId != cpId) {
					return false;
				}
				double spHours = serverProject.hours.getValue();
				double cpHours = clientProject.hours.getValue();
				// Hours are compared as exact doubles, so 7.5 and 7.50000001 count as different.
				if (spHours != cpHours) {
					return false;
				}
				if (!isCommentsEqual(serverProject.internalComments.getValue(), clientProject.internalComments.getValue())) {
					return false;
				}
				if (!isCommentsEqual(serverProject.invoiceComments.getValue(), clientProject.invoiceComments.getValue())) {
					return false;
				}
			}

			ddpsCursor.close();
			ddpcCursor.close();
		} else {
			return false;
		}

		return true;
	}

	/**
	 * A null comment and an empty one count as equal; any other difference, including case or
	 * whitespace, does not.
	 */
	private boolean isCommentsEqual(String serverComment, String clientComment) {
		serverComment = serverComment == null ? "" : serverComment;
		clientComment = clientComment == null ? "" : clientComment;
		
    	return serverComment.equals(clientComment);
	}
	
	/**
	 * Compares rows by position in the same way as the project check, but on wageCodeId, hours and
	 * objId instead of comments.
	 */
	private boolean isServerClientWageCodeDataIdentical(DiaryDayWageCodeServer ddwcsTemplate, DiaryDayWageCodeClient ddwccTemplate, DiaryDayServer dds, DiaryDayClient ddc, Transaction tx) {

		Query<DiaryDayWageCodeServer> qwcs = selectAllFrom(ddwcsTemplate).where(ddwcsTemplate.dayId).is(dds.rowId).orderBy(ddwcsTemplate.wageCodeId).and(ddwcsTemplate.hours).and(ddwcsTemplate.objId).getQuery();
		ListCursor<DiaryDayWageCodeServer> ddwcsCursor = tx.query(qwcs);

		Query<DiaryDayWageCodeClient> qwcc = selectAllFrom(ddwccTemplate).where(ddwccTemplate.dayId).is(ddc.rowId).and(ddwccTemplate.hours).isNot(0D).orderBy(ddwccTemplate.wageCodeId).and(ddwccTemplate.hours).and(ddwccTemplate.objId).getQuery();
		ListCursor<DiaryDayWageCodeClient> ddwccCursor = tx.query(qwcc);
		
		if (ddwcsCursor.getCount() == ddwccCursor.getCount()) {
			for (DiaryDayWageCodeServer serverWageCode : ddwcsCursor) {
				DiaryDayWageCodeClient clientWageCode = ddwccCursor.next();
				long swcId = serverWageCode.wageCodeId.getValue();
				long cwcId = clientWageCode.wageCodeId.getValue();
				if (swcId != cwcId) {
					return false;
				}
				double swcHours = serverWageCode.hours.getValue();
				double cwcHours = clientWageCode.hours.getValue();
				if (swcHours != cwcHours) {
					return false;
				}
				
				String cwcObjId = clientWageCode.objId.getValue();
				String swcObjId = serverWageCode.objId.getValue();
				// The objId check applies only when the client row has one: a client objId of null
				// matches any server objId, while "X" against a server null fails.
				if (cwcObjId != null && !cwcObjId.equals(swcObjId)) {
					return false;
				}
			}

			ddwcsCursor.close();
			ddwccCursor.close();
		} else {
			return false;
		}

		return true;
	}
	
	/**
	 * Zero-hour client rows are left out, as for projects and wage codes, but rows are not paired
	 * by position. The counts must be equal, and each client row needs an equal server row that no
	 * other client row has taken.
	 */
	private boolean isServerClientWorkOrderDataIdentical(DiaryDayWorkOrderServer ddwosTemplate, DiaryDayWorkOrderClient ddwocTemplate, DiaryDayServer dds, DiaryDayClient ddc, Transaction tx) {

		Query<DiaryDayWorkOrderServer> qwos = selectAllFrom(ddwosTemplate).where(ddwosTemplate.dayId).is(dds.rowId).orderBy(ddwosTemplate.workOrderId).and(ddwosTemplate.hours).and(ddwosTemplate.objId).getQuery();
		ListCursor<DiaryDayWorkOrderServer> ddwosCursor = tx.query(qwos);

		Query<DiaryDayWorkOrderClient> qwoc = selectAllFrom(ddwocTemplate).where(ddwocTemplate.dayId).is(ddc.rowId).and(ddwocTemplate.hours).isNot(0D).orderBy(ddwocTemplate.workOrderId).and(ddwocTemplate.hours).and(ddwocTemplate.objId).getQuery();
		ListCursor<DiaryDayWorkOrderClient> ddwocCursor = tx.query(qwoc);
		
		if (ddwosCursor.getCount() == ddwocCursor.getCount()) {
			// Holds the server cursor positions already matched, so one server row cannot satisfy
			// two identical client rows. Example: server [W1 4h, W1 4h] and client [W1 4h, W1 4h].
			// The first client row takes position 0, and the second skips 0 and takes 1.
			Set<Integer> takenServerRows = new HashSet<Integer>();
			for (DiaryDayWorkOrderClient clientWorkOrder : ddwocCursor) {
				// We want to find a match for this client work order among all
				// server work orders. If no match is found the data is not identical.
				boolean match = false;
				// Rewinds the server cursor so that the scan for each client row starts again from
				// the first server row.
				ddwosCursor.moveToPosition(-1);
				for (DiaryDayWorkOrderServer serverWorkOrder : ddwosCursor) {
					// Starts true for each server row that no earlier client row has taken; any
					// differing field clears it.
					match = !takenServerRows.contains(ddwosCursor.getPosition());
					long swoId = serverWorkOrder.workOrderId.getValue();
					long cwoId = clientWorkOrder.workOrderId.getValue();
					if (swoId != cwoId) {
						match = false;
					}
					double swoHours = serverWorkOrder.hours.getValue();
					double cwoHours = clientWorkOrder.hours.getValue();
					if (swoHours != cwoHours) {
						match = false;
					}
					String cwoObjId = clientWorkOrder.objId.getValue();
					String swoObjId = serverWorkOrder.objId.getValue();
					if (cwoObjId != null && !cwoObjId.equals(swoObjId)) {
						match = false;
					}
					// Taking the first free match is enough, because rows that qualify differ in
					// no compared field.
					if (match) {
						takenServerRows.add(ddwosCursor.getPosition());
						break;
					}
				}
				// If the scan ends without a break, match holds the result for the last server
				// row, which was false, so this client row has no partner.
				if (!match) {
					return false;
				}
			}
			
			ddwosCursor.close();
			ddwocCursor.close();
		} else {
			return false;
		}

		return true;
	}
	
	/**
	 * Carries no extras; it only marks that a run that passed the first isLatest check has begun.
	 */
	private void broadcastStart() {
		Intent intent = new Intent(INTENT_ACTION_START);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void broadcastSuccess() {
		broadcastMessage(null);
	}

	/**
	 * A null details value produces the same intent as success, so a cloud exception with a null
	 * message is reported without an error extra.
	 */
	private void broadcastMessage(String details) {
		Intent intent = new Intent(INTENT_ACTION_FINISH);
		if (details != null) {
			intent.putExtra(INTENT_EXTRA_ERROR, details);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

}
