package com.mivorio.dev455392.app972920;

/**
 * The largest bitmap size the hardware canvas takes, read by MaxTextureSizeLinearLayout.
 */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;
}
