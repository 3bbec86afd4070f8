/*
 * A ViewPager whose swiping can be switched off. When the flag is false, touch handling and
 * interception both return false, so the pager neither scrolls nor takes touches from its
 * children.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class IntroViewPager extends ViewPager {
	
	public IntroViewPager(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    pagingEnabled = true;	    
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    if (pagingEnabled) {
	        return super.onTouchEvent(event);
	    }
	    return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
	    if (pagingEnabled) {
	        return super.onInterceptTouchEvent(event);
	    }
	    return false;
	}
	
	public static void setPagingEnabled(boolean enabled) {
	    pagingEnabled = enabled;
	}
	
	/**
	 * Static, so one setPagingEnabled call affects every instance, and each new instance sets it
	 * back to true in its constructor.
	 */
	private static boolean pagingEnabled;
}
