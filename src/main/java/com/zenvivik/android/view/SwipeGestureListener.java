/*
 * Turns horizontal flings into onSwipeLeft and onSwipeRight calls. Set it as a view's touch
 * listener: it feeds every event to its own GestureDetector, and onFling checks the distance and
 * speed. Subclasses override the two swipe hooks, and their return values are ignored.
 */
package com.zenvivik.android.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/** 
 * 监听控件上的滑动事件
 */  
public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {  
      
    private int minDistance = 100;  
    private int minVelocity = 200;  
    private GestureDetector detector;  
      
	public SwipeGestureListener(Context context) {  
        detector = new GestureDetector(context, this);  
    }  
      
    /** 
     * 向左侧滑动 
     */  
    public boolean onSwipeLeft() {
        return false; 
    }  
    /** 
     * 向右侧滑动 
     */  
    public boolean onSwipeRight() { 
        return false;  
    }  
      
    @Override  
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {  
        try {  
            // A left swipe needs the finger to end more than 100 px left of where it started,
            // moving faster than 200 px/s horizontally. For example, from x 400 to x 250 at -800
            // px/s qualifies. The right swipe below is the mirror case.
            if (e1.getX() - e2.getX() > minDistance && Math.abs(velocityX) > minVelocity) {  
                onSwipeLeft();  
            }  
            if (e2.getX() - e1.getX() > minDistance && Math.abs(velocityX) > minVelocity) {  
            	onSwipeRight();  
            }  
        } catch (Exception e) {
            e.printStackTrace();
        }  
        // Returning false leaves the fling unconsumed, even when a swipe hook ran or an exception
        // was printed.
        return false;  
    }  
  
    @Override  
    public boolean onTouch(View v, MotionEvent event) {  
        detector.onTouchEvent(event);  
        // Returns false so the view's own touch handling still runs after the detector has seen
        // the event.
        return false;  
    }    
}
