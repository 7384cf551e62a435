/*
 * Shows rows of values taken from caller-supplied maps under the keys dateline, uv and pv, and
 * animates the dialog in and out. onCreate runs on the first show and inflates one row per map
 * into the list layout, then wires the footer. The overridden show lets super.show create the
 * views first, then fades in the footer and content while sliding the content up. Tapping the
 * footer runs the reverse animation and hides the dialog when the slide ends.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.ActivityNavigator;

import java.util.List;
import java.util.Map;

public class DataQuotaDialog extends Dialog {
	private List<Map<String, Object>> items;
	private Context context;
	private RelativeLayout footButtonLayout;
	private LinearLayout quotaListLayout, contentLayout;
	private LayoutInflater inflater;

	public DataQuotaDialog(Context context, int resId,
			List<Map<String, Object>> items) {
		super(context, resId);
		this.items = items;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_data_quota);
		initViews();
		bindFooterClick();
	}

	@Override
	public void show() {
		super.show();
		// Must follow super.show, because the first show runs onCreate, which fills the layout
		// fields this animation targets.
		showWithAnimation();
	}

	/**
	 * Fades out the footer and content over 300 ms while the content slides from 1 px to 100 dp
	 * down. hide, not dismiss, runs at the end, so the dialog keeps its views and can be shown
	 * again.
	 */
	public void dismissWithAnimation() {
		try {
			com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeOut).duration(300L)
					.playOn(footButtonLayout);

			com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeOut).duration(300L)
					.playOn(contentLayout);
			com.nineoldandroids.animation.ObjectAnimator contentAni = com.nineoldandroids.animation.ObjectAnimator
					.ofFloat(contentLayout, "TranslationY", new float[] { 1.0F,
							ActivityNavigator.dpToPx(context, 100.0F) });
			contentAni.setDuration(300L);
			contentAni.setInterpolator(new DecelerateInterpolator());
			contentAni.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(com.nineoldandroids.animation.Animator arg0) {
				}

				@Override
				public void onAnimationCancel(com.nineoldandroids.animation.Animator arg0) {
				}

				@Override
				public void onAnimationEnd(com.nineoldandroids.animation.Animator arg0) {
					DataQuotaDialog.this.hide();
				}
			});
			contentAni.start();
		} catch (Exception e) {
			this.hide();
			e.printStackTrace();
		}
	}

	private void showWithAnimation() {
		com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeIn).duration(300L)
				.playOn(footButtonLayout);

		com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeIn).duration(300L)
				.playOn(contentLayout);
		// Starts the content 100 dp below its place and moves it to 1 px, which mirrors the exit
		// slide.
		com.nineoldandroids.animation.ObjectAnimator animator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(contentLayout,
				"TranslationY", new float[] {
						ActivityNavigator.dpToPx(context, 100.0F), 1.0F });
		animator.setDuration(300L);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.start();
	}

	private void bindFooterClick() {
		footButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissWithAnimation();
			}
		});
	}

	private void initViews() {
		footButtonLayout = (RelativeLayout) findViewById(R.id.rl_foot_button_ovall);
		contentLayout = (LinearLayout) findViewById(R.id.ll_data_quota_content);
		quotaListLayout = (LinearLayout) findViewById(R.id.ll_data_quota_list);

		// An empty list adds no rows. Each map must hold dateline, uv and pv, or toString on the
		// missing value throws.
		for (int i = 0; i < items.size(); i++) {
			Map<String, Object> data = items.get(i);

			View view = inflater.inflate(
					R.layout.activity_upgrade_progress_manager_item, null);
			// Before the first row, an extra copy of the same row layout is added without being
			// filled, so it shows the layout's own texts above the data rows.
			if (i == 0) {
				View title = inflater.inflate(
						R.layout.activity_upgrade_progress_manager_item, null);
				quotaListLayout.addView(title);
			}

			TextView tvTime = (TextView) view.findViewById(R.id.tv_upgrade_progress_manager_time);
			TextView tvUv = (TextView) view.findViewById(R.id.tv_upgrade_progress_manager_uv);
			TextView tvPv = (TextView) view.findViewById(R.id.tv_upgrade_progress_manager_pv);
			
			tvTime.setText(data.get("dateline").toString());
			tvUv.setText(data.get("uv").toString());
			tvPv.setText(data.get("pv").toString());
			quotaListLayout.addView(view);
		}
		quotaListLayout.requestLayout();
	}
}
