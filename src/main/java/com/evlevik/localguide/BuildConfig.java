package com.evlevik.localguide;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
