package com.draterio.appframework.db;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A list adapter over the rows of a loader's cursor, each row handed out as a database object of
 * the template's class. Subclasses create the loader and the row views.
 */
public abstract class DbObjectAdapter<T extends DbObject> extends CursorAdapter implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Names the columns of queries; each row becomes a new instance of its class.
	 */
	protected T templateObject;

	public DbObjectAdapter(Context context, T templateObject) {
		super(context, null, 0);
		this.templateObject = templateObject;
	}

	@Override
	public abstract Loader<Cursor> onCreateLoader(int id, Bundle args);

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		swapCursor(null);
	}

	@Override
	public abstract View newView(Context context, Cursor cursor, ViewGroup parent);

	public abstract void bindView(View view, Context context, T object);

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		bindView(view, context, toObject(cursor));
	}

	@Override
	public T getItem(int position) {
		Cursor cursor = (Cursor) super.getItem(position);
		return cursor == null ? null : toObject(cursor);
	}

	private T toObject(Cursor cursor) {
		try {
			@SuppressWarnings("unchecked")
			T dbObj = (T) templateObject.getClass().newInstance();
			dbObj.valuesFromCursor(cursor);
			return dbObj;
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
