/*
 * An ImageView whose background is a colored circle with a shadow. The constructor picks how to
 * draw the shadow once. On Lollipop and later it uses platform elevation; on earlier versions it
 * draws the shadow itself with ShadowOval and enlarges the view through padding and onMeasure to
 * make room. It also passes its own animation start and end to an optional listener.
 */
package com.zenvivik.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.animation.Animation;
import android.widget.ImageView;

class ShadowImageView extends ImageView {
	
	private Animation.AnimationListener animationListener;
	private int shadowRadius;
	public ShadowImageView(Context context, int color, float radius) {
		super(context);
		float DENSITY = getContext().getResources().getDisplayMetrics().density;
		// radius is in dp, and mRadius is the circle's diameter in pixels: a radius of 20 at
		// density 2 gives 80.
		int mRadius = (int) (radius * DENSITY * 2);
		int mShadowYOffset = (int) (1.75f * DENSITY);
		int mShadowXOffset = (int) (0.0f * DENSITY);
		// This is 3.5 dp of shadow per side, e.g. 7 px at density 2. The same value sets the drawn
		// shadow, the padding and the extra measured size.
		shadowRadius = (int) (3.5f * DENSITY);
		ShapeDrawable circle;

		//Android 5.0 以上版本
		if (supportsElevation()) {
			circle = new ShapeDrawable(new OvalShape());
			// On newer versions the platform draws the shadow from a 4 dp elevation, so no padding
			// or size change is needed.
			ViewCompat.setElevation(this, 4 * DENSITY);
		} else {//Android 5.0 以下版本，自行绘制阴影
			ShadowOval OvalShadow = new ShadowOval(shadowRadius, mRadius);
			circle = new ShapeDrawable(OvalShadow);
			 
			// 阴影需要软件绘制
			ViewCompat.setLayerType(this, LAYER_TYPE_SOFTWARE, circle.getPaint());
			// The shadow layer uses the offsets computed above. It renders only because the view
			// was switched to a software layer just before.
			circle.getPaint().setShadowLayer(shadowRadius, mShadowXOffset, mShadowYOffset, 503316480);
			// Padding of shadowRadius on every side keeps the image inside the circle and clear of
			// the shadow band.
			setPadding(shadowRadius, shadowRadius, shadowRadius, shadowRadius);
		}
		circle.getPaint().setColor(color);
		setBackgroundDrawable(circle);
	}
	
	private boolean supportsElevation() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!supportsElevation()) {
			// Before Lollipop, the measured size grows by the shadow on both sides to match the
			// padding: an 80 px view becomes 94 px at density 2.
			setMeasuredDimension(getMeasuredWidth()+shadowRadius*2, getMeasuredHeight()+shadowRadius*2);
		}
	}

	public void setAnimationListener(Animation.AnimationListener listener) {
		animationListener = listener;
	}

	public void onAnimationStart() {
		super.onAnimationStart();
		if(animationListener!=null) {
			// The listener receives the view's current animation, so it works for any animation
			// run on this view without being registered on the Animation itself.
			animationListener.onAnimationStart(this.getAnimation());
		}
	}

	public void onAnimationEnd() {
		super.onAnimationEnd();
		if(animationListener!=null) {
			animationListener.onAnimationEnd(this.getAnimation());
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override 
    public void setBackgroundColor(int color) { 
        // The argument is treated as a color resource id and written into the circle's paint. If
        // the background is not a ShapeDrawable, the call does nothing, because View's own
        // setBackgroundColor is never called.
        if (getBackground() instanceof ShapeDrawable) { 
            final Resources res = this.getResources(); 
            ((ShapeDrawable) getBackground()).getPaint().setColor(res.getColor(color)); 
        } 
    } 
	
	private class ShadowOval extends OvalShape {
		private RadialGradient gradient;
		private Paint shadowPaint = new Paint();
		private int radius;
		private int diameter;
		public ShadowOval(int radius, int diameter) {
			this.radius = radius;
			this.diameter = diameter;
			// The gradient is centered at half the diameter and fades from a translucent dark
			// color to transparent over the shadow radius.
			gradient = new RadialGradient(this.diameter/2, this.diameter/2,
					this.radius, new int[] { 0x3D000000, Color.TRANSPARENT },
					null, Shader.TileMode.CLAMP);
			shadowPaint.setShader(gradient);
		}
		@Override 
		public void draw(Canvas canvas, Paint paint) {
			final int viewWidth = ShadowImageView.this.getWidth();
			final int viewHeight = ShadowImageView.this.getHeight();
			// The shadow circle is centered in the view and extends radius pixels beyond the
			// filled circle. The filled circle is then drawn over it with the drawable's paint,
			// which carries the color set in the constructor.
			canvas.drawCircle(viewWidth/2, viewHeight/2, (this.diameter/2+this.radius), shadowPaint);
			canvas.drawCircle(viewWidth/2, viewHeight/2, (this.diameter/2), paint);
		}
	}
}
