package com.garsavex.database.or.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention lets getAnnotation read this on classes at run time. It applies to types only.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface DatabaseResultSource {
	/**
	 * The connecting table we should map all 
	 * our primary columns against
	 * @return the type
	 */
	public Class type();
	/**
	 * The primary columns of this object as a string array.
	 * @return the primary columns.
	 */
	public String[] pkColumns();
}
