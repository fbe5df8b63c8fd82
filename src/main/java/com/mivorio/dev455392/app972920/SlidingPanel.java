/*
 * A LinearLayout that reads a slide duration from its XML attributes, loads a fade animation, and
 * keeps a listener that hides the panel once an animation ends. The nested SavedState carries the
 * panel's visibility through a Parcel along with the base view state.
 */
package com.mivorio.dev455392.app972920;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	
	private int duration = 300;
	private boolean animating = false;
	
	private Animation fadeAnimation = null;


	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray typedArray =
			context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        
		// Falls back to 300 when the attribute is absent, which matches the field's initial value.
		duration = typedArray.getInt(R.styleable.SlidingPanel_slideDuration, 300);
		
        // The TypedArray must be recycled after the last read, so every attribute has to be read
        // above this line.
        typedArray.recycle();
        
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        
	}

	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE rather than INVISIBLE, so the panel stops taking layout space once the
			// animation finishes.
			setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	};
	
	static class SavedState extends BaseSavedState {
		int visibility;
		
		private SavedState(Parcel in) {
		    super(in);
		    // Reads in the same order writeToParcel writes: base state first, then the visibility
		    // int.
		    visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
		    super.writeToParcel(out, flags);
		    out.writeInt(visibility);
		}

		public static final Parcelable.Creator<SavedState> CREATOR
		        = new Parcelable.Creator<SavedState>() {
		    @Override
		    public SavedState createFromParcel(Parcel in) {
		        return new SavedState(in);
		    }

		    @Override
		    public SavedState[] newArray(int size) {
		        return new SavedState[size];
		    }
		};
	}

}
