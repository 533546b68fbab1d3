/*
 * Wraps a Cursor so its rows can be read as typed objects in a foreach loop, while each Cursor
 * method is passed straight to the wrapped cursor. Iteration moves the wrapped cursor itself: the
 * first next() goes to the first row, later calls move one row on, and each call builds a new
 * object of the template's class and fills it from the current row. Because iteration and the
 * Cursor methods share one position, moving the cursor by hand during a loop changes which rows
 * come back.
 */
package com.draterio.appframework.db;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.Iterator;

/**
 * Wrapper class for {@link Cursor Cursors} that can be iterated using a foreach loop. 
 * <p>
 * ListCursor implements {@link Iterable Iterable} and provides an {@link Iterator Iterator}
 * that will return objects from a {@link Cursor Cursor}.
 * 
 * @see Cursor
 * @see Iterable
 * @see Iterator
 */
public class ListCursor<T extends DbObject> implements Cursor, Iterator<T>, Iterable<T> {

	/**
	 * All Cursor calls are forwarded here, and iteration moves this cursor's position.
	 */
	private Cursor wrappedCursor;
	/**
	 * Only its runtime class is used: next() creates a new instance of that class for each row, so
	 * the class needs a no-argument constructor that newInstance can reach.
	 */
	private T templateObject;
	/**
	 * True until the first next() call; it makes next() use moveToFirst instead of moveToNext and
	 * makes hasNext() count rows instead of checking isLast. Nothing sets it back to true.
	 */
	private boolean firstAccess = true;
	
	public ListCursor(Cursor wrappedCursor, T templateObject) {
		this.wrappedCursor = wrappedCursor;
		this.templateObject = templateObject;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setExtras(Bundle extras) {
		wrappedCursor.setExtras(extras);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		wrappedCursor.close();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		wrappedCursor.copyStringToBuffer(columnIndex, buffer);
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public void deactivate() {
		wrappedCursor.deactivate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getBlob(int columnIndex) {
		return wrappedCursor.getBlob(columnIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getColumnCount() {
		return wrappedCursor.getColumnCount();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getColumnIndex(String columnName) {
		return wrappedCursor.getColumnIndex(columnName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		return wrappedCursor.getColumnIndexOrThrow(columnName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getColumnName(int columnIndex) {
		return wrappedCursor.getColumnName(columnIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getColumnNames() {
		return wrappedCursor.getColumnNames();
	}

	@Override
	public int getCount() {
		return wrappedCursor.getCount();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getDouble(int columnIndex) {
		return wrappedCursor.getDouble(columnIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bundle getExtras() {
		return wrappedCursor.getExtras();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public float getFloat(int columnIndex) {
		return wrappedCursor.getFloat(columnIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getInt(int columnIndex) {
		return wrappedCursor.getInt(columnIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getLong(int columnIndex) {
		return wrappedCursor.getLong(columnIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getPosition() {
		return wrappedCursor.getPosition();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public short getShort(int columnIndex) {
		return wrappedCursor.getShort(columnIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getString(int columnIndex) {
		return wrappedCursor.getString(columnIndex);
	}

	@TargetApi(11)
	@Override
	public int getType(int columnIndex) {
		// Below API 11 the wrapped cursor has no getType, so 0 is returned instead, the value of
		// Cursor.FIELD_TYPE_NULL.
		if (Build.VERSION.SDK_INT >= 11) {
			return wrappedCursor.getType(columnIndex);
		}
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getWantsAllOnMoveCalls() {
		return wrappedCursor.getWantsAllOnMoveCalls();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAfterLast() {
		return wrappedCursor.isAfterLast();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isBeforeFirst() {
		return wrappedCursor.isBeforeFirst();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isClosed() {
		return wrappedCursor.isClosed();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFirst() {
		return wrappedCursor.isFirst();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isLast() {
		return wrappedCursor.isLast();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isNull(int columnIndex) {
		return wrappedCursor.isNull(columnIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean move(int offset) {
		return wrappedCursor.move(offset);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean moveToFirst() {
		return wrappedCursor.moveToFirst();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean moveToLast() {
		return wrappedCursor.moveToLast();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean moveToNext() {
		return wrappedCursor.moveToNext();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean moveToPosition(int position) {
		return wrappedCursor.moveToPosition(position);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean moveToPrevious() {
		return wrappedCursor.moveToPrevious();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerContentObserver(ContentObserver observer) {
		wrappedCursor.registerContentObserver(observer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		wrappedCursor.registerDataSetObserver(observer);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public boolean requery() {
		return wrappedCursor.requery();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bundle respond(Bundle extras) {
		return wrappedCursor.respond(extras);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {
		wrappedCursor.setNotificationUri(cr, uri);
	}

	@TargetApi(19)
	@Override
	public Uri getNotificationUri() {
		return wrappedCursor.getNotificationUri();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		wrappedCursor.unregisterContentObserver(observer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		wrappedCursor.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean hasNext() {
		// Before any row is read there is a next row only if the cursor has one; afterwards there
		// is one unless the cursor sits on the last row. With 3 rows: true, next() to row 0, true,
		// row 1, true, row 2, then isLast makes it false. With 0 rows it is false at once.
		if (firstAccess) {
			return wrappedCursor.getCount() > 0;
		} else {
			return !wrappedCursor.isLast();
		}
	}

	@Override
	public T next() {
		// The first call jumps to row 0 whatever the cursor's position was; each later call
		// advances one row.
		if (firstAccess) {
			wrappedCursor.moveToFirst();
			firstAccess = false;
		} else {
			wrappedCursor.moveToNext();
		}
		
		try {
			@SuppressWarnings("unchecked")
			T dbObj = (T) templateObject.getClass().newInstance();
			dbObj.valuesFromCursor(wrappedCursor);
			return dbObj;

		} catch (InstantiationException e) {
			// Both reflection failures are rethrown unchecked because Iterator.next cannot declare
			// checked exceptions.
			throw new RuntimeException(e);
			
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
			
		}
	}

	@Override
	public void remove() {
		// Rows cannot be removed through iteration, so every call throws.
		throw new IllegalStateException("Forbidden: List is read only");
	}

	@Override
	public Iterator<T> iterator() {
		// The returned iterator delegates to this object, so all iterators share one cursor
		// position and one first-access flag, and a second loop goes on from where the first
		// stopped.
		return new Iterator<T>() {
	
			@Override
			public boolean hasNext() {
				return ListCursor.this.hasNext();
			}
	
			@Override
			public T next() {
				return ListCursor.this.next();
			}
	
			@Override
			public void remove() {
				ListCursor.this.remove();
			}
		};
	}
}
