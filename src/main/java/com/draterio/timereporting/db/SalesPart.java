/*
 * Table of sales parts with number, description, price, GTIN and an is_def value, filled from
 * received resources and emptied as a whole by clearDb.
 */
package com.draterio.timereporting.db;

import android.content.Context;

import com.draterio.appframework.db.AppDataTable;
import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.Transaction;
import com.draterio.timereporting.cloud.SalesPartResource;

public class SalesPart extends AppDataTable {
	public final StringColumn salesPartNo = new StringColumn("sales_part_no");
	public final StringColumn description = new StringColumn("description");
	public final DecimalColumn price = new DecimalColumn("price");
	public final StringColumn gtin = new StringColumn("gtin");
	public final LongColumn isDef = new LongColumn("is_def");

	@Override
	public String getName() {
		return "sales_part";
	}
	
	/**
	 * Creates a SalesPart from the received resource.
	 * @param resource
	 */
	public static SalesPart fromResource(SalesPartResource resource) {
		// Copies each resource field into the matching column of a new object without writing to
		// the database; price and is_def are converted to Double and Long through valueOf.
		SalesPart salesPart = new SalesPart();
		
		salesPart.salesPartNo.setValue(resource.salesPartNo);
		salesPart.description.setValue(resource.description);
		salesPart.price.setValue(Double.valueOf(resource.price));
		salesPart.gtin.setValue(resource.gtin);
		salesPart.isDef.setValue(Long.valueOf(resource.isDef));
		
		return salesPart;
	}

	public void clearDb(Context context) {
		// Deletes with no where clause or arguments inside one transaction, which is committed
		// right after the delete.
		Transaction transaction = DbHelper.createTransaction(context);
		transaction.begin();
		transaction.delete(getName(), null, null);
		transaction.commit();
	}
}
