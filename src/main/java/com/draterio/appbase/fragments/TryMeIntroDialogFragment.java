/*
 * Shows the try-me introduction as a themed alert with OK and Cancel. The host activity is taken
 * as the listener only if it implements OnTryMeIntroDialogInteractionListener, so the dialog also
 * works in hosts that don't.
 */
package com.draterio.appbase.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;

import com.draterio.appbase.R;

/**
 * Introduces try-me mode. Its confirmation is handed to the host activity; cancel only dismisses.
 */
public class TryMeIntroDialogFragment extends DialogFragment {

	public interface OnTryMeIntroDialogInteractionListener {
		void onConfirmTryMeMode();
	}

	private OnTryMeIntroDialogInteractionListener listener;

	public static TryMeIntroDialogFragment newInstance() {
		return new TryMeIntroDialogFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host without the interface leaves listener null, and OK then only closes the dialog.
		if (activity instanceof OnTryMeIntroDialogInteractionListener)
			listener = (OnTryMeIntroDialogInteractionListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), R.style.IfsAppTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.try_me_intro_dialog_header);
		builder.setMessage(R.string.try_me_intro_dialog_text);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The host is told before the dialog closes, so it acts while this fragment is
				// still attached.
				if (listener != null)
					listener.onConfirmTryMeMode();
				dismiss();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancel never reaches the listener.
				dismiss();
			}
		});
		return builder.create();
	}
}
