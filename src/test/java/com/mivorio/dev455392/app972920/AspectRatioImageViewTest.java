/*
 * The view is built from an attribute set with both ratio modes and given a 200 by 100 drawable.
 * It is then measured as a vertical list row would be. The test checks that the fixed width wins
 * and the height follows the drawable's ratio.
 */
package com.mivorio.dev455392.app972920;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The image view that takes its drawable's aspect ratio.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void withBothRatiosTheImageFitsTheWidthOfAVerticalList() {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, "width|height").build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        // A vertical list (RecyclerView) measures a wrap_content row with an unspecified height of 0
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        // The height comes from the exact width and the drawable's 2:1 ratio: 300 * 100 / 200 =
        // 150, not the 0 of the unspecified spec.
        assertEquals(150, view.getMeasuredHeight());
    }
}
