package com.ixnovio;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
