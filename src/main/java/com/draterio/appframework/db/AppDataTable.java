package com.draterio.appframework.db;

import android.database.sqlite.SQLiteDatabase;

import com.draterio.appframework.db.tables.AccountTable;

import java.util.List;

/**
 * Base class that adds multi-account support to normal DbTables by implicitly adding the
 * account as a key.  This is controlled by three mechanisms:
 * <ul>
 *   <li> The accountId column is added to all AppData tables.  It is a foreign key
 *        referencing the account table. </li>
 *   <li> In all AppData tables, the underlying "real" table is protected behind a view
 *        which only exposes data which is owned by the current account. </li>
 *   <li> All unique indexes and columns marked as unique will automatically be rewritten
 *        to include the account as the first key field.  This only affects the behaviour
 *        of SQLite and will not be visible in application code, but it is possible to 
 *        determine the presence of the account key by checking the 'accountId' column. </li> 
 * </ul>
 * 
 * Another effect of implicitly adding the account is that the 'save' operation will set the
 * accountId field to the current account if it is not already set.  This should ensure that
 * any newly inserted entities are associated with the correct account.
 * 
 * @see #save(Transaction)
 */
public abstract class AppDataTable extends DbTable {
	
	@SuppressWarnings("unused")
	private static final String TAG = AppDataTable.class.getSimpleName();
	
	/** 
	 * Reference to the account owning the record.
	 */
	public final LongColumn accountId;
	
	public AppDataTable() {
		accountId = new LongColumn("account_id").foreignKey(new AccountTable());
	}

	@Override
	protected String getTableName() {
		// The real table takes the "_tab" suffix because the plain name is used by the view built
		// in createView. For example, "order" gives table "order_tab" and view "order".
		return getName() + "_tab";
	}
	
	@Override
	protected void onPostTableCreate() {
		fixUniqueConstraints();
	}

	@Override
	void create(SQLiteDatabase db) {
		// The order matters: the view selects from the table, and the trigger is defined on the
		// view.
		super.create(db);
		createView(db);
		createDeleteTrigger(db);
	}

	@Override
	public void save(Transaction tx) {
		save(tx, null);
	}
	
	/**
	 * Save will automatically set the account id if the account is empty.  If a 
	 * specific account guid is specified, that account will be used; if not, the
	 * current account id will be set.  If neither can be found, an exception will
	 * be thrown.
	 */
	public void save(Transaction tx, String accountGuid) {
		// An account id that is already set is kept, and accountGuid is ignored in that case.
		if (accountId.getValue() == null) {
			AccountTable account;
			if (accountGuid == null) {
				 account = AccountTable.getCurrentAccount(tx);
			}
			else {
				account = AccountTable.getAccount(tx, accountGuid);
			}
			if (account == null) {
				if (accountGuid == null) {
					throw new IllegalStateException("Account missing: No account defined in the current app state");
				}
				else {
					throw new IllegalStateException("Account missing: Tried to look up account " + accountGuid + " but that account is not used in the app");
				}
			}
			// The foreign key stores the account's rowId, not its guid.
			accountId.setValue(account.rowId);
		}
		super.save(tx);
	}

	private void fixUniqueConstraints() {
		// Handle unique indexes by prefixing the key with the account id
		for (int i = 0; i < indexes.size(); i++) {
			if (indexes.get(i).isUnique()) {
				boolean includesAccountId = false;
				Column<?>[] columns = indexes.get(i).getColumns();
				for (Column<?> c : columns) {
					if (accountId.getName().equals(c.getName())) {
						includesAccountId = true;
						break;
					}
				}
				if (!includesAccountId) {
					Column<?>[] newColumns = new Column<?>[columns.length + 1];
					System.arraycopy(columns, 0,  newColumns, 1, columns.length);
					newColumns[0] = accountId;
					indexes.set(i, new Index(newColumns).setUnique());
				}
			}
		}
		// Turn unique columns into unique indexes with an accountId
		List<DbTable.Column<?>> columns = getColumns();
		for (DbTable.Column<?> c : columns) {
			if (c.unique) {
				// Column-level uniqueness becomes a unique index on (column, accountId). The flag
				// is then cleared so the column is not unique on its own.
				addIndex(new Index(c, accountId).setUnique());
				c.unique = false;
			}
		}
	}
    
    /**
     * Builds a view on the table which ensures that necessary joins are
     * made between the underlying table and the outside world; also,
     * restricts the view only to the current account.
     */
	private void createView(SQLiteDatabase db) {
		String tableName = getTableName();
		AccountTable accountTable = new AccountTable();
		StringBuilder sb = new StringBuilder("CREATE VIEW ");
		sb.append(getName()).append(" AS ");
		sb.append("SELECT ");
		boolean first = true;
		for (DbColumn<?> col : getColumns()) {
			if (first) {
				first = false;
			}
			else {
				sb.append(", ");
			}
			// Every selected column is qualified with the real table name to keep it distinct from
			// the account table's columns in the join.
			sb.append(tableName).append(".").append(col.getName());
		}
		sb.append(" FROM ").append(getName()).append("_tab");
		sb.append(" INNER JOIN ").append(accountTable.getName());
		sb.append(" ON (").append(tableName).append(".").append(accountId.getName());
		sb.append(" = ").append(accountTable.rowId.getQualifiedName()).append(")");
		// Only rows owned by the account row whose current flag is '1' are visible through the
		// view.
		sb.append(" AND ").append(accountTable.current.getQualifiedName()).append(" = '1'");
		db.execSQL(sb.toString());
	}
	
	/**
	 * Adds an 'instead of' trigger on the view, which forces any deletes on the view
	 * to delete the underlying record of the underlying table.  
	 */
	private void createDeleteTrigger(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder("CREATE TRIGGER ");
		// SQLite views do not accept deletes directly. This trigger deletes the row in the real
		// table that has the same rowId.
		sb.append(getName()).append("_delete_trigger ");
		sb.append("INSTEAD OF DELETE ON ").append(getName());
		sb.append(" FOR EACH ROW BEGIN DELETE FROM ").append(getTableName());
		sb.append(" WHERE ").append(rowId.getName()).append(" = OLD.").append(rowId.getName()).append(";");
		sb.append(" END;");
		db.execSQL(sb.toString());
	}
}
