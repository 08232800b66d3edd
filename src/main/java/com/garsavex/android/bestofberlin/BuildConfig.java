package com.garsavex.android.bestofberlin;

public final class BuildConfig {

    public final static boolean DEBUG = false;

}
