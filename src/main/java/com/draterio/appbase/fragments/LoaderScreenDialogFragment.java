package com.draterio.appbase.fragments;

/**
 * The loader screen's contract with the background services: a service started with this flag
 * set broadcasts this action when its work is done.
 */
public class LoaderScreenDialogFragment {

	public static final String INTENT_ACTION = LoaderScreenDialogFragment.class.getName() + ".SERVICE_DONE";
}
