/*
 * Describes a SQLite view whose body comes from the subclass's getSelectStatement. create emits
 * CREATE VIEW with the view name, then AS SELECT, then that text on a new line. Unlike a table it
 * has no IF NOT EXISTS, so SQLite rejects the statement if the view already exists. The inner
 * column classes describe the view's output columns and render their select-list entries through
 * getStatement. Each takes its type converter either directly or from a source column.
 */
package com.draterio.appframework.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public abstract class DbView extends DbObject {
	private static final String TAG = DbView.class.getSimpleName();

	/* Package visible on purpose */
	@Override
	void create(SQLiteDatabase db) {
		db.execSQL("CREATE VIEW " + getName() + " AS SELECT\n" + getSelectStatement());
	}

	abstract public String getSelectStatement();

	/**
	 * A view column comes from a source column, from an expression, or from just a name, and
	 * getStatement checks them in that order.
	 */
	class Column<T, U extends DbColumn<T>> extends DbColumn<T> {
		private String sourceName;
		private U sourceColumn;
		private String expression;

		public Column(String name, DbTypeConverter<T> typeConverter) {
			super(name, typeConverter);
		}

		public Column(String name, DbTypeConverter<T> typeConverter, String expression) {
			super(name, typeConverter);
			this.expression = expression;
		}

		/**
		 * Takes the source's converter so values read through the view convert the same way as in
		 * the source.
		 */
		public Column(String name, U sourceColumn) {
			super(name, sourceColumn.typeConverter);
			this.sourceName = sourceColumn.getName(); 
			this.sourceColumn = sourceColumn;

		}

		/**
		 * Reuses the source column's name as this column's name.
		 */
		public Column(U sourceColumn) {
			this(sourceColumn.getName(), sourceColumn);
		}

		@Override
		public String getQualifiedName() {
			return DbView.this.getName() + "." + getName();
		}

		public String getSourceName() {
			return sourceName;
		}

		/**
		 * For example, a column d over source column c of table t gives "t.c d", an expression
		 * "count(*)" named n gives "count(*) n", and a plain column gives just its name.
		 */
		public String getStatement() {
			String statement;

			if (sourceColumn != null) {
				statement = getStatement(sourceColumn);

			} else if (expression != null) {
				statement = expression + " " + getName();

			} else {
				statement = getName();
			}

			return statement;
		}

		public String getStatement(U column) {
			return column.getQualifiedName() + " " + getName();
		}
	}

	public class StringColumn extends Column<String, DbColumn<String>> {

		public StringColumn(DbColumn<String> sourceColumn) {
			super(sourceColumn);
		}

		public StringColumn(String name) {
			super(name, DbColumn.STRING_CONVERTER);
		}

		public StringColumn(String name, DbColumn<String> sourceColumn) {
			super(name, sourceColumn);
		}
	}

	public class LongColumn extends Column<Long, DbColumn<Long>> {

		public LongColumn(String name) {
			super(name, LONG_CONVERTER);
		}

		public LongColumn(DbColumn<Long> sourceColumn) {
			super(sourceColumn);
		}

		public LongColumn(String name, DbColumn<Long> sourceColumn) {
			super(name, sourceColumn);
		}
	}

	public class DateColumn extends Column<Date, DbColumn<Date>> {

		public DateColumn(String name) {
			super(name, DbColumn.DATE_CONVERTER);
		}

		public DateColumn(DbColumn<Date> sourceColumn) {
			super(sourceColumn);
		}

		public DateColumn(String name, DbColumn<Date> sourceColumn) {
			super(name, sourceColumn);
		}
	}

	public class BoolColumn extends Column<Boolean, DbColumn<Boolean>> {

		public BoolColumn(String name) {
			super(name, DbColumn.BOOLEAN_CONVERTER);
		}

		public BoolColumn(DbColumn<Boolean> sourceColumn) {
			super(sourceColumn);
		}

		public BoolColumn(String name, DbColumn<Boolean> sourceColumn) {
			super(name, sourceColumn);
		}
	}

	public class DecimalColumn extends Column<Double, DbColumn<Double>> {

		public DecimalColumn(String name) {
			super(name, DbColumn.DECIMAL_CONVERTER);
		}

		public DecimalColumn(DbColumn<Double> sourceColumn) {
			super(sourceColumn);
		}

		public DecimalColumn(String name, DbColumn<Double> sourceColumn) {
			super(name, sourceColumn);
		}
	}
}
