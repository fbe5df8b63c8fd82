/*
 * An ImageView that takes a tint color list from XML or from setTint and applies it as a color
 * filter that matches the view's current drawable state. drawableStateChanged reapplies the filter
 * whenever the state changes and the list is stateful, so states such as pressed or selected each
 * get their own color.
 */
package com.mivorio.dev455392.app972920;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its color with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // 0 is the fallback when no state in the list matches; under SRC_IN that makes the
            // image fully transparent.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }
    
    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // A color resource that cannot be found is ignored, and the view stays untinted.
        try {
            if (context != null) {
                TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                int tintListId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                
                // A resource id is resolved through AppCompatResources so that themed color lists
                // load on older API levels; otherwise an inline color is read, which can be null.
                tintList = tintListId != 0 ? AppCompatResources.getColorStateList(context, tintListId) : typedArray.getColorStateList(R.styleable.TintableImageView_tint);
                
                typedArray.recycle();

                applyTint();
            } 
        } catch (Resources.NotFoundException nfe) {
            // squelch
        }
    }

    public final void setTint(ColorStateList list, PorterDuff.Mode mode) {
        tintList = list;
        tintMode = mode;
        if (tintList != null) {
            // Installs the same filter that applyTint would; a null list clears the filter
            // instead.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else
            super.clearColorFilter();
    }
    
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A non-stateful list resolves to a single color that is already applied, so only stateful
        // lists need reapplying.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
