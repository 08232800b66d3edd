package com.garsavex.database.or;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Implementation of an order by clause.
 */
public class OrderByFields
	implements Serializable
{
	public String toString()
	{
		// An empty result lets callers append the clause unconditionally.
		if (this.isEmpty())
			return "";

		// add("name").add("date", DESCENDING) yields " ORDER BY name , date DESC"; ascending
		// leaves a trailing space.
		StringBuffer result = new StringBuffer(SQL_PREFIX);
		Iterator<String[]> iter = mSortFields.iterator();
		while (iter.hasNext()) {
			String[] orderByField = iter.next();
			result.append(orderByField[0]).append(' ').append(orderByField[1]);
			if (iter.hasNext())
				result.append(SQL_DELIMITER);
		}
		return result.toString();
	}
	
	/** Direction mode: ascending (default) or descending.
	 */
	public enum Direction
	{
		/**
		 * Empty because ascending is the SQL default.
		 */
		ASCENDING(""),
		DESCENDING("DESC");
		
		// State members
		private String sql = null;
		
		Direction(String staticSql)
		{
			this.sql = staticSql;
		}
	};

	/** Serial ID */
	private static final long serialVersionUID = 4369116183402120136L;

	/** Static SQL; appended to the start of the order by clause */
	static private final String SQL_PREFIX = " ORDER BY ";
	
	/** Static SQL; delimiter for enumeration */
	static private final String SQL_DELIMITER = ", ";
	
	private List<String[]> mSortFields = new ArrayList<String[]>();
	
	/** Add a new field to sort by in ascending order.
	 * @param name name of the field
	 * @return This order by fields object to make simple appends.
	 */
	public OrderByFields
	add(String name)
	{
		return this.add(name, OrderByFields.Direction.ASCENDING);
	}

	/** Add a new field to sort by in the given direction.
	 * @param name name of the field
	 * @param direction direction of the sort order
	 * @return This order by fields object to make simple appends.
	 */
	public OrderByFields
	add(String name, Direction direction)
	{
		String[] sortField = new String[]{ name, direction.sql };
		mSortFields.add( sortField );
		return this;
	}

	/** Add all fields of another order by to this one.
	 * @param orderByFields new fields to order by
	 * @return This order by fields object to make simple appends.
	 */
	public OrderByFields
	addAll(OrderByFields orderByFields)
	{
		// Copies references to the pair arrays; neither side changes them after add.
		mSortFields.addAll(orderByFields.mSortFields);
		return this;
	}
	
	/** If this object contains no ordering attributes.
	 */
	public boolean
	isEmpty()
	{
	    return mSortFields.isEmpty();
	}
}
