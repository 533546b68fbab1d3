/*
 * Declares a project activity row: its short name, project and sub-project, activity and report
 * code, each with a description, all stored as text.
 */
package com.draterio.timereporting.db;

import com.draterio.appframework.db.AppDataTable;

/**
 * Project Activity and Report Code cache
 */
public abstract class AbstractProjectActivity extends AppDataTable {

	public final StringColumn activityShortName = new StringColumn("activity_short_name");
	public final StringColumn projectId = new StringColumn("project_id");
	public final StringColumn projectDesc = new StringColumn("project_desc");
	public final StringColumn subProjectId = new StringColumn("sub_project_id");
	public final StringColumn subProjectDesc = new StringColumn("sub_project_desc");
	public final StringColumn activityDesc = new StringColumn("activity_desc");
	public final StringColumn reportCode = new StringColumn("report_code");
	public final StringColumn reportCodeDesc = new StringColumn("report_code_desc");

	@Override
	protected void onCreate() {
		// A unique index over the pair of short name and report code, so one short name may appear
		// with several report codes but each pair only once.
		addIndex(new Index(activityShortName, reportCode).setUnique());
	}
}
