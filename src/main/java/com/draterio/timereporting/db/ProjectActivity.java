/*
 * Project activity table that adds a last_used date to the inherited project activity columns.
 */
package com.draterio.timereporting.db;

public class ProjectActivity extends AbstractProjectActivity {
	public final DateColumn lastUsed = new DateColumn("last_used");

	@Override
	public String getName() {
		return "project_activity";
	}
}
