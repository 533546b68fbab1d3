/*
 * Rebuilds the client diary day for one date and fills it with lines copied from the most recent
 * earlier day that has an overview row. Client lines of that earlier day take precedence. Server
 * lines are read only when no client day row exists for that date, and either way the copies are
 * written as client rows. Wage code lines are always copied. Project and work order lines are
 * copied only when the flags stored by BasicDataCheckService are true. Everything runs in one
 * transaction, and only after commit does it start DiarySendService for the copied date.
 */
package com.draterio.timereporting.services;

import static com.draterio.appframework.db.QueryBuilder.selectAllFrom;
import static com.draterio.appframework.db.QueryBuilder.selectFrom;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.draterio.appframework.PropertyUtils;
import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.ListCursor;
import com.draterio.appframework.db.QueryBuilder.Query;
import com.draterio.appframework.db.Transaction;
import com.draterio.appframework.services.AwakeIntentServiceStarter;
import com.draterio.timereporting.db.DiaryDayClient;
import com.draterio.timereporting.db.DiaryDayOverview;
import com.draterio.timereporting.db.DiaryDayProjectClient;
import com.draterio.timereporting.db.DiaryDayProjectServer;
import com.draterio.timereporting.db.DiaryDayServer;
import com.draterio.timereporting.db.DiaryDayWageCodeClient;
import com.draterio.timereporting.db.DiaryDayWageCodeServer;
import com.draterio.timereporting.db.DiaryDayWorkOrderClient;
import com.draterio.timereporting.db.DiaryDayWorkOrderServer;
import com.draterio.timereporting.utils.DateParam;

public class CopyPreviousDayTask extends AsyncTask<CopyPreviousDayTask.Param, Void, Void> {
		
	/**
	 * copyTo is the target date. context is used for the database, the preferences and starting
	 * the send service.
	 */
	public static class Param {
		public DateParam copyTo;
		public Context context;
	}
	
	@Override
	protected Void doInBackground(Param... params) {

		Context context = params[0].context;
		Transaction tx = DbHelper.createTransaction(context);
		tx.begin();
		
		DiaryDayClient ddc = new DiaryDayClient();
		// Removes any client day row already stored for the target date, so the copy starts from a
		// fresh day.
		ddc.deleteWhere(tx, ddc.dayDate, params[0].copyTo.toJavaDate());
		
		// create a new client day
		ddc.dayDate.setValue(params[0].copyTo.toJavaDate());
		// The copied lines take ddc.rowId as their dayId, so the new day must be saved before any
		// of them.
		ddc.save(tx);

		// find the most recent earlier day
		DiaryDayOverview ddo = new DiaryDayOverview();
		// Picks the latest overview date strictly before the target. For example, with overview
		// rows for Monday and Tuesday and a Wednesday target, the descending order and limit 1
		// give Tuesday. The target date itself is never matched.
		Query<DiaryDayOverview> ddoQuery = selectFrom(ddo, ddo.dayDate)
				.where(ddo.dayDate).isLessThan(ddc.dayDate)
				.orderBy(ddo.dayDate).desc()
				.limit(1)
				.getQuery();
		DiaryDayOverview previousOverview = tx.get(ddoQuery);
		// With no earlier day, only the empty new day is committed and sent.
		if (previousOverview != null && previousOverview.dayDate.getValue() != null) {
			
			// get enabled flags for project and work order
			boolean projectEnabled = PropertyUtils.get(context, BasicDataCheckService.PREF_PROJECT_ENABLED, false);
			boolean workOrderEnabled = PropertyUtils.get(context, BasicDataCheckService.PREF_WORK_ORDER_ENABLED, false);
			
			// retrieve the previous client day
			DiaryDayClient clientDay = new DiaryDayClient();
			Query<DiaryDayClient> clientDayQuery = selectFrom(clientDay, clientDay.rowId)
					.where(clientDay.dayDate).is(previousOverview.dayDate)
					.getQuery();
			DiaryDayClient existingClientDay = tx.get(clientDayQuery);
			// A client row found here wins even if it has no lines; in that case nothing is copied
			// and the server rows are not consulted.
			if (existingClientDay != null && existingClientDay.rowId.getValue() != null) {
				
				if (projectEnabled) {
					// copy client project lines
					DiaryDayProjectClient ddpc = new DiaryDayProjectClient();
					Query<DiaryDayProjectClient> ddpcQuery = selectAllFrom(ddpc)
							.where(ddpc.dayId).is(existingClientDay.rowId)
							.getQuery();
					ListCursor<DiaryDayProjectClient> projectRows = tx.query(ddpcQuery);
					// Each source row yields a new client row on the new day. Only the listed
					// columns are carried over, and each copy gets the fixed objVersion "_".
					for (DiaryDayProjectClient projectRow : projectRows) {
						DiaryDayProjectClient projectCopy = new DiaryDayProjectClient();
						projectCopy.accountId.setValue(projectRow.accountId);
						projectCopy.dayId.setValue(ddc.rowId);
						projectCopy.projectActivityId.setValue(projectRow.projectActivityId);
						projectCopy.invoiceComments.setValue(projectRow.invoiceComments);
						projectCopy.internalComments.setValue(projectRow.internalComments);
						projectCopy.hours.setValue(projectRow.hours);
						projectCopy.objVersion.setValue("_");
						projectCopy.save(tx);
					}
					// Cursors are closed explicitly once the loop ends.
					projectRows.close();
				}

				// copy client wage code lines
				DiaryDayWageCodeClient ddwcc = new DiaryDayWageCodeClient();
				Query<DiaryDayWageCodeClient> ddwccQuery = selectAllFrom(ddwcc)
						.where(ddwcc.dayId).is(existingClientDay.rowId)
						.getQuery();
				ListCursor<DiaryDayWageCodeClient> wageCodeRows = tx.query(ddwccQuery);
				for (DiaryDayWageCodeClient wageCodeRow : wageCodeRows) {
					
					DiaryDayWageCodeClient wageCodeCopy = new DiaryDayWageCodeClient();
					wageCodeCopy.accountId.setValue(wageCodeRow.accountId);
					wageCodeCopy.dayId.setValue(ddc.rowId);
					wageCodeCopy.wageCodeId.setValue(wageCodeRow.wageCodeId);
					wageCodeCopy.hours.setValue(wageCodeRow.hours);
					wageCodeCopy.objVersion.setValue("_");
					wageCodeCopy.save(tx);
				}
				wageCodeRows.close();
				
				if (workOrderEnabled) {
					// copy client work order lines
					DiaryDayWorkOrderClient ddwoc = new DiaryDayWorkOrderClient();
					Query<DiaryDayWorkOrderClient> ddwocQuery = selectAllFrom(ddwoc)
							.where(ddwoc.dayId).is(existingClientDay.rowId)
							.getQuery();
					ListCursor<DiaryDayWorkOrderClient> workOrderRows = tx.query(ddwocQuery);
					for (DiaryDayWorkOrderClient workOrderRow : workOrderRows) {
						
						DiaryDayWorkOrderClient workOrderCopy = new DiaryDayWorkOrderClient();
						workOrderCopy.objVersion.setValue("_");
						// objId is explicitly cleared on work order copies, so a copy never shares
						// the source line's objId.
						workOrderCopy.objId.setValue((String)null);
						workOrderCopy.accountId.setValue(workOrderRow.accountId);
						workOrderCopy.dayId.setValue(ddc.rowId);
						workOrderCopy.workOrderId.setValue(workOrderRow.workOrderId);
						workOrderCopy.craftId.setValue(workOrderRow.craftId);
						workOrderCopy.salesPartNo.setValue(workOrderRow.salesPartNo);
						workOrderCopy.hours.setValue(workOrderRow.hours);
						workOrderCopy.save(tx);
					}
					workOrderRows.close();
				}
			}
			else {
				// No client day with lines. See if there is a server day
				DiaryDayServer serverDay = new DiaryDayServer();
				Query<DiaryDayServer> serverDayQuery = selectFrom(serverDay, serverDay.rowId)
						.where(serverDay.dayDate).is(previousOverview.dayDate)
						.getQuery();
				DiaryDayServer existingServerDay = tx.get(serverDayQuery);
				
				if (existingServerDay !=  null && existingServerDay.rowId.getValue() != null) {
					
					if (projectEnabled) {
						// copy server project lines to client
						DiaryDayProjectServer ddps = new DiaryDayProjectServer();
						Query<DiaryDayProjectServer> ddpsQuery = selectAllFrom(ddps)
								.where(ddps.dayId).is(existingServerDay.rowId)
								.getQuery();
						ListCursor<DiaryDayProjectServer> projectRows = tx.query(ddpsQuery);
						// Same column mapping as the client project copy above, reading from the
						// server table instead.
						for (DiaryDayProjectServer projectRow : projectRows) {
							DiaryDayProjectClient ddpc = new DiaryDayProjectClient();
							ddpc.accountId.setValue(projectRow.accountId);
							ddpc.dayId.setValue(ddc.rowId);
							ddpc.projectActivityId.setValue(projectRow.projectActivityId);
							ddpc.invoiceComments.setValue(projectRow.invoiceComments);
							ddpc.internalComments.setValue(projectRow.internalComments);
							ddpc.hours.setValue(projectRow.hours);
							ddpc.objVersion.setValue("_");
							ddpc.save(tx);
						}
						projectRows.close();
					}

					// copy server wage code lines to client
					DiaryDayWageCodeServer ddwcs = new DiaryDayWageCodeServer();
					Query<DiaryDayWageCodeServer> ddwcsQuery = selectAllFrom(ddwcs)
							.where(ddwcs.dayId).is(existingServerDay.rowId)
							.getQuery();
					ListCursor<DiaryDayWageCodeServer> wageCodeRows = tx.query(ddwcsQuery);
					for (DiaryDayWageCodeServer wageCodeRow : wageCodeRows) {
						
						DiaryDayWageCodeClient ddwcc = new DiaryDayWageCodeClient();
						ddwcc.accountId.setValue(wageCodeRow.accountId);
						ddwcc.dayId.setValue(ddc.rowId);
						ddwcc.wageCodeId.setValue(wageCodeRow.wageCodeId);
						ddwcc.hours.setValue(wageCodeRow.hours);
						ddwcc.objVersion.setValue("_");
						ddwcc.save(tx);
					}
					wageCodeRows.close();
					
					if (workOrderEnabled) {
						// copy server work order lines to client
						DiaryDayWorkOrderServer ddwos = new DiaryDayWorkOrderServer();
						Query<DiaryDayWorkOrderServer> ddwosQuery = selectAllFrom(ddwos)
								.where(ddwos.dayId).is(existingServerDay.rowId)
								.getQuery();
						ListCursor<DiaryDayWorkOrderServer> workOrderRows = tx.query(ddwosQuery);
						for (DiaryDayWorkOrderServer workOrderRow : workOrderRows) {
							
							DiaryDayWorkOrderClient ddwoc = new DiaryDayWorkOrderClient();
							ddwoc.objVersion.setValue("_");
							ddwoc.objId.setValue((String)null);
							ddwoc.accountId.setValue(workOrderRow.accountId);
							ddwoc.dayId.setValue(ddc.rowId);
							ddwoc.workOrderId.setValue(workOrderRow.workOrderId);
							ddwoc.craftId.setValue(workOrderRow.craftId);
							ddwoc.salesPartNo.setValue(workOrderRow.salesPartNo);
							ddwoc.hours.setValue(workOrderRow.hours);
							ddwoc.save(tx);
						}
						workOrderRows.close();
					}
				}
			}

		}
		// Commit happens before the send service starts, so the service sees the copied lines.
		tx.commit();
		
		// Start and end are the same instant in milliseconds, so the send covers only the copied
		// date.
		Intent sendIntent = new Intent(params[0].context, DiarySendService.class);
		sendIntent.putExtra(DiarySendService.EXTRA_START_DATE, params[0].copyTo.toJavaDate().getTime());
		sendIntent.putExtra(DiarySendService.EXTRA_END_DATE, params[0].copyTo.toJavaDate().getTime());
		AwakeIntentServiceStarter.startWork(params[0].context, sendIntent);

		return null;
	}

}
