package com.pelmerel.km;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
