package com.mivorio.dev455392.app972920;

/**
 * The ad network behind an ad helper, as its getType() reports it.
 */
public final class AdKind {
    /** No ad network: the helper shows nothing. */
    public static final int NONE = 0;
    public static final int ADMOB = 1;

    private AdKind() {
    }
}
