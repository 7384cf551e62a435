/*
 * Opens the system content picker for an image as soon as the fragment's content is set up, then
 * loads the chosen image into the round crop view as a square of at most 560 by 560. Tapping the
 * confirm view passes the cropped output to the hosting activity's register fragment, if it
 * exists, and then goes back.
 */
package com.zenvivik.android.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.LoginOrRegister;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.view.CropViewInRound;

/**
 * 圆形图片裁剪fragment
 */
public class CropAvatarFragment extends BaseFragment implements View.OnClickListener {
	private LoginOrRegister activity;
	private CropViewInRound cropView;
	private TextView confirmView;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_crop_image_round;
	}

	@Override
	protected void initContent(View view, Bundle bundle) {
		activity = (LoginOrRegister) getActivity();
		cropView = (CropViewInRound) view.findViewById(R.id.crop_view);
		confirmView = (TextView) view.findViewById(R.id.yes);
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		confirmView.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the picker started in initContent. A cancelled pick arrives with
		// null data, and that case, like any other request code, goes straight back without
		// loading the crop view.
		if (requestCode == 1 && data != null) {
			cropView.of(data.getData())
					.asSquare()
					.withMaxSize(560, 560)
					.initialize(activity);
		} else {
			goBack();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.yes:
				if (activity.registerFragment != null) {
					// The cropped image is handed over only when the activity holds a register
					// fragment, but the fragment goes back either way.
					activity.registerFragment.setAvatar(cropView.getOutput());
				}
				goBack();
				break;
		}
	}
}
