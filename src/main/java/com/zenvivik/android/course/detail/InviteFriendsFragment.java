/*
 * Shows invite statistics and a rules text read from the host activity's sharePrefs, and shares an
 * invite web card to WeChat or QQ through UMeng's ShareAction. The share button opens a bottom
 * dialog that is created once and reused; its WeChat and QQ buttons call share and close it, and
 * Cancel just closes it. The card JSON is read from the "sharecard" preference on the first share
 * and cached in shareCard.
 */
package com.zenvivik.android.course.detail;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.FragmentStackActivity;
import com.zenvivik.android.dialog.InviteRegisterDialog;
import com.zenvivik.android.fragment.BaseFragment;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import org.json.JSONObject;

public class InviteFriendsFragment extends BaseFragment implements View.OnClickListener {

	private TextView shareButton;

	private FragmentStackActivity activity;
	private InviteRegisterDialog shareDialog;
	private JSONObject shareCard;

	private TextView contentText;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_invite_friends;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void initContent(View contentView, Bundle savedInstanceState) {
		// The host must be FragmentStackActivity, which supplies sharePrefs, getScreenWidth and
		// dismissDialog.
		this.activity = (FragmentStackActivity) getActivity();
		this.titleText.setText("邀请好友");
		this.shareButton = (TextView) contentView.findViewById(R.id.share);
		TextView inviteText = (TextView) contentView.findViewById(R.id.invite);
		TextView diamondText = (TextView) contentView.findViewById(R.id.diamond);

		// 已经邀请
		inviteText.setText(activity.sharePrefs.getString("hasinvitednum", "-"));
		// 已获得钻石
		diamondText.setText(activity.sharePrefs.getString("getdiamond", "-"));

		contentText = (TextView) contentView.findViewById(R.id.text);
		// The reward amount falls back to 500 when the preference is missing.
		String giftdiamond = activity.sharePrefs.getString("giftdiamond", "500");

		contentText
				.setText(new StringBuilder(
						"1.每邀请一个新用户成功注册，获得").append(giftdiamond)
						.append("钻石。\n").append("2.如有问题，请联系客服微信：")
						.append("example_support"));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		shareButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share:
			showShareDialog();
			break;
		}
	}

	public void showShareDialog() {
		// Built and sized on first use only; later calls just show the same dialog.
		if (shareDialog == null) {
			shareDialog = new InviteRegisterDialog(activity,
					new InviteRegisterDialog.InviteRegisterListener() {

						@Override
						public void onShareAction(View v) {
							switch (v.getId()) {
							case R.id.wechat:
								share(SHARE_MEDIA.WEIXIN);
								activity.dismissDialog(shareDialog);
								break;
							case R.id.qq:
								share(SHARE_MEDIA.QQ);
								activity.dismissDialog(shareDialog);
								break;
							case R.id.cancel:
								shareDialog.dismiss();
								break;
							}
						}
					});
			// Docked to the bottom and stretched to the screen width so it appears as a share
			// sheet.
			Window dialogWindow = shareDialog.getWindow();
			dialogWindow.setGravity(Gravity.BOTTOM); 
			WindowManager.LayoutParams p = dialogWindow.getAttributes();
			p.width = activity.getScreenWidth();
			dialogWindow.setAttributes(p);
		}
		shareDialog.show();
	}

	private void share(SHARE_MEDIA shareMedia) {
		try {
			if (shareCard == null) {
				// Parsed once and kept; a bad value or a missing url, coverimg, title or summary
				// key throws, the catch below logs it, and nothing is shared.
				shareCard = new JSONObject(activity.sharePrefs.getString("sharecard", ""));
			}
			final ShareAction share = new ShareAction(activity);

			final String url = shareCard.getString("url");
			final UMImage image = new UMImage(activity, shareCard.getString("coverimg"));
			final UMWeb web = new UMWeb(url);
			web.setTitle(shareCard.getString("title"));
			web.setDescription(shareCard.getString("summary"));
			web.setThumb(image);
			// The callbacks ignore every outcome, so success, failure and cancel all look the same
			// to the user.
			share.setPlatform(shareMedia).setCallback(new UMShareListener() {

				@Override
				public void onStart(SHARE_MEDIA media) {
				}

				@Override
				public void onResult(SHARE_MEDIA media) {
				}

				@Override
				public void onError(SHARE_MEDIA media, Throwable throwable) {
				}

				@Override
				public void onCancel(SHARE_MEDIA media) {
				}
			}).withMedia(web).share();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed along with the fragment so it doesn't outlive it.
		activity.dismissDialog(shareDialog);
	}
}
