package com.moe.searchmusic;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
