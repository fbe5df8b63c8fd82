package com.mivorio.dev455392.app972920;

/**
 * Build constants (the Android Gradle build generates this class; the Maven build makes the
 * debug build).
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;

    private BuildConfig() {
    }
}
