/*
 * Defers building a ResultSet for a relationship until it is first used. The constructor only
 * stores the mapper, the relationship description, a map of the owning object's values and the
 * target class. The first forwarded call runs createRelated through getActual and caches the
 * result in mActual. createRelated asks the mapper for a result set of the target class, filters
 * it by the relationship's foreign keys and orders it by the relationship's order-by columns.
 * Almost every ResultSet and List method is forwarded, and those that cannot throw
 * OrMapperException wrap it in OrMapperError. mActual is transient, so a deserialized proxy
 * rebuilds it on next use.
 */
package com.garsavex.database.or;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/** Proxy class for lazy creation of ResultSets. The actual result set is
 * created from the given relationship on first access.
 * 
 * @param <T> type of the result set result objects.
 */
final public class LazyResultSetProxy<T>
	implements ResultSet<T>, PublicCloneable
{
	// Serial constants
	private static final long serialVersionUID = -7031552801858769612L;

	// Transient state members
	private transient ResultSet<T> mActual = null;
	
	// Simple state members
	private OrMapper mOrMapper = null;
	/**
	 * Model class of the related objects. It is handed to OrMapper.getResultSet when the real
	 * result set is built and is returned unchanged by getClazz.
	 */
	private Class<T> mClazz = null;
	
	// Complex state members;
	private ReflectedRelationship mReflectedRelationship;
	/**
	 * Values of the owning object, keyed by local column name; createRelated reads the entries
	 * named by non-constant foreign keys. Only the reference is kept, so changes made to the map
	 * before first access show up in the filter.
	 */
	private Map<String, Object> mValues;
	
	/**
	 * Only stores its arguments; no query is built or run until the first forwarded call.
	 */
	protected
	LazyResultSetProxy(
		OrMapper orMapper,
		ReflectedRelationship reflectedRelationship,
		Map<String, Object> values,
		Class<T> clazz
	)
		throws OrMapperException
	{
		mClazz = clazz;
		mOrMapper = orMapper;
		mReflectedRelationship = reflectedRelationship;
		mValues = values;
	}
	
	/**
	 * @see PublicCloneable
	 */
	@SuppressWarnings("unchecked")
	public Object clone() throws CloneNotSupportedException
	{
		try {
			// The copy gets the same mapper, relationship, values map and class but not mActual.
			// It therefore builds its own result set on first use, even if this proxy has already
			// built one.
			return new LazyResultSetProxy(
					mOrMapper, mReflectedRelationship, mValues, mClazz);
		}
		catch (OrMapperException e) {
			// The constructor declares OrMapperException, but clone may only throw
			// CloneNotSupportedException, so the failure is rethrown as the unchecked error.
			throw new OrMapperError("Could not create the clone", e);
		}
	}
	
	
	private
	final ResultSet<T> getActual()
		throws OrMapperException
	{
        // If createRelated throws, mActual stays null and the next call tries again.
        if (mActual == null)
	        mActual = createRelated();
	    return mActual;
	}
	
	private
	final ResultSet<T> createRelated()
		throws OrMapperException
	{
	    // Create the actual object
	    ResultSet<T> related = mOrMapper.getResultSet(mClazz);

	    // Build selection arguments
	    String[][] foreignKeys = mReflectedRelationship.getForeignKeys();
	    // Builds one selection argument per foreign key pair, each matching a column of the
	    // related side (the foreign name) against a value taken from the owning side.
	    SelectionArguments args = new SelectionArguments();
	    for (String[] foreignKey : foreignKeys) {
	    	String localName = foreignKey[ReflectedRelationship.FOREIGNKEYS_LOCAL_NAME_IDX];
	    	
	    	// Prepare constant value
	    	if (localName.startsWith("VALUEOF{") &&
	    		localName.endsWith("}"))
	    	{
	    		// Constant marker: the text between the braces is used as the literal value. For
	    		// example "VALUEOF{open}" loses its 8-character prefix to give "open}", then its
	    		// last character to give "open".
	    		String value = localName.substring( "VALUEOF{".length() );
	    		value = value.substring( 0, value.length() - "}".length() );
		        args.add( foreignKey[ReflectedRelationship.FOREIGNKEYS_FOREIGN_NAME_IDX], value );
	    	}
	    	else {
		        // Ordinary key: the value is looked up in mValues under the local name. A missing
		        // key gives null, which is passed on as it is.
		        args.add(
		        	foreignKey[ReflectedRelationship.FOREIGNKEYS_FOREIGN_NAME_IDX],
			        mValues.get( foreignKey[ReflectedRelationship.FOREIGNKEYS_LOCAL_NAME_IDX] ));
	    	}
	    }
	    
	    // Build order by
	    OrderByFields order = new OrderByFields();
	    // Each row holds a column name at ORDERBY_FIELD_NAME_IDX and a direction name at
	    // ORDERBY_DIRECTION_IDX.
	    String[][] orderByFields = mReflectedRelationship.getOrderBy();
	    // Direction.valueOf needs an exact constant name, ASCENDING or DESCENDING. Any other name
	    // throws IllegalArgumentException, which is unchecked and passes through getActual
	    // unwrapped.
	    for (String[] field : orderByFields)
	    	order.add(
	    		field[ReflectedRelationship.ORDERBY_FIELD_NAME_IDX],
	    		OrderByFields.Direction.valueOf(field[ReflectedRelationship.ORDERBY_DIRECTION_IDX]));
	    
	    // Move the values to the actual object
	    ArrayList <SelectionArguments> selectionArguments = new ArrayList<SelectionArguments>();
	    // The foreign-key filter becomes the single entry of the list given to the new result set.
	    selectionArguments.add(args);
	    related.setSelectionArguments(selectionArguments);
	    related.setOrderByFields(order);

	    return related;
	}
	
	
	
	/**
	 * Other methods. All methods are simply forwarded to the actual lazy
	 * instantiated result set.
	 */
	public final ResultSet<T>
	search(SelectionArguments selectionArguments)
		throws OrMapperException
	{
		// Forces creation first, so the relationship's filter and order are already set on the
		// real result set when search runs there.
		return this.getActual().search(selectionArguments);
	}
	
	public final ResultSet<T>
	search(SelectionArguments selectionArguments, OrderByFields orderBy)
		throws OrMapperException
	{
		return this.getActual().search(selectionArguments, orderBy);
	}
	
	/**
	 * Synchronized on the proxy, unlike the other forwarders; getActual itself holds no lock.
	 */
	public final synchronized List<T>
	retrieveAll()
		throws com.garsavex.database.or.OrMapperException
	{
		return this.getActual().retrieveAll();
	}
	
	public final Iterator<T>
	iterator()
	{
		// Iterator cannot declare the checked OrMapperException, so a failure to build the real
		// result set is rethrown as OrMapperError. Every forwarder below that calls getActual
		// without a throws clause wraps failures the same way.
		try {
			return this.getActual().iterator();
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public final void
	checkAnnotations()
		throws com.garsavex.database.or.OrMapperException
	{
		this.getActual().checkAnnotations();
	}
	
	public String[]
	getColumnNames()
	{
		try {
			return this.getActual().getColumnNames();
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public final int
	count()
	{
		try {
			return this.getActual().count();
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	/**
	 * Closes only a result set that already exists; closing an unused proxy builds nothing.
	 */
	public final void
	close()
	{
		if (mActual != null)
			mActual.close();
	}

	public final Class<T>
	getClazz()
	{
		return mClazz;
	}

	/**
	 * Before the first access this call is dropped, and createRelated later installs the
	 * foreign-key filter instead. After the first access the list goes to the real result set.
	 */
	public final void
	setSelectionArguments(List<SelectionArguments> selectionArguments)
	{
		if (mActual != null)
			mActual.setSelectionArguments(selectionArguments);
	}
	
	public final void
	setOrderByFields(OrderByFields orderByFields)
	{
		try {
			// Forces creation first, so createRelated sets the relationship's order and this
			// call's order is passed on after it.
			this.getActual().setOrderByFields(orderByFields);
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public void setGroupByFields(GroupByFields groupByFields) {
		try {
			this.getActual().setGroupByFields(groupByFields);
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}
	
	public final OrMapper
	getOrMapper()
	{
		return mOrMapper;
	}

	public void add(int location, T object) {
		try {
			// List operations act on the real result set, building it first if needed.
			this.getActual().add(location, object);
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public boolean add(T object) {
		try {
			return this.getActual().add(object);
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public boolean addAll(int location, Collection<? extends T> collection) {
		try {
			return this.getActual().addAll(location, collection);
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public boolean addAll(Collection<? extends T> collection) {
		try {
			return this.getActual().addAll(collection);
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public void clear() {
		try {
			this.getActual().clear();
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public boolean contains(Object object) {
		try {
			return this.getActual().contains(object);
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public boolean containsAll(Collection<?> collection) {
		try {
			return this.getActual().containsAll(collection);
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public T get(int location) {
		try {
			return this.getActual().get(location);
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public int indexOf(Object object) {
		try {
			return this.getActual().indexOf(object);
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public boolean isEmpty() {
		try {
			return this.getActual().isEmpty();
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public int lastIndexOf(Object object) {
		try {
			return this.getActual().lastIndexOf(object);
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public ListIterator<T> listIterator() {
		try {
			return this.getActual().listIterator();
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public ListIterator<T> listIterator(int location) {
		try {
			return this.getActual().listIterator(location);
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public T remove(int location) {
		try {
			return this.getActual().remove(location);
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public boolean remove(Object object) {
		try {
			return this.getActual().remove(object);
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public boolean removeAll(Collection<?> collection) {
		try {
			return this.getActual().removeAll(collection);
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public boolean retainAll(Collection<?> collection) {
		try {
			return this.getActual().retainAll(collection);
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public T set(int location, T object) {
		try {
			return this.getActual().set(location, object);
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public int size() {
		try {
			return this.getActual().size();
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public List<T> subList(int start, int end) {
		try {
			return this.getActual().subList(start, end);
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public Object[] toArray() {
		try {
			return this.getActual().toArray();
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	public <E> E[] toArray(E[] array) {
		try {
			return this.getActual().toArray(array);
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	@Override
	public void update(ContentValues valuesToUpdate) throws OrMapperException {
		// Methods that declare OrMapperException, like this one, let a creation failure propagate
		// unwrapped.
		this.getActual().update( valuesToUpdate );
	}

	@Override
	public ResultSet<T> search(T modelObject) throws OrMapperException {
		return this.getActual().search( modelObject );
	}

	@Override
	public ResultSet<T> search(SelectionArguments selectionArguments,
			int maximumNumberOfObjects) throws OrMapperException {
		return this.getActual().search( selectionArguments, maximumNumberOfObjects );
	}

	public ResultSet<T> search(SelectionArguments selectionArguments,
			OrderByFields orderBy, int maximumNumberOfObjects)
			throws OrMapperException {
		return this.getActual().search(
			selectionArguments, orderBy, maximumNumberOfObjects );
	}

	@Override
	public ResultSet<T> search(SelectionArguments selectionArguments,
			OrderByFields orderBy, GroupByFields groupBy,
			int maximumNumberOfObjects) throws OrMapperException {
		return this.getActual().search(
			selectionArguments, orderBy, groupBy, maximumNumberOfObjects);
	}
	
	@Override
	public void insert(ContentValues valuesToInsert) throws OrMapperException {
		this.getActual().insert(valuesToInsert);
	}

	@Override
	public List<SelectionArguments> getSelectionArguments() {
		try {
			return this.getActual().getSelectionArguments();
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	@Override
	public void clearCache() {
		try {
			this.getActual().clearCache();
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	@Override
	public T first() throws OrMapperException {
		return this.getActual().first();
	}

	@Override
	public void delete() throws OrMapperException {
		this.getActual().delete();
	}

	@Override
	public List<String> getBaseQueryPlaceHolderValues()
	{
		try {
			return this.getActual().getBaseQueryPlaceHolderValues();
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}

	@Override
	public void setBaseQueryPlaceHolderValues(List<String> baseQueryBindValues)
	{
		try {
			this.getActual().setBaseQueryPlaceHolderValues(baseQueryBindValues);
		}
		catch (OrMapperException e) {
			throw new OrMapperError("Creation of actual object failed", e);
		}
	}
}
