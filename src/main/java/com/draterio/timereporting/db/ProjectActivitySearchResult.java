/*
 * Holds the inherited project activity columns, unchanged, under the table name
 * project_search_result.
 */
package com.draterio.timereporting.db;

public class ProjectActivitySearchResult extends AbstractProjectActivity {
	@Override
	public String getName() {
		return "project_search_result";
	}
}
