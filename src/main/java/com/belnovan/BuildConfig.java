package com.belnovan;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
