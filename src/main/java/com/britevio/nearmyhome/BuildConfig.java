package com.britevio.nearmyhome;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
