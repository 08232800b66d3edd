/*
 * Marks a class with a DatabaseManager.DatabaseType, kept at runtime so reflection can read it.
 */
package com.garsavex.database.annotations;

import com.garsavex.database.DatabaseManager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Database {
    /**
     * No default is declared, so each use must name a type.
     */
    DatabaseManager.DatabaseType value();
}
