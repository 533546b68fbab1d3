package com.draterio.appframework.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * QueryBuilder is a fluent interface for constructing SELECT and DELETE queries.
 */
public class QueryBuilder {

	/**
	 * One Query shared by every inner builder object. Each step appends to it in call order, so
	 * the '?' placeholders and bindValues stay in the same sequence.
	 */
	Query<?> query;
	
	//Use static methods to construct a proper statement
	private QueryBuilder() {
	}
	
	/**
	 * Begin a select query on all columns in <i>obj</i>
	 */
	public static <T extends DbObject> SelectStatement selectAllFrom(T obj) {
		QueryBuilder qb = new QueryBuilder();
		qb.query = new Query<T>(obj);		
		return qb.newSelectStatement();
	}
	
	/**
	 * Begin a select query on the columns specified.
	 */
	public static <T extends DbObject> SelectStatement selectFrom(T obj, IDbColumn... columns) {
		QueryBuilder qb = new QueryBuilder();
		qb.query = new Query<T>(obj);		
		qb.query.columns = new ArrayList<IDbColumn>(Arrays.asList(columns));
		return qb.newSelectStatement();
	}
	
	/**
	 * Begin a delete query for the entire table.
	 */
	public static <T extends DbObject> DeleteStatement deleteFrom(T obj) {
		QueryBuilder qb = new QueryBuilder();
		qb.query = new Query<T>(obj);		
		return qb.newDeleteStatement();
	}
	
	private SelectStatement newSelectStatement() {
		return new SelectStatement();
	}
	
	private DeleteStatement newDeleteStatement() {
		return new DeleteStatement();
	}

	/**
	 * The statement to execute. This class can be used by the driver to execute the query.
	 */
	public static final class Query<T extends DbObject> {

		T from;
		List<IDbColumn> columns;
		StringBuilder sb = new StringBuilder();
		StringBuilder order = new StringBuilder();
		ArrayList<String> bindValues = new ArrayList<String>();
		
		Query(T from) {
			this.from = from;
		}
		
		public T getFromObject() {
			return this.from;
		}
		
		public String getPath() {
			return from.getName();
		}

		/**
		 * Each entry is "qualified name" plus a space plus "plain name", for example "t.col col",
		 * so cursor columns can be found by plain name. For a DbTable the rowId is added once; the
		 * contains check keeps repeated calls from adding it again.
		 */
		public String[] getColumns() {
			if (columns == null) {
				// Copied, so adding rowId below leaves the object's own column list unchanged.
				columns = new ArrayList<IDbColumn>(from.getColumns());
			}
			
			//make sure id is in list of columns
			if (from instanceof DbTable) {
				if (!columns.contains(((DbTable)from).rowId)) {
					columns.add(((DbTable)from).rowId);
				}
			}
			
			String[] s = new String[columns.size()];
			for (int i=0; i<columns.size(); i++) {
				s[i] = columns.get(i).getQualifiedName() + " " + columns.get(i).getName();
			}
			return s;
		}
		
		/**
		 * Null rather than empty, so no WHERE clause is produced. The text may also hold GROUP BY,
		 * HAVING or LIMIT parts.
		 */
		public String getWhere() {
			return sb.length() > 0 ? sb.toString() : null;
		}
		
		public String[] getParams() {
			return bindValues.size() > 0 ? bindValues.toArray(new String[bindValues.size()]) : null;
		}
		
		public String getOrderBy() {
			return order.length() > 0 ? order.toString() : null;
		}
	}
	
	public class EndStatement {
		/**
		 * Unchecked cast: Q must be the type of the object the statement was started with.
		 */
		public <Q extends DbObject> Query<Q> getQuery() {
			@SuppressWarnings("unchecked")
			Query<Q> q = (Query<Q>)query;
			return q;
		}
	}
	
	/**
	 * Operator contains all boolean operations that can follow a direct comparison operation. 
	 *
	 */
	public class Operator extends EndStatement {

		public <T> Comparator<T, DbColumn<T>, Operator> and (DbColumn<T> col) {
			query.sb.append(" AND");
			return new Comparator<T, DbColumn<T>, Operator>(col, new Operator());
		}

		public <T> Comparator<T, DbColumn<T>, Operator> or (DbColumn<T> col) {
			query.sb.append(" OR");
			return new Comparator<T, DbColumn<T>, Operator>(col, new Operator());
		}
		
		public Order orderBy (DbColumn<?> col) {
			return new Order(col);
		}

		@SuppressWarnings("rawtypes")
		public <T extends DbColumn> GroupStatement groupBy (T... cols) {
			return new GroupStatement(cols);
		}
		
		public EndStatement limit (int limit) {
			query.sb.append(" LIMIT ").append(limit);
			return new EndStatement();
		}
		
		public EndStatement limitOffSet (int limit, int offset) {
			query.sb.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
			return new EndStatement();
		}
	}
	
	public class DeleteStatement extends EndStatement {

		public <T> Comparator<T, DbColumn<T>, Operator> where (DbColumn<T> col) {
			return new Comparator<T, DbColumn<T>, Operator>(col, new Operator());
		}
	}
	
	public class SelectStatement extends EndStatement {

		public <T> Comparator<T, DbColumn<T>, Operator> where (DbColumn<T> col) {
			return new Comparator<T, DbColumn<T>, Operator>(col, new Operator());
		}
		
		public Order orderBy (DbColumn<?> col) {
			return new Order(col);
		}
		
		@SuppressWarnings("rawtypes")
		public <T extends DbColumn> GroupStatement groupBy (T... cols) {
			return new GroupStatement(cols);
		}
		
		public EndStatement limit (int limit) {
			query.sb.append(" LIMIT ").append(limit);
			return new EndStatement();
		}
		
		public EndStatement limitOffSet (int limit, int offset) {
			query.sb.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
			return new EndStatement();
		}
	}
	
	public class Order extends OrderOperator {
		
		Order (DbColumn<?> col) {
			query.order.append(col.getQualifiedName());
		}
		
		public OrderOperator asc() {
			query.order.append(" ASC");
			return new OrderOperator();
		}
		
		public OrderOperator desc() {
			query.order.append(" DESC");
			return new OrderOperator();
		}
	}
	
	public class OrderOperator extends EndStatement {
		public Order and (DbColumn<?> col) {
			query.order.append(", ");
			return new Order(col);
		}	
		
		/**
		 * Appended to the order text, not the where text, because LIMIT has to follow ORDER BY and
		 * the order text is placed after the where text.
		 */
		public EndStatement limit (int limit) {
			query.order.append(" LIMIT ").append(limit);
			return new EndStatement();
		}
		
		public EndStatement limitOffSet (int limit, int offset) {
			query.order.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
			return new EndStatement();
		}
	}

	/**
	 * 
	 * @param <U> java type of column
	 * @param <T> DbColumn used for comparison
	 * @param <O> Next operator in statement
	 */
	public class Comparator<U, T extends DbColumn<U>, O > {
		private O nextOperator;
		private DbColumn<U> column;
		
		Comparator(DbColumn<U> column, O nextOperator) {
			this.nextOperator = nextOperator;
			// Separates this column from a preceding " AND", " OR" or " HAVING", giving for
			// example "a = ? AND b = ?".
			if (query.sb.length() > 0) {
				query.sb.append(" ");
			}
			query.sb.append(column.getQualifiedName());
			this.column = column;
		}
		
		/**
		 * Compare the column specified by the comparator with a set value.
		 */
		public O is (U columnValue) {
			O op;
			// Null cannot be bound to "= ?", so it becomes IS NULL and adds no bind value.
			if (columnValue == null) {
				op = this.isNull();
			} else {
				query.sb.append(" = ?");
				query.bindValues.add(column.convertToDbValue(columnValue));
				op = nextOperator;
			}
			return op;
		}

		/**
		 * Compare the column specified by the comparator with the value of another column.
		 */
		public O is (T columnValue) {
			O op;
			if (columnValue.getValue() == null) {
				op = this.isNull();
			} else {
				query.sb.append(" = ?");
				query.bindValues.add(columnValue.getDbValue()); 
				op = nextOperator;
			}
			return op;
		}
		
		/**
		 * Compare the column specified by the comparator with a set value for inequality.
		 */
		public O isNot (U columnValue) {
			O op;
			if (columnValue == null) {
				op = this.isNotNull();
			} else {
				// In SQLite, "IS NOT" also matches rows where the column is NULL, which "!=" would
				// exclude.
				if (columnValue instanceof Boolean) {
					query.sb.append(" is not ?");
				} else {
					query.sb.append(" != ?");
				}
				query.bindValues.add(column.convertToDbValue(columnValue));
				op = nextOperator;
			}
			return op;
		}

		/**
		 * Compare the value specified by the comparator with a set value for smaller values (<).
		 */
		public O isLessThan (U columnValue) {
			query.sb.append(" < ?");
			query.bindValues.add(column.convertToDbValue(columnValue));
			return nextOperator;
		}

		/**
		 * Compare the value specified by the comparator with the value of another column for smaller values (<).
		 */
		public O isLessThan (T columnValue) {
			query.sb.append(" < ?");
			query.bindValues.add(columnValue.getDbValue());
			return nextOperator;
		}

		/**
		 * Compare the value specified by the comparator with a set value for smaller or equal values (<=).
		 */
		public O isLessThanOrEqual (U columnValue) {
			query.sb.append(" <= ?");
			query.bindValues.add(column.convertToDbValue(columnValue));
			return nextOperator;
		}

		/**
		 * Compare the value specified by the comparator with the value of another column for smaller or equal values (<=).
		 */
		public O isLessThanOrEqual (T columnValue) {
			query.sb.append(" <= ? ");
			query.bindValues.add(columnValue.getDbValue());
			return nextOperator;
		}

		/**
		 * Compare the value specified by the comparator with a set value for bigger values (>).
		 */
		public O isGreaterThan (U columnValue) {
			query.sb.append(" > ?");
			query.bindValues.add(column.convertToDbValue(columnValue)); 
			return nextOperator;
		}

		/**
		 * Compare the value specified by the comparator with the value of another column for bigger values (>).
		 */
		public O isGreaterThan (T columnValue) {
			query.sb.append(" > ?");
			query.bindValues.add(columnValue.getDbValue()); 
			return nextOperator;
		}

		/**
		 * Compare the value specified by the comparator with a set value for bigger or equal values (>=).
		 */
		public O isGreaterThanOrEqual (U columnValue) {
			query.sb.append(" >= ?");
			query.bindValues.add(column.convertToDbValue(columnValue)); 
			return nextOperator;
		}

		/**
		 * Compare the value specified by the comparator with the value of another column for bigger or equal values (>=).
		 */
		public O isGreaterThanOrEqual (T columnValue) {
			query.sb.append(" >= ?");
			query.bindValues.add(columnValue.getDbValue()); 
			return nextOperator;
		}
		
		/**
		 * Compare the column specified by the comparator with the value of another column for inequality.
		 */
		public O isNot (T columnValue) {
			// As in is(T), a null value cannot be bound and becomes IS NOT NULL.
			if (columnValue.getValue() == null) {
				return this.isNotNull();
			}
			query.sb.append(" != ?");
			query.bindValues.add(columnValue.getDbValue()); 
			return nextOperator;
		}		

		/**
		 * Compare the column specified by the comparator with a set value for similarity.
		 */
		public O like (U columnValue) {
			// Removes the column name the constructor just appended and writes lower(name) in its
			// place. This relies on like() coming directly after the constructor.
			int len = query.sb.length();
			String qn = this.column.getQualifiedName();
			query.sb.delete(len - qn.length(), len);
			query.sb.append(" lower(").append(qn).append(")");
			query.sb.append(" like ?");
			String s = column.convertToDbValue(columnValue);
			// The database's lower() folds ASCII only, so the value is folded without the device
			// locale's rules.
			s = s.toLowerCase(Locale.US);
			// A value without a wildcard is matched as a substring: "Abc" becomes "%abc%". A value
			// such as "ab%" is kept as is.
			if (!s.contains("%")) {
				s = "%" + s + "%";
			}
			query.bindValues.add(s);
			return nextOperator;
		}
		
		public O isNull() {
			query.sb.append(" IS NULL");
			return nextOperator;
		}
		
		public O isNotNull() {
			query.sb.append(" IS NOT NULL");
			return nextOperator;
		}
		
		public O in (T columnToReturn, DbObject table) {
			query.sb.append(" IN (SELECT ");
			query.sb.append(columnToReturn.getQualifiedName());
			query.sb.append(" FROM ");
			query.sb.append(table.getName());
			query.sb.append(")");
			return nextOperator;
		}
		
		public O notIn (T columnToReturn, DbObject table) {
			query.sb.append(" NOT ");
			return in (columnToReturn, table);
		}
		
		public O in (List<U> values) {
			// Adds one '?' and one bind value per element. An empty list gives "IN ()".
			query.sb.append(" IN (");
			boolean addComma = false;
			for (U val: values) {
				if (addComma) {
					query.sb.append(", ");
				} else {
					addComma = true;
				}
				query.sb.append("?");
				query.bindValues.add(String.valueOf(column.convertToDbValue(val)));
			}
			query.sb.append(")");
			return nextOperator;
		}
		
		public O notIn (List<U> values) {
			query.sb.append(" NOT ");
			return in (values);
		}
		
		/**
		 * Compare the column specified by the comparator for values between the two given values.
		 */
		public O between (U value1, U value2) {
			query.sb.append(" BETWEEN ? and ?");
			query.bindValues.add(column.convertToDbValue(value1));
			query.bindValues.add(column.convertToDbValue(value2));
			return nextOperator;
		}
	}
	
	public class HavingOperator extends EndStatement {
		
		public <T> Comparator<T, DbColumn<T>, HavingOperator> and (DbColumn<T> col) {
			query.sb.append(" AND");
			return new Comparator<T, DbColumn<T>, HavingOperator>(col, new HavingOperator());
		}
		
		public <T> Comparator<T, DbColumn<T>, HavingOperator> or (DbColumn<T> col) {
			query.sb.append(" OR");
			return new Comparator<T, DbColumn<T>, HavingOperator>(col, new HavingOperator());
		}
		
		public Order orderBy (DbColumn<?> col) {
			return new Order(col);
		}
	}
	
	public class GroupStatement extends EndStatement {
		
		GroupStatement(@SuppressWarnings("rawtypes") DbColumn[] cols) {
			// The where text is placed after WHERE, so a GROUP BY with no condition needs a dummy
			// condition: "1 = 1 GROUP BY t.a".
			if (query.sb.length() == 0) {
				query.sb.append("1 = 1");
			}
			query.sb.append(" GROUP BY ");
			for (int i=0; i<cols.length; i++) {
				if (i > 0) {
					query.sb.append(", ");
				}
				query.sb.append(cols[i].getQualifiedName());
			}
		}
		
		public Order orderBy (DbColumn<?> col) {
			return new Order(col);
		}
		
		public <T> Comparator<T, Aggregate<T>, HavingOperator> having (Aggregate<T> col) {
			// Followed by the aggregate, for example " HAVING count(t.b) > ?".
			query.sb.append(" HAVING");
			return new Comparator<T, Aggregate<T>, HavingOperator>(col, new HavingOperator());
		}	
		
		public EndStatement limit (int limit) {
			query.sb.append(" LIMIT ").append(limit);
			return new EndStatement();
		}
		
		public EndStatement limitOffSet (int limit, int offset) {
			query.sb.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
			return new EndStatement();
		}
	}

	
	/**
	 * Placeholder for aggregate functions.
	 */
	public static abstract class Aggregate<U> extends DbColumn<U> {
		/**
		 * Keeps the wrapped column's name and converter. Only the qualified name changes, for
		 * example "max(t.col)".
		 */
		public Aggregate(DbColumn<U> col) {
			super(col.getName(), col.typeConverter);
		}
		
		/**
		 * Get maximum value from the column
		 */
		public static <U, T extends DbColumn<U>> Aggregate<U> max(final T column) {
			return new Aggregate<U>(column) {
	
				@Override
				public String getQualifiedName() {
					return "max(" + column.getQualifiedName() + ")";
				}			
			};
		}
		
		/**
		 * Get minimum value from column
		 */
		public static <U, T extends DbColumn<U>> Aggregate<U> min(final T column) {
			return new Aggregate<U>(column) {

				@Override
				public String getQualifiedName() {
					return "min(" + column.getQualifiedName() + ")";
				}			
			};
		}
		
		/**
		 * Get count from column
		 */
		public static <U, T extends DbColumn<U>> Aggregate<U> count(final T column) {
			return new Aggregate<U>(column) {

				@Override
				public String getQualifiedName() {
					return "count(" + column.getQualifiedName() + ")";
				}			
			};
		}
	}
}
