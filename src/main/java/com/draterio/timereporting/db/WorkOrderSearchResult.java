/*
 * Holds the same columns as WorkOrder under the table name work_order_search.
 */
package com.draterio.timereporting.db;

public class WorkOrderSearchResult extends WorkOrder {
	@Override
	public String getName() {
		return "work_order_search";
	}
}
