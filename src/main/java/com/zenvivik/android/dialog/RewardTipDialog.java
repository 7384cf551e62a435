/*
 * Shows one reward or promotion popup on MyHome, picking the layout from the "type" field of the
 * given JSON. onCreate passes control to one show* builder. Each builder fills views from "para",
 * and most also read "rewardsinfo"; the share builders attach buttons that call shareTo, which
 * reads "shareinfo". If building throws, loaded becomes false: show() then dismisses at once, and
 * dismiss() skips DismissCallback, so the callback fires only for popups that were built. An
 * unrecognised type sets no layout and leaves loaded true.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ImageLoader2;
import com.makeramen.roundedimageview.RoundedImageView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.Calendar;

import lunar.calendar.util.date.LunarDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardTipDialog extends Dialog {

	/**
	 * Holds the same MyHome instance as home; it is kept as a Context only for error reporting.
	 */
	private Context context;
	/**
	 * Usually the whole payload, but showMorningPoster replaces it with its "para" object, so
	 * anything that reads it later sees that inner object.
	 */
	private JSONObject data;
	private DismissCallback callback;
	private MyHome home;
	/**
	 * Starts true and is cleared only when onCreate catches an exception; both show() and
	 * dismiss() check it.
	 */
	private boolean loaded = true;

	/**
	 * Takes MyHome because several builders need MyHome members such as account and morningCosts.
	 */
	public RewardTipDialog(MyHome context, JSONObject data, DismissCallback callback) {
		super(context, R.style.FootButtonDialog);
		this.context = context;
		this.home = context;
		this.data = data;
		this.callback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any missing key or wrong view cast in a builder lands in the catch below, so a bad
		// payload never crashes the screen.
		try {
			switch (data.getString("type")) {
				case "morningposter":
					showMorningPoster();
					break;
				case "continuouslogin":
					showContinuousLogin();
					break;
				case "medalreward":
					showMedal();
					break;
				case "rankingreward":
					showRanking();
					break;
				case "pageviewreward":
					showPageViewReward();
					break;
				case "accomplishtasks":
					showTaskComplete();
					break;
				case "achievesuccess":
					showAchieveSuccess();
					break;
				case "levelup":
					showLevelUp();
					break;
				case "advtips":
					showAdvTips();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			// Reports the failure to analytics before the popup is dropped.
			MobclickAgent.reportError(context, e);
			e.printStackTrace();
			loaded = false;
		}
	}

	private void showAdvTips() throws JSONException {
		setContentView(R.layout.dialog_reward_tips_advtips);
		bindDismissOnClick(R.id.close);
		bindDismissOnClick(R.id.root);
		JSONObject para = data.getJSONObject("para");
		ImageView openurl = (ImageView) findViewById(R.id.openurl);
		ImageLoader2.loadImage(para.getString("coverimg"), openurl, home);
		String openUrl = para.getString("openurl");
		// The ad target is read once when the dialog is built; tapping the cover opens it and then
		// closes the dialog.
		openurl.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				ActivityNavigator.openAdvertisement(home, openUrl);
				dismiss();
			}
		});
	}

	private void showAchieveSuccess() throws JSONException {
		setContentView(R.layout.dialog_reward_tips_operating);
		bindDismissOnClick(R.id.close);
		bindDismissOnClick(R.id.root);
		JSONObject para = data.getJSONObject("para");
		TextView achievetitle = (TextView) findViewById(R.id.achievetitle);
		TextView achievecount = (TextView) findViewById(R.id.achievecount);
		TextView endname = (TextView) findViewById(R.id.endname);
		endname.setText(para.getString("endname"));
		achievetitle.setText(para.getString("achievetitle"));
		achievecount.setText(para.getString("achievecount"));
		// 设置钻石
		TextView diamond = (TextView) findViewById(R.id.diamond);
		// Shows the diamond reward with a plus sign, e.g. "5" shows as "+5".
		diamond.setText(new StringBuilder("+").append(data.getJSONObject("rewardsinfo").getString("diamond")));
	}


	private void showTaskComplete() throws JSONException {
		setContentView(R.layout.dialog_reward_tips_task);
		bindDismissOnClick(R.id.close);
		bindDismissOnClick(R.id.root);
		JSONObject para = data.getJSONObject("para");
		// 设置完成的标题
		TextView tasktitle = (TextView) findViewById(R.id.tasktitle);
		// 设置钻石
		TextView diamond = (TextView) findViewById(R.id.diamond);
		tasktitle.setText(para.getString("tasktitle"));
		diamond.setText(new StringBuilder("+").append(data.getJSONObject("rewardsinfo").getString("diamond")));
	}

	/**
	 * Every view bound this way closes the dialog, which in turn fires the callback when loaded is
	 * true.
	 */
	private void bindDismissOnClick(int id) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				dismiss();
			}
		});
	}

	private void showPageViewReward() throws JSONException {
		setContentView(R.layout.dialog_reward_tips_show);
		// bindShareButtons expects the layout to contain the close view and all six share views,
		// so it must run after setContentView.
		bindShareButtons();
		bindDismissOnClick(R.id.root);
		JSONObject para = data.getJSONObject("para");
		TextView viewnum = (TextView) findViewById(R.id.viewnum);
		viewnum.setText(para.getString("viewnum"));
		showScoreReward();
	}

	private void showRanking() throws JSONException {
		setContentView(R.layout.dialog_reward_tips_ranking);
		bindShareButtons();
		bindDismissOnClick(R.id.root);
		JSONObject para = data.getJSONObject("para");
		TextView ranktitle = (TextView) findViewById(R.id.ranktitle);
		TextView ranknum = (TextView) findViewById(R.id.ranknum);
		ImageView avatar = (ImageView) findViewById(R.id.avatar);
		ranktitle.setText(para.getString("ranktitle"));
		// Wraps the rank in the ordinal text, so ranknum "3" shows as "第3名".
		ranknum.setText(new StringBuilder("第").append(para.getString("ranknum")).append("名"));
		// The avatar comes from the signed-in account on MyHome, not from the payload.
		ImageLoader2.loadImage(MyHome.account.getAvatar(), avatar, home);
		showScoreReward();
	}

	/**
	 * Shared by the page-view and ranking popups; both layouts need diamond and score views.
	 */
	private void showScoreReward() throws JSONException {
		TextView score = (TextView) findViewById(R.id.score);
		// 设置钻石
		TextView diamond = (TextView) findViewById(R.id.diamond);
		diamond.setText(new StringBuilder("+").append(data.getJSONObject("rewardsinfo").getString("diamond")));
		score.setText(new StringBuilder("+").append(data.getJSONObject("rewardsinfo").getString("score")));
	}

	private void showMedal() throws JSONException {
		setContentView(R.layout.dialog_reward_tips_medal);
		bindDismissOnClick(R.id.root);
		bindShareButtons();
		JSONObject para = data.getJSONObject("para");
		ImageView medal = (ImageView) findViewById(R.id.medal);
		ImageLoader2.loadImage(para.getString("icon"), medal, home);
	}

	private void showLevelUp() throws JSONException {
		setContentView(R.layout.dialog_reward_tips_level);
		bindDismissOnClick(R.id.root);
		bindShareButtons();
		JSONObject para = data.getJSONObject("para");
		ImageView medal = (ImageView) findViewById(R.id.medal);
		TextView text1 = (TextView) findViewById(R.id.text1);
		text1.setText(new StringBuffer("恭喜你，升级为").append(para.getString("name")));
		ImageLoader2.loadImage(para.getString("icon"), medal, home);
	}

	/**
	 * One listener serves all seven views: the icon and label of each platform share to the same
	 * target, and close dismisses.
	 */
	private void bindShareButtons() {
		View close = findViewById(R.id.close);
		ImageView remenwechat = (ImageView) findViewById(R.id.iv_wx);
		TextView textwechat = (TextView) findViewById(R.id.tv_wx);
		ImageView remenpyq = (ImageView) findViewById(R.id.iv_wc);
		TextView textpyq = (TextView) findViewById(R.id.tv_wc);
		ImageView remenqq = (ImageView) findViewById(R.id.iv_qq);
		TextView textqq = (TextView) findViewById(R.id.tv_qq);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.iv_wx:
					case R.id.tv_wx:
						shareTo(SHARE_MEDIA.WEIXIN);
						break;
					case R.id.iv_wc:
					case R.id.tv_wc:
						shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
						break;
					case R.id.iv_qq:
					case R.id.tv_qq:
						shareTo(SHARE_MEDIA.QQ);
						break;
					case R.id.close:
						dismiss();
						break;
				}
			}
		};
		remenwechat.setOnClickListener(onClickListener);
		textwechat.setOnClickListener(onClickListener);
		remenpyq.setOnClickListener(onClickListener);
		textpyq.setOnClickListener(onClickListener);
		remenqq.setOnClickListener(onClickListener);
		textqq.setOnClickListener(onClickListener);
		close.setOnClickListener(onClickListener);
	}

	private void showContinuousLogin() throws JSONException {
		setContentView(R.layout.dialog_reward_tips_login);
		bindDismissOnClick(R.id.root);
		JSONObject para = data.getJSONObject("para");
		TextView title = (TextView) findViewById(R.id.title);
		// 设置钻石
		TextView diamond = (TextView) findViewById(R.id.diamond);
		LinearLayout rewardslist = (LinearLayout) findViewById(R.id.rewardslist);
		title.setText(new StringBuilder("连续签到").append(para.getString("continuousdays")).append("天"));
		diamond.setText(new StringBuilder("+").append(data.getJSONObject("rewardsinfo").getString("diamond")));
		JSONArray jsonArray = para.getJSONArray("rewardslist");
		LayoutInflater from = LayoutInflater.from(home);
		// Each entry in rewardslist becomes one inflated row. Rows whose continuousdays is at most
		// the user's streak are shown as reached, with the tick visible and the diamond hidden.
		// Later rows show their own diamond reward. For a streak of 3 and entries for days 1 to 7,
		// days 1–3 get ticks and days 4–7 show diamonds.
		for (int i = 0; i < jsonArray.length(); i ++) {
			View view = from.inflate(R.layout.dialog_reward_tips_login_item, null);
			ImageView img = (ImageView) view.findViewById(R.id.img);
			ImageView select = (ImageView) view.findViewById(R.id.select);

			ImageView iv_diamond = (ImageView) view.findViewById(R.id.iv_diamond);
			TextView tv_diamond = (TextView) view.findViewById(R.id.tv_diamond);

			TextView day = (TextView) view.findViewById(R.id.day);
			View line = view.findViewById(R.id.line);
			int continuousdays = jsonArray.getJSONObject(i).getInt("continuousdays");
			if (continuousdays <= para.getInt("continuousdays")) {
				img.setImageResource(R.drawable.yellow_ffcc41_radius_10px_rectangle);
				iv_diamond.setVisibility(View.GONE);
				tv_diamond.setVisibility(View.GONE);
				select.setVisibility(View.VISIBLE);
				day.setTextColor(0xff666666);
				line.setBackgroundColor(0xffffa826);
			} else {
				img.setImageResource(R.drawable.gray_f0f0f0_radius_10px_rectangle);
				select.setVisibility(View.GONE);
				iv_diamond.setVisibility(View.VISIBLE);
				tv_diamond.setVisibility(View.VISIBLE);
				tv_diamond.setText(new StringBuilder("").append(jsonArray.getJSONObject(i).getJSONObject("rewardsinfo").getString("diamond")));
				iv_diamond.setImageResource(R.drawable.reward_tips_login_d1);
				day.setTextColor(0xffaaaaaa);
				line.setBackgroundColor(0xfff0f0f0);
			}
			// The day label reads "第N天" in both branches.
			day.setText(new StringBuilder("第").append(String.valueOf(continuousdays)).append("天"));
			rewardslist.addView(view);
		}

		// Tapping the title also closes the dialog.
		title.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				dismiss();
			}
		});

	}

	private void showMorningPoster() throws JSONException {
		setContentView(R.layout.fragment_my_home_morning);
		bindDismissOnClick(R.id.root);
		// Replaces the field with the inner object, so the reads below use top-level keys of
		// "para". The bundle built on click also carries only this inner object.
		data = data.getJSONObject("para");
		ImageView poster = (ImageView) findViewById(R.id.bg);
		ImageView close = (ImageView) findViewById(R.id.close);
		RoundedImageView avatar = (RoundedImageView) findViewById(R.id.avatar);
		ImageView code = (ImageView) findViewById(R.id.code);
		TextView open = (TextView) findViewById(R.id.open);
		TextView month = (TextView) findViewById(R.id.month);
		TextView day = (TextView) findViewById(R.id.day);
		TextView year = (TextView) findViewById(R.id.year);
		TextView message = (TextView) findViewById(R.id.message);
		TextView username = (TextView) findViewById(R.id.username);
		TextView telphone = (TextView) findViewById(R.id.telphone);

		LinearLayout view2 = (LinearLayout) findViewById(R.id.view2);
		LinearLayout view3 = (LinearLayout) findViewById(R.id.view3);
		LinearLayout view4 = (LinearLayout) findViewById(R.id.view4);

		ImageLoader2.loadImage(data.getString("avatar"), avatar, home);
		ImageLoader2.loadImage(data.getString("qrcode"), code, home);
		ImageLoader2.loadImage(data.getString("defaultimg"), poster, home);
		Calendar now = Calendar.getInstance();
		int anInt = data.getInt("isnewyear");
		// isnewyear == 1 shows the festival panel (view4) with a lunar date. Any other value shows
		// the year, month and day panels.
		if (anInt == 1) {
			view2.setVisibility(View.GONE);
			view3.setVisibility(View.GONE);
			view4.setVisibility(View.VISIBLE);
			TextView day1 = (TextView) findViewById(R.id.day1);
			TextView message1 = (TextView) findViewById(R.id.message1);
			message1.setText(data.getString("message"));
			open.setText("打开春节海报");
			LunarDate lunar = LunarDate.fromSolar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));

			// When the lunar day name is "卅十", a fixed eve greeting is shown. Otherwise the text
			// is the lunar month name + "月" + the day name.
			switch (lunar.getDayName()) {
				case "卅十":
					day1.setText("除夕守岁");
					break;
				default:
					day1.setText(new StringBuilder(lunar.getMonthName()).append("月").append(lunar.getDayName()));
					break;
			}
		} else {
			view2.setVisibility(View.VISIBLE);
			view3.setVisibility(View.VISIBLE);
			view4.setVisibility(View.GONE);
			String month1 = String.valueOf(now.get(Calendar.MONTH) + 1);
			// Pads the month to two digits, so March shows as "03月". The day is not padded.
			if (month1.length() < 2) month1 = new StringBuffer("0").append(month1).toString();
			year.setText(new StringBuilder(String.valueOf(now.get(Calendar.YEAR))).append("年"));
			month.setText(new StringBuilder(month1).append("月"));
			day.setText(String.valueOf(now.get(Calendar.DAY_OF_MONTH)));
			message.setText(data.getString("message"));
			open.setText("打开早安海报");
		}
		username.setText(data.getString("username"));
		telphone.setText(data.getString("telphone"));
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				switch (v.getId()) {
					case R.id.close:
						dismiss();
						break;
					case R.id.bg:
					case R.id.open:
						// Both the poster image and the open text launch the poster screen with
						// the mode, the payload and the two costs from MyHome.morningCosts.
						try {
							Bundle bundle = new Bundle();
							bundle.putString("type", "morning");
							bundle.putInt("newyear", anInt);
							bundle.putString("data", data.toString());
							bundle.putDouble("kcoin",Double.valueOf(home.morningCosts.get("morning_cost_kcoin").toString()));
							bundle.putDouble("diamond", Double.valueOf(home.morningCosts.get("morning_cost_diamond").toString()));
							ActivityNavigator.openPoster(home, bundle);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						break;
				}
			}
		};
		close.setOnClickListener(onClickListener);
		open.setOnClickListener(onClickListener);
		poster.setOnClickListener(onClickListener);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Both the close paths and the immediate dismiss in show() come through here; the callback
		// runs only when building succeeded.
		if (loaded) {
			callback.onDismiss();
		}
	}

	@Override
	public void show() {
		super.show();
		// Shows first and then dismisses, because the failure is only known after onCreate, which
		// runs on the first show.
		if (!loaded) {
			dismiss();
		}
	}

	/**
	 * Reads "shareinfo" from data, the field as it is at the time of the click.
	 */
	private void shareTo(SHARE_MEDIA platform) {
		try {
			JSONObject para = data.getJSONObject("shareinfo");
			ShareAction shareAction = new ShareAction(home);
			UMImage umImage = new UMImage(home, para.getString("coverimg"));
			// A non-empty "url" shares a web card with title, summary and the cover as thumbnail.
			// An empty one shares the summary text with the cover image.
			if (!para.getString("url").equals("")) {
				String url = para.getString("url");
				UMWeb web = new UMWeb(url);
				web.setTitle(para.getString("title")); //标题
				web.setDescription(para.getString("summary"));//描述
				web.setThumb(umImage);  //缩略图
				shareAction.setPlatform(platform)
						   .setCallback(new UMShareListener() {
							   @Override
							   public void onStart(SHARE_MEDIA share_media) {

							   }

							   @Override
							   public void onResult(SHARE_MEDIA share_media) {

							   }

							   @Override
							   public void onError(SHARE_MEDIA share_media, Throwable throwable) {

							   }

							   @Override
							   public void onCancel(SHARE_MEDIA share_media) {

							   }
						   })
						   .withMedia(web).share();
			} else {
				shareAction.setPlatform(platform).withText(para.getString("summary")).withMedia(umImage).share();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Implemented by the caller and called once per dismiss of a popup that was built.
	 */
	public interface DismissCallback {
		void onDismiss();
	}


}
