package com.talvaren.anprPlatformUS;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
