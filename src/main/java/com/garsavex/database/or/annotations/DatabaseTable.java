package com.garsavex.database.or.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to mark your class as an OR Mapped
 * database table.  This tells the OR mapper that these
 * decorated class objects are representaions of database
 * rows.
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface DatabaseTable {
	/** 
	 * The table to map this VO against
	 * @return the table name
	 */
	public String value();
	
}
