package com.garsavex.database.or;

import com.garsavex.database.or.annotations.Relationship;

import java.io.Serializable;
import java.lang.reflect.Method;

/** The relationship annotation of a particular result set is reflected in
 * this class.
 * 
 * @see com.garsavex.database.or.annotations.Relationship
 */
public
class ReflectedRelationship
	implements Serializable
{
	// Serialization ID
	private static final long serialVersionUID = -731545712546532204L;

	// Indices in various accessor arrays
	public static final int FOREIGNKEYS_LOCAL_NAME_IDX = 0;
	/**
	 * Column positions in each two-element row of mForeignKeys and mOrderBy; they must match the
	 * order the constructor fills.
	 */
	public static final int FOREIGNKEYS_FOREIGN_NAME_IDX = 1;
	public static final int ORDERBY_FIELD_NAME_IDX = 0;
	public static final int ORDERBY_DIRECTION_IDX = 1;
	
	// Complex members
	private transient Method mSetter;
	/**
	 * Transient, so the setter and foreign class are null after deserialization, while the string
	 * arrays survive.
	 */
	private transient Class mForeignClass;
	private String[][] mOrderBy;
	private String[][] mForeignKeys;
	
	/** Copies the foreign class, the order by columns with their directions
	 * and the local - foreign key pairs out of the annotation.
	 * 
	 * @param relationship the relationship annotation to reflect
	 * @param setter setter for the foreign collection.
	 */
	public ReflectedRelationship(Relationship relationship,
			Method setter)
	{
		mSetter = setter;
		mForeignClass = relationship.foreign();
		mOrderBy = new String[relationship.orderBy().length][2];
		for(int i=0;i<relationship.orderBy().length;i++) {
			mOrderBy[i][0] = relationship.orderBy()[i].column();
			// Stores the enum constant name, which LazyResultSetProxy parses with
			// Direction.valueOf, so the names must match.
			mOrderBy[i][1] = relationship.orderBy()[i].direction().name();
		}
		mForeignKeys = new String[relationship.foreignKeys().length][2];
		for(int i=0;i<relationship.foreignKeys().length;i++) {
			// A local name may be VALUEOF{...} to bind a constant value.
			mForeignKeys[i][0] = relationship.foreignKeys()[i].localName();
			mForeignKeys[i][1] = relationship.foreignKeys()[i].foreignName();
		}
	}

	/**
	 * Returns the internal array, not a copy.
	 */
	protected String[][] getForeignKeys() {
		return mForeignKeys;
	}

	protected void setForeignKeys(String[][] mForeignKeys) {
		this.mForeignKeys = mForeignKeys;
	}

	protected Method getSetter() {
		return mSetter;
	}

	protected void setSetter(Method mSetter) {
		this.mSetter = mSetter;
	}

	protected String[][] getOrderBy() {
		return mOrderBy;
	}

	protected void setOrderBy(String[][] mOrderBy) {
		this.mOrderBy = mOrderBy;
	}

	protected Class getForeignClass() {
		return mForeignClass;
	}

	protected void setForeignClass(Class mForeignClass) {
		this.mForeignClass = mForeignClass;
	}
}
