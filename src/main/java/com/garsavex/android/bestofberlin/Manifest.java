/*
 * Declares the app's C2D_MESSAGE permission name as a string constant that code can reference.
 */
package com.garsavex.android.bestofberlin;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.garsavex.permission.C2D_MESSAGE";
    }
}
