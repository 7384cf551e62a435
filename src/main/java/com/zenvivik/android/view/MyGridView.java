/*
 * A GridView that reports the full height of all its rows instead of scrolling itself, so it can
 * sit inside a scrolling parent.
 */
package com.zenvivik.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 
 *  自定义GridView，高度完全展开
 */
public class MyGridView extends GridView {
public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
}

public MyGridView(Context context) {
	super(context);
}

public MyGridView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
}

@Override
public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	  
	      // The top two bits of a measure spec hold the mode, so MAX_VALUE >> 2 is the largest
	      // size that fits; AT_MOST lets the grid take as much as its rows need.
	      int expandSpec = MeasureSpec.makeMeasureSpec( Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
	      super.onMeasure(widthMeasureSpec, expandSpec);
}
}
