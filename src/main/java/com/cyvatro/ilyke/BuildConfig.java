package com.cyvatro.ilyke;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
