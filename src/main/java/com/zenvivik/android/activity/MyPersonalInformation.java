/*
 * Shows the signed-in user's profile header above a paged list that switches between the people
 * the user follows (tab 0) and the user's fans (tab 1). The profile is read from the app cache and
 * then from ApiClient.getMyProfile on AsyncTask's serial executor, and handed to the UI thread
 * through handler messages. LoadListTask fetches list pages, counting up the shared pageIndex, and
 * showResult either sets a new UserListAdapter for page 1 or appends later pages to followList or
 * fansList. Switching tabs swaps pageIndex with otherPageIndex and reuses a tab's kept list. Each
 * row's follow button runs its request on a plain thread and updates the row, the counts and the
 * other tab's list through a handler of its own.
 */
package com.zenvivik.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.StoragePaths;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.FileUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.CustomDialogToast;
import com.zenvivik.android.view.PullableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPersonalInformation extends BaseActivity implements
		PullableListView.OnLoadListener {
	/**
	 * Shared error state: background threads set it, and the handlers and showResult read it on
	 * the UI thread to decide between data and an error toast.
	 */
	Mresult result=new Mresult();
	/**
	 * Last page loaded for the visible tab; 0 means nothing loaded yet, so the next LoadListTask
	 * requests page 1.
	 */
	private int pageIndex = 0;
	/**
	 * Holds the hidden tab's page counter while the other tab is shown; the tab click handlers
	 * swap it with pageIndex.
	 */
	private int otherPageIndex = 0;
	private ImageView avatarView;
	private TextView nameText;
	private TextView sexText;
	private TextView provinceText;
	private TextView industryText;
	private TextView stageText;
	private TextView summaryText;
	private ImageView editButton;
	private ImageView newFansIcon;
	private TextView fansCountText;
	private LinearLayout fansCountLayout;
	private LinearLayout followCountLayout;
	TextView followCountText;
	private PullableListView listView;
	private View headerView;
	private Handler handler;
	private LayoutInflater inflater;
	private Intent intent;
	private List<Map<String, Object>> dataList;
	private LinearLayout emptyLayout;
	private View fansLine;
	private View followLine;
	private TextView titleText;
	/**
	 * 0 means the follows tab is active and 1 the fans tab; onLoad and the retry click load
	 * whichever list this names.
	 */
	int tabMode = 0;
	/**
	 * Counts start from the profile's user_info, are changed by follow and unfollow clicks, and
	 * are forced to 0 when a tab's first page comes back empty; updateEmptyState decides the empty
	 * views from them.
	 */
	int fansCount=0;
	int followCount=0;
	private boolean hasNewFans = false;// 是否有新粉丝
	/**
	 * First-page list of each tab, kept so that switching back needs no request; null means the
	 * tab has not been loaded, so a tab click starts a fresh load.
	 */
	List<Map<String, Object>> followList;
	List<Map<String, Object>> fansList;
	private boolean loaded = false;
	private ImageView avatarBadge;
	private FrameLayout failedView;
	/**
	 * One empty map, so an adapter in MODE_EMPTY_PLACEHOLDER draws a single invisible row.
	 */
	private List<Map<String, Object>> placeholderList;
	private UserListAdapter adapter;
	private TextView fansLabel;
	private TextView followLabel;

	/**
	 * Both runnables parse the follows and fans counts into fields on the worker thread before
	 * posting, because showUserInfo takes the counts from those fields, not from the JSON.
	 */
	private void loadCenterInfo() {
		final JSONObject cached=appState.getJson("myPersonalCenter");
		// The cached profile is posted from the serial executor ahead of the network request, so
		// it appears before the network reply; the network result then overwrites it.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				if(cached != null) {
					try {
						MyPersonalInformation.this.followCount=Integer.parseInt(cached.getJSONObject("data").getJSONObject("user_info").getString("follows"));
						 MyPersonalInformation.this.fansCount=Integer.parseInt(cached.getJSONObject("data").getJSONObject("user_info").getString("fans"));


						Message msg = handler.obtainMessage();
						msg.obj = cached;
						msg.arg1 = 1;
						msg.what =1;
						msg.sendToTarget();
						result.setErrno(0);//读取缓存
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		});

		// On the executor the list's first page then takes, so the counts it reads are in first.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();

				try {

					JSONObject info=new ApiClient(MyPersonalInformation.this).getMyProfile();
					result.setError(info.getInt("errno"),info.getString("errstr"));
					// On success the counts are replaced and the reply becomes the new cache
					// entry, kept for 3600*24*30 (2592000) units.
					if (result.isRight()){
						MyPersonalInformation.this.followCount=Integer.parseInt(info.getJSONObject("data").getJSONObject("user_info").getString("follows"));
						MyPersonalInformation.this.fansCount=Integer.parseInt(info.getJSONObject("data").getJSONObject("user_info").getString("fans"));
						msg.obj = info;
						msg.arg1 = 1;
						// 添加缓存
						appState.put("myPersonalCenter", info,
								3600*24*30);
					}else{
						// arg1 3 makes the handler show the failure view and a toast with the
						// server's errstr.
						msg.arg1 = 3;//3 数据有错
						result.printError("个人资料  数据错误");
					}
				} catch (Exception ex) {
					// With a cached profile, arg1 stays 0, so the handler ignores the message and
					// the cached profile stays on screen; only without a cache does a failed
					// request show the failure view.
					if(cached == null)
						msg.arg1 = 3;// 网络加载失败
					result.printError("APIException:"+ex.getMessage());
					ex.printStackTrace();
				} finally {
					msg.what = 1;
					msg.sendToTarget();
				}

			}
		});
	}

	/**
	 * initViews has to run before initHeaderView, since it creates listView and inflater, which
	 * the header needs; initHandler has to run before loadCenterInfo, whose runnables post through
	 * handler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_personal_information);
		initTitleBar();
		setMenuTitle("个人资料");
		intent=getIntent();
		// The isNewFans extra decides whether the header shows the new-fans marker, which is
		// hidden the first time the fans tab is opened.
		hasNewFans=intent.getBooleanExtra("isNewFans",false);

		initViews();
		initHandler();
		initEmptyViews();

		initHeaderView();
		loadCenterInfo();

		// The follows tab is loaded first, starting from pageIndex 0.
		new LoadListTask(0).execute();
		tabMode = 0;
	}

	/**
	 * Only messages with what 1 are handled: arg1 1 carries profile JSON to show and arg1 3 means
	 * failure; any other arg1 is ignored.
	 */
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					if (msg.arg1 == 1) {
						JSONObject json=(JSONObject) msg.obj;
						try {

							showUserInfo(json);

						} catch (Exception e) {
							e.printStackTrace();
						}

					}else if(msg.arg1==3){//有错误时
						// false places the failure view without the header offset.
						showLoadFailed(false);
						showToast(result.getErrstr());

					}
				}
			}

		};
	}

	/**
	 * Fills the header from data.user_info; a missing key throws JSONException, which the caller
	 * catches, leaving the fields already set in place.
	 */
	private void showUserInfo(JSONObject json) throws JSONException {
		JSONObject jObject=json.getJSONObject("data").getJSONObject("user_info");
		nameText.setText(jObject.getString("username"));
		provinceText.setText(jObject.getString("province"));
		industryText.setText(jObject.getString("industry"));
		stageText.setText(jObject.getString("stage"));
		sexText.setText(jObject.getString("sex"));
		// An empty signature is replaced by a fixed placeholder sentence instead of a blank line.
		if(jObject.getString("signature").equals(""))
			summaryText.setText("这家伙很懒，什么都没有留下。");
		else
			summaryText.setText(jObject.getString("signature"));
		followCountText.setText(followCount + "");
		fansCountText.setText(fansCount + "");

		ImageLoader2.loadImage(jObject.getString("avatar"), avatarView,
				this);
	}

	/**
	 * Finds the header's views, fills them from the stored account so that the header has content
	 * before the profile request returns, adds the header to the list and wires the tab and edit
	 * clicks.
	 */
	private void initHeaderView() {

		headerView = inflater.inflate(
				R.layout.activity_my_personal_information_head, null);
		avatarView = (ImageView) headerView
				.findViewById(R.id.iv_my_personal_information_head_icon);
		avatarBadge = (ImageView) headerView.findViewById(R.id.iv_avatar);
		// The avatar badge is shown only when the isHaveAvatar preference is false; onStart hides
		// it again once the preference turns true.
		if (!appPrefs.getBoolean("isHaveAvatar", true))
			avatarBadge.setVisibility(View.VISIBLE);
		editButton = (ImageView) headerView
				.findViewById(R.id.iv_my_personal_information_head_edit);
		nameText = (TextView) headerView
				.findViewById(R.id.tv_my_personal_information_head_name);
		sexText = (TextView) headerView
				.findViewById(R.id.tv_my_personal_information_head_sex);
		provinceText = (TextView) headerView
				.findViewById(R.id.tv_my_personal_information_head_position);
		stageText = (TextView) headerView
				.findViewById(R.id.tv_my_personal_information_head_age);
		industryText = (TextView) headerView
				.findViewById(R.id.tv_my_personal_information_head_industry);
		summaryText = (TextView) headerView
				.findViewById(R.id.tv_my_personal_information_head_summary);
		fansCountText = (TextView) headerView
				.findViewById(R.id.tv_my_personal_information_head_fans_num);
		fansLabel = (TextView) headerView
				.findViewById(R.id.tv_my_personal_information_head_fans);
		fansCountLayout = (LinearLayout) headerView
				.findViewById(R.id.ll_my_personal_information_head_fans_num);
		newFansIcon = (ImageView) headerView
				.findViewById(R.id.iv_my_personal_information_head_fans_num_new);
		followLabel = (TextView) headerView
				.findViewById(R.id.tv_my_personal_information_head_follow);
		followCountText = (TextView) headerView
				.findViewById(R.id.tv_my_personal_information_head_follow_num);
		followCountLayout = (LinearLayout) headerView
				.findViewById(R.id.ll_my_personal_information_head_follow_num);
		fansLine = headerView
				.findViewById(R.id.v_my_personal_information_head_fans_num_line);
		followLine = headerView
				.findViewById(R.id.v_my_personal_information_head_follow_line);
		nameText.setText(account.getUsername());
		provinceText.setText(account.getProvince());
		industryText.setText(account.getIndustry());
		stageText.setText(account.getStage());
		sexText.setText(account.getSex());
		// A non-empty signature is not set here; it appears when showUserInfo runs.
		if(account.getSignature().toString().trim().equals("")){
			summaryText.setText("这家伙很懒，什么都没有留下。");
		}

		if (hasNewFans)
			newFansIcon.setVisibility(View.VISIBLE);
		listView.addHeaderView(headerView);
		// One listener serves the edit button and both tabs; the count text and its layout share a
		// case so a tap on either switches the tab.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.iv_my_personal_information_head_edit:
					// openEditDatum
					ActivityNavigator.openEditDatum(MyPersonalInformation.this);

					break;
				case R.id.ll_my_personal_information_head_fans_num:
				case R.id.tv_my_personal_information_head_fans_num:
					showLoadingDialog(0, headerView.getHeight());
					highlightLabel(fansCountText);
					highlightLabel(fansLabel);
					dimLabel(followLabel);
					dimLabel(followCountText);
					followLine.setVisibility(View.INVISIBLE);
					fansLine.setVisibility(View.VISIBLE);
					newFansIcon.setVisibility(View.GONE);

					// The counters are swapped only when the tab really changes, so each tab keeps
					// its own page. Example: follows at page 3, fans not yet loaded; opening fans
					// gives pageIndex 0 and otherPageIndex 3, and the fans load reaches page 1, so
					// going back to follows restores 3 and stores 1.
					if (tabMode != 1) {
						int page = pageIndex;
						pageIndex = otherPageIndex;
						otherPageIndex = page;
					}
					tabMode = 1;
					if (fansList == null) {
						// Reset before the task, whose worker thread counts the page up from it.
						pageIndex = 0;
						try {
							new LoadListTask(1).execute();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}else {
						adapter = new UserListAdapter(fansList, null,1);
						listView.setAdapter(adapter);
						emptyLayout.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
						dismissLoadingDialog();

					}
					hasNewFans=false;


					break;
				case R.id.ll_my_personal_information_head_follow_num:
				case R.id.tv_my_personal_information_head_follow_num:
					showLoadingDialog(0, headerView.getHeight());

					highlightLabel(followLabel);
					highlightLabel(followCountText);
					dimLabel(fansLabel);
					dimLabel(fansCountText);
					fansLine.setVisibility(View.INVISIBLE);
					followLine.setVisibility(View.VISIBLE);
					if (tabMode != 0) {
						int page = pageIndex;
						pageIndex = otherPageIndex;
						otherPageIndex = page;
					}
					tabMode = 0;
					if (followList == null) {
						// Reset before the task, whose worker thread counts the page up from it.
						pageIndex = 0;
						try {
							new LoadListTask(0).execute();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}else {
						adapter = new UserListAdapter(followList, null,0);
						listView.setAdapter(adapter);
						emptyLayout.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
						dismissLoadingDialog();

					}
					break;
				default:
					break;
				}
			}

		};
		followCountLayout.setOnClickListener(listener);
		followCountText.setOnClickListener(listener);
		fansCountText.setOnClickListener(listener);
		fansCountLayout.setOnClickListener(listener);
		editButton.setOnClickListener(listener);
	}

	private void initEmptyViews() {
		emptyLayout = (LinearLayout) findViewById(R.id.empty);
		titleText = (TextView) findViewById(R.id.title);
	}

	/**
	 * The loading dialog shown here stays up until a LoadListTask reaches showResult.
	 */
	private void initViews() {
		showDefaultLoadingDialog();
		listView = (PullableListView) findViewById(R.id.xlv_his_personal_center_list);
		failedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);

		listView.setOnLoadListener(this);
		inflater = LayoutInflater.from(this);
		dataList = new ArrayList<Map<String, Object>>();


	}

	/**
	 * The failure layout is inflated only while failedView has no children, so the margin and
	 * retry listener are set once, using the hasHeader of the first call; later calls just make it
	 * visible.
	 */
	private void showLoadFailed(final boolean hasHeader) {
		if(failedView.getChildCount() == 0) {
			View view = LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null);
			failedView.addView(view);
			if(hasHeader)
			{
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) failedView.getLayoutParams();
				// With a header, the failure view is pushed below it by the header's height plus
				// 10 pixels.
				layoutParams.setMargins(0,headerView.getHeight()+10, 0, 0);
			}
			failedView.requestLayout();
			failedView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Retry restarts the current tab at page 1, reloads the profile only when the
					// first failure came from the profile request, and starts nothing when
					// checkNetStateShowToast returns false.
					pageIndex = 0;
					if (result.checkNetStateShowToast(MyPersonalInformation.this)) {
						failedView.setVisibility(View.GONE);
						if(!hasHeader)
							loadCenterInfo();
						new LoadListTask(tabMode).execute();
					}
				}
			});
		}
		failedView.setVisibility(View.VISIBLE);
	}

	/**
	 * Loads one page of follows (listType 0) or fans (listType 1) on a worker thread and shows it
	 * on the UI thread.
	 */
	private class LoadListTask extends AsyncTask<Void, Void, JSONObject> {

		private int listType;

		public LoadListTask(int listType) {

			this.listType = listType;
		}

		/**
		 * The cache is read only when pageIndex is still 0, that is, for the first page. When the
		 * API returns null the cached page is used with its own errno; if there is no cached page,
		 * the exception lands in the catch, which returns null.
		 */
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			JSONObject cachedJson = null;

			try {

				if (this.listType == 0) {
					cachedJson = pageIndex == 0 ? appState.getJson("MyPersonalInformationFollow" + account.getUid()) : null;
					json = new ApiClient(
							MyPersonalInformation.this).getFollows(++pageIndex);
					if (json == null) {
						result.setError(cachedJson.getInt("errno"),cachedJson.getString("errstr"));
						return cachedJson;
					}
					// Every fresh page, not only the first, is stored under the same per-user key,
					// so the cache holds the most recently loaded page.
					appState.put("MyPersonalInformationFollow" + account.getUid(), json);
				} else if (this.listType == 1) {


					cachedJson = pageIndex == 0 ? appState.getJson(
							"MyPersonalInformationFans" + account.getUid()) : null;
					json = new ApiClient(MyPersonalInformation.this)
							.getFans(++pageIndex);
					if (json == null) {
						result.setError(cachedJson.getInt("errno"),cachedJson.getString("errstr"));
						return cachedJson;
					}
					appState.put("MyPersonalInformationFans" + account.getUid(), json);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return cachedJson;
			}

			// The response's errno and errstr are copied into result, which showResult checks
			// before reading any data.
			try {
				result.setError(json.getInt("errno"),json.getString("errstr"));
				return json;
			} catch (Exception e) {
				e.printStackTrace();
				// fall back to the cached page when the fresh response is unusable
				return cachedJson;
			}
		}

		protected void onPostExecute(JSONObject json) {
			showResult(json);
		}

		/**
		 * Runs on the UI thread; pageIndex has already been raised by doInBackground, so the first
		 * page is seen here as 1.
		 */
		protected void showResult(JSONObject json) {
			dismissLoadingDialog();
			// null means neither the network nor the cache gave data. On the first page the
			// placeholder row and a failure view below the header are shown after 300 ms; later
			// pages step back one page and scroll to the footer.
			if (json == null) {
				listView.setHaveNetState(false);
				if(pageIndex<=1) {
					showEmptyPlaceholder();
					if(emptyLayout.isShown())
						emptyLayout.setVisibility(View.GONE);
					listView.postDelayed(new Runnable() {
						@Override
						public void run() {
							showNetworkError(getApplicationContext());
							showLoadFailed(true);
						}
					}, 300);
				}
				else {
					// Stepping back makes the next onLoad ask for the same page again. Example:
					// page 3 fails, pageIndex goes back to 2, and the next load requests page 3.
					pageIndex--;
					listView.scrollToFoot();
				}
				return;
			}
			if (result.getErrno() == 0) {
				if (!listView.isShown())
					listView.setVisibility(View.VISIBLE);
				listView.setHaveNetState(true);
				try {
					// An empty first page forces the tab's count to 0, so updateEmptyState shows
					// the empty message even if the profile's count was higher.
					if (this.listType == 1 && pageIndex==1) {
						if (json.getJSONObject("data").get("fans_list").toString().equals("[]")) {
							fansCount=0;
						}
					}else if (this.listType == 0 && pageIndex==1) {
						if (json.getJSONObject("data").get("follows_list").toString().equals("[]")) {
							followCount=0;
						}
					}
					// When the tab has nothing to show, the empty state is already displayed and
					// the page is not put into the list.
					if(updateEmptyState(this.listType,followCount, fansCount))
						return;
					emptyLayout.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					maxPage = json.getJSONObject("data").getInt("max_page");
					JSONArray articleList = null;
					if (this.listType == 1){
						articleList =json.getJSONObject("data").getJSONArray("fans_list");
					} else if (this.listType == 0) {
						articleList =json.getJSONObject("data").getJSONArray("follows_list");

					}
					List<Map<String, Object>> articles = new ArrayList<Map<String, Object>>();
					articles = JsonUtils.jsonArrayToList(MyPersonalInformation.this, articleList);
					// The first page is kept only if the tab has no list yet; in that case the
					// same list object goes to the adapter, so pages appended to followList or
					// fansList later show up in it.
					if(pageIndex==1&&listType==0) {
						if (followList==null) {
							followList=articles;
						}
					} else if(pageIndex==1&&listType==1){
						if (fansList==null) {
							fansList=articles;
						}
					}
					// Page 1 replaces the adapter; later pages grow the kept tab list and reuse
					// the current adapter.
					if (pageIndex == 1) {
						adapter = new UserListAdapter(articles, null,listType);
						listView.setAdapter(adapter);

					} else {
						if(listType==0){
							followList.addAll(articles);
						}else {
							fansList.addAll(articles);

						}
					}
					adapter.notifyDataSetChanged();

					if(maxPage==1)
						listView.showLoading();
					else
						listView.showLoadError();

				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onPostExecute(json);
			} else {
				// A non-zero errno shows the failure view only on the first page; the toast
				// appears on every page.
				if(pageIndex<=1)
					showLoadFailed(true);
				showToast(result.getErrstr());

			}
		}
	}

	/**
	 * When the is_editDatum_change preference is true, the header is refreshed from the account
	 * and the signature preference each time the screen starts. The cached user_icon50 file in the
	 * app directory is deleted, and the avatar badge is hidden once isHaveAvatar is true.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (appPrefs.getBoolean("is_editDatum_change", false)
				&& nameText != null) {
			nameText.setText(account.getUsername());
			provinceText.setText(account.getProvince());
			industryText.setText(account.getIndustry());
			stageText.setText(account.getStage());
			sexText.setText(account.getSex());
			if(appPrefs.getString("signature", "").equals(""))
				summaryText.setText("这家伙很懒，什么都没有留下。");
			else
				summaryText.setText(appPrefs.getString("signature", ""));
			ImageLoader2.loadImage(account.getAvatar(), avatarView,
					this);
			try{
				FileUtils.deleteFileIfExists(StoragePaths.getAppDir(this) + "user_icon50");
			} catch (Exception e){
				e.printStackTrace();
			}
			if (appPrefs.getBoolean("isHaveAvatar", true))
				avatarBadge.setVisibility(View.GONE);
		}
	}

	/**
	 * Set from data.max_page of each loaded page.
	 */
	private int maxPage = 0;

	/**
	 * Mode 0 draws follows rows, 1 draws fans rows and MODE_EMPTY_PLACEHOLDER draws one invisible
	 * failure layout; items is shared with the activity's tab lists.
	 */
	class UserListAdapter extends BaseAdapter {

		List<Map<String, Object>> items;
		int mode;
		private String label;

		public UserListAdapter(List<Map<String, Object>> items,
				String channelId,int mode) {
			super();
			this.items = items;
			this.label = channelId;
			this.mode=mode;

		}

		public void setItems(List<Map<String, Object>> items) {
			this.items = items;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Placeholder mode inflates a fresh invisible row on every call. Other rows reuse
		 * convertView and its ItemHolder, except views that removeItem collapsed: their height was
		 * shrunk and their visibility set to GONE, so needsRebuild forces a new inflate.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View item;
			final Map<String, Object> map = items.get(position);

			if (mode == MODE_EMPTY_PLACEHOLDER) {
				item = inflater.inflate(R.layout.empty_view_failed_to_load, parent, false);
				item.setVisibility(View.INVISIBLE);
			}
			else{
				ItemHolder holder;
				if (convertView == null) {
				item = inflater.inflate(
						R.layout.activity_my_personal_information_list_item,
						parent, false);
				holder = new ItemHolder();
				holder.avatarImage = (ImageView) item
						.findViewById(R.id.iv_my_personal_information_list_item_avatar);
				holder.nameText = (TextView) item
						.findViewById(R.id.iv_my_personal_information_list_item_name);
				holder.signatureText = (TextView) item
						.findViewById(R.id.iv_my_personal_information_list_item_signature);
				holder.ageText = (TextView) item
						.findViewById(R.id.iv_my_personal_information_list_item_age);
				holder.industryText = (TextView) item
						.findViewById(R.id.iv_my_personal_information_list_item_industry);
				holder.mutualButton = (ImageView) item
						.findViewById(R.id.iv_my_personal_information_list_item_mutual);
				holder.mutualLoading = (ImageView)item.findViewById(R.id.iv_my_personal_information_list_item_mutual_loading);
				holder.mutualText = (TextView) item
						.findViewById(R.id.tv_my_personal_information_list_item_mutual);
				holder.itemView=item.findViewById(R.id.v_my_personal_information_list_item_click);
				holder.needsRebuild = false;
				item.setTag(holder);
			}else if(((ItemHolder) convertView.getTag()).needsRebuild) {
					item = inflater.inflate(
							R.layout.activity_my_personal_information_list_item,
							parent, false);
					holder = new ItemHolder();
					holder.avatarImage = (ImageView) item
							.findViewById(R.id.iv_my_personal_information_list_item_avatar);
					holder.nameText = (TextView) item
							.findViewById(R.id.iv_my_personal_information_list_item_name);
					holder.signatureText = (TextView) item
							.findViewById(R.id.iv_my_personal_information_list_item_signature);
					holder.ageText = (TextView) item
							.findViewById(R.id.iv_my_personal_information_list_item_age);
					holder.industryText = (TextView) item
							.findViewById(R.id.iv_my_personal_information_list_item_industry);
					holder.mutualButton = (ImageView) item
							.findViewById(R.id.iv_my_personal_information_list_item_mutual);
					holder.mutualLoading = (ImageView)item.findViewById(R.id.iv_my_personal_information_list_item_mutual_loading);
					holder.mutualText = (TextView) item
							.findViewById(R.id.tv_my_personal_information_list_item_mutual);
					holder.itemView=item.findViewById(R.id.v_my_personal_information_list_item_click);
					holder.needsRebuild = false;
					item.setTag(holder);
			}else{
				holder = (ItemHolder) convertView.getTag();
				item = convertView;
			}
			holder.nameText.setText(map.get("name").toString());
			if(map.get("signature").toString().equals(""))
				holder.signatureText.setVisibility(View.GONE);
			else {
				holder.signatureText.setText(map.get("signature").toString());
				holder.signatureText.setVisibility(View.VISIBLE);
			}
			holder.ageText.setText(map.get("stage").toString());

				ImageLoader2.loadImage(map.get("avatar").toString(),
						holder.avatarImage, MyPersonalInformation.this);

			if(map.get("industry").toString().equals(""))
				holder.industryText.setVisibility(View.GONE);
			else {
				holder.industryText.setVisibility(View.VISIBLE);
				holder.industryText.setText(map.get("industry").toString());
			}

			// ismutual "0" in fans mode offers a blue follow button; in follows mode it shows a
			// grey already-following label. "1" shows mutual following.
			if (map.get("ismutual").toString().equals("0")) {
				if(this.mode==1){
					holder.mutualButton
						.setBackgroundResource(R.drawable.digest_detail_icon_guan_zhu_blue_bg);
				holder.mutualText.setText("关注");
				holder.mutualText.setTextColor(getResources().getColor(R.color.newblue));
				}else {
					holder.mutualButton
						.setBackgroundResource(R.drawable.digest_detail_icon_guan_zhu_bg);

					holder.mutualText
							.setText("已关注");
					holder.mutualText.setTextColor(getResources().getColor(R.color.replygary));
				}

			} else if (map.get("ismutual").toString().equals("1")) {
				holder.mutualButton
						.setBackgroundResource(R.drawable.digest_detail_icon_guan_zhu_bg);
				holder.mutualText.setText("互相关注");
				holder.mutualText.setTextColor(getResources().getColor(R.color.replygary));
			}
			// A new listener is set on every bind, capturing this row's map, position and holder.
			// The current button text decides between following and unfollowing, and requests are
			// sent only when loggedIn.
			holder.mutualButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					holder.mutualText.setVisibility(View.GONE);
					holder.mutualLoading.setVisibility(View.VISIBLE);
					holder.mutualLoading.startAnimation(createRotateAnimation());
					if ((holder.mutualText.getText().toString())
							.equals("关注")) {
						if (loggedIn) {
							new Thread(new Runnable() {//向服务端提交修改
								// Message.obtain runs when the Runnable is built in onClick,
								// targeting the listener's own handler declared below, not the
								// activity's handler.
								Message message = Message.obtain(handler);

								@Override
								public void run() {
									try {
										JSONObject info=new ApiClient(MyPersonalInformation.this).addFollow(Integer.parseInt(map.get("uid").toString()));
										result.setError(info.getInt("errno"),info.getString("errstr"));

										message.obj = info;
										// arg1 100 marks a finished follow request, 101 a finished
										// unfollow request and 4 an exception; what is always 1.
										message.arg1 = 100;

									} catch (Exception ex) {
										message.arg1 = 4;
										ex.printStackTrace();

									} finally {
										message.what = 1;
										message.sendToTarget();
									}

								}
							}).start();
						}
					} else {
						if (loggedIn) {
							new Thread(new Runnable() {//向服务端提交修改
								Message message = Message.obtain(handler);

								@Override
								public void run() {
									try {
										JSONObject info=new ApiClient(MyPersonalInformation.this).cancelFollow(Integer.parseInt(map.get("uid").toString()));
										result.setError(info.getInt("errno"),info.getString("errstr"));
										message.obj = info;
										message.arg1 = 101;

									} catch (Exception ex) {
										message.arg1 = 4;
										ex.printStackTrace();

									} finally {
										message.what = 1;
										message.sendToTarget();
									}

								}
							}).start();
						}
					}
				}

				// 接受返回更改消息
				Handler handler = new Handler() {// 接受消息
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						if (msg.what == 1) {
							holder.mutualText.setVisibility(View.VISIBLE);
							holder.mutualLoading.setVisibility(View.GONE);
							holder.mutualLoading.clearAnimation();
							try {
								if (msg.arg1 == 100) {
									// 关注成功
									JSONObject json=(JSONObject)msg.obj;
									// result was set by the worker thread before the message was
									// sent, so it reflects this reply.
									if (result.isRight()){
										holder.mutualText
												.setTextColor(getResources()
														.getColor(R.color.replygary));
										holder.mutualButton
												.setBackgroundResource(R.drawable.digest_detail_icon_guan_zhu_bg);

										holder.mutualText.setText("互相关注");
										// Following a fan from the fans tab puts that fan at the
										// front of followList and raises the follow count shown in
										// the header. Example: the text reads 5, so followCount
										// and the text become 6.
										if (tabMode==1) {
											// 更改可见关注
											map.put("ismutual", 1);
											if(followList==null){
												followList=new ArrayList<Map<String,Object>>();

											}
											followList.add(0, map);
											followCount = Integer.parseInt(followCountText.getText().toString().trim()) + 1;

											followCountText.setText(followCount + "");
											// 同步粉丝
											fansList.remove(position);
											fansList.add(position, map);
											UserListAdapter.this.notifyDataSetChanged();

										}
									}else{
										CustomDialogToast.makeCustomToast(MyPersonalInformation.this, json.getString("errstr"), 0, Toast.LENGTH_SHORT).show();
									}
								}
								if (msg.arg1 == 101) {
									// 取消关注成功
									JSONObject json=(JSONObject)msg.obj;
									if (result.isRight()) {
										holder.mutualButton
												.setBackgroundResource(R.drawable.digest_detail_icon_guan_zhu_blue_bg);
										holder.mutualText.setText("关注");
										holder.mutualText
												.setTextColor(getResources()
														.getColor(R.color.newblue));

										// In the follows tab the row collapses and is removed, the
										// shown count drops by one, and the entry with the same
										// name in fansList gets ismutual 0 so the fans tab offers
										// the follow button again. Matching is by the name field,
										// not by uid.
										if (tabMode==0) {
											// 删除可见关注，粉丝列表中对应显示为关注
											if(items.size()==0){

												showNoFollowing();

											}
											if(followList.size()==0){
												followList= null;
											}
											removeItem(item, position);
											followCount = Integer.parseInt(followCountText.getText().toString().trim()) - 1;

											followCountText.setText(followCount + "");
											if(updateEmptyState(UserListAdapter.this.mode ,followCount, fansCount))
												return;
											if(fansList!=null&&fansList.size()!=0) {
												for (int i = 0; i < fansList.size(); i++) {
													if (fansList.get(i).get("name").toString().equals(map.get("name").toString())) {
														fansList.get(i).put("ismutual", 0);
														break;

													}
												}

											}
										} else if (tabMode==1) {
											// 同步粉丝列表
											fansList.get(position).put("ismutual", 0);
											followCount = Integer.parseInt(followCountText.getText().toString().trim()) - 1;

											followCountText.setText(followCount + "");
											//删除此人在自己主页关注中的对应信息
											for(int i=0;followList!=null&&i<followList.size();i++){
												if(followList.get(i).get("name").toString().equals(map.get("name").toString())){
													followList.remove(i);
													break;

												}
											}
										}
									}else{
										CustomDialogToast.makeCustomToast(MyPersonalInformation.this, json.getString("errstr"), 0, Toast.LENGTH_SHORT).show();
									}

								}
								if (msg.arg1 == 4) {
									showToast(result.getErrstr());
								}
								result.setError();
							}catch(Exception e)
							{
								// failures while updating the row are ignored
							}

						}
					}
				};

			});
			}

			return item;
		}

		/**
		 * Always looks up the entry in followList, so it is only used while the follows tab is
		 * shown. The entry is taken when the animation starts, and the view's holder is marked so
		 * getView will not reuse the collapsed view.
		 */
		final void removeItem(final View convertView, final int position) {
			final Map<String, Object> entry = followList.get(position);
			animateHeight(convertView, new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The entry is taken when the collapse starts and removed once the 750 ms
					// collapse has finished, so other removals in between do not shift it.
					followList.remove(entry);
					((ItemHolder) convertView.getTag()).needsRebuild = true;
					UserListAdapter.this.notifyDataSetChanged();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			}, 0, false, 750);

		}

		/**
		 * A targetHeight of 0 means the view's measured height. Collapsing lowers the height
		 * linearly with interpolatedTime and sets GONE at the end. Example: 120 px at time 0.25
		 * gives 120 - 30 = 90 px.
		 */
		public void animateHeight(final View view, Animation.AnimationListener listener,
											   int targetHeight, final boolean expand, int durationMillis) {
			final int sourceHeight;

			if (targetHeight == 0)
				targetHeight = view.getMeasuredHeight();

			sourceHeight = targetHeight;

			Animation animation = new Animation() {

				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					if (interpolatedTime == 1) {
						view.setVisibility(expand ? View.VISIBLE : View.GONE);
					} else {
						int newHeight = expand ? (int) (sourceHeight * interpolatedTime) : (sourceHeight - (int) (sourceHeight * interpolatedTime));
						view.getLayoutParams().height = newHeight;
						view.requestLayout();
					}
				}

				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};

			if (listener != null) {
				animation.setAnimationListener(listener);
			}
			animation.setDuration(durationMillis);
			view.startAnimation(animation);
		}

	}

	/**
	 * Load-more callback from PullableListView: the current tab's next page is requested even when
	 * checkNetStateShowToast reports no network; the failure then goes through showResult.
	 */
	@Override
	public void onLoad() {
		try {

			result.checkNetStateShowToast(this);
			new LoadListTask(tabMode).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * needsRebuild is set by removeItem and cleared when a new row is inflated.
	 */
	class ItemHolder {
		public ImageView avatarImage, mutualButton,mutualLoading;
		public TextView nameText, signatureText, ageText, industryText, mutualText;
		public View itemView;
		public boolean needsRebuild;

		private ItemHolder() {
		}
	}
 //没有关注任何人的提示

	public void showNoFollowing() {
		// Shows the empty layout with the no-follows message and swaps the list to the invisible
		// placeholder row.
		emptyLayout.setVisibility(View.VISIBLE);
		titleText.setText("你还没有关注任何人");
		showEmptyPlaceholder();
	}

	/**
	 * Reuses the current adapter when there is one, switching its items and mode, so the list
	 * keeps its header; a new placeholder adapter is created only if none exists yet.
	 */
	private void showEmptyPlaceholder() {
		if (placeholderList == null) {
			placeholderList = new ArrayList<Map<String, Object>>();
			placeholderList.add(new HashMap<String, Object>());
		}
		if (adapter == null) {
			adapter = new UserListAdapter(placeholderList, null, MODE_EMPTY_PLACEHOLDER);
			listView.setAdapter(adapter);
		}
		else{
			adapter.setItems(placeholderList);
			adapter.setMode(MODE_EMPTY_PLACEHOLDER);
		}
		listView.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Placeholder adapter mode, kept apart from the tab types 0 and 1.
	 */
	private final static int MODE_EMPTY_PLACEHOLDER = 2;

	/**
	 * Returns true only after showing the empty state for the requested tab (type 0 with
	 * followCount <= 0, type 1 with fansCount <= 0). If only the other tab's count is <= 0, it
	 * shows the list, sets the requested tab's underline and returns false. Example: type 0,
	 * follows 3, fans 0 shows followLine and returns false.
	 */
	private boolean updateEmptyState(int type, int followCount, int fansCount) {
		if (followCount <= 0 || fansCount <= 0) {
			if (type == 0 && followCount <= 0) {
				showNoFollowing();
				return true;
			}

			else if (type == 1 && fansCount <= 0) {
				// no fans so we show fans title with 0
				emptyLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				// The fans count text is reset to 0 as well, since the profile count may have said
				// otherwise.
				fansCountText.setText(fansCount + "");
				titleText.setText("还没有人成为你的粉丝");
				showEmptyPlaceholder();
				return true;
			}
			else {
				emptyLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				if (type == 0) {
					fansLine.setVisibility(View.GONE);
					followLine.setVisibility(View.VISIBLE);
				}
				else {
					fansLine.setVisibility(View.VISIBLE);
					followLine.setVisibility(View.GONE);
				}
			}
		}
		return false;
	}

	public void highlightLabel(TextView item) {
		item.setTextColor(getResources().getColor(R.color.newblue));
	}

	public void dimLabel(TextView item) {
		item.setTextColor(getResources().getColor(
				R.color.System_content_text_gray9));
	}

	/**
	 * Closes the loading dialog so it does not outlive the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissDialog();
	}

	protected LoadingDialog progressDialog = null;
	public void dismissDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

}
