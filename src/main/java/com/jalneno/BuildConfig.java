package com.jalneno;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
