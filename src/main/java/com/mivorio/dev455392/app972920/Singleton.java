package com.mivorio.dev455392.app972920;

public final class Singleton {
    /**
     * The private constructor leaves InstanceHolder.INSTANCE as the only instance.
     */
    private Singleton() {
    }

    // Holds the single instance, created when this holder class is first used
    static final class InstanceHolder {
        public static final Singleton INSTANCE = new Singleton();
    }
}
