package com.telvator.bfglib;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
    public static final boolean mybfglib_DEBUG = Boolean.parseBoolean("true");
}
