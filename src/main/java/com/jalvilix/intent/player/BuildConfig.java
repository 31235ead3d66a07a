package com.jalvilix.intent.player;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
