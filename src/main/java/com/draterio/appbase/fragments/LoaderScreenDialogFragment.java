package com.draterio.appbase.fragments;

/**
 * Loader screen shown while a background service works. The services read its flag from their
 * intents and broadcast its action when their work is done.
 */
public class LoaderScreenDialogFragment {

	public static final String INTENT_ACTION = LoaderScreenDialogFragment.class.getName() + ".SERVICE_DONE";
}
