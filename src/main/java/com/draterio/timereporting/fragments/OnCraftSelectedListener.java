package com.draterio.timereporting.fragments;

import com.draterio.timereporting.utils.WorkOrderTimeParam;

/**
 * Implemented by the activity that hosts the pick.
 */
public interface OnCraftSelectedListener {
	void onCraftSelected(WorkOrderTimeParam[] params);
}
