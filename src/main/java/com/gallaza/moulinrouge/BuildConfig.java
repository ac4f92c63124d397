package com.gallaza.moulinrouge;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
