package com.dallerio.radio70;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /** Duration of the animation. */
    private int animationDuration = 300;
    /**
     * The panel starts closed.
     */
    private boolean isOpen = false;
    private Animation animation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read the animation duration from our custom attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of R.styleable.SlidingPanel; 300 ms applies when
        // it is not set.
        animationDuration = a.getInt(0, 300);
        // Must come after every read from the array.
        a.recycle();
        
        // Load the animation definition.
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
        
        String message = "SlidingPanel construct isOpen: " + isOpen;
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
       
}
