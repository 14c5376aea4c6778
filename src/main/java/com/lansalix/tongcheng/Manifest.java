/*
 * Declares the app's custom JPush message permission name as a constant.
 */
package com.lansalix.tongcheng;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.lansalix.tongcheng.permission.JPUSH_MESSAGE";
    }
}
