/*
 * Holds the app's custom permission name as a constant for code to reference.
 */
package com.valsania.free_security;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.valsania.free_security.permission.C2D_MESSAGE";
    }
}
