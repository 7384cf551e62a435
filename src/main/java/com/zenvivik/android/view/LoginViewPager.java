/*
 * A ViewPager that can be frozen: while the flag is off, every scrollTo call is dropped, so the
 * pager's content stays where it is.
 */
package com.zenvivik.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 
 * 可禁止滑动的ViewPager
 */
public class LoginViewPager extends ViewPager {

	private boolean scanScrollEnabled = true;

	public LoginViewPager(Context context) {
		super(context);
	}

	public LoginViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    /**
     * True by default; false blocks scrolling until it is set back.
     */
    public void setScanScroll(boolean scanScrollEnabled) {
		this.scanScrollEnabled = scanScrollEnabled;
	}

	@Override
	public void scrollTo(int x, int y) {
		if (scanScrollEnabled) {
			super.scrollTo(x, y);
		}
	}

}
