package com.draterio.appframework.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>The base class for any database entity that holds dynamic information 
 * from a database table</p>
 *    
 * <ul>
 *    <li>The <b>DbObject</b> class is abstract, as it only provides basic functionality</li>
 *     <li>Database table columns are managed via the <b>DbColumn</b>, which are typed</li>
 * </ul>    
 * 
 * <p>For the sub classes of DbObject the main responsibilities are fairly simple: </p>
 * 
 * <ul>
 *    <li>Implementers must <em>add DbColumn instances as public accessible fields</em> to their table representation</li>
 *    <li>Go through all the columns and <em>compile the create table statement</em> (see {@link #create(SQLiteDatabase)})</li>
 * </ul>
 * 
 * <p>The main responsibilities of the DbObject:</p>
 * 
 * <ul>
 *    <li>It initializes the columns and it makes these available in an ordered list (see {@link DbObject#getColumns()} for a description how this
 *    list is composed, which involves reflection in the process)</li>
 *    <li>Every dynamic DbObject instance must be able to read values from and write values to different states, which is also done via the ordered 
 *    list of DbColumn instances</li>
 * </ul>
 * 
 *
 */
abstract class DbObject implements Parcelable {
	
	/**
	 * TAG also serves as the lock for the static field cache.
	 */
	private static final String TAG = DbObject.class.getSimpleName();
	/**
	 * Keyed by class name. It holds Field objects rather than DbColumn instances, because each
	 * DbObject instance owns its own columns.
	 */
	private static HashMap<String, Field[]> fieldCache;
	private List<DbColumn<?>> dynamicColumns = new ArrayList<DbColumn<?>>();
	
	abstract void create(SQLiteDatabase db);

	public abstract String getName();
	
	/**
	 * Returns the fields initialized for this DbTableBase object instance using
	 * reflection. Please notice that reflection is fairly expensive on Android,
	 * so please use this method with care.
	 * 
	 * Any issue with IllegalArgumentException or IllegalAccessException will be 
	 * written to the log, but such an exception indicates an error in the implementation
	 * that must be fixed; the affected field is skipped.
	 * 
	 * In order for a field to act as a column field, it must have a public modifier and
	 * hold a DbColumn instance. The column fields of a class are cached in a static HashMap,
	 * using the class name as lookup key.
	 * 
	 * @return all initialized fields
	 */
	@SuppressWarnings("unchecked")
	<U extends DbColumn<?>> List<U> getColumns() {
		
		final String cacheKey = this.getClass().getName();
		ArrayList<U> columns = null;
		// On a miss, columns are collected during the reflective scan, so no second pass over the
		// fields is needed.
		boolean cacheHit = true;
		Field[] fields;

		synchronized(TAG) {

			if (fieldCache == null) {
				fieldCache = new HashMap<String, Field[]>();
			}

			fields = fieldCache.get(cacheKey);
			
			if (fields == null) {
				cacheHit = false;
				columns = new ArrayList<U>();
				ArrayList<Field> dbColumnFields = new ArrayList<Field>();
				
				// getFields returns only public fields, including inherited ones. Non-public
				// columns are therefore never picked up.
				for (Field field : this.getClass().getFields()) {
					try {
						Object column = field.get(this);
						if (column instanceof DbColumn<?>) {
							dbColumnFields.add(field);
							columns.add((U) column);
						}
					} catch (IllegalArgumentException e) {
						Log.e(TAG, "Error looking up columns for table", e);
					} catch (IllegalAccessException e) {
						Log.e(TAG, "Error looking up columns for table", e);
					}
				}

				fields = dbColumnFields.toArray(new Field[dbColumnFields.size()]);
				fieldCache.put(cacheKey, fields);
			}	
		}
		
		if (cacheHit) {
			// On a hit, the cached fields are read against this instance so its own column objects
			// are returned.
			columns = new ArrayList<U>(fields.length);

			for (Field field : fields) {
				try {
					U column = (U) field.get(this);
					columns.add(column);
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "Error looking up columns for table", e);
				} catch (IllegalAccessException e) {
					Log.e(TAG, "Error looking up columns for table", e);
				}
			}
		}

		return columns;
	}

	@SuppressWarnings("unchecked")
	public <U extends DbObject> U valuesFromCursor(Cursor cursor) {
		for (DbColumn<?> column : getColumns()) {
			column.loadValueFromCursor(cursor);
		}
		return (U) this;
	}
	
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // valuesFromParcel reads the values back in this same column order.
        for (DbColumn<?> column : getColumns()) {
            column.writeValueToParcel(dest);
        }
    }
    
    @SuppressWarnings("unchecked")
	protected <U extends DbObject> U valuesFromParcel(Parcel source){
    	for (DbColumn<?> column : getColumns()){
    		column.loadValueFromParcel(source);
		}
    	return (U) this;
    }
}
