package com.garsavex.database.or;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** The conditions of a WHERE clause, joined by one Disjunction; a group added to
 * them is one condition in parentheses. Values are bound, never written into the SQL.
 */
public class SelectionArguments
	implements Serializable
{
	/** Comparison of a column with its value.
	 */
	public enum Operator
	{
		EQUALS(" = ?"),
		NOT_EQUALS(" <> ?"),
		GREATER(" > ?"),
		SMALLER(" < ?"),
		EQUALS_OR_GREATER(" >= ?"),
		EQUALS_OR_SMALLER(" <= ?"),
		LIKE(" LIKE ?"),
		/** The value is a Collection; each element is bound. */
		IN(" IN "),
		/** The value is not bound. */
		IS_NULL(" IS NULL"),
		IS_NOT_NULL(" IS NOT NULL");

		// State members
		private String sql = null;

		Operator(String staticSql)
		{
			this.sql = staticSql;
		}
	};

	/** Serial ID */
	private static final long serialVersionUID = -2793021455238125174L;

	private Disjunction mDisjunction = Disjunction.AND;

	/** Each entry is a Condition or a SelectionArguments group. */
	private List<Serializable> mConditions = new ArrayList<Serializable>();

	public SelectionArguments()
	{
	}

	public SelectionArguments(Disjunction disjunction)
	{
		mDisjunction = disjunction;
	}

	/** A deep copy: adding to the copy leaves the original and its groups as they are.
	 */
	public SelectionArguments(SelectionArguments copy)
	{
		mDisjunction = copy.mDisjunction;
		for (Serializable condition : copy.mConditions) {
			if (condition instanceof SelectionArguments)
				mConditions.add(new SelectionArguments((SelectionArguments)condition));
			else
				mConditions.add(condition);
		}
	}

	/** Add the condition column = value; a null value gives column IS NULL.
	 * @return This object to make simple appends.
	 */
	public SelectionArguments
	add(String column, Object value)
	{
		return this.add(column, value, Operator.EQUALS);
	}

	/** Add the condition column operator value.
	 * @return This object to make simple appends.
	 */
	public SelectionArguments
	add(String column, Object value, Operator operator)
	{
		mConditions.add(new Condition(column, value, operator));
		return this;
	}

	/** Add a group of conditions, rendered in parentheses.
	 * @return This object to make simple appends.
	 */
	public SelectionArguments
	add(SelectionArguments group)
	{
		mConditions.add(group);
		return this;
	}

	public boolean
	isEmpty()
	{
		return mConditions.isEmpty();
	}

	/** Renders the bare condition, without WHERE, e.g. "a = ? AND (b LIKE ? OR c IS NULL)",
	 * and appends the values to bind, in the order of the '?', to bindValues.
	 */
	public String
	toString(List<String> bindValues)
	{
		StringBuffer result = new StringBuffer();
		Iterator<Serializable> iter = mConditions.iterator();
		while (iter.hasNext()) {
			Serializable entry = iter.next();
			if (entry instanceof SelectionArguments)
				result.append('(').append(((SelectionArguments)entry).toString(bindValues)).append(')');
			else
				((Condition)entry).append(result, bindValues);
			if (iter.hasNext())
				result.append(mDisjunction.getSql());
		}
		return result.toString();
	}

	/** One column compared with one value.
	 */
	private static class Condition
		implements Serializable
	{
		private static final long serialVersionUID = 6403364458741003914L;

		private String mColumn;
		private Object mValue;
		private Operator mOperator;

		Condition(String column, Object value, Operator operator)
		{
			mColumn = column;
			mValue = value;
			mOperator = operator;
		}

		void append(StringBuffer sql, List<String> bindValues)
		{
			sql.append(mColumn);
			if (mOperator == Operator.EQUALS && mValue == null) {
				// rawQuery rejects null bind values, and "= NULL" never matches
				sql.append(Operator.IS_NULL.sql);
			}
			else if (mOperator == Operator.IN) {
				sql.append(mOperator.sql).append('(');
				Iterator<?> iter = ((Collection<?>)mValue).iterator();
				while (iter.hasNext()) {
					sql.append('?');
					bindValues.add(String.valueOf(iter.next()));
					if (iter.hasNext())
						sql.append(',');
				}
				sql.append(')');
			}
			else {
				sql.append(mOperator.sql);
				if (mOperator != Operator.IS_NULL && mOperator != Operator.IS_NOT_NULL)
					bindValues.add(String.valueOf(mValue));
			}
		}
	}
}
