package com.cynonex.wave;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
