/*
 * Cache table of project activities that adds an activity number and a valid_from to valid_to date
 * range to the inherited columns.
 */
package com.draterio.timereporting.db;

public class ProjectActivityCache extends AbstractProjectActivity {
	public final StringColumn activityNo = new StringColumn("activity_no");
	public final DateColumn validFrom = new DateColumn("valid_from");
	public final DateColumn validTo = new DateColumn("valid_to");

	@Override
	public String getName() {
		return "project_activity_cache";
	}
}
