package com.soltavan.ssbuploader;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
