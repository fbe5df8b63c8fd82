package com.mivorio.dev455392.app972920;

/**
 * The custom views' attribute arrays.
 */
final class ViewAttrs {
    static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
