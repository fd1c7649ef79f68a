/*
 * Holds the app's custom push-message permission name as a string constant.
 */
package com.wk.mobilesign;

public final class Manifest {

    public static final class permission {
        /**
         * com.wk.mobilesign.permission.JPUSH_MESSAGE
         */
        public static final String JPUSH_MESSAGE = "com.wk.mobilesign.permission.JPUSH_MESSAGE";
    }
}
