package com.lansalix.tongcheng;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
