/*
 * Collects a system id, username, password and optional server address, authenticates them in the
 * background and stores the result as a new account. A button click runs authenticate, which
 * validates the input, resolves the address through getCloudAddress, rejects duplicates with
 * accountExists and starts the authenticator with a random request id. The reply comes back
 * through handleMessage, which acts only while that id still matches. The nested progress dialog
 * calls cancelAuthenticationRequest when it is cancelled, and both dialogs live in the child
 * fragment manager under fixed tags. A successful add is reported to the hosting activity, which
 * must implement AccountFragmentInteractionListener.
 */
package com.draterio.appbase.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.appbase.R;
import com.draterio.appframework.accounts.AbstractAuthenticator;
import com.draterio.appframework.accounts.AuthContainer;
import com.draterio.appframework.accounts.IFSAccount;
import com.draterio.appframework.accounts.IFSAccountManager;
import com.draterio.appframework.cloud.DefaultCloudAddress;

import java.util.Locale;
import java.util.Random;

public class AccountAddFragment extends Fragment implements Handler.Callback {

	private EditText systemIdField;
    private EditText usernameField;
	private EditText passwordField;
	private TextView cloudUrlFieldLabel;
    private EditText cloudUrlField;
    private CheckBox showPassword;
    private CheckBox useDefaultCloudUrl;
	private Button authenticateButton;

	/**
	 * Id of the authentication in flight. A reply carrying any other id is ignored, and cancelling
	 * sets this to 0.
	 */
	private int authenticationRequestId;
	/**
	 * Kept so that a pending background authentication can be cancelled from the progress dialog.
	 */
	private AbstractAuthenticator authenticator;

	/**
	 * The hosting activity, set in onAttach and cleared in onDetach, so it is null while the
	 * fragment is detached.
	 */
	private AccountFragmentInteractionListener listener;

	public static AccountAddFragment newInstance() { 
        return new AccountAddFragment();
    }
	
	public AccountAddFragment() { }

	/**
	 * The instance is kept across a configuration change, so the authentication reply handed to
	 * it reaches the form that is attached then.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	/**
	 * Inflates the form and wires both checkboxes and the button. The address field's visibility
	 * and the password input type are applied later, in onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_account_add, container, false);

		systemIdField = (EditText) v.findViewById(R.id.userCredentialsSystemId);
        usernameField = (EditText) v.findViewById(R.id.userCredentialsUsername);
		passwordField = (EditText) v.findViewById(R.id.userCredentialsPassword);
		
		cloudUrlFieldLabel = (TextView) v.findViewById(R.id.userCredentialsUrlLabel);
		cloudUrlField = (EditText) v.findViewById(R.id.userCredentialsUrl);

        showPassword = (CheckBox) v.findViewById(R.id.userCredentialsShowPassword);
        showPassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onShowPasswordChangeStatus(((CheckBox) v).isChecked());
			}
		});

        useDefaultCloudUrl = (CheckBox) v.findViewById(R.id.userCredentialsDefaultUrl);
        useDefaultCloudUrl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onChangeUseDefaultCloudUrl(((CheckBox) v).isChecked());
			}
		});

		authenticateButton = (Button) v.findViewById(R.id.userCredentialsAuthenticateButton);
		authenticateButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				authenticate();
			}
		});

		return v;
	}

	/**
	 * Applies the current checkbox states to the address field and the password field on every
	 * resume. A rebuilt view can restore checked boxes without their click listeners having run,
	 * so this keeps the fields in step with the boxes.
	 */
	@Override
	public void onResume() {
		super.onResume();

		onChangeUseDefaultCloudUrl(useDefaultCloudUrl.isChecked());
		onShowPasswordChangeStatus(showPassword.isChecked());
	}

	/**
	 * Fails at once with a descriptive ClassCastException if the activity does not implement the
	 * listener interface.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (AccountFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement AccountFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	/**
	 * Both branches keep TYPE_CLASS_TEXT and the no-suggestions flag. Only the visible or hidden
	 * password variation changes.
	 */
	private void onShowPasswordChangeStatus(boolean showPassword) {
		if (showPassword) {
			passwordField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
		} else {
			passwordField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		}
	}

	/**
	 * Hides the address label and field when the default server is used. GONE also removes their
	 * space from the layout.
	 */
	private void onChangeUseDefaultCloudUrl(boolean useDefaultCloudUrl) {
		if (useDefaultCloudUrl) {
			cloudUrlFieldLabel.setVisibility(View.GONE);
			cloudUrlField.setVisibility(View.GONE);
		} else {
			cloudUrlFieldLabel.setVisibility(View.VISIBLE);
			cloudUrlField.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs on a button click. With no active network it only shows a toast and leaves the button
	 * enabled. Otherwise the button stays disabled until validation fails, an error reply arrives
	 * or the request is cancelled.
	 */
	private void authenticate() {
		if (!isConnected()) {
			Toast.makeText(getActivity(), R.string.user_credentials_msg_your_device_must_be_connected_to_a_network, Toast.LENGTH_LONG).show();
			return;
		}

		authenticateButton.setEnabled(false);

		String systemId = systemIdField.getText().toString().trim();
        String username = usernameField.getText().toString().trim();
		// The password is not trimmed, so leading or trailing spaces are part of it, unlike the
		// system id and the username.
		String password = passwordField.getText().toString();
		String cloudAddress = getCloudAddress();

		// The empty checks run after trimming, so a username of only spaces counts as missing.
		if (TextUtils.isEmpty(systemId) || TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			showError(getText(R.string.user_credentials_msg_all_fields_must_have_values).toString());
			authenticateButton.setEnabled(true);
		} else if (accountExists(username, systemId, cloudAddress)) {
			showError(getText(R.string.user_credentials_msg_account_already_exists).toString());
			authenticateButton.setEnabled(true);
		} else {
			showProgress();
			// Each attempt draws a fresh random id, so a reply to an earlier, cancelled attempt
			// will almost certainly not match the new one.
			authenticationRequestId = new Random().nextInt();
			authenticator = AbstractAuthenticator.getAuthenticator(getActivity(), cloudAddress);
			// new Handler(this) binds to the looper of the calling thread, here the main thread,
			// so handleMessage can update views directly.
			authenticator.authenticateInBackground(systemId, username, password, new Handler(this), authenticationRequestId);
		}
	}
	
	/**
	 * Called from the progress dialog's onCancel. Setting the id to 0 makes handleMessage ignore a
	 * late reply from the cancelled request, and then the form is made usable again.
	 */
	private void cancelAuthenticationRequest() {
		if (authenticator != null) {
			authenticator.cancelBackgroundAuthentication();
		}
		authenticationRequestId = 0;
		dismissProgress();
		authenticateButton.setEnabled(true);
	}

	/**
	 * Resolves the server address. When the checkbox is set it returns the default. Otherwise it
	 * uses the trimmed entry: a few #-keywords, matched ignoring case, map to fixed addresses, and
	 * #prod or an empty entry maps to the default.
	 */
	private String getCloudAddress() {
		String candidateAddress;

		// use default cloud servers address if "use default" is checked
		if (useDefaultCloudUrl.isChecked()) {
			candidateAddress = "https://main.example:8080/";
		} else {
            candidateAddress = cloudUrlField.getText().toString().trim();

			// check for shortcuts
			if ("#devscaffold".equalsIgnoreCase(candidateAddress)) {
                candidateAddress = DefaultCloudAddress.DEV_SCAFFOLD_URL;
			} else if ("#localhost".equalsIgnoreCase(candidateAddress)) {
                candidateAddress = DefaultCloudAddress.LOCAL_HOST_URL;
			} else if ("#dev1".equalsIgnoreCase(candidateAddress)) {
                candidateAddress = "http://alpha.example:8080/";
			} else if ("#dev2".equalsIgnoreCase(candidateAddress)) {
                candidateAddress = "http://beta.example:8080/";
			} else if ("#devstable".equalsIgnoreCase(candidateAddress)) {
                candidateAddress = "http://gamma.example:8080/";
			} else if ("#partner".equalsIgnoreCase(candidateAddress)) {
                candidateAddress = "http://delta.example:8080/";
			} else if ("#prod".equalsIgnoreCase(candidateAddress) || candidateAddress == null || candidateAddress.length() == 0) {
				// an empty address also falls back to the default
                candidateAddress = "https://main.example:8080/";
			} else {
				// add "https://" to the beginning of the address if not present
				if (!candidateAddress.toLowerCase(Locale.getDefault()).startsWith("http")) {
                    candidateAddress = "https://" + candidateAddress;
				}
			}
		}
		
		return candidateAddress;
	}

	/**
	 * Returns true only for a reply that carries the current request id and an AuthContainer. Any
	 * other message returns false and leaves the form untouched.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;
		if (msg.getData().containsKey(AbstractAuthenticator.REQUEST_ID) && msg.getData().getInt(AbstractAuthenticator.REQUEST_ID) == authenticationRequestId) {

			// if request id matches with the current token we can handle the message
			if (msg.getData().containsKey(AuthContainer.AUTH_CONTAINER)) {
				handled = true;

				// open a new AuthContainer if one is received
				dismissProgress();
				AuthContainer authContainer = msg.getData().getParcelable(AuthContainer.AUTH_CONTAINER);
				// A result that is not authenticated shows its message and re-enables the button. A
				// success result adds the account and reports its unique id, and the button stays
				// disabled.
				if (!authContainer.isAuthenticated()) {
					ErrorDialog errorDialog = ErrorDialog.newInstance(authContainer.getErrorMessage());
					// The reply may arrive after the state is saved, as may the dismiss above.
					getChildFragmentManager().beginTransaction().add(errorDialog, "error_dialog").commitAllowingStateLoss();
					authenticateButton.setEnabled(true);
				} else {
					IFSAccountManager iam = IFSAccountManager.get(getActivity());
					// The stored account takes its system id, username and address from the reply,
					// not from the form fields.
					IFSAccount account = iam.addAccount(authContainer.getSystemId(), authContainer.getUsername(), authContainer.getCloudAddress(), authContainer.getToken());
					
					if (listener != null) {
						listener.onAccountSelected(account.getUniqueId());
					}
				}
			}
		}
		return handled;
	}

	/**
	 * Requires an exact, case-sensitive match on username, system id and resolved address. An
	 * entry that differs only in letter case or a trailing slash therefore counts as a new
	 * account. A null account array counts as no accounts.
	 */
	private boolean accountExists(String username, String systemId, String cloudAddress) {
		boolean exists = false;
		
		IFSAccountManager iam = IFSAccountManager.get(getActivity());
		IFSAccount[] accounts = iam.getAccounts();

		if (accounts != null) {
			for (IFSAccount account : accounts) {
				if (username.equals(account.getUserName()) 
						&& systemId.equals(account.getSystemID())
						&& cloudAddress.equals(account.getCloudAddress())) {

					exists = true;
					break;
				}
			}
		}
		
		return exists;
	}

	/**
	 * Treats any active network reported by the connectivity service as connected. A missing
	 * service or no active network returns false.
	 */
	private boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				return true;
			}
		}
		return false;
	}

	private void showError(String errorMessage) {
		ErrorDialog errorDialog = ErrorDialog.newInstance(errorMessage);
		errorDialog.show(getChildFragmentManager(), "error_dialog");
	}

	/**
	 * Reuses a progress dialog already registered under the tag, and always points it at this
	 * fragment before showing it, so that cancelling reaches the current instance.
	 */
	private void showProgress() {
		Fragment fragment = getChildFragmentManager().findFragmentByTag("progress_dialog");
		AuthenticationProgressDialog progressDialog;
		if (fragment != null && fragment instanceof AuthenticationProgressDialog) {
			progressDialog = (AuthenticationProgressDialog) fragment;
		} else {
			// if no existing fragment, create a new one
			progressDialog = new AuthenticationProgressDialog();
		}
		progressDialog.setListener(this);
		progressDialog.show(getChildFragmentManager(), "progress_dialog");
	}

	/**
	 * Dismisses with state loss allowed because it can run from an authentication reply after the
	 * state has been saved.
	 */
	private void dismissProgress() {
		Fragment progress = getChildFragmentManager().findFragmentByTag("progress_dialog");
		if (progress != null && progress instanceof AuthenticationProgressDialog) {
			((AuthenticationProgressDialog) progress).dismissAllowingStateLoss();
		}
	}

	/**
	 * Progress dialog whose cancellation, for example by the back key, stops the request. Touching
	 * outside it does not cancel it.
	 */
	public static class AuthenticationProgressDialog extends DialogFragment {
		
		/**
		 * Set by showProgress. While it is null, onCancel does nothing.
		 */
		private AccountAddFragment listener;

		public void setListener(AccountAddFragment listener) {
			this.listener = listener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setCanceledOnTouchOutside(false);
			setStyle(STYLE_NO_TITLE, getTheme());
			dialog.setMessage(getText(R.string.user_credentials_msg_authenticating));
			return dialog;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (listener != null) {
				listener.cancelAuthenticationRequest();
			}
		}
	}

	/**
	 * Alert with a single OK button. Its message is passed through fragment arguments, so the text
	 * survives the dialog being recreated.
	 */
	public static class ErrorDialog extends DialogFragment implements DialogInterface.OnClickListener {

		/**
		 * Argument key built from this class's simple name.
		 */
		private static final String ERROR_MESSAGE = ErrorDialog.class.getSimpleName() + ".errorMessage";
		private String errorMessage;

		public static ErrorDialog newInstance(String errorMessage) {
			Bundle args = new Bundle();
			args.putString(ERROR_MESSAGE, errorMessage);
			
			ErrorDialog fragment = new ErrorDialog();
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (getArguments() != null) {
				this.errorMessage = getArguments().getString(ERROR_MESSAGE);
			}
		}

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
	        
	        AlertDialog errorDialog = new AlertDialog.Builder(getActivity())
	        		.setTitle(R.string.error_dialog_header_authentication_error)
	                .setMessage(errorMessage)
	                .setPositiveButton(android.R.string.ok, this)
	                .create();

	        return errorDialog;
	    }

		/**
		 * OK only dismisses the dialog; no other action follows.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
}
