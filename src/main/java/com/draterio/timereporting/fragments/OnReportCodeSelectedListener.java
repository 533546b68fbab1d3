package com.draterio.timereporting.fragments;

import android.os.Bundle;

/**
 * Implemented by the activity that hosts the pick.
 */
public interface OnReportCodeSelectedListener {
	void onReportCodeSelected(Bundle bundle);
}
