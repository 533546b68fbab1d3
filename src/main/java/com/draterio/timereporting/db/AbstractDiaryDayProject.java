/*
 * Declares the columns for hours booked against a project activity on a diary day: a foreign key
 * to the project activity table, object id and version strings, invoice and internal comments, and
 * decimal hours.
 */
package com.draterio.timereporting.db;

import com.draterio.appframework.db.AppDataTable;

public abstract class AbstractDiaryDayProject extends AppDataTable {

	/**
	 * A single static ProjectActivity instance used as the foreign key target of
	 * projectActivityId.
	 */
	private static final ProjectActivity projectActivityTab = new ProjectActivity();
	
	public final LongColumn projectActivityId = new LongColumn("project_activity_id").foreignKey(projectActivityTab);
	public final StringColumn objId = new StringColumn("obj_id");
	public final StringColumn objVersion = new StringColumn("obj_version");
	public final StringColumn invoiceComments = new StringColumn("invoice_comments");
	public final StringColumn internalComments = new StringColumn("internal_comments");
	public final DecimalColumn hours = new DecimalColumn("hours");

	@Override
	protected void onCreate() {
		super.onCreate();
		// The superclass onCreate runs first, then an index on obj_id is added.
		addIndex(new Index(objId));
	}
	
}
