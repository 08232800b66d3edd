package com.garsavex.database.or.annotations;

import com.garsavex.database.or.OrderByFields;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention lets reflection read this on fields or methods.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Relationship {


	// Prefix and suffix are a pair that frame a value as VALUEOF{...}.
	public static final String CONSTANT_VALUE_PREFIX = "VALUEOF{";
	public static final String CONSTANT_VALUE_SUFFIX = "}";
	/**
	 * The tyep of relation ship this is, see RelationshipType
	 * @return one of the relationship types
	 */
	public RelationShipType type();
	/**
	 * The VO class that this should be bound to.
	 * @return the foreign class id
	 */
	public Class foreign();
	/**
	 * A collection of foreign keys to map this by,
	 * These are the column names that the two tables should
	 * use to join against: the local column name and the
	 * matching column name in the foreign table.
	 * 
	 * @return the foreign keys of this relationship
	 */
	public ForeignKey[] foreignKeys();
	
	// orderBy and foreignKeys have no default, so every use must supply them, even as an empty {}.
	public Order[] orderBy();

	// Each pair gives the column on this side and the column it matches in the foreign class's
	// table.
	public @interface ForeignKey{
		public String localName();
		public String foreignName();
	}
	
	// One ordering term: a column and its direction.
	public @interface Order{
		public String column();
		public OrderByFields.Direction direction();
	}
	
	public enum RelationShipType {
		/**
		 * A paren has one-to-many children.
		 * When saving this association, it assumed that the
		 * Child has:
		 * 
		 * a ColumnName name, and
		 * a ForeignColumnName
		 * 
		 * and that during the save, the Parent ColumnName will
		 * be inserted into the children ForeignColumnName
		 * using the children ColumnName as a match
		 * 
		 */
		ONE_TO_MANY,
		/**
		 * This should be used for one to one relationships where
		 * there is cardinality of 1::1, for example a Billing object
		 * may HAS_ONE Account object, etc.
		 * 
		 */
		HAS_ONE,
		/**
		 * This represents a many-to-one association. 
		 * For example, a Parent object  BELONGS_TO Child
		 * objects, which means that Parents have a "ColumnNames" 
		 * that match up to a "ForeignColumnName" on the the Child's table.
		 * During a save for this type, the ColumnNames will be copied from the parents
		 * into the children's table and used in the JOIN.
		 */
		BELONGS_TO,
		/**
		 * This is a many to many join!
		 */
		MANY_TO_MANY,
	}
	
}
