/*
 * Reports soft keyboard show and hide by watching the layout's bottom edge. It remembers the
 * largest bottom seen: a smaller bottom means the keyboard is shown (-3), and returning to that
 * maximum means it is hidden (-2). The first layout reports -1, so the listener must be set before
 * then.
 */
package com.zenvivik.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

/**
 * 
 * 自定义一个RelativeLayout，监听键盘的弹起和隐藏
 * 
 */
@SuppressLint("NewApi")
public class KeyboardRelativeLayout extends RelativeLayout {
	private static final String TAG = KeyboardRelativeLayout.class.getSimpleName();

	private boolean keyboardShown;
	private int fullHeight;
	private KeyboardStateListener stateListener;
	private boolean layoutInitialized;

	public KeyboardRelativeLayout(Context context) {
		super(context);
	}

	public KeyboardRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyboardRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface KeyboardStateListener {

		public void onKeyboardStateChanged(int state);
	}

	/**
	 * The listener receives -1 on first layout, -3 when shown and -2 when hidden.
	 */
	public void setOnkbdStateListenerRelative(KeyboardStateListener normal) {
		this.stateListener = normal;

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// change  State
		if (!layoutInitialized) {
			layoutInitialized = true;
			fullHeight = b;
			if (stateListener != null) {
				stateListener.onKeyboardStateChanged(-1);// 初始化
			}
		} else {
			// Keeps the tallest bottom seen, so a later taller layout becomes the new reference.
			fullHeight = (fullHeight < b ? b : fullHeight);
		}

		if (layoutInitialized) {
			// Fires on every layout pass while the bottom stays below the maximum, not only on the
			// first shrink.
			if (fullHeight > b) {
				keyboardShown = true;
				if (stateListener != null) {
					stateListener.onKeyboardStateChanged(-3);// 键盘弹起
				}
				Log.w(TAG, "show keyboard.......");
			}
		}

		if (layoutInitialized && keyboardShown) {
			// Hidden is reported only after a shown state and an exact return to the maximum
			// bottom.
			if (fullHeight == b) {
				keyboardShown = false;
				if (stateListener != null) {
					stateListener.onKeyboardStateChanged(-2);// 键盘隐藏
				}
				Log.w(TAG, "hide keyboard.......");
			}
		}
	}

	/**
	 * 当某个view的尺寸改变了以后会调用此方法
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.i(TAG, "根布局大小发生了变化------------》》》");
	}
}
