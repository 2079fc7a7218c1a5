/*
 * A LinearLayout that, when inflated from XML, reads its animation duration from the SlidingPanel
 * styleable attributes and loads the fade animation resource. It also declares an animation
 * listener whose callbacks are all empty, and a SavedState that writes and reads a single int
 * panel state through a parcel.
 */
package com.dallerio.radio70;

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

    /** Duration of the animation. */
    private int animationDuration = 300;
    private boolean isOpen = false;
    private Animation animation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read the animation duration from our custom attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 ms applies when the attribute is not set.
        animationDuration = a.getInt(R.styleable.SlidingPanel_panelAnimationDuration, 300);
        // The TypedArray must be recycled once its values are read, and it must not be used after
        // this point.
        a.recycle();
        
        // Load the animation definition.
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }
        
    /**
     * Listens for animation events.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };  
       
    /**
     * Saved state of the sliding panel.
     */
    static class SavedState extends View.BaseSavedState {
        int panelState;

        /**
         * This constructor is private, so instances are rebuilt from a parcel only through
         * CREATOR.
         */
        private SavedState(Parcel source) {
            super(source);
            // Values must be read in the same order writeToParcel writes them: superclass state
            // first, then this int. Any other order would misread the values.
            panelState = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(panelState);
        }

        /**
         * Parcelable requires this static CREATOR field to rebuild SavedState objects and arrays
         * from a parcel.
         */
        public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                public SavedState createFromParcel(Parcel in) {
                    return new SavedState(in);
                }

                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
        };
    }
}
