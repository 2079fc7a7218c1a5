/*
 * Keeps a TextView acting as if it always has focus: isFocused always reports true, and focus-loss
 * callbacks for the view and its window are not passed on to TextView.
 */
package com.dallerio.radio70;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	
	public ScrollingTextView(Context context) {
	  super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs) {
	super(context, attrs);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	}
	
	/**
	 * Because this is always true, TextView logic that checks focus, such as marquee scrolling,
	 * keeps running while another view holds focus.
	 */
	@Override
	public boolean isFocused() {
	return true;
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
	 if(focused)
	    super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
	
	@Override
	public void onWindowFocusChanged(boolean focused) {
		if(focused)
		    super.onWindowFocusChanged(focused);    
	}	
}
