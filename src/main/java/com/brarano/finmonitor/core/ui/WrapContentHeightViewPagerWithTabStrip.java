/*
 * Makes a ViewPager as tall as its tallest page plus 32dp for the tab strip, whenever the parent
 * does not fix its height. The measured height comes from each child that is not a PagerTabStrip,
 * measured with no height limit, and is then applied as an exact height.
 */
package com.brarano.finmonitor.core.ui;

import android.content.Context;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.DimensionUtils;

/**
 * ViewPager that wraps its height to the tallest page plus room for a PagerTabStrip.
 *
 * Ignores IllegalArgumentException thrown from onInterceptTouchEvent.
 */
public class WrapContentHeightViewPagerWithTabStrip extends ViewPager {

	private final int tabStripPadding = DimensionUtils.dpToPx(32);
	
	public WrapContentHeightViewPagerWithTabStrip(Context context) {
		this(context, null);
	}

	public WrapContentHeightViewPagerWithTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mode = MeasureSpec.getMode(heightMeasureSpec);
	    if (mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.AT_MOST) {
	    	// The pager is measured once first, before its pages are measured one by one below.
	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int maxChildHeight = 0;
			for (int i = 0; i < getChildCount(); i++) {
	    		View child = getChildAt(i);
	    		if (!PagerTabStrip.class.isInstance(child)) {
	    			// Each page gets the pager's own width spec but no height limit, so it reports
	    			// its natural height.
	    			child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	    			int h = child.getMeasuredHeight() + tabStripPadding;
	    			if (h > maxChildHeight) maxChildHeight = h;
	    		}
	    	}
			
	    	// For example, pages of 200 and 300 px with a 64 px tab padding give exactly 364. With
	    	// no pages the height is 0. An EXACTLY spec from the parent skips all of this and is
	    	// used as given.
	    	heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY);
	    }
	    
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
	     try {
	         return super.onInterceptTouchEvent(event);
	     } catch (IllegalArgumentException e) {
	     }

	     // Reached only when super threw IllegalArgumentException, in which case the event is not
	     // intercepted and goes on to the child.
	     return false;
	}
}
