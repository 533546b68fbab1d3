package com.draterio.appframework.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

/**
 * Provides helpers for creation of Android Loaders that can read from the local sqlite database.
 * <p>
 * The Loaders returned by this class uses a Cursor internally, so they must be paired with a Loader<Cursor> callback implementation.
 * 
 */
public final class LoaderHelper {
	/**
	 * Built once from the first context passed in and reused for every later call; volatile so a
	 * value set on one thread is seen by others.
	 */
	private static volatile Uri storageUri;
	private static final String STORAGE_URI_TEMPLATE = "content://%s.data";
	
	private LoaderHelper() {
	}

	public static Loader<Cursor> query (Context ctx, String path, String[] projection, String selection, 
			String[] selectionArgs, String sortOrder) {
		
		Uri contentUri = Uri.withAppendedPath(getStorageUri(ctx), path);
		return query(ctx, contentUri, projection, selection, selectionArgs, sortOrder);
	}
	
	public static Loader<Cursor> query (Context ctx, String path, String[] projection, String selection, String[] selectionArgs) {
		return query(ctx, path, projection, selection, selectionArgs, null);
	}
	
	public static Loader<Cursor> query (Context ctx, String path, String[] projection, String sortOrder) {
		return query(ctx, path, projection, null, null, sortOrder);
	}
	
	public static Loader<Cursor> query (Context ctx, String path, String[] projection) {
		return query(ctx, path, projection, null, null, null);
	}
	
	public static Loader<Cursor> query (Context ctx, QueryBuilder.Query<?> query) {
		return query (ctx, query.getPath(), query.getColumns(), query.getWhere(), query.getParams(), query.getOrderBy());
	}
	
	private static Loader<Cursor> query(Context ctx, Uri uri, String[] columns, String where, String[] whereArgs, String orderBy) {
		return new CursorLoader(ctx, uri, columns, where, whereArgs, orderBy);
	}

	private static Uri getStorageUri(Context ctx) {
		
		if (storageUri == null) {
			storageUri = Uri.parse(String.format(STORAGE_URI_TEMPLATE, ctx.getApplicationInfo().packageName));
		}
		return storageUri;
	}
}
