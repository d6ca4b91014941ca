/*
 * A LinearLayout that reads an animation duration from its XML attributes, loads a fade animation
 * and offers a listener that removes the panel from layout when an animation ends. The nested
 * saved-state type carries the panel's visibility through a Parcel, written after the base view
 * state and read back in the same order.
 */
package com.evretec.smoke.detector.sounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Panel layout with a configurable animation duration and a fade animation.
 */
public class SlidingPanel extends LinearLayout {

    /**
     * Fallback value, which the constructor also passes as the default when the animationDuration
     * attribute is absent.
     */
    private int duration = 300;
    private boolean expanded = false;

    // Hides the panel once an animation using this listener has finished.
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation animation) {
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the hidden panel also stops taking layout space.
            SlidingPanel.this.setVisibility(View.GONE);
        }
    };

    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads only the SlidingPanel styleable set; the two zeros mean no default style attribute
        // and no default style resource.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = typedArray.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        // The TypedArray must be recycled once read and not touched afterwards.
        typedArray.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends View.BaseSavedState {
        int visibility;

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Order matters: the visibility int follows the superclass data, and the Parcel
            // constructor reads it back in that same order.
            out.writeInt(visibility);
        }
        public static final Creator < SlidingPanel.SavedState > CREATOR = new Creator() {

            public final Object createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            public final Object[] newArray(int i) {
                return new SavedState[i];
            }

        };

        private SavedState(Parcel parcel) {
            super(parcel);
            visibility = parcel.readInt();
        }
    }
}
