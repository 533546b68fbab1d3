/*
 * Builds a dialog showing the app name as its title and a version message filled in from the app
 * info's version string. Its single OK button only closes it.
 */
package com.draterio.appbase.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;

import com.draterio.appbase.R;
import com.draterio.appframework.IFSCloudAppInfo;

/**
 * Shows the app's name and version.
 */
public class AboutDialogFragment extends DialogFragment {

	public static AboutDialogFragment newInstance() {
		return new AboutDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The builder gets the activity wrapped in the app theme, so the dialog takes that theme's
		// styling rather than the activity's own.
		ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), R.style.IfsAppTheme);
		return new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setMessage(getString(R.string.about_dialog_version,
						IFSCloudAppInfo.getInstance(getActivity()).appVersion()))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
