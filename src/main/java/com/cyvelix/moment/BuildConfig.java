package com.cyvelix.moment;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
