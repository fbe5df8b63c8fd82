package com.mivorio.dev455392.app972920;

/**
 * Where on a page an ad is placed.
 */
public final class AdConfig {
    public enum Placement {
        /** The page's content ad container. */
        CONTENT
    }

    private AdConfig() {
    }
}
