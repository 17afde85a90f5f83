package com.zp.games.lettersplash;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
