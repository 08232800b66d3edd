/*
 * Collects column names for a GROUP BY clause and renders it as the SQL text BaseResultSet appends
 * to its query; add and addAll return this so calls chain, and duplicate names are kept.
 */
package com.garsavex.database.or;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 封装用于检索查询的分组字段名称的列表。
 * @see SelectionArguments 
 * @see OrderByFields 
 */
public class GroupByFields implements Serializable
{
	private static final long serialVersionUID = 1617755745741242465L;
	private static final String SQL_PREFIX = " GROUP BY ";
	private static final String SQL_DELIMITER = ", ";
	/**
	 * Each entry is a one-element array; toString() reads only element 0.
	 */
	private List<String[]> mGroupFields = new ArrayList<String[]>();

	/**
	 * 添加指定的列名。
	 */
	public GroupByFields add(String columnName)
	{
		String[] groupField = new String[] { columnName };
		this.mGroupFields.add(groupField);
		return this;
	}
	
	public GroupByFields addAll(GroupByFields groupByFields)
	{
		// Appends the other instance's entries after this one's, sharing the same array objects.
		this.mGroupFields.addAll(groupByFields.mGroupFields);
		return this;
	}
	
	/**
	 * Check if this instance is 'empty'. Empty means that no valid arguments
	 * were specified.
	 */
	public boolean isEmpty()
	{
		return this.mGroupFields.isEmpty();
	}
	
	/**
	 * 返回SQL GROUP BY子句(参阅java.lang.Object.toString()).
	 */
	@Override
	public String toString()
	{
		String result = "";
		
		// Empty yields "", so nothing is appended; names a and b yield " GROUP BY a, b".
		if( !this.isEmpty() )
		{
			StringBuffer stringBuffer = new StringBuffer( SQL_PREFIX );
			Iterator<String[]> iterator = this.mGroupFields.iterator();

			while( iterator.hasNext() )
			{
				String[] s = iterator.next();
				stringBuffer.append( s[ 0 ] );
				
				if ( iterator.hasNext() )
				{
					stringBuffer.append( SQL_DELIMITER );
				}
			}
			
			result = stringBuffer.toString();
		}
		
		return result;
	}
}
