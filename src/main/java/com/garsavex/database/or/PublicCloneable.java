package com.garsavex.database.or;

/** This class is used to perform public clone operations
 */
public interface PublicCloneable extends Cloneable
{
	   /**
	    * @return a clone of this object.
	    */
	   Object clone()
	      throws CloneNotSupportedException;
}
