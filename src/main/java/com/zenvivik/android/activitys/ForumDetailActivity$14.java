/*
 * Resizes the cover, or the square icon when there is no cover, while the activity reports it is
 * at the top, and animates it back on release. Move events change layout params in proportion to
 * the drag and set the activity's isPulledDown and isStretched flags. Release reads those flags to
 * choose between a feed reload, animateResize and restoreDefaultHeight. Both animations pair a
 * handler with a background stepping thread and aim at sizes computed once here from the screen
 * width.
 */
package com.zenvivik.android.activitys;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.zenvivik.android.appwidget.ActivityNavigator;

// Stretches the cover (or the icon) while the page is pulled down at its top and shrinks it back on release.
class ForumDetailActivity$14 implements View.OnTouchListener {

	int defaultHeight;
	int halfWidth;
	int maxWidth;
	int minSize;
	int maxSize;
	float dragDelta;
	final ForumDetailActivity activity;

	ForumDetailActivity$14(ForumDetailActivity activity) {
		this.activity = activity;
		// Resting cover height is 42% of screen width, so a 1080 px screen gives 453; halfWidth
		// (540) is where width stretching starts and maxWidth (1404) caps it.
		defaultHeight = (int) ((double) this.activity.getScreenWidth() * 0.42D);
		halfWidth = this.activity.getScreenWidth() / 2;
		maxWidth = (int) ((double) this.activity.getScreenWidth() * 1.3D);
		minSize = ActivityNavigator.dpToPx(this.activity, 80.0F);
		maxSize = ActivityNavigator.dpToPx(this.activity, 160.0F);
		dragDelta = 0.0F;
	}

	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		// ACTION_DOWN at the top records the start point; touchConsumed starts false, so the event
		// passes on.
		case 0:
			if (this.activity.isOnTop()) {
				this.activity.lastTouchY = this.activity.downY = event.getY();
				this.activity.lastTouchX = this.activity.downX = event.getX();
				this.activity.touchConsumed = false;
			}
			break;
		// ACTION_UP and ACTION_CANCEL: a stretched release reloads feeds, otherwise only the menu
		// button is shown again.
		case 1:
		case 3:
			this.activity.touchConsumed = false;
			this.activity.pullRatio = 1.0F;
			if (this.activity.isStretched) {
				this.activity.onPullReleased();
				this.activity.reloadFeeds();
			} else {
				this.activity.menuButton2.setVisibility(View.VISIBLE);
			}

			if (this.activity.hasCover) {
				if (this.activity.isStretched) {
					// Width shrinks over 30 frames of (width - screen width) / 30 px; 1300 px on a
					// 1080 px screen gives 7 per frame, which is under 10, so animateResize snaps
					// instead.
					this.animateResize(
							(this.activity.coverLayout.getLayoutParams().width - this.activity.getScreenWidth()) / 30,
							this.activity.coverLayout, null, 30);
				} else {
					this.restoreDefaultHeight();
				}

				this.activity.isStretched = false;
			} else {
				this.animateResize((this.activity.iconLayout.getLayoutParams().height - this.minSize) / 100,
						this.activity.iconLayout, this.activity.showIconBackground ? this.activity.iconBackground : null,
						100);
			}
			break;
		case 2:
			if (this.activity.isOnTop()) {
				float y = event.getY();
				float x = event.getX();
				float delta = y - this.activity.lastTouchY;
				if (!this.activity.isPulledDown && !this.activity.isStretched) {
					this.activity.touchConsumed = false;
				} else {
					this.dragDelta = this.activity.computeScrollOffset(delta, this.dragDelta);
				}

				if (!this.activity.hasCover) {
					int currentHeight = this.activity.iconLayout.getLayoutParams().height;
					// Growth needs the icon below maxSize and a delta of 10 to 400 px; shrinking
					// needs a stretched icon above minSize and a delta of -400 to -10 px. Other
					// moves exit without updating lastTouchY, so the delta keeps being measured
					// from the last accepted point.
					if ((currentHeight >= this.maxSize || delta > 400.0F || delta < 10.0F)
							&& (!this.activity.isStretched || currentHeight <= this.minSize
									|| delta < -400.0F || delta > -10.0F || !this.activity.isOnTop())) {
						break;
					}

					this.activity.lastTouchY = y;
					this.activity.lastTouchX = x;
					// Both sides come from the old height, which keeps the icon square; each
					// accepted move adds 30% of delta, so a 20 px drag adds 6 px.
					this.activity.iconLayout.getLayoutParams().height = (int) ((double) currentHeight + (double) delta * 0.3D);
					this.activity.iconLayout.getLayoutParams().width = (int) ((double) currentHeight + (double) delta * 0.3D);
					this.activity.iconLayout.requestLayout();
					if (this.activity.showIconBackground) {
						int h = this.activity.iconBackground.getLayoutParams().height;
						this.activity.iconBackground.getLayoutParams().height = (int) ((double) h + (double) delta * 0.3D);
						this.activity.iconBackground.requestLayout();
					}

					this.activity.isStretched = true;
					break;
				}

				int currentHeight = this.activity.coverLayout.getLayoutParams().height;
				// first the cover only grows in height, up to half the screen width
				if ((currentHeight < this.halfWidth && delta <= 400.0F && delta >= 10.0F
						|| this.activity.isPulledDown && delta >= -400.0F && delta <= -10.0F
								&& currentHeight > this.defaultHeight)
						&& this.activity.isOnTop()) {
					this.activity.lastTouchY = y;
					this.activity.lastTouchX = x;
					// Height follows a fifth of the drag, so 50 px adds 10, and never drops below
					// defaultHeight.
					int heightVal = (int) ((float) currentHeight + delta / 5.0F);
					if (heightVal < this.defaultHeight) {
						heightVal = this.defaultHeight;
					}

					this.activity.coverLayout.getLayoutParams().height = heightVal;
					this.activity.coverLayout.requestLayout();
					if (delta <= 400.0F && delta >= 10.0F) {
						this.activity.isPulledDown = true;
					}
					break;
				}

				// past half the screen width, height and width are stretched together
				if (currentHeight >= this.halfWidth) {
					int currentWidth = this.activity.coverLayout.getLayoutParams().width;
					if ((delta <= 400.0F && delta >= 10.0F && currentWidth < this.maxWidth
							|| this.activity.isStretched && delta >= -400.0F && delta <= -2.0F
									&& currentWidth > this.activity.getScreenWidth())
							&& this.activity.isOnTop()) {
						this.activity.lastTouchY = y;
						this.activity.lastTouchX = x;
						int heightVal;
						int newWidth;
						// Upward drags shrink both sides by the full delta, clamped at screen
						// width and halfWidth; downward drags grow both sides by half the delta.
						if (delta < 0.0F) {
							heightVal = (int) ((float) currentHeight + delta);
							newWidth = (int) ((float) currentWidth + delta);
							if (newWidth < this.activity.getScreenWidth()) {
								newWidth = this.activity.getScreenWidth();
							}

							if (heightVal < this.halfWidth) {
								heightVal = this.halfWidth;
							}
						} else {
							heightVal = (int) ((float) currentHeight + delta / 2.0F);
							newWidth = (int) ((float) currentWidth + delta / 2.0F);
						}

						this.activity.coverLayout.getLayoutParams().height = heightVal;
						this.activity.coverLayout.getLayoutParams().width = newWidth;
						this.activity.coverLayout.requestLayout();
						this.activity.isStretched = true;
					}
				}
			}
		}

		return this.activity.touchConsumed;
	}

	/**
	 * With a cover and a step under 10 px the sizes snap at once; otherwise a handler and a
	 * stepping thread run steps frames of stepHeight px each. isStretched is cleared on both
	 * paths.
	 */
	private void animateResize(int stepHeight, View layout, View smallLayout, int steps) {
		if (stepHeight < 10 && this.activity.hasCover) {
			if (layout.getLayoutParams().width > this.activity.getScreenWidth()) {
				layout.getLayoutParams().height = this.halfWidth;
				layout.getLayoutParams().width = this.activity.getScreenWidth();
			}

			this.restoreDefaultHeight();
		} else {
			Handler handler = new ForumDetailActivity$14$1(this, steps, layout, smallLayout, stepHeight);
			(new Thread(new ForumDetailActivity$14$2(this, steps, handler))).start();
		}

		this.activity.isStretched = false;
	}

	/**
	 * Acts only when the cover is more than 30 px above defaultHeight. After a pull it animates
	 * over 30 frames of extra/30 px, so 543 over 453 gives 3 px per frame; otherwise it sets the
	 * size at once. isPulledDown is then cleared.
	 */
	final void restoreDefaultHeight() {
		int extraHeight = this.activity.coverLayout.getLayoutParams().height - this.defaultHeight;
		if (extraHeight > 30) {
			int stepHeight = extraHeight / 30;
			if (this.activity.isPulledDown) {
				Handler handler3 = new ForumDetailActivity$14$3(this, stepHeight);
				new Thread(new ForumDetailActivity$14$4(this, handler3)).start();
			} else {
				this.activity.coverLayout.getLayoutParams().height = this.defaultHeight;
				this.activity.coverLayout.getLayoutParams().width = this.activity.getScreenWidth();
			}

			this.activity.isPulledDown = false;
		}

	}
}
