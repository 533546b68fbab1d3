package com.draterio.appframework.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import java.util.Date;
import java.util.Locale;

/**
 * Each instance of this class represents either a physical table column in the specific database table
 * reflecting the class corresponding to this DbColumn instance or infrastructure fields like the _id field
 * that is needed for cursor mapping to work.
 * 
 *
 * @param <T> represents the java type this instance can handle. We provide the types: String, Long, Double
 * (for decimal), Date and boolean. Please notice that the SQLite data types are fairly limitied: TEXT, INTEGER, REAL, NONE. 
 * Any type label that contains INT is converted to INTEGER, any label containing CHAR or CLOB is converted to TEXT, 
 * REAL, DOUBLE etc are REAL and NONE (BLOB) is unspecified and fully dynamic. Any proble with this design is up to 
 * SQLite to handle. Booleans are handled as shorts 1 or 0. Dates are stored as Long values holding the time in milliseconds.
 *
 */
abstract class DbColumn<T> implements IDbColumn {

	/**
	 * Shared converters hold no state, so one instance of each serves every column of that type.
	 */
	public static final DbStringConverter STRING_CONVERTER = new DbStringConverter();
	public static final DbLongConverter LONG_CONVERTER = new DbLongConverter();
	public static final DbDecimalConverter DECIMAL_CONVERTER = new DbDecimalConverter(); 
	public static final DbDateConverter DATE_CONVERTER = new DbDateConverter();
	public static final DbBooleanConverter BOOLEAN_CONVERTER = new DbBooleanConverter();

	private String name;
	/**
	 * Null until set or loaded by loadValueFromCursor or loadValueFromParcel.
	 */
	protected T value;

	DbTypeConverter<T> typeConverter;
	
	public DbColumn(String name, DbTypeConverter<T> typeConverter) {
		this.name = name;
		this.typeConverter = typeConverter;
	}

	/**
	 * Returns the (unqualified) name of this column.
	 */
	public final String getName() {
		return name;
	}
	
	/**
	 * Sets the (unqualified) name of this column.
	 * 
	 * @param name
	 */
	final void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the qualified name of this column.
	 */
	public abstract String getQualifiedName();

	/**
	 * Returns a value of type T as indicated by the generic type associated with this DbColumn.
	 * The value is null until it has been set or loaded.
	 */
	public final T getValue() {
		return value;
	}

	/**
	 * Returns the database type definition for this column. SQLite only
	 * knows about TEXT, INTEGER, REAL, NONE, so the other types are not needed.
	 * 
	 * @return a String that holds the database type definition for this column
	 */
	String getDbType() {
		return "text";
	}
	
	/**
	 * A column missing from the cursor's projection keeps its current value instead of being
	 * cleared.
	 */
	final void loadValueFromCursor(Cursor c) {
		int colIndex = c.getColumnIndex(this.name);
		if (colIndex >= 0) {
			value = this.typeConverter.getValue(c, colIndex);
		}
	}
	
	/**
	 * Takes the actual value as database raw value, which will be inserted into the SQL statement.
	 * @return a String that holds the actual database raw value for the column's actual value
	 */
	final String getDbValue() {
		return convertToDbValue(value);
	}

	/**
	 * Goes through the column's converter, so the text matches what the converter stores. For
	 * example, a Date becomes its milliseconds and a Boolean becomes "1" or "0".
	 */
	final String convertToDbValue(T rawValue) {
		return this.typeConverter.convertValue(rawValue);
	}
	
	/**
	 * Reads must happen in the same order as writeValueToParcel wrote them. DbObject keeps that
	 * order by walking getColumns in both directions.
	 */
	final void loadValueFromParcel(Parcel dest) {
		value = (T) dest.readValue(null);
	}
	
	/**
	 * Parcel.writeValue accepts String, Long, Double and Boolean directly, and Date as a
	 * Serializable.
	 */
	final void writeValueToParcel(Parcel dest) {
		dest.writeValue(value);
	}

	static abstract class DbTypeConverter<T> {
		abstract void putValue(ContentValues values, String colName, T rawValue);
		abstract T getValue(final Cursor c, final int colIndex);
		/**
		 * The default text form is toString, so rawValue must not be null here.
		 */
		String convertValue(T rawValue) {
			return rawValue.toString();
		}
	}
	
	static class DbStringConverter extends DbTypeConverter<String> {
		@Override
		void putValue(ContentValues values, String colName, String rawValue) {
			values.put(colName, rawValue);
		}
		@Override
		String getValue(Cursor c, int colIndex) {
			return c.getString(colIndex);
		}
	}
	
	static class DbLongConverter extends DbTypeConverter<Long> {
		@Override
		void putValue(ContentValues values, String colName, Long rawValue) {
			values.put(colName, rawValue);
		}
		@Override
		Long getValue(Cursor c, int colIndex) {
			// The isNull check is needed because getLong returns 0 for SQL NULL, which would hide
			// the difference between 0 and no value.
			return c.isNull(colIndex) ? null : c.getLong(colIndex);
		}
	}	

	static class DbDecimalConverter extends DbTypeConverter<Double> {
		@Override
		void putValue(ContentValues values, String colName, Double rawValue) {
			values.put(colName, rawValue);
		}
		@Override
		Double getValue(Cursor c, int colIndex) {
			return c.isNull(colIndex) ? null : c.getDouble(colIndex);
		}
		@Override
		String convertValue(Double rawValue) {
			// Locale.US forces a dot as the decimal separator whatever the device locale. %f
			// always gives six decimals, so 1.5 becomes "1.500000".
			return String.format(Locale.US, "%1$f", rawValue);
		}
	}	

	static class DbDateConverter extends DbTypeConverter<Date> {
		@Override
		void putValue(ContentValues values, String colName, Date rawValue) {
			if (rawValue == null) {
				values.putNull(colName);
			}
			else {
				values.put(colName, rawValue.getTime());
			}
		}
		@Override
		Date getValue(Cursor c, int colIndex) {
			// The stored INTEGER is milliseconds since the epoch, the same value putValue wrote.
			return c.isNull(colIndex) ? null : new Date(c.getLong(colIndex));
		}
		@Override
		String convertValue(Date rawValue) {
			return String.valueOf(rawValue.getTime());
		}
	}	

	static class DbBooleanConverter extends DbTypeConverter<Boolean> {
		@Override
		void putValue(ContentValues values, String colName, Boolean rawValue) {
			values.put(colName, rawValue);
		}
		@Override
		Boolean getValue(Cursor c, int colIndex) {
			// NULL reads as false, not null. Any stored value other than 1 also reads as false.
			return (c.isNull(colIndex) ? false : c.getShort(colIndex) == 1);
		}
		@Override
		String convertValue(Boolean rawValue) {
			return rawValue ? "1" : "0";
		}
	}	
}
