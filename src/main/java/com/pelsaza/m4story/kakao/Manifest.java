/*
 * Holds, as a constant, the name of the C2D_MESSAGE permission scoped to this package.
 */
package com.pelsaza.m4story.kakao;

public final class Manifest {
    
    public static final class permission {
        public static final String C2D_MESSAGE="com.pelsaza.m4story.kakao.permission.C2D_MESSAGE";
    }
}
