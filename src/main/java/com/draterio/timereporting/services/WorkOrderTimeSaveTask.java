package com.draterio.timereporting.services;

import android.content.Context;
import android.os.AsyncTask;

import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.db.Transaction;
import com.draterio.timereporting.db.DiaryDayClient;
import com.draterio.timereporting.db.DiaryDayWorkOrderClient;
import com.draterio.timereporting.db.WorkOrder;
import com.draterio.timereporting.utils.WorkOrderTimeParam;

import java.util.Date;

/**
 * Writes the work order time rows for one diary day in one transaction. The array must hold at
 * least one element, and the day and delete decision are taken from the first element only.
 */
public class WorkOrderTimeSaveTask extends AsyncTask<WorkOrderTimeSaveTask.SaveParam, Void, Void> {

	@Override
	protected Void doInBackground(SaveParam... params) {
		Context context = params[0].context;
		WorkOrderTimeParam[] workOrderTimeParams = params[0].workOrderTimeParams;
				
		Transaction transaction = DbHelper.createTransaction(context);
		try {
			transaction.begin();
			
			DiaryDayClient ddc = DiaryDayCopier.copy(transaction, workOrderTimeParams[0].getDayDate());
			
			// Need to clear error message and set isConfirmed to false
			ddc.isConfirmed.setValue(false);
			ddc.errorMessage.setNull();
			ddc.save(transaction);

			// Existing rows for the day are deleted only when the first entry carries a client or
			// server row id. Otherwise the new rows are added alongside the existing ones.
			if (workOrderTimeParams[0].getDiaryDayWorkOrderClientRowId() != 0 ||
				workOrderTimeParams[0].getDiaryDayWorkOrderServerRowId() != 0) {
				//Deletes existing work order times for the day
				DiaryDayWorkOrderClient ddwoc = new DiaryDayWorkOrderClient();
				ddwoc.deleteWhere(transaction, ddwoc.dayId, ddc.rowId.getValue());
			}
			
			for (WorkOrderTimeParam workOrderTimeParam : workOrderTimeParams) {
				
				//Code to check if this work order is saved by the user before.
				if (workOrderTimeParam.getWorkOrderId() == 0) {
					WorkOrder wo = new WorkOrder();
					QueryBuilder.Query<WorkOrder> woQuery = QueryBuilder.selectFrom(wo, wo.rowId)
							.where(wo.woNo).is(workOrderTimeParam.getWoNo())
							.getQuery();
					WorkOrder workOrder = transaction.get(woQuery);
					
					//If the work order does not exist in the database, save it to it.
					if (workOrder == null) {
						workOrder = new WorkOrder();
						workOrder.woNo.setValue(workOrderTimeParam.getWoNo());
						workOrder.description.setValue(workOrderTimeParam.getDescription());
					}

					// pmType and lastUsed are updated for both found and newly created work
					// orders.
					workOrder.pmType.setValue(workOrderTimeParam.getPmType());
					workOrder.lastUsed.setValue(new Date()); // Now we have "used" this work order, set last used parameter to now
					workOrder.save(transaction);
					
					//Sets the work order id of the new workorder to the work order time object
					workOrderTimeParam.setWorkOrderId(workOrder.rowId.getValue());
				}
				
				// Every entry becomes a new row. No existing row is looked up.
				DiaryDayWorkOrderClient ddwoc = new DiaryDayWorkOrderClient();
				ddwoc.dayId.setValue(ddc.rowId);
				ddwoc.workOrderId.setValue(workOrderTimeParam.getWorkOrderId());
				ddwoc.craftId.setValue(workOrderTimeParam.getCraftId());
				ddwoc.salesPartNo.setValue(workOrderTimeParam.getSalesPartNo());
				ddwoc.hours.setValue(workOrderTimeParam.getHours());
				ddwoc.objId.setValue(workOrderTimeParam.getObjId());
				ddwoc.objVersion.setValue(workOrderTimeParam.getObjVersion());
				ddwoc.save(transaction);
			}
			transaction.commit();
	    	
    	} finally {
    		if (transaction != null && transaction.isActive()) {
    			transaction.rollback();
    		}
    	}
		
		return null;
	}
	
	public static class SaveParam {
		public Context context;
		public WorkOrderTimeParam[] workOrderTimeParams;
	}

}
