/*
 * Forces an exact height on a RelativeLayout: on portrait phones it is two thirds of the width
 * plus the status bar height, and otherwise a fixed headline height from resources.
 */
package com.brarano.finmonitor.core.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.brarano.finmonitor.R;

/**
 * Layout with 3:2 ratio
 *
 */
public class ThreeTwoRelativeLayout extends RelativeLayout {

	/**
	 * Read once when the view is created, so a rotation that keeps the same view instance still
	 * measures with the old orientation.
	 */
	private final int orientation = getResources().getConfiguration().orientation;
	private final int statusBarHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_size);
	private final int headlineHeight = getResources().getDimensionPixelSize(R.dimen.headline_lanscape_size);
	
	private boolean isTab = getResources().getBoolean(R.bool.is_tab);
	
	public ThreeTwoRelativeLayout(Context context) {
		this(context, null);
	}

	public ThreeTwoRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ThreeTwoRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mode = MeasureSpec.EXACTLY;
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Integer division rounds down. For example, a width of 1080 gives 720 plus the status bar
		// size. Tablets always use headlineHeight.
		int height = (orientation == Configuration.ORIENTATION_PORTRAIT && !isTab) ? ((width * 2) / 3 + statusBarHeight): headlineHeight;
		int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, mode);
		
		super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
	}
	
	
}
