/*
 * Shows a title-less dialog with a message and yes/no buttons, and can finish the host activity
 * after either answer. newInstance stores the message and both finish flags in the fragment
 * arguments, and onCreateView reads them back before wiring the buttons. Each button runs its
 * optional caller listener, dismisses the dialog, then checks its flag and finishes the activity
 * captured in onAttach. A cancel follows the "no" flag. Listeners are plain fields set through the
 * setters, not arguments.
 */
package com.draterio.appbase.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.draterio.appbase.R;

public class YesNoDialogFragment extends DialogFragment {

    private static final String MESSAGE = "message";
    private static final String FINISH_ACTIVITY_YES = "finish.yes";
    private static final String FINISH_ACTIVITY_NO = "finish.no";

    /**
     * Index 0 holds the "yes" finish flag and index 1 the "no" flag. onCreateView fills it from
     * the arguments, and onCancel also reads index 1.
     */
    private boolean[] dismissActivity = { false, false };

    /**
     * Set in onAttach and cleared in onDetach. Both button handlers and onCancel call finish
     * through it.
     */
    private Activity ifsActivity;
    private String errorMessage;
    private View.OnClickListener yesButtonOnClickListener;
    private View.OnClickListener noButtonOnClickListener;

    /**
     * The arguments bundle is kept by the framework when the fragment is recreated, so message and
     * flags survive; the no-flag overload passes false for both.
     */
    public static YesNoDialogFragment newInstance(String message, boolean finishActivityOnYes, boolean finishActivityOnNo) {
        Bundle bundle = new Bundle();
        bundle.putString(MESSAGE, message);
        bundle.putBoolean(FINISH_ACTIVITY_YES, finishActivityOnYes);
        bundle.putBoolean(FINISH_ACTIVITY_NO, finishActivityOnNo);
        YesNoDialogFragment fragment = new YesNoDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static YesNoDialogFragment newInstance(String message) {
        return newInstance(message, false, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ifsActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        ifsActivity = null;
    }

    public View.OnClickListener getYesButtonOnClickListener() {
        return yesButtonOnClickListener;
    }

    public void setYesButtonOnClickListener(View.OnClickListener onClickListener) {
        this.yesButtonOnClickListener = onClickListener;
    }

    public View.OnClickListener getNoButtonOnClickListener() {
        return noButtonOnClickListener;
    }

    public void setNoButtonOnClickListener(View.OnClickListener onClickListener) {
        this.noButtonOnClickListener = onClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Style must be set here, before the dialog is built, for the no-title style and theme to
        // apply.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.IfsAppTheme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        errorMessage = getArguments().getString(MESSAGE);
        dismissActivity[0] = getArguments().getBoolean(FINISH_ACTIVITY_YES, false);
        dismissActivity[1] = getArguments().getBoolean(FINISH_ACTIVITY_NO, false);

        View v = inflater.inflate(R.layout.dialog_fragment_yes_no, container, false);

        Button yesButton = (Button) v.findViewById(R.id.yes_button);
        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The caller's listener runs before dismiss and receives the clicked button.
                if (yesButtonOnClickListener != null)
                    yesButtonOnClickListener.onClick(v);
                dismiss();

                // The activity is finished only after the dialog has been dismissed.
                if (dismissActivity[0])
                    ifsActivity.finish();
            }
        });

        Button noButton = (Button) v.findViewById(R.id.no_button);
        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (noButtonOnClickListener != null)
                    noButtonOnClickListener.onClick(v);
                dismiss();

                if (dismissActivity[1])
                    ifsActivity.finish();
            }
        });

        // Back press or an outside touch cancels the dialog and reaches onCancel.
        setCancelable(true);

        TextView errorText = (TextView) v.findViewById(R.id.error_text);
        errorText.setText(errorMessage);

        // Portrait keeps 90% of the screen width and landscape 60%. For example, 1080 px portrait
        // gives 972 and 1920 px landscape gives 1152.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (displayMetrics.heightPixels > displayMetrics.widthPixels)
            v.setMinimumWidth((int) (displayMetrics.widthPixels * .9));
        else
            v.setMinimumWidth((int) (displayMetrics.widthPixels * .6));

        return v;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel finishes like "no" but calls no listener.
        super.onCancel(dialog);

        if (dismissActivity[1])
            ifsActivity.finish();
    }

}
