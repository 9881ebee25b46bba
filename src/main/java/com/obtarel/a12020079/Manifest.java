/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.obtarel.a12020079;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.obtarel.a12020079.permission.C2D_MESSAGE";
    }
}
