package com.draterio.appframework;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * This class is a helper to fetch and store properties in the application's default shared preferences.
 */
public class PropertyUtils {
	
	/**
	 * This is cached from the first caller's application context. Every method is synchronized on
	 * the class, so the lazy set-up runs once.
	 */
	private static SharedPreferences prefs;
	
	/**
	 * Private default constructor, this class is static and should not be instantiated.
	 */
	private PropertyUtils() {
		// do nothing.
	}
	
	/**
	 * Fetch data from App Properties. 
	 */
	public synchronized static String get(Context context, String key, String def) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		// Returns def when the key is absent. A value stored under another type makes
		// SharedPreferences throw ClassCastException here.
		return prefs.getString(key, def);
	}
	
	/**
	 * Fetch data from App Properties. 
	 */
	public synchronized static boolean get(Context context, String key, boolean def) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		return prefs.getBoolean(key, def);
	}
	
	/**
	 * Fetch data from App Properties. 
	 */
	public synchronized static long get(Context context, String key, long def) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		long rVal = def;
		try {
			// Only the long getter turns a type mismatch into the default instead of an exception.
			rVal = prefs.getLong(key, def);
		} catch (ClassCastException e) { 
			// return def
		}
		return rVal;
	}
	
	/**
	 * Fetch data from App Properties.
	 */
	public synchronized static int get(Context context, String key, int def) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		return prefs.getInt(key, def);
	}
	
	/**
	 * Set data in App Properties.
	 */
	public synchronized static void set(Context context, String key, String val) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		SharedPreferences.Editor e = prefs.edit();
		e.putString(key, val);
		// commit() writes to disk synchronously on the calling thread. Its boolean result is
		// ignored.
		e.commit();
	}
	
	/**
	 * Set data in App Properties.
	 */
	public synchronized static void set(Context context, String key, long val) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		SharedPreferences.Editor e = prefs.edit();
		e.putLong(key, val);
		e.commit();
	}
	
	/**
	 * Set data in App Properties.
	 */
	public synchronized static void set(Context context, String key, boolean val) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(key, val);
		e.commit();
	}
	
	/**
	 * Set data in App Properties.
	 */
	public synchronized static void set(Context context, String key, int val) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		SharedPreferences.Editor e = prefs.edit();
		e.putInt(key, val);
		e.commit();
	}
}
