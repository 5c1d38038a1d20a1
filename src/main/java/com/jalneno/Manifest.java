package com.jalneno;

/**
 * Holds the permission name as a constant, scoped under the com.jalneno package prefix.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.jalneno.permission.C2D_MESSAGE";
    }
}
