/*
 * Describes one SQLite table through columns, constraints, indexes and triggers declared as inner
 * objects, and maps one row at a time to and from it. create runs the onCreate and
 * onPostTableCreate hooks, emits CREATE TABLE IF NOT EXISTS from each column's definition plus any
 * table constraints, and then creates the registered indexes and triggers. The column objects hold
 * the current row's values and dirty flags. save turns dirty columns into an insert or an update
 * keyed by rowId, and delete removes the row by rowId. Both register rollback listeners on the
 * Transaction, so a rolled-back insert or delete puts rowId back to its earlier value.
 */
package com.draterio.appframework.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class DbTable extends DbObject {
	private static final String TAG = DbTable.class.getSimpleName();

	/**
	 * Holds the row's _id, where null means the row has not been inserted; save and delete write
	 * its value field directly because its setValue throws.
	 */
	public final AndroidRowIdColumn rowId = new AndroidRowIdColumn();

	/**
	 * Each of these three lists stays null until the first matching add call, and create skips any
	 * list that is still null.
	 */
	List<TableConstraint> tableConstraints;
	List<Index> indexes;
	List<Trigger> triggers;

	/**
	 * Every statement built in this class names the table through this method, including those
	 * from indexes, triggers and foreign keys; overriding it renames the table in all of them.
	 */
	protected String getTableName() {
		return getName();
	}

	/* Package visible on purpose */
	@Override
	void create(SQLiteDatabase db) {
		// Both hooks run before the SQL is built, so anything they register through addIndex,
		// addConstraint or addTrigger is included below.
		onCreate();
		// Also before the statement, so that a column's unique flag that this clears is not built
		// into it.
		onPostTableCreate();

		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		sb.append(getTableName());

		sb.append(" (");

		boolean first = true;

		List<Column<?>> columns = getColumns();
		// Column definitions are joined by a comma and a newline; getColumns must yield at least
		// one column, or a following constraint would start with a stray comma.
		for (Column<?> column : columns) {
			if (first) {
				first = false;
			} else {
				sb.append(",\n");
			}

			sb.append(column.getDefinition());
		}

		if (tableConstraints != null) {
			for (TableConstraint constraint : tableConstraints) {
				sb.append(",\n");
				sb.append(constraint.getStatement());
			}
		}

		sb.append(")");

		db.execSQL(sb.toString());

		// Indexes and triggers are separate statements that need the table to exist, so they run
		// after CREATE TABLE; both use IF NOT EXISTS, so rerunning create does not fail on them.
		if (indexes != null) {
			for (Index index : indexes) {
				index.create(db);
			}
		}

		if (triggers != null) {
			for (Trigger trigger : triggers) {
			    trigger.create(db);
			}
		}
	}

	/**
	 * An opportunity to load in any data to the newly created table.
	 * 
	 * @param db
	 */
	public void onLoadInitialData(SQLiteDatabase db) {
		/* Override to do something when database is created for this table */
	}

	protected void onPostTableCreate() {
		/* Override to adjust the columns, indexes and triggers that onCreate set up */
	}

	protected void onCreate() {
		/* Override to do something before the table is created */
	}

	/**
	 * Upgrade the table from version <code>oldDbVersion</code> to <code>newDbVersion</code>.
	 */
	protected boolean onUpgrade(SQLiteDatabase db, int oldDbVersion, int newDbVersion) {
		/* Override and implement upgrade from oldDbVersion to newDbVersion. */
		return false;
	}

	/**
	 * Deletes every row whose column equals the given value, bound as a parameter after conversion
	 * through the column's converter; this object's rowId and values are left untouched.
	 */
	public <T, U extends Column<T>> void deleteWhere(Transaction tx, U column, T equals) {
		tx.delete(getTableName(), column.getName() + " = ?", new String[] {column.convertToDbValue(equals)});
	}

	public boolean delete(Transaction tx) {
		// Copied to a final local so the rollback listener can restore the id after rowId has been
		// cleared.
		final Long _id = rowId.getValue();

		if (_id != null) {
			long deleted = tx.delete(getTableName(), rowId.getName() + " = ?", new String[] {Long.toString(_id)});
			// Cleared whatever the delete count is, so the object reads as not inserted even when
			// no row matched.
			rowId.value = null;
			tx.addRollbackListener(new Transaction.RollbackListener() {
				@Override
				public void onRollback() {
					rowId.value = _id;

				}});
			// True only when exactly one row was removed; because _id is the primary key, zero
			// means the row was already gone.
			return (1 == deleted);
		}

		return false;
	}

	public void save(Transaction tx) {
		ContentValues values = new ContentValues();

		List<Column<?>> columns = getColumns();
		// Only dirty columns are written, and rowId contributes nothing because its putValue is
		// empty.
		for (Column<?> column : columns) {
			if (column.isDirty()) {
				column.putValue(values);
			}
		}

		// With no dirty columns no statement runs, so a new object with no values set is never
		// inserted.
		if (values.size() != 0) {
			if (rowId.getValue() == null) {
				// The insert's id becomes rowId, so later saves update this row; on rollback it
				// returns to null, so a retried save inserts again.
				rowId.value = tx.insert(getTableName(), values);
				tx.addRollbackListener(new Transaction.RollbackListener() {
					@Override
					public void onRollback() {
						rowId.value = null;
					}});
			} else {
				// Updates only the dirty columns of the row whose _id matches.
				tx.update(getTableName(), values, rowId.getName() + " = ?", new String[] {Long.toString(rowId.getValue())});
			}
		}
	}
	
	/**
	 * Registered indexes are built only by create.
	 */
	protected void addIndex(Index index) {
	    if (indexes == null) {
	        indexes = new ArrayList<Index>();
	    }
	    
	    indexes.add(index);
	}
	
	protected void addConstraint(TableConstraint constraint) {
	    if (tableConstraints == null) {
	        tableConstraints = new ArrayList<TableConstraint>();
	    }
	    
	    tableConstraints.add(constraint);
	}

    protected void addTrigger(Trigger trigger) {
        if (triggers == null) {
            triggers = new ArrayList<Trigger>();
        }
        
        triggers.add(trigger);
    }	

	/**
	 * Maps the implicit _id primary key; its definition becomes "_id integer  primary key
	 * autoincrement".
	 */
	public final class AndroidRowIdColumn extends Column<Long> {
		public AndroidRowIdColumn() {
			super("_id", DbColumn.LONG_CONVERTER);
		}

		@Override
		String getDbType() {
			return "integer";
		}

		@Override
		String getConstraint() {
			return " primary key autoincrement";
		}

		@Override
		public void putValue(ContentValues values) {
			/* Read-only */
		}

		/**
		 * Blocks outside callers from setting the id; DbTable assigns value directly instead.
		 */
		@Override
		public void setValue(Long value) {
			throw new RuntimeException("Value is read only");
		}
	}

	public class StringColumn extends Column<String> {
		public StringColumn(String name) {
			super(name, DbColumn.STRING_CONVERTER);
		}

		/**
		 * Marks the column dirty even though the value is null, so the next save includes this
		 * column.
		 */
		public void setNull() {
			setDirty();
			value = null;
		}
	}

	public class LongColumn extends Column<Long> {
		public LongColumn(String name) {
			super(name, DbColumn.LONG_CONVERTER);
		}

		@Override
		String getDbType() {
			return "integer";
		}

		/**
		 * Adds a foreign key from this column to the other table's _id, with ON DELETE CASCADE,
		 * plus an index on this column. Both go to the table that declares this column, and the
		 * method returns this for chaining.
		 */
		public LongColumn foreignKey(DbTable foreignTable) {
			addConstraint(new ForeignKeyConstraint(this, foreignTable.rowId, foreignTable));
			addIndex(new Index(this));
			return this;
		}
	}

	public class DateColumn extends Column<Date> {
		public DateColumn(String name) {
			super(name, DbColumn.DATE_CONVERTER);
		}
	}

	public class BoolColumn extends Column<Boolean> {
		public BoolColumn(String name) {
			super(name, DbColumn.BOOLEAN_CONVERTER);
		}

		@Override
		String getDbType() {
			return "boolean";
		}
	}

	public class DecimalColumn extends Column<Double> {
		public DecimalColumn(String name) {
			super(name, DbColumn.DECIMAL_CONVERTER);
		}

		@Override
		String getDbType() {
			return "decimal";
		}
	}

	/**
	 * Adds a dirty flag and a unique flag to DbColumn. setValue sets the dirty flag and save reads
	 * it to pick what to write.
	 */
	public abstract class Column<T> extends DbColumn<T> {
		protected boolean unique = false;
		private boolean dirty = false;

		public Column(String name, DbTypeConverter<T> typeConverter) {
			super(name, typeConverter);
		}

		public void setValue(T value) {
			dirty = true;
			this.value = value;
		}

		public void setValue(DbColumn<T> valueColumn) {
			setValue(valueColumn.value);
		}

		@Override
		public String getQualifiedName() {
			// Prefixed with the enclosing table's getName; for example, column c of table t gives
			// "t.c".
			return DbTable.this.getName() + "." + getName();
		}

		/**
		 * The unchecked cast lets the call be chained back to the concrete column type; the flag
		 * only reaches the SQL if it is set before create builds the statement.
		 */
		public <U extends Column<T>> U setUnique() {
			unique = true;
			return (U)this;
		}

		public boolean isDirty() {
			return dirty;
		}

		public void setDirty() {
			this.dirty = true;
		}

		/**
		 * Returns " unique" or an empty string; AndroidRowIdColumn replaces it with its primary
		 * key clause.
		 */
		String getConstraint() {
			StringBuilder sb = new StringBuilder();

			if (unique) {
				sb.append(" unique");
			}

			return sb.toString();
		}

		/**
		 * Joins name, type and constraint with spaces; because constraints start with a space, a
		 * unique LongColumn c gives "c integer  unique".
		 */
		public String getDefinition() {
			return getName() + " " + getDbType() + " " + getConstraint();
		}

		void putValue(ContentValues values) {
			typeConverter.putValue(values, getName(), value);
		}
	}
	
	protected abstract class TableConstraint {
	    abstract String getStatement();
	}
	
	/**
	 * Builds a table-level FOREIGN KEY clause, capturing column and table names as strings at
	 * construction time.
	 */
	protected class ForeignKeyConstraint extends TableConstraint {
	    
	    private String[] fromColumns;
	    private String[] toColumns;
	    private String referencedTableName;
	    
	    /**
	     * Single-column form; unlike the array form it does not compare the two columns' types.
	     */
	    public <T> ForeignKeyConstraint(DbColumn<T> fromColumn, DbColumn<T> toColumn, DbTable toTable) {
	        referencedTableName = toTable.getTableName();
	        
	        fromColumns = new String[1];
	        fromColumns[0] = fromColumn.getName();
	        toColumns = new String[1];
	        toColumns[0] = toColumn.getName(); 
	    }
	    
	    public ForeignKeyConstraint(DbColumn<?>[] fromColumns, DbColumn<?>[] toColumns, DbTable toTable) {
	        referencedTableName = toTable.getTableName();
	        
	        // The arrays pair up by position, so their lengths must match, and each pair must
	        // share getDbType or construction throws.
	        if (fromColumns.length != toColumns.length) {
	            throw new IllegalArgumentException("Must refer to the same number of columns in other table for foreign key constraint");
	        }
	        
	        this.fromColumns = new String[fromColumns.length];
	        this.toColumns = new String[toColumns.length];
	        
	        for (int i = 0; i < fromColumns.length; i++) {
	            if (!fromColumns[i].getDbType().equals(toColumns[i].getDbType())) {
	                throw new IllegalArgumentException("Reference column not of the same type as this column " 
	                        + fromColumns[i].getName() + "(" + fromColumns[i].getDbType() + ") "
	                        + toColumns[i].getName() + "(" + toColumns[i].getDbType() + ")");
	            }
	            
	            this.fromColumns[i] = fromColumns[i].getName();
	            this.toColumns[i] = toColumns[i].getName();
	        }   
	    }
	    
	    @Override
	    String getStatement() {
	        // For example, from {a, b} to {x, y} in table t gives "FOREIGN KEY (a, b) REFERENCES t
	        // (x, y) ON DELETE CASCADE".
	        StringBuilder sb = new StringBuilder("FOREIGN KEY (");
	        
	        int i;
	        
	        for (i = 0; i < fromColumns.length; i++) {
	            sb.append(fromColumns[i]);
	            if (i < fromColumns.length - 1) {
	                sb.append(", ");
	            }
	        }
	        
	        sb.append(") REFERENCES ");
	        sb.append(referencedTableName).append(" (");
	        
	        for (i = 0; i < toColumns.length; i++) {
	            sb.append(toColumns[i]);
	            if (i < toColumns.length - 1) {
	                sb.append(", ");
	            }
	        }

	        sb.append(")");
	        // When SQLite enforces foreign keys, deleting a referenced row also deletes the rows
	        // that point at it.
	        sb.append(" ON DELETE CASCADE");
	        
	        return sb.toString();
	    }
	    
	}
	   /**
	    * Self-typed so that when and statement return the concrete subclass for chaining; create
	    * emits an AFTER trigger named with the table name, an underscore and the trigger name.
	    */
	   protected abstract class Trigger<T extends Trigger<T>> {

	        private String statement;
	         private String name;
	         private String when;
	         
	            Trigger(String name, String statement) {
	                this.name = name;
	                this.statement = statement;
	            }
	            
	            abstract String getAction();
	            
	            abstract T self();
	            
	            public T when(String when) { 
	                this.when = when;
	                return self();
	            }
	            
	            public T statement(String statement) {
	                this.statement = statement;
	                return self();
	            }
	            
	            /**
	             * For example, table t, name n and an update trigger of columns a and b with body
	             * "x" give "CREATE TRIGGER IF NOT EXISTS t_n\nAFTER UPDATE OF a, b ON
	             * t\nBEGIN\nx;\nEND".
	             */
	            void create(SQLiteDatabase db) {
	                StringBuilder sb = new StringBuilder();
	                sb.append("CREATE TRIGGER IF NOT EXISTS ");
	                sb.append(getTableName()).append("_").append(name).append("\n");
	                sb.append("AFTER ").append(getAction());
	                sb.append(" ON ").append(getTableName()).append("\n");
	                // The WHEN line is left out when the condition is null or empty.
	                if (!TextUtils.isEmpty(when)) {
	                    sb.append("WHEN ").append(when).append("\n");
	                }
	                sb.append("BEGIN").append("\n");
	                sb.append(statement);
	                // SQLite needs each body statement to end with a semicolon, so one is added if
	                // missing; statement must be non-null by the time create runs.
	                if (!statement.endsWith(";")) {
	                    sb.append(";");
	                }
	                sb.append("\n");
	                sb.append("END");
	                
	                db.execSQL(sb.toString());
	            }
	    }
	    
	    protected final class OnInsertTrigger extends Trigger<OnInsertTrigger> {

            public OnInsertTrigger(String name, String statement) {
                super(name, statement);
            }

            @Override
            OnInsertTrigger self() {
                return this;
            }

            @Override
            String getAction() {
                return "INSERT";
            }

	    }
	    
	    protected final class OnUpdateTrigger extends Trigger<OnUpdateTrigger> {

	        public OnUpdateTrigger(String name, String statement) {
	            super(name, statement);
	        }
	        
	        private String columnList;
	        
	        OnUpdateTrigger self() {return this;}
	        
	        /**
	         * Limits the trigger to updates of the listed columns, and a later call replaces the
	         * earlier list. With no columns the list is empty, and getAction falls back to plain
	         * UPDATE.
	         */
	        public OnUpdateTrigger of(Column<?> ... columns) {
	            StringBuilder sb = new StringBuilder();
	            boolean first = true;
	            
	            for (Column<?> column : columns) {
	                if (first) {
	                    first = false;
	                } else {
	                    sb.append(", ");
	                }
	                
	                sb.append(column.getName());
	            }
	            
	            columnList = sb.toString();
	            
	            return self();
	        }
	        
	        String getAction() {
	            return "UPDATE" + (TextUtils.isEmpty(columnList) ? "" : " OF " + columnList);
	        }
	    }

	    protected final class OnDeleteTrigger extends Trigger<OnDeleteTrigger> {

	        OnDeleteTrigger(String name, String statement) {
	            super(name, statement);
	        }

            @Override
            OnDeleteTrigger self() {
                return this;
            }
            
            String getAction() {
                return "DELETE";
            }
	    }
	    
	    /**
	     * Index names come only from the table and column names, so a second Index over the same
	     * columns, even a unique one, shares the name and IF NOT EXISTS skips it.
	     */
	    protected class Index {
	        private boolean unique = false;
	        private Column<?>[] columns;

	        /**
	         * The varargs array is stored as given.
	         */
	        public Index(Column<?> ... columns) {
	            this.columns = columns;
	        }

	        public Index setUnique() {
	            unique = true;
	            return this;
	        }

	        boolean isUnique() {
	            return unique;
	        }

	        Column<?>[] getColumns() {
	            return columns;
	        }

	        public void create(SQLiteDatabase db) {
	            StringBuilder sb = new StringBuilder("CREATE ");

	            if (unique) {
	                sb.append("UNIQUE ");
	            }

	            sb.append("INDEX IF NOT EXISTS ");
	            sb.append(getName());
	            sb.append(" ON ").append(getTableName());
	            sb.append(" (");

	            for (int i = 0; i < columns.length; i++) {
	                sb.append(columns[i].getName());
	                if (i < columns.length - 1) {
	                    sb.append(", ");
	                }
	            }

	            sb.append(")");

	            db.execSQL(sb.toString());
	        }

	        /**
	         * For example, table t with columns a and b gives "t_a_b_ix"; getTableName here is the
	         * enclosing DbTable's.
	         */
	        private String getName() {
	            StringBuilder sb = new StringBuilder(getTableName());

	            for (Column<?> column : columns) {
	                sb.append("_").append(column.getName());
	            }

	            sb.append("_ix");

	            return sb.toString();
	        }

	    }
}
