/*
 * A LinearLayout that, on its first draw on a hardware-accelerated canvas, stores the canvas's
 * maximum bitmap width and height in the static TextureLimits fields. It then turns its own
 * drawing off, so later draws skip onDraw.
 */
package com.mivorio.dev455392.app972920;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    private void init() {
        // ViewGroups skip onDraw by default; clearing the flag makes onDraw run so the limits can
        // be read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The canvas calls used below need API 14. On older devices, or on a software canvas,
        // TextureLimits is left as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }

        // The limits only need to be read once; skip further draws
        setWillNotDraw(true);
    }
}
