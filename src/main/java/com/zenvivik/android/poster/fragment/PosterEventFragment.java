/*
 * Shows the finished event poster held by the host Poster activity over a blurred backdrop, and
 * lets the user save it, share it or close it. initContent reads the activity's bitmap, paid flag
 * and bgIndex, and registers a one-shot layout listener that narrows the image and its shadow to
 * match their measured heights. The click handlers attached in onActivityCreated hand every action
 * back to the activity, which owns the crop frame and the fragment stack.
 */
package com.zenvivik.android.poster.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.Poster;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.ImageLoader2;

public class PosterEventFragment extends BaseFragment implements View.OnClickListener {
	private Poster poster;
	private View shadowView;
	private ImageView imageView;
	private ImageView closeButton;
	private LinearLayout shareButton;
	private LinearLayout downloadButton;
	private ImageView blurImage;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_share_or_down_event;
	}

	@Override
	protected void initContent(View v, Bundle savedInstanceState) {
		// The host must be a Poster; any other activity makes this cast throw ClassCastException.
		poster = (Poster) getActivity();

		titleText.setText("活动海报");
		shadowView = v.findViewById(R.id.shadow);
		imageView = (ImageView) v.findViewById(R.id.img);
		blurImage = (ImageView) v.findViewById(R.id.blur);
		closeButton = (ImageView) v.findViewById(R.id.close);
		shareButton = (LinearLayout) v.findViewById(R.id.share);
		downloadButton = (LinearLayout) v.findViewById(R.id.download);
		shadowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Width follows height at 0.562, with 7dp extra so the shadow shows around the
				// image; a height of 1000px gives 562px plus 7dp.
				shadowView.getLayoutParams().width = (int) (shadowView.getHeight() * 0.562) + ActivityNavigator.dpToPx(poster, 7);
				imageView.getLayoutParams().width = (int) (imageView.getHeight() * 0.562);
				shadowView.requestLayout();
				imageView.requestLayout();
				// Removed after the first pass so that the requestLayout calls above do not fire
				// the resize again on every later layout.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					shadowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					shadowView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
		imageView.setImageBitmap(poster.posterBitmap);
		// Only one of back and close is visible at a time, chosen by paid.
		if (poster.paid) {
			backButton.setVisibility(View.GONE);
			closeButton.setVisibility(View.VISIBLE);
		} else {
			backButton.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.GONE);
		}
		// bgIndex 0 to 5 picks a blurred backdrop; any other value leaves blurImage unset.
		switch (poster.bgIndex) {
			case 0:
				ImageLoader2.loadBlurImage(R.drawable.edit_event_small_bg_1, blurImage, poster);
				break;
			case 1:
				ImageLoader2.loadBlurImage(R.drawable.edit_event_small_bg_2, blurImage, poster);
				break;
			case 2:
				ImageLoader2.loadBlurImage(R.drawable.edit_event_small_bg_3, blurImage, poster);
				break;
			case 3:
				ImageLoader2.loadBlurImage(R.drawable.edit_event_small_bg_4, blurImage, poster);
				break;
			case 4:
				ImageLoader2.loadBlurImage(R.drawable.edit_event_small_bg_5, blurImage, poster);
				break;
			case 5:
				ImageLoader2.loadBlurImage(R.drawable.edit_event_small_bg_6, blurImage, poster);
				break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Relies on the buttons already found in initContent.
		downloadButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
	}

	@Override
	protected void goBack() {
		if (poster != null) {
			poster.popFragment();
			// paid is reset only when poster has been set.
			poster.paid = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Close leaves the activity's paid flag false through goBack.
			case R.id.close:
				// goBack runs twice, so popFragment() is called two times before the event form is
				// cleared.
				goBack();

				goBack();

				poster.eventPage.clearForm();
				break;
			case R.id.download:
				// Saves the activity's cropFrame, not posterBitmap, with this string as the file
				// name prefix.
				poster.savePosterImage(poster.cropFrame, "weimingpianhuodong_");
				break;
			case R.id.share:
				// Shares the same cropFrame that download saves.
				poster.shareDialog(poster.cropFrame);
				break;
		}
	}
}
