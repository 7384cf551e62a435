package com.zenvivik.android.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 滚动方法
 * @className: DurationScroller
 * @classDescription: 以固定时长滚动的Scroller，忽略调用方传入的时长
 */
public class DurationScroller extends Scroller {
	/**
	 * 创建一个Scroller
	 * @param context：上下文
	 * @param interpolator：插值器
	 */
	public DurationScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	private int duration = 1000;
	
	/**
	 * 开始滚动
	 * @param startX：X轴的初始位置
	 * @param startY：Y轴的初始位置
	 * @param dx：沿X轴移动的距离
	 * @param dy：沿Y轴移动的距离
	 * @param duration：被忽略，使用固定时长
	 */
	public void startScroll(int startX, int startY, int dx, int dy,
			int duration) {
		// The duration argument is ignored, so every scroll takes 1000 ms.
		super.startScroll(startX, startY, dx, dy, this.duration);
	}

	/**
	 * 开始滚动
	 * @param startX：X轴的初始位置
	 * @param startY：Y轴的初始位置
	 * @param dx：沿X轴移动的距离
	 * @param dy：沿Y轴移动的距离
	 */
	public void startScroll(int startX, int startY, int dx, int dy) {
		// Uses the same 1000 ms in place of Scroller's own default duration.
		super.startScroll(startX, startY, dx, dy, this.duration);
	}
}
