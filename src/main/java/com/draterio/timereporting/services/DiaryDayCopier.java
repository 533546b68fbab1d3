/*
 * Makes sure a local client diary day exists for a given date within the caller's transaction, and
 * always leaves it marked unconfirmed. The one static method looks the client day up by date and
 * creates it if absent, then saves it. Only for a day it has just created does it find the server
 * day with the same date. It then copies that day's project, wage code and work order rows,
 * attaching each copy to the client day's rowId. The transaction is passed in and shared by every
 * read and save, so all the rows are written in it.
 */
package com.draterio.timereporting.services;

import com.draterio.appframework.db.ListCursor;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.db.QueryBuilder.Query;
import com.draterio.appframework.db.Transaction;
import com.draterio.timereporting.db.DiaryDayClient;
import com.draterio.timereporting.db.DiaryDayProjectClient;
import com.draterio.timereporting.db.DiaryDayProjectServer;
import com.draterio.timereporting.db.DiaryDayServer;
import com.draterio.timereporting.db.DiaryDayWageCodeClient;
import com.draterio.timereporting.db.DiaryDayWageCodeServer;
import com.draterio.timereporting.db.DiaryDayWorkOrderClient;
import com.draterio.timereporting.db.DiaryDayWorkOrderServer;

import java.util.Date;

final class DiaryDayCopier {
	
	private DiaryDayCopier() {
		// You should not instantiate this class!
	}

	/**
	 * Returns the client day for dayDate. An existing day keeps its child rows and only has its
	 * flag reset, so calling this again for the same date never copies the rows twice.
	 */
	static DiaryDayClient copy(Transaction tx, Date dayDate) {
		// Look for an existing local day, and create a new one if missing
		DiaryDayClient clientDay = new DiaryDayClient();
		Query<DiaryDayClient> clientDayQuery = QueryBuilder.selectAllFrom(clientDay).where(clientDay.dayDate).is(dayDate).getQuery();
		// Recorded before the save so the copy step below can tell a new day from a found one.
		boolean clientDayExists = true;
		DiaryDayClient clientDayRecord = tx.get(clientDayQuery);
		if (clientDayRecord == null) {
			clientDayExists = false;
			clientDayRecord = new DiaryDayClient();
			clientDayRecord.dayDate.setValue(dayDate);
		}
		// Set both for a found day and for a new one, so a day that was confirmed reads as
		// unconfirmed after this call.
		clientDayRecord.isConfirmed.setValue(false);
		// The copied child rows take clientDayRecord.rowId as their dayId, so this save comes
		// before any of them.
		clientDayRecord.save(tx);
		
		if (!clientDayExists) {
			// Copy projects, wage codes and work orders from server to client record
			DiaryDayServer serverDay = new DiaryDayServer();
			Query<DiaryDayServer> ddsQuery = QueryBuilder.selectAllFrom(serverDay).where(serverDay.dayDate).is(dayDate).getQuery();
			DiaryDayServer serverDayRecord = tx.get(ddsQuery);
			// With no server day for the date, the new client day is kept with no project, wage
			// code or work order rows.
			if (serverDayRecord != null) {
				// Projects
				DiaryDayProjectServer serverProjectTemplate = new DiaryDayProjectServer();
				// Server child rows are matched by the server day's rowId, not by the date.
				Query<DiaryDayProjectServer> serverProjectQuery = QueryBuilder.selectAllFrom(serverProjectTemplate).where(serverProjectTemplate.dayId).is(serverDayRecord.rowId).getQuery();
				ListCursor<DiaryDayProjectServer> serverProjectCursor = tx.query(serverProjectQuery);
				for (DiaryDayProjectServer serverProject : serverProjectCursor) {
					DiaryDayProjectClient clientProject = new DiaryDayProjectClient();
					// Each copy points at the client day, while objId and objVersion carry over
					// unchanged from the server row; the wage code and work order loops follow the
					// same pattern.
					clientProject.dayId.setValue(clientDayRecord.rowId);
					clientProject.objId.setValue(serverProject.objId);
					clientProject.objVersion.setValue(serverProject.objVersion);
					clientProject.projectActivityId.setValue(serverProject.projectActivityId);
					clientProject.hours.setValue(serverProject.hours);
					clientProject.internalComments.setValue(serverProject.internalComments);
					clientProject.invoiceComments.setValue(serverProject.invoiceComments);
					clientProject.save(tx);
				}
				serverProjectCursor.close();
				
				// Wage codes
				DiaryDayWageCodeServer serverWageCodeTemplate = new DiaryDayWageCodeServer();
				Query<DiaryDayWageCodeServer> serverWageCodeQuery = QueryBuilder.selectAllFrom(serverWageCodeTemplate).where(serverWageCodeTemplate.dayId).is(serverDayRecord.rowId).getQuery();
				ListCursor<DiaryDayWageCodeServer> serverWageCodeCursor = tx.query(serverWageCodeQuery);
				for (DiaryDayWageCodeServer serverWageCode : serverWageCodeCursor) {
					DiaryDayWageCodeClient clientWageCode = new DiaryDayWageCodeClient();
					clientWageCode.dayId.setValue(clientDayRecord.rowId);
					clientWageCode.objId.setValue(serverWageCode.objId);
					clientWageCode.objVersion.setValue(serverWageCode.objVersion);
					clientWageCode.hours.setValue(serverWageCode.hours);
					clientWageCode.wageCodeId.setValue(serverWageCode.wageCodeId);
					clientWageCode.save(tx);
				}
				serverWageCodeCursor.close();
				
				// Work orders
				DiaryDayWorkOrderServer serverWorkOrderTemplate = new DiaryDayWorkOrderServer();
				Query<DiaryDayWorkOrderServer> serverWorkOrderQuery = QueryBuilder.selectAllFrom(serverWorkOrderTemplate).where(serverWorkOrderTemplate.dayId).is(serverDayRecord.rowId).getQuery();
				ListCursor<DiaryDayWorkOrderServer> serverWorkOrderCursor = tx.query(serverWorkOrderQuery);
				for (DiaryDayWorkOrderServer serverWorkOrder : serverWorkOrderCursor) {
					DiaryDayWorkOrderClient clientWorkOrder = new DiaryDayWorkOrderClient();
					clientWorkOrder.dayId.setValue(clientDayRecord.rowId);
					clientWorkOrder.objId.setValue(serverWorkOrder.objId);
					clientWorkOrder.objVersion.setValue(serverWorkOrder.objVersion);
					clientWorkOrder.craftId.setValue(serverWorkOrder.craftId);
					clientWorkOrder.salesPartNo.setValue(serverWorkOrder.salesPartNo);
					clientWorkOrder.hours.setValue(serverWorkOrder.hours);
					clientWorkOrder.workOrderId.setValue(serverWorkOrder.workOrderId);
					clientWorkOrder.save(tx);
				}
				serverWorkOrderCursor.close();
			}
		}
		
		// The same record that was saved above, whether it was found or newly created.
		return clientDayRecord;
	}
}
