/*
 * Holds one permission name constant, scoped under the app's package name.
 */
package com.weltelio.wenshingring;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.weltelio.wenshingring.permission.C2D_MESSAGE";
    }
}
