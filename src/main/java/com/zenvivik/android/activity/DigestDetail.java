/*
 * Shows a digest detail overlay over the previous screen. onCreate loads the stored account from
 * shared preferences, parses the intent's digest JSON into a level from 1 to 3, animates the
 * overlay in, builds a three-page ViewPager with three tab buttons, and fills the pages according
 * to that level. The middle page loads a paged user list from the API on its first selection and
 * loads further pages on pull-up. Network calls run on worker threads (or an AsyncTask), and their
 * results reach the UI thread through Handler messages. The poster's follow button on page 1 and
 * the per-row follow buttons keep each other in step through digestInfo, posterPosition, the
 * adapter's item maps and shared preferences.
 */
package com.zenvivik.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.bumptech.glide.Glide;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.zenvivik.android.R;
import com.zenvivik.android.adapter.ViewListPagerAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.ProgressDialog;
import com.zenvivik.android.bean.Account;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.CustomDialogToast;
import com.zenvivik.android.view.PullableListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigestDetail extends Activity implements ViewPager.OnPageChangeListener, PullableListView.OnLoadListener {

	/**
	 * Holds the root views of the three pages in tab order (page1, page2, page3); pagerAdapter
	 * reads this list, so it is filled only after the adapter exists and is then followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<View> pageViews;
	/**
	 * page1 holds the poster header and follow button, page2 the user list, and page3 the level-3
	 * details or an empty view. bgView is the dimmed background, which both animations fade and
	 * which closes the overlay when clicked.
	 */
	private View page1, page2, page3, bgView;
	private ViewPager viewPager;
	private ViewListPagerAdapter pagerAdapter;
	/**
	 * Stays null until loadSpeakList runs for the first time; onPageSelected treats null as "list
	 * not loaded yet".
	 */
	private PullableListView speakList;
	/**
	 * Stays null until a non-empty page of users arrives. After that, loadSpeakList replaces it
	 * with a new adapter, while LoadMoreTask appends to it.
	 */
	private SpeakAdapter speakAdapter;
	private FrameLayout emptyFailedView;
	private Intent intent;
	/**
	 * Created lazily by getRotateAnimation, and the same instance is handed to every follow
	 * spinner.
	 */
	private Animation rotateAnimation;
	private RelativeLayout contentLayout;
	private Account account;
	private SharedPreferences prefs;
	/**
	 * Parsed from the intent extra. The key isfollowpostuser is rewritten after each successful
	 * follow toggle, and the poster follow thread reads it to choose between adding and cancelling
	 * a follow.
	 */
	private JSONObject digestInfo;
	/**
	 * These are the tab buttons' own LayoutParams objects, captured once in bindViews; the
	 * highlight methods change their size in place and then call requestLayout.
	 */
	private ViewGroup.LayoutParams leftParams, middleParams, rightParams;
	private TextView posterNameView;
	/**
	 * Spacer views in the tab row; the highlight methods reassign their weights so the row shifts
	 * around whichever button is enlarged.
	 */
	private View weightView1, weightView2, weightView3;
	private View weightView4, weightView5, weightView6;
	private Button leftButton, middleButton, rightButton, followButton;
	/**
	 * Progress dots beside the tabs; populateViews switches three of them for level 2 and all six
	 * for level 3.
	 */
	private ImageView leftCircle1, leftCircle2, leftCircle3;
	private ImageView rightCircle1, rightCircle2, rightCircle3;
	/**
	 * Rotating spinner shown in place of the poster follow button's text while a follow request is
	 * running.
	 */
	private ImageView followLoading;
	// page
	private int pageIndex = 0;
	/**
	 * 0 means the server reports no further pages, and the list is then finished with
	 * showNoMore.
	 */
	private int maxPage = 0;
	// request param
	private int forumId = 0, threadId = 0;
	// digest level
	private int digestLevel = 0;
	/**
	 * Assigned in SpeakAdapter.getView when a bound row's username equals the poster name on page
	 * 1; it stays -1 until such a row has been drawn.
	 */
	private int posterPosition = -1; // list position of the poster
	/**
	 * Read from digestInfo key userUid. It is parsed as an int for the follow API calls and is
	 * also appended to the per-user preference key.
	 */
	private String posterUid = "";

	// Dialog and result
	private ProgressDialog progressDialog = null;
	/**
	 * Shared error holder: worker threads store errno and errstr here, and the UI-thread handlers
	 * read getErrstr for their toasts.
	 */
	private Mresult result = new Mresult();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Every setup step below runs inside one try, so a missing JSON key or view is only
		// printed and any later steps are skipped. The order is required: showWithAnimation sets
		// bgView for bindCloseButton, and initViewPager and bindViews create every view that
		// populateViews touches.
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_digest_detail);

			// Load user
			loadAccount();

			// Intent
			parseIntent();
	
			// entrance animation
			showWithAnimation();
	
			// init view pager
			initViewPager();
	
			// bind view
			bindViews();
	
			// populate views
			populateViews();
	
			// bind close event
			bindCloseButton();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills account only when an auth token is stored; otherwise account keeps its defaults. Later
	 * code compares account.getUid() with list rows and the poster, which hides the follow button
	 * for the user's own entries.
	 */
	public void loadAccount() {
		prefs = getSharedPreferences("zenvivik", MODE_PRIVATE);
		if (account == null) account = new Account();
		if (prefs.getString("kaoder_auth", null) != null) {
			account.setEmail(prefs.getString("email", ""));
			account.setPassword(prefs.getString("password", ""));
			account.setAvatar(prefs.getString("avatar", ""));
			account.setUsername(prefs.getString("username", ""));
			account.setKaoder_auth(prefs.getString("kaoder_auth", ""));
			account.setPhoneNum(prefs.getString("phoneNum", ""));
			account.setStage(prefs.getString("stage", ""));
			account.setSex(prefs.getString("sex", ""));
			account.setSignature(prefs.getString("signature", ""));
			account.setIndustry(prefs.getString("industry", ""));
			account.setProvince(prefs.getString("province", ""));
			account.setUid(prefs.getString("uid", ""));
			account.setProvince_id(prefs.getInt("province_id", 0));
			account.setIndustry_id(prefs.getInt("industry_id", 0));
			account.setStage_id(prefs.getInt("stage_id", 0));
			account.setSex_id(prefs.getInt("sex_id", 0));
		}
	}

	/**
	 * Derives digestLevel from the extra mAboutDigest: isgoods "1" gives 3; otherwise a digests
	 * value other than "0" gives 2; otherwise 1. Example: isgoods "0" and digests "5" give level
	 * 2. A missing key makes get throw JSONException, which onCreate catches.
	 */
	private void parseIntent() throws JSONException {
		digestInfo = new JSONObject();
		intent = this.getIntent();
		forumId = intent.getIntExtra("fid", 0);
		threadId = intent.getIntExtra("tid", 0);
		digestInfo = new JSONObject(intent.getStringExtra("mAboutDigest"));
		// Judge digest level
		if (digestInfo.get("isgoods").toString().equals("1")) digestLevel = 3;
		else if (!digestInfo.get("digests").toString().equals("0")) digestLevel = 2;
		else digestLevel = 1;
	}

	/**
	 * Both the header bar and the dimmed background close the overlay through the same animated
	 * path. This method relies on bgView, which showWithAnimation assigns earlier.
	 */
	private void bindCloseButton() {
		RelativeLayout title = (RelativeLayout) findViewById(R.id.rl_digest_detail_close);
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeWithAnimation();
			}
		};
		title.setOnClickListener(clickListener);
		bgView.setOnClickListener(clickListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeWithAnimation();
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("HandlerLeak")
	private void loadSpeakList() {
		if (speakList == null) {
			speakList = (PullableListView)page2.findViewById(R.id.lv_user_speak_list);
			emptyFailedView = (FrameLayout)page2.findViewById(R.id.empty_view_failed_to_load);
			speakList.setOnLoadListener(this);
		}
		// Created on the UI thread, so handleMessage runs there and may touch views directly.
		final Handler mHandler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				//接收服务器返回的数据
				if(msg.arg1 == 1){
					// The footer shows "no more" when the server reports max_page 0; otherwise it
					// stays ready for another pull-up.
					if (maxPage == 0) {
						speakList.showNoMore();
					} else {
						speakList.showLoading();
					}
					// When zero items arrive, the page's empty view is shown and any existing
					// adapter is left in place.
					if (msg.arg2 == 0) {
						page2.findViewById(R.id.rl_empty_view).setVisibility(View.VISIBLE);
					} else {
						// adapter
						speakAdapter = new SpeakAdapter((List<Map<String, Object>>)msg.obj);
						speakList.setAdapter(speakAdapter);
						speakAdapter.notifyDataSetChanged();
					}
					pagerAdapter.notifyDataSetChanged();
				} else if(msg.arg1 == 2){
					showLoadFailed();
					CustomDialogToast.makeCustomToast(DigestDetail.this, result.getErrstr(), 0, Toast.LENGTH_SHORT).show();
	            }
			}
		};
		//更新数据的线程
		new Thread(new Runnable() {
			@Override
			public void run() {	
				//新建消息对象
				Message msg = Message.obtain(mHandler);
				try {
					//请求服务器取得数据
					ApiClient apiClient = new ApiClient(DigestDetail.this);
					// The pre-increment runs on the worker thread, so the first call requests page
					// 1 and a later call requests the page after the last one asked for.
					JSONObject jsonObj = apiClient.getDigestUsers(forumId, threadId, ++pageIndex);
					if (jsonObj.getInt("errno") == 0) {
						JSONArray datas = jsonObj.getJSONArray("data");
						List<Map<String, Object>> newItems = JsonUtils.jsonArrayToList(DigestDetail.this, datas);
						maxPage = jsonObj.getInt("max_page");
						msg.arg1 = 1;
						msg.arg2 = newItems.size();
						msg.obj = newItems;
					} else {
		        		msg.arg1 = 2;
		        		msg.obj = jsonObj.getString("errstr");
		        	}
					// Records errno and errstr even on success, so the next toast shows the
					// server's text; if an exception occurs first, result keeps its earlier
					// values.
					result.setError(jsonObj.getInt("errno"), jsonObj.getString("errstr"));
				} catch (Exception e) {
					msg.arg1 = 2;
					e.printStackTrace();
				} finally {
					//发送消息
					msg.sendToTarget();
				}
			}
		}).start();
	}
	
	private void showLoadFailed() {
		// The failure layout is inflated only while the frame is empty, so repeated failures never
		// add a second copy.
		if (emptyFailedView.getChildCount() == 0) {
			emptyFailedView.addView(LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null));
			emptyFailedView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A retry runs only when the network check passes. It resets pageIndex to 0 so
					// the reload asks for page 1, and hides the failure frame before loading.
					if (result.checkNetStateShowToast(getApplicationContext())) {
						pageIndex = 0;
						emptyFailedView.setVisibility(View.GONE);
						loadSpeakList();
					}
				}
			});
		}
		emptyFailedView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Fetches the next page for pull-up loading. doInBackground returns null on any exception;
	 * onPostExecute's catch then steps the page back, resets the footer and shows the error.
	 */
	private class LoadMoreTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject jsonObj = null;
			try {
				ApiClient apiClient = new ApiClient(DigestDetail.this);
				// Runs off the UI thread; the pre-increment means a pull-up after page 2 asks for
				// page 3.
				jsonObj = apiClient.getDigestUsers(forumId, threadId, ++pageIndex);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonObj;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			try {
				// A non-zero errno stores the error and then throws, so that server errors and
				// parse errors share the catch path below.
				if (jsonObj.getInt("errno") != 0) {
					result.setError(jsonObj.getInt("errno"), jsonObj.getString("errstr"));
					throw new JSONException(jsonObj.getString("errstr"));
				}
				// pages
				maxPage = jsonObj.getInt("max_page");
				// init items and adapter
				JSONArray datas = jsonObj.getJSONArray("data");
				// An empty data array adds nothing, but maxPage has already been updated, so the
				// footer still reflects the server's answer.
				if (datas != null && datas.length() > 0) {
					List<Map<String, Object>> newItems = JsonUtils.jsonArrayToList(DigestDetail.this, datas);
					// The adapter can still be null here when the first page came back empty, so
					// the first non-empty page creates it instead of appending.
					if (speakAdapter == null) {
						speakAdapter = new SpeakAdapter(newItems);
						speakList.setAdapter(speakAdapter);
					} else {
						speakAdapter.appendItems(newItems);
					}
				}
				if (speakAdapter != null) {
					speakAdapter.notifyDataSetChanged();
				}
				pagerAdapter.notifyDataSetChanged();
				if (maxPage == 0) {
					speakList.showNoMore();
				} else {
					speakList.showLoading();
				}
			} catch (Exception e) {
				// Example: a failed request for page 3 leaves pageIndex at 3, and this returns it
				// to 2, so the next pull-up asks for page 3 again.
				pageIndex--;
				speakList.showLoading();
				CustomDialogToast.makeCustomToast(DigestDetail.this, result.getErrstr(), 0, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			super.onPostExecute(jsonObj);
		}

	}
	
	/**
	 * Assigns bgView and contentLayout, which bindCloseButton and closeWithAnimation use later. It
	 * fades both views in over 300 ms while the content slides up.
	 */
	private void showWithAnimation() {

		// 获取控件
		bgView = (View) findViewById(R.id.v_digest_detail_bg);
		contentLayout = (RelativeLayout) findViewById(R.id.rl_digest_detail_content);
		// 启动进入动画
		YoYo.with(Techniques.FadeIn).duration(300L).playOn(bgView);
		YoYo.with(Techniques.FadeIn).duration(300L).playOn(contentLayout);
		// 向上移动动画
		ObjectAnimator showContent = ObjectAnimator.ofFloat(contentLayout, "TranslationY", new float[]{ActivityNavigator.dpToPx(this, 100.0f), 1.0f});
		showContent.setDuration(300L);
		showContent.setInterpolator(new DecelerateInterpolator());
		showContent.start();
	}

	/**
	 * The pages are inflated without a parent, and the pager adds them itself. The adapter is
	 * built over an empty list that is filled afterwards, so the notify at the end is what makes
	 * the three pages visible to it.
	 */
	private void initViewPager() {
		// inflate
		LayoutInflater pageLayoutInflater = LayoutInflater.from(this);
		page1 = pageLayoutInflater.inflate(R.layout.activity_digest_detail_page1, null);
		page2 = pageLayoutInflater.inflate(R.layout.activity_digest_detail_page2, null);
		page3 = pageLayoutInflater.inflate(R.layout.activity_digest_detail_page3, null);
		// pager
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// global views
		pageViews = new ArrayList<View>();
		pagerAdapter = new ViewListPagerAdapter(pageViews);
		viewPager.setOnPageChangeListener(this);
		viewPager.setAdapter(pagerAdapter);
		
		// Follow button
		followButton = (Button) page1.findViewById(R.id.bt_follow);
		followLoading = (ImageView) page1.findViewById(R.id.bt_follow_loading);
		
		// add view to view list
		pageViews.add(page1);
		pageViews.add(page2);
		pageViews.add(page3);
		pagerAdapter.notifyDataSetChanged(); 
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int pageNum) {
		if (pageNum == 0) {
			highlightLeftTab();
		} else if (pageNum == 1) {
			highlightMiddleTab();
			if (speakList == null) {
				loadSpeakList();
			}
		} else if (pageNum == 2) {
			highlightRightTab();
		}
	}

	@Override
	public void onLoad() {
		if (result.checkNetStateShowToast(getApplicationContext())) {
			new LoadMoreTask().execute();
		}
	}
	
	/**
	 * Enlarges the right button to 64 dp with 12 sp text and shrinks the others to 42 dp with 10
	 * sp text. The spacer weights are set to 2, 1.3, 1.3, 1.3, 0.6 and 1.2, which is the mirror
	 * image of highlightLeftTab.
	 */
	public void highlightRightTab() {
		leftButton.setBackgroundResource(R.drawable.digest_detail_yuanlan);
		middleButton.setBackgroundResource(R.drawable.digest_detail_yuanlan);
		rightButton.setBackgroundResource(R.drawable.digest_detail_yuanhong_xuan);
		// leftParams is the button's own LayoutParams object, so the new size takes effect only
		// after the requestLayout that follows.
		leftParams.height = ActivityNavigator.dpToPx(this, 42);
		leftParams.width = leftParams.height;
		leftButton.requestLayout();
		middleParams.height = ActivityNavigator.dpToPx(this, 42);
		middleParams.width = middleParams.height;
		middleButton.requestLayout();
		rightParams.height = ActivityNavigator.dpToPx(this, 64);
		rightParams.width = rightParams.height;
		rightButton.requestLayout();
		leftButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
		middleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
		rightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
		// A width of 0 lets the weight alone decide each spacer's share of the row's width.
		weightView1.setLayoutParams(
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
		weightView2.setLayoutParams(
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,  1.3f));
		weightView3.setLayoutParams(
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f));
		weightView4.setLayoutParams(
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f));
		weightView5.setLayoutParams(
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f));
		weightView6.setLayoutParams(
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.2f));
	}

	/**
	 * The middle button is enlarged. The spacer weights 2, 1.3, 0.6, 0.6, 1.3 and 2 are symmetric,
	 * so the row stays centred on the middle button.
	 */
	public void highlightMiddleTab() {
		leftButton.setBackgroundResource(R.drawable.digest_detail_yuanlan);
		middleButton.setBackgroundResource(R.drawable.digest_detail_yuanlan_xuan);
		rightButton.setBackgroundResource(R.drawable.digest_detail_yuanhong);
		leftParams.height = ActivityNavigator.dpToPx(this, 42);
		leftParams.width = leftParams.height;
		leftButton.requestLayout();
		middleParams.height = ActivityNavigator.dpToPx(this, 64);
		middleParams.width = middleParams.height;
		middleButton.requestLayout();
		rightParams.height = ActivityNavigator.dpToPx(this, 42);
		rightParams.width = rightParams.height;
		rightButton.requestLayout();
		leftButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
		middleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
		rightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
		weightView1.setLayoutParams(
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
		weightView2.setLayoutParams(
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,  1.3f));
		weightView3.setLayoutParams(
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f));
		weightView4.setLayoutParams(
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f));
		weightView5.setLayoutParams(
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f));
		weightView6.setLayoutParams(
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
	}
	
	/**
	 * The left button is enlarged. The spacer weights 1.2, 0.6, 1.3, 1.3, 1.3 and 2 mirror those
	 * used by highlightRightTab.
	 */
	public void highlightLeftTab() {
		leftButton.setBackgroundResource(R.drawable.digest_detail_yuanlan_xuan);
		middleButton.setBackgroundResource(R.drawable.digest_detail_yuanlan);
		rightButton.setBackgroundResource(R.drawable.digest_detail_yuanhong);
		leftParams.height = ActivityNavigator.dpToPx(this, 64);
		leftParams.width = leftParams.height;
		leftButton.requestLayout();
		middleParams.height = ActivityNavigator.dpToPx(this, 42);
		middleParams.width = middleParams.height;
		middleButton.requestLayout();
		rightParams.height = ActivityNavigator.dpToPx(this, 42);
		rightParams.width = rightParams.height;
		rightButton.requestLayout();
		leftButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
		middleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
		rightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
		weightView1.setLayoutParams(
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.2f));
		weightView2.setLayoutParams(
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,  0.6f));
		weightView3.setLayoutParams(
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f));
		weightView4.setLayoutParams(
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f));
		weightView5.setLayoutParams(
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f));
		weightView6.setLayoutParams(
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
	}

	private void populateViews() throws JSONException	{
		// set current page
		if (digestLevel == 3){
			viewPager.setCurrentItem(2);
			leftCircle1.setBackgroundResource(R.drawable.digest_detail_yuandian_l);
			leftCircle2.setBackgroundResource(R.drawable.digest_detail_yuandian_l);
			leftCircle3.setBackgroundResource(R.drawable.digest_detail_yuandian_l);
			rightCircle1.setBackgroundResource(R.drawable.digest_detail_yuandian_l);
			rightCircle2.setBackgroundResource(R.drawable.digest_detail_yuandian_l);
			rightCircle3.setBackgroundResource(R.drawable.digest_detail_yuandian_l);
			((TextView) page3.findViewById(R.id.tv_top_blue_name)).setText(digestInfo.get("goodtitle").toString());
			((TextView) page3.findViewById(R.id.tv_top_below_blue)).setText(digestInfo.get("lastuptime").toString());
		} else if (digestLevel == 2) {
			viewPager.setCurrentItem(1);
			leftCircle1.setBackgroundResource(R.drawable.digest_detail_yuandian_l);
			leftCircle2.setBackgroundResource(R.drawable.digest_detail_yuandian_l);
			leftCircle3.setBackgroundResource(R.drawable.digest_detail_yuandian_l);
			showEmptyView();
		} else {
			showEmptyView();
		}
		
		// The count on the middle button never shows zero: a digests value of "0" is displayed as
		// 1, and any other value is shown as given.
		if (digestInfo.get("digests").toString().equals("0")) {
			middleButton.setText("1人\n推荐");
		} else {
			middleButton.setText(digestInfo.get("digests").toString() + "人\n推荐");
		}

		TextView datelineView = (TextView) page1.findViewById(R.id.tv_dateline);
		ImageView avatarView = (ImageView) page1.findViewById(R.id.iv_top_avatar);
		posterNameView = (TextView) page1.findViewById(R.id.tv_top_blue_name);
		ImageView ustarsView = (ImageView) page1.findViewById(R.id.iv_blue_name_right);
		
		posterNameView.setText(digestInfo.get("username").toString());
		datelineView.setText(digestInfo.get("dateline").toString() + " 首推了此文章");
		ImageLoader2.loadImage(digestInfo.get("avatar").toString(), avatarView, this);
		// A manager flag of "1" takes precedence and shows the manager icon. Otherwise ustars "0"
		// hides the icon, "1" to "5" load the matching level drawable, and any other value leaves
		// the view visible without loading an image.
		if (digestInfo.get("ismanage").toString().equals("1")){
			ustarsView.setVisibility(View.VISIBLE);
			ustarsView.setBackgroundResource(R.drawable.icon_shezhang_h);
		} else if (digestInfo.get("ustars").toString().equals("0")) {
			ustarsView.setVisibility(View.GONE);
		} else {
			ustarsView.setVisibility(View.VISIBLE);
			if (digestInfo.get("ustars").toString().equals("1")) {
				Glide.with(this).load(R.drawable.lv1).dontAnimate().into(ustarsView);
			} else if (digestInfo.get("ustars").toString().equals("2")) {
				Glide.with(this).load(R.drawable.lv2).dontAnimate().into(ustarsView);
			} else if (digestInfo.get("ustars").toString().equals("3")) {
				Glide.with(this).load(R.drawable.lv3).dontAnimate().into(ustarsView);
			} else if (digestInfo.get("ustars").toString().equals("4")) {
				Glide.with(this).load(R.drawable.lv4).dontAnimate().into(ustarsView);
			} else if (digestInfo.get("ustars").toString().equals("5")) {
				Glide.with(this).load(R.drawable.lv5).dontAnimate().into(ustarsView);
			}
		}
		posterUid = digestInfo.get("userUid").toString();
		// The follow button is hidden when the poster is the logged-in user.
		if (posterUid.equals(account.getUid())) {
			followButton.setVisibility(View.GONE);
		}
		// Only the not-followed state is restyled here; any other value keeps the button's style
		// from the layout.
		if (digestInfo.get("isfollowpostuser").toString().equals("0")) {
			setFollowButton(followButton, "关注", 0xff6c9ed6, R.drawable.digest_detail_icon_guan_zhu_blue_bg);
		}
		followButton.setOnClickListener(new OnClickListener() {
			// Follow
			@Override
			public void onClick(View v) {
				// Saves the label so it can be restored after an exception, then clears it so the
				// spinner shows alone.
				final CharSequence buttonText = followButton.getText();
				followButton.setText("");
				followLoading.setVisibility(View.VISIBLE);
				followLoading.startAnimation(getRotateAnimation());
				final Handler mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						try {
							followLoading.setVisibility(View.GONE);
							followLoading.clearAnimation();
							JSONObject jsonObj = (JSONObject) msg.obj;
							// The worker thread sets arg1 to 102 after an add-follow call, 101
							// after a cancel call, and 4 when an exception was thrown.
							if (msg.arg1 == 102) {
								if (jsonObj.getInt("errno") == 0) {
									setFollowButton(followButton, "已关注", 0xffaaaaaa, R.drawable.digest_detail_icon_guan_zhu_bg);
									digestInfo.put("isfollowpostuser", "1");
									// Stores the state under a key suffixed with the poster uid,
									// and also sets a general boolean flag with the same base
									// name.
									prefs.edit().putString("isfollowpostuser"+posterUid, "1").putBoolean("isfollowpostuser", true).apply();
									// Copies the new state into the poster's row when that row has
									// been drawn. The map is changed in place and reinserted at
									// the same index, so the list order stays the same.
									if (posterPosition != -1 && speakAdapter != null) {
										List<Map<String,Object>> speaks = speakAdapter.getItems();
										Map<String, Object> speak = speaks.get(posterPosition);
										speak.put("follow", 1);
										speaks.remove(posterPosition);
										speaks.add(posterPosition, speak);
										speakAdapter.notifyDataSetChanged();
									}
									// Refreshes the pager as well, so the restyled page-1 button
									// is shown.
									pagerAdapter.notifyDataSetChanged();
								} else {
									CustomDialogToast.makeBlackToast(DigestDetail.this, result.getErrstr(), Toast.LENGTH_SHORT).show();
								}
							} else if (msg.arg1 == 101) {
								if (jsonObj.getInt("errno") == 0) {
									setFollowButton(followButton, "关注", 0xff6c9ed6, R.drawable.digest_detail_icon_guan_zhu_blue_bg);
									digestInfo.put("isfollowpostuser", "0");
									prefs.edit().putString("isfollowpostuser"+posterUid, "0").putBoolean("isfollowpostuser", true).apply();
									if (posterPosition != -1 && speakAdapter != null) {
										List<Map<String,Object>> speaks = speakAdapter.getItems();
										Map<String, Object> speak = speaks.get(posterPosition);
										speak.put("follow", 0);
										speaks.remove(posterPosition);
										speaks.add(posterPosition, speak);
										speakAdapter.notifyDataSetChanged();
									}
									pagerAdapter.notifyDataSetChanged();
								} else {
									CustomDialogToast.makeBlackToast(DigestDetail.this, result.getErrstr(), Toast.LENGTH_SHORT).show();
								}
								
							} else if (msg.arg1 == 4) {
								CustomDialogToast.makeBlackToast(DigestDetail.this, result.getErrstr(), Toast.LENGTH_SHORT).show();
								result.setError();
								followButton.setText(buttonText);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				};
				// follow or unfollow in background
				new Thread(new Runnable() {					
					@Override
					public void run() {				
						Message msg = Message.obtain(mHandler);
						try {
							JSONObject jsonObject;
							// The current state in digestInfo decides the call: "1" cancels the
							// follow and anything else adds one. A posterUid that does not parse
							// as an int throws and ends in arg1 4.
							if(digestInfo.get("isfollowpostuser").toString().trim().equals("1")){
								ApiClient apiClient = new ApiClient(DigestDetail.this);
								jsonObject = apiClient.cancelFollow(Integer.parseInt(posterUid.trim()));
								msg.arg1 = 101;
							} else {
								ApiClient apiClient = new ApiClient(DigestDetail.this);
								jsonObject = apiClient.addFollow(Integer.parseInt(posterUid.trim()));
								msg.arg1 = 102;
							}
							msg.obj = jsonObject;
							result.setError(jsonObject.getInt("errno"), jsonObject.getString("errstr"));

						} catch (Exception e) {
							msg.arg1 = 4;
							e.printStackTrace();
						} finally {
							//发送消息
							msg.sendToTarget();
						}
					}
				}).start();

			}
		});
		pagerAdapter.notifyDataSetChanged();
	}
	
	private void showEmptyView() {
		// Page 3 switches from its details section to its empty view; this is used for levels 1
		// and 2.
		page3.findViewById(R.id.rl_empty_view).setVisibility(View.VISIBLE);
		page3.findViewById(R.id.rl_show_view).setVisibility(View.GONE);
	}
	
	/**
	 * Two styles are used: the not-followed style with colour 0xff6c9ed6 on a blue background, and
	 * the followed style with colour 0xffaaaaaa on a grey background.
	 */
	public void setFollowButton(Button button, String text, int textColor, int backgroundResource) {
		button.setText(text);
		button.setTextColor(textColor);
		button.setBackgroundResource(backgroundResource);
	}

	/**
	 * Must run before populateViews and before any onPageSelected call, because the highlight
	 * methods use these buttons, params and spacers. The LayoutParams are taken from the buttons
	 * themselves so they can be changed in place later.
	 */
	private void bindViews() {
		weightView1 = (View) findViewById(R.id.v_digest_detail_weight1);
		weightView2 = (View) findViewById(R.id.v_digest_detail_weight2);
		weightView3 = (View) findViewById(R.id.v_digest_detail_weight3);
		weightView4 = (View) findViewById(R.id.v_digest_detail_weight4);
		weightView5 = (View) findViewById(R.id.v_digest_detail_weight5);
		weightView6 = (View) findViewById(R.id.v_digest_detail_weight6);
		
		leftButton = (Button) findViewById(R.id.bt_digest_detail_button_left);
		middleButton = (Button) findViewById(R.id.bt_digest_detail_button_middle);
		rightButton = (Button) findViewById(R.id.bt_digest_detail_button_right);
		
		leftParams = leftButton.getLayoutParams();
		middleParams = middleButton.getLayoutParams();
		rightParams = rightButton.getLayoutParams();

		leftCircle1 = (ImageView) findViewById(R.id.iv_digest_detail_circle_left1);
		leftCircle2 = (ImageView) findViewById(R.id.iv_digest_detail_circle_left2);
		leftCircle3 = (ImageView) findViewById(R.id.iv_digest_detail_circle_left3);
		rightCircle1 = (ImageView) findViewById(R.id.iv_digest_detail_circle_right1);
		rightCircle2 = (ImageView) findViewById(R.id.iv_digest_detail_circle_right2);
		rightCircle3 = (ImageView) findViewById(R.id.iv_digest_detail_circle_right3);

		// Maps each tab button to page 0, 1 or 2. The pager's change listener then applies the
		// highlight and any lazy loading.
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.bt_digest_detail_button_left:
					viewPager.setCurrentItem(0);
					break;
				case R.id.bt_digest_detail_button_middle:
					viewPager.setCurrentItem(1);	
					break;
				case R.id.bt_digest_detail_button_right:
					viewPager.setCurrentItem(2);
					break;
				default:
					break;
				}
			}
		};
		
		leftButton.setOnClickListener(clickListener);
		middleButton.setOnClickListener(clickListener);
		rightButton.setOnClickListener(clickListener);
	}
	
	/**
	 * Wraps the item list built by JsonUtils. appendItems grows that same list, so getItems
	 * returns the live list, which the poster follow handler edits directly.
	 */
	private class SpeakAdapter extends BaseAdapter {

		private List<Map<String ,Object>> items = null;
		private LayoutInflater inflater = LayoutInflater.from(DigestDetail.this);

		public SpeakAdapter(List<Map<String ,Object>> itemList) {
			items = itemList;
		}
		
		public List<Map<String, Object>> getItems() {
			return items;
		}
		
		public void appendItems(List<Map<String, Object>> newItems) {
			items.addAll(newItems);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row on every call, so all row state is set from the item map below,
		 * including posterPosition, the badge, the stars and the follow style.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Map<String, Object> item = items.get(position);
			final ViewHolder holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.activity_digest_detail_page2_item, null);
			// init components
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_top_blue_name);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.tv_top_below_blue);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_top_avatar);
			holder.starsView = (ImageView)convertView.findViewById(R.id.tv_top_ustars);
			holder.badgeView = (ImageView)convertView.findViewById(R.id.iv_blue_name_right);
			// bind views to holder
			convertView.setTag(holder);
			// Follow button
			final Button followView = (Button) convertView.findViewById(R.id.bt_follow);
			final ImageView loadingView = (ImageView) convertView.findViewById(R.id.bt_follow_loading);
			
			holder.nameView.setText(item.get("username").toString());
			// Rows are matched to the poster by username, not uid. The last matching row drawn
			// sets posterPosition.
			if (item.get("username").toString().equals(posterNameView.getText().toString())) {
				posterPosition = position;
			}
			ImageLoader2.loadImage(item.get("avatar").toString(), holder.avatarView, DigestDetail.this);
			
			// Managers get the badge and lose the subtitle; other rows keep the layout's defaults
			// for both views.
			if (item.get("ismanage").toString().equals("1")){
				holder.subtitleView.setVisibility(View.GONE);
				holder.badgeView.setVisibility(View.VISIBLE);
				holder.badgeView.setBackgroundResource(R.drawable.icon_shezhang_h);
			}
			if (item.get("ustars").toString().equals("0")) {
				holder.starsView.setVisibility(View.GONE);
			} else {
				holder.starsView.setVisibility(View.VISIBLE);
				if (item.get("ustars").toString().equals("1")) {
					Glide.with(DigestDetail.this).load(R.drawable.lv1).into(holder.starsView);
				} else if (item.get("ustars").toString().equals("2")) {
					Glide.with(DigestDetail.this).load(R.drawable.lv2).into(holder.starsView);
				} else if (item.get("ustars").toString().equals("3")) {
					Glide.with(DigestDetail.this).load(R.drawable.lv3).into(holder.starsView);
				} else if (item.get("ustars").toString().equals("4")) {
					Glide.with(DigestDetail.this).load(R.drawable.lv4).into(holder.starsView);
				} else if (item.get("ustars").toString().equals("5")) {
					Glide.with(DigestDetail.this).load(R.drawable.lv5).into(holder.starsView);
				}
			}
			
			// hide follow if this user is me
			if (item.get("uid").toString().equals(account.getUid())) {
				followView.setVisibility(View.GONE);
			} else {
				followView.setVisibility(View.VISIBLE);
			}
			
			// A follow value of "0" means not followed, and "1" or "2" mean followed; any other
			// value keeps the layout's style.
			if (item.get("follow").toString().trim().equals("0")){
				setFollowButton(followView, "关注", 0xff6c9ed6, R.drawable.digest_detail_icon_guan_zhu_blue_bg);
			} else if (item.get("follow").toString().trim().equals("1") || item.get("follow").toString().trim().equals("2")){
				setFollowButton(followView, "已关注", 0xffaaaaaa, R.drawable.digest_detail_icon_guan_zhu_bg);
			}
			OnClickListener clickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.bt_follow:
						follow();
						break;
					default:
						break;
					}
				}
				
				// Belongs to this row's listener. It ignores further taps while a request is
				// running and is cleared as soon as the reply message arrives.
				private boolean busy;

				private void follow(){
					if (busy) {
						return;
					}
					busy = true;
					final CharSequence buttonText = followView.getText();
					followView.setText("");
					loadingView.setVisibility(View.VISIBLE);
					loadingView.startAnimation(getRotateAnimation());
					final Handler mHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							busy = false;
							try {
								loadingView.setVisibility(View.GONE);
								loadingView.clearAnimation();
								JSONObject jsonObj = (JSONObject) msg.obj;
								if (msg.arg1 == 102) {
									if (jsonObj.getInt("errno") == 0) {
										// The item map is updated first so a redraw keeps the new
										// state. If this row is the poster, the page-1 button,
										// digestInfo and preferences are updated to match.
										item.put("follow", 1);
										setFollowButton(followView, "已关注", 0xffaaaaaa, R.drawable.digest_detail_icon_guan_zhu_bg);
										SpeakAdapter.this.notifyDataSetChanged();
										if (item.get("username").toString().equals(posterNameView.getText().toString())) {
											setFollowButton(followButton, "已关注", 0xffaaaaaa, R.drawable.digest_detail_icon_guan_zhu_bg);
											digestInfo.put("isfollowpostuser", "1");
											prefs.edit().putString("isfollowpostuser"+posterUid, "1").putBoolean("isfollowpostuser", true).apply();
											pagerAdapter.notifyDataSetChanged();
										}
									} else {
										CustomDialogToast.makeBlackToast(DigestDetail.this, result.getErrstr(), Toast.LENGTH_SHORT).show();
									}
								} else if (msg.arg1 == 101) {
									if (jsonObj.getInt("errno") == 0) {
										setFollowButton(followView, "关注", 0xff6c9ed6, R.drawable.digest_detail_icon_guan_zhu_blue_bg);
										item.put("follow", 0);
										SpeakAdapter.this.notifyDataSetChanged();
										if (item.get("username").toString().equals(posterNameView.getText().toString())) {
											setFollowButton(followButton, "关注", 0xff6c9ed6, R.drawable.digest_detail_icon_guan_zhu_blue_bg);
											digestInfo.put("isfollowpostuser", "0");
											prefs.edit().putString("isfollowpostuser"+posterUid, "0").putBoolean("isfollowpostuser", true).apply();
											pagerAdapter.notifyDataSetChanged();
										}
									} else {
										CustomDialogToast.makeBlackToast(DigestDetail.this, result.getErrstr(), Toast.LENGTH_SHORT).show();
									}				
								} else if (msg.arg1 == 4) {
									// On an exception the saved label is restored; the API result
									// codes restyle the button instead.
									followView.setText(buttonText);
									result.setError();
									CustomDialogToast.makeBlackToast(DigestDetail.this, result.getErrstr(), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					};
					// follow or unfollow in background
					new Thread(new Runnable() {					
						@Override
						public void run() {				
							Message msg = Message.obtain(mHandler);
							try {
								JSONObject jsonObject;
								// A row whose follow value is "1" or "2" gets a cancel call, and
								// any other value gets an add call. The same codes as the poster
								// button tell the handler which call was made.
								if(item.get("follow").toString().trim().equals("2") || item.get("follow").toString().trim().equals("1")){
									ApiClient apiClient = new ApiClient(DigestDetail.this);
									jsonObject = apiClient.cancelFollow(Integer.parseInt(item.get("uid").toString().trim()));
									msg.arg1 = 101;
								} else {
									ApiClient apiClient = new ApiClient(DigestDetail.this);
									jsonObject = apiClient.addFollow(Integer.parseInt(item.get("uid").toString().trim()));
									msg.arg1 = 102;
								}
								msg.obj = jsonObject;
								result.setError(jsonObject.getInt("errno"), jsonObject.getString("errstr"));

							} catch (Exception e) {
								msg.arg1 = 4;
								e.printStackTrace();
							} finally {
								//发送消息
								msg.sendToTarget();
							}
						}
					}).start();
				}
			};
			followView.setOnClickListener(clickListener);
			return convertView;
		}
		
		/**
		 * Filled for every row and stored as the row's tag.
		 */
		class ViewHolder
		{
			TextView nameView;
			TextView subtitleView;
			ImageView avatarView;
			ImageView starsView;
			ImageView badgeView;

		}
	}

	/**
	 * finish() is called from the listener's onAnimationEnd. If setting up the animation throws, the
	 * activity finishes at once instead.
	 */
	public void closeWithAnimation() {
		try {
			// Fade out bg
			YoYo.with(Techniques.FadeOut).duration(300L).playOn(bgView);
			YoYo.with(Techniques.FadeOut).duration(300L).playOn(contentLayout);

			// Move content to bottom
			ObjectAnimator hideContent = ObjectAnimator.ofFloat(contentLayout, "TranslationY", new float[]{1.0f, ActivityNavigator.dpToPx(this, 100.0f)});
			hideContent.setDuration(300L);
			hideContent.setInterpolator(new DecelerateInterpolator());
			hideContent.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
				// Only onAnimationEnd acts, so the activity finishes once the slide completes.
				@Override
				public void onAnimationStart(Animator animation) {}

				@Override
				public void onAnimationCancel(Animator animation) {}

				@Override
				public void onAnimationEnd(Animator animation) {
					DigestDetail.this.finish();
				}
			});
			hideContent.start();
		} catch (Exception e) {
			this.finish();
			e.printStackTrace();
		}
	}
	
	/**
	 * Reports the session resume to the analytics agent and sets the session continuation window
	 * to 30 * 1000 = 30000 ms.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.setSessionContinueMillis(30 * 1000);
	}

	/**
	 * Pairs with onResume so the analytics agent sees the pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Nulls the field after dismissing, so a second call does nothing.
	 */
	public void dismissDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Dismisses any progress dialog still open when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissDialog();
	}
	
	/**
	 * Loads the rotation once and gives it a linear interpolator so the spinners turn at a
	 * constant speed; every caller receives the same instance.
	 */
	public Animation getRotateAnimation() {
		if (rotateAnimation == null) {
			rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_360);
			LinearInterpolator lin = new LinearInterpolator();
			rotateAnimation.setInterpolator(lin);
		}
		return rotateAnimation;
	}
	
}
