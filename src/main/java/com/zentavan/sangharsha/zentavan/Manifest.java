/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.zentavan.sangharsha.zentavan;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zentavan.sangharsha.zentavan.permission.C2D_MESSAGE";
    }
}
