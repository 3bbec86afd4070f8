/*
 * A ViewPager that keeps two pages on each side of the current one built, and whose swiping can be
 * turned off through a static flag. When swiping is off, touches are neither handled nor
 * intercepted.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {

	public MyViewPager(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    // Pages within two of the current one stay built; pages further away may be destroyed.
	    setOffscreenPageLimit(2);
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
	 * Shared by all instances and separate from IntroViewPager's flag; every constructor call
	 * resets it to true.
	 */
	private static boolean pagingEnabled;
}
