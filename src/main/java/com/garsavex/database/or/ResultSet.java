package com.garsavex.database.or;

import android.content.ContentValues;

import java.io.Serializable;
import java.util.List;

/**
 * This interface abstracts a result set, which is like a cursor
 * over a database.  In other words you can search a ResultSet
 * to get more narrow ResultSets, or you can retreive an actual
 * <object> that is backed be a database (by generating an in memory POJO).
 * 
 * Major warning:  This implementation NEEDS to close the database...
 * 
 * If you create a ResultSet, it is your responsibility to close the 
 * ResultSet when you are done with it.  WARNING: not closing the 
 * ResultSet and/or creating a huge one could result in a resource
 * leak, so be careful!
 *
 */
public interface ResultSet <T> extends Iterable<T>, List<T>, Serializable
{




	/**
	 * Search the table that this resultset wraps and return a narrower one!
	 * The conditions are a list of the SelectionArguments objects that all
	 * of which will be AND'ed together, in fact the OR mapper by default will
	 * use the where column/values to search by.  If you want to or some results
	 * together, then you will need to handle the query yourself.
	 * 
	 * @param conditions - a grouped OR condition
	 * 
	 * @return - The narrowed down result set
	 */
	public abstract ResultSet<T> search(SelectionArguments conditions)
			throws OrMapperException;

	/**
	 * Search the table that this resultset wraps and return a narrower one!
	 * The conditions are a list of the SelectionArguments objects that all
	 * of which will be AND'ed together, in fact the OR mapper will use the
	 * member fields set on the instance passed in.  So if you set id=3 and name='joe'
	 * then you will be creating a new result set where id='3' AND name='joe'
	 * 
	 * this will return a new resultset
	 * 
	 * @param example - the example instance to use
	 * 
	 * 
	 * @return - a new resultset narrower than this one!
	 */
	public abstract ResultSet<T> search(T example) throws OrMapperException;

	/**
	 * Retrieve all the rows of this result set as a list.  Be careful to
	 * watch your memory use when using this method.
	 * 
	 * @return - The rows of this result set as a list of T.
	 */
	public abstract List<T> retrieveAll() throws OrMapperException;

	/**
	 * Get the first result set, (you might use this if you search for 1 thing!
	 * It should be safe to use this as long as you make sure to set the query
	 * to limit 1...
	 * 
	 * @return always the first value in the list, null otherwise...
	 */
	public abstract T first() throws OrMapperException;

	/**
	 * Search the table that this resultset wraps and return a narrower one!
	 * The conditions are a list of the SelectionArguments objects that all
	 * of which will be AND'ed together, in fact the OR mapper by default will
	 * use the where column/values to search by.  If you want to or some results
	 * together, then you will need to handle the query yourself.
	 * 
	 * @param conditions
	 *            - a grouped OR condition
	 * 
	 * @param limit
	 *            - Only return this many rows back!
	 * 
	 * @return - The narrowed down result set
	 */
	public abstract ResultSet<T> search(SelectionArguments conditions, int limit)
			throws OrMapperException;

	/**
	 * Search the table that this resultset wraps and return a narrower one!
	 * The conditions are a list of the SelectionArguments objects that all
	 * of which will be AND'ed together, in fact the OR mapper by default will
	 * use the where column/values to search by.  If you want to or some results
	 * together, then you will need to handle the query yourself.
	 * 
	 * @param conditions
	 *            - a grouped OR condition
	 * 
	 * @param orderBy
	 *            - How to order by.  See {@link OrderByFields}
	 * 
	 * @return - The narrowed down result set
	 */
	public abstract ResultSet<T> search(SelectionArguments conditions,
			OrderByFields orderBy) throws OrMapperException;

	/**
	 * Search the table that this resultset wraps and return a narrower one!
	 * The conditions are a list of the SelectionArguments objects that all
	 * of which will be AND'ed together, in fact the OR mapper by default will
	 * use the where column/values to search by.  If you want to or some results
	 * together, then you will need to handle the query yourself.
	 * 
	 * @param conditions
	 *            - a grouped OR condition
	 * 
	 * @param orderBy
	 *            - How to order by.  See {@link OrderByFields}
	 * @param limit
	 *            - Limit the results to to this many rows.
	 * 
	 * @return - The narrowed down result set
	 */
	public abstract ResultSet<T> search(SelectionArguments conditions,
			OrderByFields orderBy, int limit) throws OrMapperException;

	/**
	 * Search the table that this resultset wraps and return a narrower one!
	 * The conditions are a list of the SelectionArguments objects that all
	 * of which will be AND'ed together, in fact the OR mapper by default will
	 * use the where column/values to search by.  If you want to or some results
	 * together, then you will need to handle the query yourself.
	 * 
	 * @param conditions
	 *            - a grouped OR condition
	 * 
	 * @param orderBy
	 *            - How to order by.  See {@link OrderByFields}
	 * @param groupBy
	 *            - How to GroupBy
	 * @param limit
	 *            - Limit the results to to this many rows.
	 * 
	 * @return - The narrowed down result set
	 */
	public abstract ResultSet<T> search(SelectionArguments conditions,
			OrderByFields orderBy, GroupByFields groupBy, int limit)
			throws OrMapperException;

	/**
	 * Insert is some values into this dataaccess.table.
	 * 
	 * @param valuesToUpdate
	 * @throws OrMapperException
	 */
	public abstract void insert(ContentValues valuesToUpdate)
			throws OrMapperException;

	/**
	 * This allows you to update this result set with the values passed in.
	 * 
	 * @param valuesToUpdate
	 *            - The values to update as a map
	 * @throws OrMapperException
	 */
	public abstract void update(ContentValues valuesToUpdate)
			throws OrMapperException;

	/**
	 * Delete this result set.  WARNING, you cannot 
	 * delete multiple tables with one ResultSet!
	 * 
	 * @throws OrMapperException
	 */
	public abstract void delete() throws OrMapperException;

	/**
	 * Close this result set
	 * and close any/all cursors
	 */
	public abstract void close();

	/**
	 * How many items in this result set?
	 * @return 0 if no items, the size otherwise!
	 */
	public abstract int count();

	//MUTATORS
	public abstract Class<T> getClazz();

	/**
	 * Mutators change the result set they are called on, unlike search, which returns a new,
	 * narrower result set. These take the same OrderByFields and GroupByFields the search
	 * overloads accept, so ordering and grouping can be set after the result set exists.
	 */
	public abstract void setOrderByFields(OrderByFields orderByFields);

	/**
	 * Sets grouping the same way setOrderByFields sets ordering. The widest search overload takes
	 * both, along with a limit.
	 */
	public abstract void setGroupByFields(GroupByFields groupByFields);

	/**
	 * The SelectionArguments in this list are AND'ed together, as the search methods describe, so
	 * OR'ing conditions needs a hand-written query. ResultSetTable.update and delete reuse this
	 * result set's where clause, so the conditions also decide which rows those calls change.
	 */
	public abstract List<SelectionArguments> getSelectionArguments();

	/**
	 * Changes the conditions of this result set itself, whereas search leaves it alone and returns
	 * a new one.
	 */
	public abstract void setSelectionArguments(List<SelectionArguments> paramList);

	/**
	 * We probably don't want to support ??? in the query libraries...
	 * @param placeHolderValues
	 */
	void setBaseQueryPlaceHolderValues(List<String> placeHolderValues);
	/**
	 * Read side of setBaseQueryPlaceHolderValues. The values are plain strings, one per
	 * placeholder.
	 */
	List<String> getBaseQueryPlaceHolderValues();

	/**
	 * Return the ORM mapper that originally created this result set!
	 * @return The mapper that created this result set.
	 */
	OrMapper getOrMapper();

	/**
	 * Check all the annotations for correctness, especially important
	 * when you using a db view/table only.
	 */
	public abstract void checkAnnotations() throws OrMapperException;

	/**
	 * Get the colum names based of the data access you pointed out to
	 * parse.  You might use this to update specific columns, even though
	 * those columns are usually populated by the mapping table.  For example
	 * if you have a resultset that looks up a guide 1::n location mapping
	 * you might want to update specific columns only... so goodluck with that.
	 * 
	 * @return - The column names that this resultset will use.
	 */
	String[] getColumnNames();
	
	
	/**
	 * Note:  Clearning the cache is NOT recommended, only do when you are pretty
	 * sure the underlying data has changed... like a replicatation/server side change.
	 * But note, even with replication you should be able to delete that data.
	 */
	void clearCache();

}
