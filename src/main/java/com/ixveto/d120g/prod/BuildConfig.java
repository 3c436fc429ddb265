package com.ixveto.d120g.prod;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
