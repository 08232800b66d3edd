package com.garsavex.database.or;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.garsavex.database.or.annotations.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

public class ResultSetTable<T> extends BaseResultSet<T> {

	private static final String DELETE_STMT_PREFIX = "DELETE FROM ";

	private static final long serialVersionUID = -8084079671207893154L;
	private String mTableName = null;
	/**
	 * Build a new tabular data stream
	 * 
	 * @param mapper
	 *            - the mapper to talk to the database with
	 * @param clazz
	 *            - the clazz to generate this access on
	 * @throws OrMapperException 
	 */
	public ResultSetTable(OrMapper mapper, Class<T> clazz) throws OrMapperException {
		super(mapper, clazz);
		DatabaseTable table = clazz.getAnnotation(DatabaseTable.class);
		if (table == null) {
			throw new OrMapperException(clazz.getName()
					+ "requires DatabaseTable annotation!" + clazz.getName());
		}
		mTableName = table.value();
		// Built once per instance. For example, table "Guide" gives BASE_SQL_PREFIX + "Guide" +
		// BASE_SQL_POSTFIX.
		mBaseSQL = new StringBuffer().append(BASE_SQL_PREFIX).append(mTableName).append(BASE_SQL_POSTFIX).toString();
	}

	@Override
	protected BaseResultSet<T> newInstance() throws OrMapperException {
		// Runs the constructor again, so the @DatabaseTable annotation is re-read and checked for
		// every new instance.
		return new ResultSetTable<T>(mOrMapper, getClazz());
	}

	@Override
	public void checkAnnotations() throws OrMapperException {
		Class<T> clazz = getClazz();
		DatabaseTable table = clazz.getAnnotation(DatabaseTable.class);
		if (table == null) {
			throw new OrMapperException(clazz.getName()
					+ "requires DatabaseTable annotation!" + clazz.getName());
		}
	}



	/**
	 * This field is set only after super() returns. Any call to getBaseSQL made while the
	 * BaseResultSet constructor runs therefore sees null.
	 */
	private String mBaseSQL = null;
	@Override
	protected String getBaseSQL() {
		return mBaseSQL;
	}

	/**
	 * Update this resultset with the given values, the where clause
	 * of the query is reused for the update statement.
	 * @throws OrMapperException 
	 */
	public void update(ContentValues valuesToUpdate) throws OrMapperException {
		StringBuffer whereClause = new StringBuffer();
		List<String> conditionValues = new ArrayList<String>();
		appendWhereClause(whereClause, conditionValues);
		// SQLiteDatabase.update takes the bare condition, so the prefix that appendWhereClause
		// writes is removed. replace drops every occurrence, not just the first.
		String clause = whereClause.toString().replace(QUERY_CONDITION_PREFIX, "");
		// Only the last ')' is cut. A clause that does not end in ')' is passed on unchanged.
		if ( clause.endsWith(")") ){
			clause = clause.substring(0,clause.lastIndexOf(')'));
		}
		SQLiteDatabase db = getDatabase();
		// The condition values bind to the ? marks of the clause in list order.
		db.update(mTableName, valuesToUpdate, clause, conditionValues.toArray(new String[conditionValues.size()]));
	}

	/**
	 * Delete this resultset, unfortunetly, this is a painful operation,
	 * because we need to explode the query into a single delete!
	 * Sorry :(
	 * @throws OrMapperException 
	 */
	public void delete() throws OrMapperException {
		// delete keeps the full clause, prefix included, because it sends a complete "DELETE FROM
		// <table> ..." statement to execSQL.
		StringBuffer whereClause = new StringBuffer(DELETE_STMT_PREFIX);
		whereClause.append(mTableName).append(" ");
		List<String> conditionValues = new ArrayList<String>();
		appendWhereClause(whereClause, conditionValues);
		SQLiteDatabase db = getDatabase();
		db.execSQL(whereClause.toString(), conditionValues.toArray());
	}

	public void insert(ContentValues valuesToInsert) throws OrMapperException {
		SQLiteDatabase db = getDatabase();
		db.insert(mTableName, null, valuesToInsert);
	}

}
