/*
 * Holds this package's custom permission names as string constants in the nested permission class,
 * so code can refer to them without repeating the text.
 */
package com.ixveto.d120g.prod;

public final class Manifest {
    public static final class permission {
        /**
         * <p>Permission used C2D_MESSAGE
        */
        public static final String C2D_MESSAGE="com.ixveto.d120g.prod.permission.C2D_MESSAGE";
        public static final String prod="getui.permission.GetuiService.com.ixveto.d120g.prod";
    }
}
