/*
 * Runs a search screen with four categories ("全部", "精选社", "成员", "文章"), chosen through a
 * SearchDialog popup. A query can come from the keyboard, the popup, a "more" row, the back button
 * or the failure view. Each goes to search, which resets the page counters and calls ApiClient on
 * a new thread. Replies come back as Messages to uiHandler, which picks a display path by arg1.
 * For "全部", showSearchResults fills a list header with forum and member previews and gives the
 * list a thread adapter; the other categories replace the list with a new SearchAdapter. onLoad
 * appends later pages through the same handler, and the page counters and max-page fields are
 * shared between worker threads and that handler.
 */
package com.zenvivik.android.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.adapter.HotSearchAdapter;
import com.zenvivik.android.adapter.SearchAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ApiException;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.dialog.SearchDialog;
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

/**
 * Implements PullableListView.OnLoadListener so the list's pull-to-load calls onLoad. BaseActivity
 * supplies the fields used here without being declared, such as emptyView, searchLayout,
 * menuButton, loggedIn and the loading dialog helpers.
 */
public class SearchActivity extends BaseActivity implements PullableListView.OnLoadListener {
	/**
	 * Worker threads write errno and errstr here through setError, and the UI thread reads
	 * isRight() and getErrstr(). Its state is always that of the most recent reply from any
	 * request.
	 */
	Mresult result = new Mresult();
	private final String tag = this.getClass().getSimpleName();
	/**
	 * Every branch in search, onLoad, the handler and the popup compares this with one of the four
	 * literal category strings. Adding a category means updating each of those checks.
	 */
	private String currentCategory = "全部";
	/**
	 * Page counter and last max_page for threads under "全部". search sets the counter to 0 and each
	 * request pre-increments it, so the first request asks for page 1.
	 */
	private int allThreadPage = 0, allMaxPage = 0;
	/**
	 * Same counter and max_page pair for the "精选社" forum search, advanced by both search and
	 * onLoad.
	 */
	private int forumPage = 0, forumMaxPage = 0;
	/**
	 * Counter and max_page for the "成员" user search.
	 */
	private int memberPage = 0, memberMaxPage = 0;
	/**
	 * Counter and max_page for the "文章" thread search, which requests threads the same way as "全部"
	 * but keeps its own page.
	 */
	private int articlePage = 0, articleMaxPage = 0;
	private Intent launchIntent;
	private Handler uiHandler;
	private String searchKeyword;
	private RelativeLayout clearButton;
	private FrameLayout failedView;
	private TextView categoryText;
	private ImageView categoryIcon;
	private EditText searchInput;
	private ImageView dividerLine;
	private SearchDialog categoryPopup;
	private PullableListView resultList;
	/**
	 * currentResults is the list resultAdapter shows, and load-more appends to it. forumData,
	 * memberData and threadData hold the three parts of an "全部" reply. tempResults is scratch
	 * space for the worker thread.
	 */
	private List<Map<String, Object>> currentResults, forumData, memberData,
			threadData, tempResults;
	private SearchAdapter resultAdapter;
	/**
	 * Keyword of the "全部" search that a "more" row left from; the back button searches it again
	 * under "全部".
	 */
	private String previousKeyword;
	/**
	 * True after a "more" row opened a single category from the "全部" header. The back button then
	 * returns to "全部" instead of finishing the activity.
	 */
	private boolean fromPreview = false;
	private LayoutInflater layoutInflater;
	private View headerView = null;
	private View forumItemView, memberItemView;
	private LinearLayout allHeaderLayout;
	private LinearLayout forumContainer;
	private LinearLayout memberContainer;
	private LinearLayout hotLayout;
	private TextView forumEmptyText, memberEmptyText, threadEmptyText,
			forumCountText, memberCountText, threadCountText;
	/**
	 * Totals from the "全部" reply. They are set on the worker thread before its message is sent,
	 * and showSearchResults reads them.
	 */
	private int forumCount, memberCount, threadCount;
	/**
	 * Number of preview rows the "全部" header builds for forums and members. When the total reaches
	 * the limit, the last of these rows becomes the "more" row. initViews sets them to 4 and 6.
	 */
	private int forumPreviewLimit, memberPreviewLimit;
	private GridView hotGrid;
	protected LoadingDialog loader = null;
	/**
	 * Click handler for the clear button. It empties and hides the result list and restores the
	 * idle layout for the current category. It then blanks the input, and for "精选社" it toggles the
	 * hot grid and hides the empty view.
	 */
	View.OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {

			switch (v.getId()) {
			default:
				break;
			case R.id.bt_forum_search:
				// The adapter only exists after a first result has been shown, so an early clear
				// skips the list reset.
				if (resultAdapter != null) {
					resultAdapter.setData(new ArrayList<Map<String, Object>>());
					resultAdapter.setHideRoot(true);
					resultAdapter.notifyDataSetChanged();
					resultList.setVisibility(View.GONE);
				}

				// Under "全部" the header is hidden and searchLayout shown. Other categories hide
				// searchLayout. Both paths hide the empty content.
				if (currentCategory.equals("全部")) {
					if (allHeaderLayout != null)// 全部head
						allHeaderLayout.setVisibility(View.GONE);
					searchLayout.setVisibility(View.VISIBLE);
					hideEmptyContent();
				} else {
					searchLayout.setVisibility(View.GONE);
					hideEmptyContent();
				}

				// Setting the text fires afterTextChanged, which blanks searchKeyword and hides
				// this clear button again.
				searchInput.setText("");
				if (currentCategory.equals("精选社")) {
					updateHotVisibility();
					if (emptyView.isShown()) {
						emptyView.setVisibility(View.GONE);
					}
				}
				break;

			}
		}
	};

	/**
	 * Static holder for the views of the row that addForumItems or addMemberItems is building.
	 * Each row overwrites the fields, so they only refer to the last row built, and onDestroy
	 * clears them all.
	 */
	static class SearchViewCache {
		private static TextView nameView;
		private static ImageView imageView;
		private static TextView summaryView;
		private static TextView usersView;
		private static LinearLayout moreLayout;
		private static RelativeLayout itemLayout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);

		// initSearchBar must run before initViews. It creates categoryText, searchInput and
		// categoryPopup, which initViews touches when the intent carries search_content.
		initTitleBar();
		initSearchBar();
		initViews();
	}

	@Override
	public void initTitleBar() {
		// left
		menuButton = (ImageView) findViewById(R.id.menu_button);
		// Without fromPreview the button finishes with a slide-out. After a "more" jump it instead
		// returns to "全部" and searches previousKeyword again.
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {// back
				if (!fromPreview) {
					finish();
					overridePendingTransition(R.anim.push_right_in,
							R.anim.push_right_out);
				} else {
					categoryText.setText("全部");
					currentCategory = "全部";
					fromPreview = false;
					search(previousKeyword, "全部");
				}
			}
		});

	}

	/**
	 * Rounds dp times the screen density to the nearest pixel; for example, 10 dp at density 1.5
	 * gives 15.5, truncated to 15.
	 */
	public static int dpToPx(Context context, float dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return (int) (dp * metrics.density + 0.5f);
	}

	private void initViews() {
		measureWindow(this);

		// Preview limits used by showSearchResults: 4 forum rows and 6 member rows, counting the
		// "more" row.
		forumPreviewLimit = 4;
		memberPreviewLimit = 6;

		resultList = (PullableListView) findViewById(R.id.xlv_forum_search_detail);
		setEmptyView(this, resultList, "search", "");

		// Pull-to-load on the list calls onLoad on this activity.
		resultList.setOnLoadListener(this);

		clearButton = (RelativeLayout) findViewById(R.id.bt_forum_search);
		clearButton.setOnClickListener(clickListener);
		layoutInflater = LayoutInflater.from(this);
		// initHeader needs layoutInflater and resultList, so it runs after both are assigned and
		// before any result can arrive.
		initHeader();
		// Runs on the main thread. Every message from this file's worker threads has what 1, and
		// arg1 selects the path: 1 is an "全部" result, 2 to 4 are first pages of single categories,
		// 5 is an appended page, 6 is hot forums and 7 is a failed request.
		uiHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Map<String, Object> allRets;
				if (msg.what == 1) {

					// Dismissed for every message, including hot-search and load-more ones that
					// never opened the dialog.
					dismissLoadingDialog();

					if (msg.arg1 == 1) {
						resultList.setVisibility(View.VISIBLE);
						// For "全部" the footer shows the error state if either the "全部" or the "文章"
						// max page is 0; otherwise it shows the loading state.
						if (allMaxPage == 0 || articleMaxPage == 0) {
							resultList.showLoadError();
						} else {
							resultList.showLoading();
						}
						if (resultAdapter != null)
							resultAdapter.setHideRoot(false);

						allRets = (Map<String, Object>) msg.obj;
						showSearchResults(allRets);
					}
					if (msg.arg1 == 2) {
						// 显示精选社
						if (forumMaxPage == 0) {
							resultList.showLoadError();
						} else {
							resultList.showLoading();
						}
						// rets is set only after a right response, so result is checked first. An
						// empty array shows the empty view and returns before the list is
						// replaced.
						JSONArray rets = (JSONArray) msg.obj;
						if (!result.isRight() || rets.length() == 0) {
							showEmptyView(
									"没有找到与"
											+ "\""
											+ searchInput.getText()
													.toString() + "\""
											+ "相关的精选社", "",
									R.drawable.empty_search);
							emptyView.setVisibility(View.VISIBLE);
							showEmptyContent();
							return;
						}
						hideEmptyContent();
						resultList.setVisibility(View.VISIBLE);
						// A new first page replaces currentResults and builds a fresh adapter, so
						// later load-more pages append to this list.
						currentResults = null;
						currentResults = JsonUtils.jsonArrayToList(
								SearchActivity.this, rets);

						resultAdapter = null;
						resultAdapter = new SearchAdapter(SearchActivity.this,
								currentResults, currentCategory, false,
								searchKeyword);

						resultList.setAdapter(resultAdapter);
						resultAdapter.notifyDataSetChanged();
					}
					if (msg.arg1 == 3) {
						// 显示成员
						if (memberMaxPage == 0) {
							resultList.showLoadError();
						} else {
							resultList.showLoading();
						}
						JSONArray rets = (JSONArray) msg.obj;
						if (!result.isRight() || rets.length() == 0) {
							showEmptyView(
									"没有找到与"
											+ "\""
											+ searchInput.getText()
													.toString() + "\""
											+ "相关的成员", "",
									R.drawable.empty_search);
							emptyView.setVisibility(View.VISIBLE);
							showEmptyContent();
							return;
						}
						hideEmptyContent();
						resultList.setVisibility(View.VISIBLE);
						currentResults = null;
						currentResults = JsonUtils.jsonArrayToList(
								SearchActivity.this, rets);
						resultAdapter = null;
						resultAdapter = new SearchAdapter(SearchActivity.this,
								currentResults, currentCategory, false,
								searchKeyword);
						// Only the member adapter gets the follow switch, taken from the inherited
						// logged-in flag.
						resultAdapter.setFollowEnabled(loggedIn);
						resultList.setAdapter(resultAdapter);
						resultAdapter.notifyDataSetChanged();
					}
					if (msg.arg1 == 4) {
						// 显示文章
						if (articleMaxPage == 0) {
							resultList.showLoadError();
						} else {
							resultList.showLoading();
						}
						JSONArray rets = (JSONArray) msg.obj;
						if (!result.isRight() || rets.length() == 0) {
							showEmptyView(
									"没有找到与"
											+ "\""
											+ searchInput.getText()
													.toString() + "\""
											+ "相关的文章", "",
									R.drawable.empty_search);
							emptyView.setVisibility(View.VISIBLE);
							showEmptyContent();
							return;
						}
						hideEmptyContent();
						resultList.setVisibility(View.VISIBLE);
						currentResults = null;
						currentResults = JsonUtils.jsonArrayToList(
								SearchActivity.this, rets);

						resultAdapter = null;
						resultAdapter = new SearchAdapter(SearchActivity.this,
								currentResults, currentCategory, false,
								searchKeyword);
						resultList.setAdapter(resultAdapter);
						resultAdapter.notifyDataSetChanged();
					}
					// Load-more sets the footer from the current category's max page. It then
					// appends the new page, if any, to currentResults and refreshes the adapter.
					// It relies on currentResults and resultAdapter from an earlier first-page
					// message.
					if (msg.arg1 == 5) {
						// 加载更多
						if (currentCategory.equals("全部") && allMaxPage == 0) {
							resultList.showLoadError();
						} else if (currentCategory.equals("精选社")
								&& forumMaxPage == 0) {
							resultList.showLoadError();
						} else if (currentCategory.equals("成员")
								&& memberMaxPage == 0) {
							resultList.showLoadError();
						} else if (currentCategory.equals("文章")
								&& articleMaxPage == 0) {
							resultList.showLoadError();
						} else {
							resultList.showLoading();
						}
						JSONArray rets = (JSONArray) msg.obj;
						if (rets != null) {
							List<Map<String, Object>> tempList = JsonUtils
									.jsonArrayToList(SearchActivity.this, rets);
							currentResults.addAll(tempList);
						}
						resultAdapter.setData(currentResults);
						resultAdapter.notifyDataSetChanged();

					} else if (msg.arg1 == 6) {
						// 精选社热搜
						List<Map<String, Object>> hotList = new ArrayList<Map<String, Object>>();
						// The list built by loadHotSearch replaces the grid's adapter each time it
						// arrives.
						hotList = (List<Map<String, Object>>) msg.obj;
						HotSearchAdapter hotSearchAdapter = new HotSearchAdapter(
								SearchActivity.this, hotList);
						hotGrid.setAdapter(hotSearchAdapter);
						hotSearchAdapter.notifyDataSetChanged();
					} else if (msg.arg1 == 7) {
						// A failure while the current category's counter is still 0 or 1 means the
						// first page never arrived. In that case the full failure view replaces
						// the list. Otherwise the counter steps back so a retry asks for the same
						// page, and the list's network state is turned off.
						if (currentCategory.equals("全部") && allThreadPage <= 1
								|| currentCategory.equals("精选社")
								&& forumPage <= 1
								|| currentCategory.equals("成员")
								&& memberPage <= 1
								|| currentCategory.equals("文章")
								&& articlePage <= 1) {
							showFailedView();
							showNetworkError(getApplicationContext());
						} else if (currentCategory.equals("全部")) {
							allThreadPage--;
						} else if (currentCategory.equals("精选社")) {
							forumPage--;
						} else if (currentCategory.equals("成员")) {
							memberPage--;
						} else if (currentCategory.equals("文章")) {
							articlePage--;
						}
						// Both the failure-view path and the step-back path turn off the list's
						// network state.
						resultList.setHaveNetState(false);
					}
				}
			}
		};
		// Hot forums are fetched on every creation, whatever the launch intent holds.
		loadHotSearch();
		launchIntent = getIntent();
		// A non-empty search_content extra switches to "精选社" and rebuilds the popup with its
		// second tab highlighted. The extra's text is not put into the input or searched here.
		if (launchIntent.getStringExtra("search_content") != null
				&& !launchIntent.getStringExtra("search_content").equals("")) {

			fromPreview = false;

			categoryText.setText("精选社");
			currentCategory = "精选社";
			updateHotVisibility();
			showCategoryPopup(2);
		}
	}

	/**
	 * Acts as a toggle once the grid exists: a shown hot layout is hidden, and a hidden one is
	 * shown only for "精选社" with blank input. If hotGrid is still null, the fetch is started
	 * instead.
	 */
	private void updateHotVisibility() {
		if (hotGrid != null) {
			if (hotLayout.isShown()) {
				hotLayout.setVisibility(View.GONE);
			} else if (currentCategory.equals("精选社")
					&& searchInput.getText().toString().trim().equals("")) {
				hotLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (currentCategory.equals("精选社")
					&& searchInput.getText().toString().trim().equals("")) {
				loadHotSearch();
			}
		}
	}

	/**
	 * Looks up the hot grid and its layout, then fetches hot forums on a worker thread. Only errno
	 * 0 sends a message (arg1 6). Any other errno or an exception leaves the grid unchanged, and
	 * exceptions are only logged through result.printError.
	 */
	private void loadHotSearch() {
		hotGrid = (GridView) findViewById(R.id.gv_forum_search_hot);
		hotLayout = (LinearLayout) findViewById(R.id.ll_forum_search_hot);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain(uiHandler);
				if (!result.checkNetState(SearchActivity.this)) {

				}
				try {
					JSONObject res = new ApiClient(SearchActivity.this)
							.getHotForums();
					result.setError(res.getInt("errno"), res.getString("errstr"));

					if (result.getErrno() == 0) {
						msg.obj = JsonUtils.jsonArrayToList(
								SearchActivity.this, res.getJSONArray("data"));
						msg.arg1 = 6;
						msg.what = 1;
						msg.sendToTarget();
					}
				} catch (ApiException e) {
					result.printError(tag + " APIException: " + e.getMessage());
				} catch (JSONException e) {
					result.printError(tag + " APIException: " + e.getMessage());
				}

			}
		}).start();

	}

	/**
	 * Inflates the "全部" header once and adds it to the list. The count labels, empty labels and
	 * preview containers it finds are reused by every showSearchResults call.
	 */
	private void initHeader() {
		headerView = layoutInflater.inflate(
				R.layout.activity_search_all_header_item, null);
		allHeaderLayout = (LinearLayout) headerView
				.findViewById(R.id.search_all_header_item);
		forumEmptyText = (TextView) headerView
				.findViewById(R.id.tv_search_all_forum_null);
		memberEmptyText = (TextView) headerView
				.findViewById(R.id.tv_search_all_member_null);
		threadEmptyText = (TextView) headerView
				.findViewById(R.id.tv_search_all_thread_null);
		forumCountText = (TextView) headerView
				.findViewById(R.id.tv_search_forum_all_num);
		memberCountText = (TextView) headerView
				.findViewById(R.id.tv_search_member_all_num);
		threadCountText = (TextView) headerView
				.findViewById(R.id.tv_search_thread_all_num);
		forumContainer = (LinearLayout) headerView
				.findViewById(R.id.ll_search_all_forum);
		memberContainer = (LinearLayout) headerView
				.findViewById(R.id.ll_search_all_member);
		resultList.addHeaderView(headerView);
	}

	/**
	 * Fills the "全部" header from the three lists in the message map and the counts set by the
	 * worker thread. It then sets the thread adapter on the list and shows the empty view when all
	 * three counts are 0.
	 */
	protected void showSearchResults(Map<String, Object> rets) {
		forumData = (List<Map<String, Object>>) rets.get("forumData");
		memberData = (List<Map<String, Object>>) rets.get("userData");
		threadData = (List<Map<String, Object>>) rets.get("threadData");

		forumCountText.setText("精选社" + "(" + forumCount + ")");
		forumEmptyText.setVisibility(View.GONE);
		forumContainer.removeAllViews();
		// With forumCount 10 and limit 4, addForumItems(4, 1) builds three forum rows plus a
		// "more" row. With forumCount 2 it builds two plain rows. With 0, only the empty label
		// shows.
		if (forumCount >= forumPreviewLimit) {
			try {
				addForumItems(forumPreviewLimit, 1, forumData);
				forumEmptyText.setVisibility(View.GONE);
			} catch (Exception ex) {
				forumEmptyText.setVisibility(View.GONE);
				ex.printStackTrace();
			}
		} else if (forumCount < forumPreviewLimit && forumCount != 0) {
			addForumItems(forumCount, 0, forumData);
			forumEmptyText.setVisibility(View.GONE);
		} else if (forumCount == 0) {
			forumEmptyText.setVisibility(View.VISIBLE);
		}

		memberCountText.setText("成员" + "(" + memberCount + ")");
		memberEmptyText.setVisibility(View.GONE);
		memberContainer.removeAllViews();
		// Members also require a non-empty memberData. A positive count with an empty list leaves
		// both rows and empty label hidden.
		if (memberCount >= memberPreviewLimit && memberData.size() > 0) {
			addMemberItems(memberPreviewLimit, 1, memberData);
			memberEmptyText.setVisibility(View.GONE);
		} else if (memberCount < memberPreviewLimit && memberCount != 0
				&& memberData.size() > 0) {
			addMemberItems(memberCount, 0, memberData);
			memberEmptyText.setVisibility(View.GONE);
		} else if (memberCount == 0) {
			memberEmptyText.setVisibility(View.VISIBLE);
		}

		// Totals above 999 show as "999+", so the label never grows past three digits.
		if (threadCount > 999) {
			threadCountText.setText("文章" + "(" + "999+" + ")");
		} else {
			threadCountText.setText("文章" + "(" + threadCount + ")");
		}
		// currentResults aliases threadData, so load-more pages appended later land in the same
		// list the adapter shows.
		if (threadCount != 0) {
			resultAdapter = new SearchAdapter(this, threadData, currentCategory,
					true, searchKeyword);
			currentResults = threadData;
			resultList.setAdapter(resultAdapter);
			resultAdapter.notifyDataSetChanged();
			threadEmptyText.setVisibility(View.GONE);
			resultList.showLoading();
		} else {
			// With no threads, threadData is replaced by a new list. If forums or members exist,
			// one fixed entry is added and the adapter's root is hidden, so the header still sits
			// in a populated list.
			resultAdapter = new SearchAdapter(this, threadData, currentCategory,
					true, searchKeyword);
			threadData = new ArrayList<Map<String, Object>>();
			if (forumCount != 0 || memberCount != 0) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("fid", 842);
				map.put("uid", 1903);
				map.put("username", "小A ");
				map.put("isgood", 0);
				map.put("subject", "造吗？ ");
				map.put("forum_name", " 成趣园 ");
				map.put("forum_icon", "");
				map.put("posts", "");
				map.put("tid", 185422);
				map.put("dateline", "2015-03-22 20:19:20");
				map.put("thumb", "");
				threadData.add(map);
				resultAdapter.setHideRoot(true);
			}
			resultAdapter.setData(threadData);
			resultList.setAdapter(resultAdapter);
			resultAdapter.notifyDataSetChanged();
			threadEmptyText.setVisibility(View.VISIBLE);
			resultList.showLoadError();
		}

		// When all three counts are 0, the empty message is shown at once and again after 200 ms,
		// and the empty content is shown.
		if (forumCount == 0 && memberCount == 0 && threadCount == 0) {
			emptyView.postDelayed(new Runnable() {

				@Override
				public void run() {
					showEmptyView("没有找到与" + "\""
							+ searchInput.getText().toString() + "\""
							+ "相关的内容", "", R.drawable.empty_search);
				}
			}, 200);
			showEmptyView("没有找到与" + "\"" + searchInput.getText().toString()
					+ "\"" + "相关的内容", "", R.drawable.empty_search);
			showEmptyContent();
		} else {
			emptyView.setVisibility(View.GONE);
		}
		// A blank input hides the empty content whatever the counts were.
		if (searchInput.getText().toString().equals("")) {
			hideEmptyContent();
		}
	}

	/**
	 * Builds count forum rows in forumContainer. When isAll is nonzero, the last row becomes a
	 * "more" row. ret must hold at least count items, or ret.get throws.
	 */
	private void addForumItems(int count, int isAll,
			List<Map<String, Object>> ret) {
		for (int i = 0; i < count; i++) {
			final Map<String, Object> item = ret.get(i);

			forumItemView = layoutInflater.inflate(
					R.layout.activity_search_all_header_forum_item, null);

			SearchViewCache.nameView = (TextView) forumItemView
					.findViewById(R.id.tv_search_all_forum_name);
			SearchViewCache.summaryView = (TextView) forumItemView
					.findViewById(R.id.tv_search_all_forum_summary);
			SearchViewCache.usersView = (TextView) forumItemView
					.findViewById(R.id.tv_search_all_forum_uesrs);
			SearchViewCache.imageView = (ImageView) forumItemView
					.findViewById(R.id.iv_search_all_forum_image);
			SearchViewCache.itemLayout = (RelativeLayout) forumItemView
					.findViewById(R.id.rl_search_all_forum);
			// Row clicks open the forum detail by fid, which must parse as an int.
			SearchViewCache.itemLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					ActivityNavigator.openForumDetail(SearchActivity.this,
							Integer.parseInt(item.get("fid").toString()));

				}
			});

			// The last row of a full preview hides its content, divider and name and shows only
			// the "more" layout. Clicking it switches to "精选社" with fromPreview set, so back
			// returns to "全部".
			if (isAll != 0 && (i == count - 1)) {
				SearchViewCache.itemLayout.setVisibility(View.GONE);
				SearchViewCache.moreLayout = (LinearLayout) forumItemView
						.findViewById(R.id.ll_search_all_forum_more);
				forumItemView.findViewById(R.id.v_search_all_forum_line)
						.setVisibility(View.GONE);
				SearchViewCache.moreLayout.setVisibility(View.VISIBLE);
				SearchViewCache.nameView.setVisibility(View.INVISIBLE);

				SearchViewCache.moreLayout
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								categoryText.setText("精选社");
								currentCategory = "精选社";
								fromPreview = true;

								previousKeyword = searchKeyword;
								search(searchKeyword, "精选社");
								// The popup is rebuilt so its second tab is highlighted for "精选社".
								showCategoryPopup(2);
							}
						});
			} else {
				// Plain rows need icon, users, description and name in the map, since toString is
				// called on each value.
				ImageLoader2.loadImage(ret.get(i).get("icon").toString(),
						SearchViewCache.imageView, SearchActivity.this,
						R.drawable.ic_launcher_ic);
				SearchViewCache.usersView.setText(item.get("users").toString()
						+ "人已加入> ");

				SearchViewCache.summaryView.setText(item.get("description").toString());
				// If highlighting throws, the name is shown as plain text instead.
				try {
					highlightKeyword(SearchViewCache.nameView,
							ret.get(i).get("name").toString());
				} catch (Exception ex) {
					SearchViewCache.nameView.setText(ret.get(i).get("name")
							.toString());
					ex.printStackTrace();
				}

			}
			// Inserting at index i keeps rows in loop order inside the container.
			forumContainer.addView(forumItemView, i);
		}
	}

	/**
	 * Builds count member rows in memberContainer with a follow button on each. As with forums, a
	 * nonzero isAll turns the last row into a "more" row that opens "成员".
	 */
	private void addMemberItems(int count, int isAll,
			List<Map<String, Object>> ret) {
		for (int i = 0; i < count; i++) {
			final Map<String, Object> map = ret.get(i);

			memberItemView = layoutInflater.inflate(
					R.layout.activity_search_all_header_user_item, null);

			SearchViewCache.nameView = (TextView) memberItemView
					.findViewById(R.id.tv_search_all_member_name);
			SearchViewCache.imageView = (ImageView) memberItemView
					.findViewById(R.id.iv_search_all_member_image);

			if (isAll != 0 && (i == count - 1)) {
				SearchViewCache.moreLayout = (LinearLayout) memberItemView
						.findViewById(R.id.ll_search_all_member_more);
				memberItemView.findViewById(R.id.v_search_all_member_line)
						.setVisibility(View.GONE);
				memberItemView
						.findViewById(R.id.ll_search_all_member_layout)
						.setVisibility(View.GONE);
				SearchViewCache.moreLayout.setVisibility(View.VISIBLE);
				SearchViewCache.nameView.setVisibility(View.INVISIBLE);

				SearchViewCache.moreLayout
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								categoryText.setText("成员");
								currentCategory = "成员";
								fromPreview = true;
								previousKeyword = searchKeyword;
								search(searchKeyword, "成员");
								showCategoryPopup(3);
							}
						});
			} else {
				memberItemView.findViewById(R.id.v_search_all_member_click);
				TextView ages = (TextView) memberItemView
						.findViewById(R.id.tv_search_all_member_age);
				TextView industry = (TextView) memberItemView
						.findViewById(R.id.tv_search_all_member_industry);
				TextView signature = (TextView) memberItemView
						.findViewById(R.id.tv_search_all_member_signature);
				final TextView mutual = (TextView) memberItemView
						.findViewById(R.id.tv_search_all_member_mutual);
				final ImageView mutualIcon = (ImageView) memberItemView
						.findViewById(R.id.iv_search_all_member_mutual);
				final ImageView loadingView = (ImageView) memberItemView
						.findViewById(R.id.iv_search_all_member_loading);
				// signature, stage, industry, avatar, name, ismutual and uid must all be present
				// in the map, since toString or parseInt is called on each value.
				if (map.get("signature").toString().equals("")) {
					signature.setVisibility(View.GONE);
				} else {
					signature.setText(map.get("signature").toString());
					signature.setVisibility(View.VISIBLE);
				}
				ages.setText(map.get("stage").toString());
				if (map.get("industry").toString().equals("")) {
					industry.setVisibility(View.GONE);
				} else {
					industry.setVisibility(View.VISIBLE);
					industry.setText(map.get("industry").toString());
				}

				ImageLoader2.loadImage(ret.get(i).get("avatar").toString(),
						SearchViewCache.imageView, SearchActivity.this);
				highlightKeyword(SearchViewCache.nameView, ret.get(i).get("name")
						.toString());
				// ismutual "0" shows "关注" in blue, "1" shows "已关注" in grey and "2" shows "互相关注" in
				// grey. Any other value leaves the layout's defaults.
				if (map.get("ismutual").toString().equals("0")) {
					mutualIcon
							.setBackgroundResource(R.drawable.digest_detail_icon_guan_zhu_blue_bg);
					mutual.setText("关注");
					mutual.setTextColor(getResources().getColor(
							R.color.newblue));
				} else if (map.get("ismutual").toString().equals("1")) {
					mutualIcon
							.setBackgroundResource(R.drawable.digest_detail_icon_guan_zhu_bg);
					mutual.setText("已关注");
					mutual.setTextColor(getResources().getColor(
							R.color.replygary));
				} else if (map.get("ismutual").toString().equals("2")) {
					mutualIcon
							.setBackgroundResource(R.drawable.digest_detail_icon_guan_zhu_bg);
					mutual.setText("互相关注");
					mutual.setTextColor(getResources().getColor(
							R.color.replygary));
				}

				// Each row gets its own listener and its own Handler, created on the UI thread
				// while the row is built, so replies update only that row's views.
				mutualIcon.setOnClickListener(new OnClickListener() {
					Handler handler = new Handler() {

						// what 1 means the request returned: the spinner stops and the label
						// reappears. arg1 100 is a follow reply and 101 an unfollow reply; errno 0
						// flips the button, and any other errno shows errstr in a toast. what 2
						// shows result's errstr.
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							if (msg.what == 1) {
								try {
									loadingView.setVisibility(View.GONE);
									loadingView.clearAnimation();
									mutual.setVisibility(View.VISIBLE);
									if (msg.arg1 == 100) {
										final JSONObject addMutual = (JSONObject) msg.obj;
										if (addMutual.getInt("errno") == 0) {
											mutual.setTextColor(getResources()
													.getColor(R.color.replygary));
											mutualIcon
													.setBackgroundResource(R.drawable.digest_detail_icon_guan_zhu_bg);
											mutual.setText("已关注");
										} else {
											CustomDialogToast
													.makeCustomToast(
															SearchActivity.this,
															addMutual
																	.getString("errstr"),
															0, Toast.LENGTH_SHORT)
													.show();
										}
									}
									if (msg.arg1 == 101) {
										final JSONObject cancelMutual = (JSONObject) msg.obj;
										if (cancelMutual.getInt("errno") == 0) {
											mutualIcon
													.setBackgroundResource(R.drawable.digest_detail_icon_guan_zhu_blue_bg);
											mutual.setText("关注");
											mutual.setTextColor(getResources()
													.getColor(R.color.newblue));
										} else {
											CustomDialogToast
													.makeCustomToast(
															SearchActivity.this,
															cancelMutual
																	.getString("errstr"),
															0, Toast.LENGTH_SHORT)
													.show();
										}
									}
								} catch (Exception e) {
								}
							} else {
								showToast(result.getErrstr());

							}
						}
					};

					// Shows a spinning loader in place of the label and picks the request from the
					// label text: "关注" sends a follow, and any other text sends an unfollow.
					public void onClick(View v) {
						loadingView.setVisibility(View.VISIBLE);
						loadingView.startAnimation(createRotateAnimation());
						mutual.setVisibility(View.GONE);

						if (mutual.getText().toString().equals("关注")) {
							// 提交关注
							if (loggedIn) {
								new Thread(new Runnable() {
									// The Message is obtained when the Runnable is created and
									// targets the row's handler. finally always sends it: what 1
									// after a reply, or 2 if any exception occurs.
									Message msg = Message.obtain(handler);

									@Override
									public void run() {
										try {// api执行出错时直接退出
											JSONObject addMutual = new ApiClient(
													SearchActivity.this)
													.addFollow(Integer
															.parseInt(map.get(
																	"uid")
																	.toString()));
											// result is set before the message is sent; the
											// handler decides success from the errno in the
											// message's JSON object.
											result.setError(
													addMutual.getInt("errno"),
													addMutual.getString("errstr"));

											msg.obj = addMutual;
											msg.arg1 = 100;
											msg.what = 1;// 成功

										} catch (Exception e) {
											msg.what = 2;// 失败
											e.printStackTrace();
										} finally {

											msg.sendToTarget();
										}
									}
								}).start();
							}

						} else {
							// 取消关注
							if (loggedIn) {
								new Thread(new Runnable() {
									// Same pattern as the follow request, with arg1 101 so the
									// handler restores the "关注" state on success.
									Message msg = Message.obtain(handler);

									@Override
									public void run() {
										try {// api执行出错时直接退出
											JSONObject cancelMutual = new ApiClient(
													SearchActivity.this)
													.cancelFollow(Integer
															.parseInt(map.get(
																	"uid")
																	.toString()));
											result.setError(
													cancelMutual
															.getInt("errno"),
													cancelMutual
															.getString("errstr"));
											msg.arg1 = 101;
											msg.what = 1;// 成功
											msg.obj = cancelMutual;
										} catch (Exception e) {
											msg.what = 2;// 失败
											e.printStackTrace();
										} finally {
											msg.sendToTarget();
										}
									}
								}).start();
							}
						}
					}
				});
			}

			memberContainer.addView(memberItemView, i);
		}
	}

	/**
	 * Starts a first-page search for keyword in category on a worker thread and posts the outcome
	 * to uiHandler. The list is hidden and the loading dialog shown until the message arrives.
	 */
	public void search(final String keyword, final String category) {

		// Without network, the failure view replaces the list and no request is made.
		if (!result.checkNetStateShowToast(this)) {
			showFailedView();
			resultList.setHaveNetState(false);
		} else {
			resultList.setHaveNetState(true);
			// A keyword that is blank after trimming only shows a toast. The page counters and
			// views stay as they were.
			if (keyword.trim().equals("")) {
				showToast("请输入搜索内容");
			} else {
				// All four counters return to 0 before the request, so each pre-increment below
				// asks for page 1.
				allThreadPage = 0;
				memberPage = 0;
				forumPage = 0;
				articlePage = 0;
				if (category.equals("全部")) {
					allHeaderLayout.setVisibility(View.VISIBLE);
				} else {
					allHeaderLayout.setVisibility(View.GONE);
				}
				if (category.equals("精选社")) {
					hotLayout.setVisibility(View.GONE);
				}
				resultList.setVisibility(View.GONE);

				showDefaultLoadingDialog();

				if (category.equals("全部")) {

				}

				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = Message.obtain(uiHandler);
						try {

							// "全部" makes three requests in turn on the same thread. An exception
							// in any of them abandons the rest and sends arg1 7.
							if (category.equals("全部")) {
								Map<String, Object> fin = new HashMap<String, Object>();
								// 搜索论坛
								JSONObject threadRets0 = new ApiClient(
										SearchActivity.this).searchForums(
										keyword, ++forumPage);

								// Treated as no result only when errno is nonzero and the forum
								// array is empty. Any other reply is read for forum_count and the
								// forum array.
								if (threadRets0.getInt("errno") != 0
										&& threadRets0.getJSONObject("data")
												.getJSONArray("forum").length() == 0) {
									fin.put("forumData", null);
									forumCount = 0;
								} else {
									forumCount = threadRets0.getJSONObject(
											"data").getInt("forum_count");

									tempResults = new ArrayList<Map<String, Object>>();
									tempResults = JsonUtils
											.jsonArrayToList(SearchActivity.this,
													threadRets0.getJSONObject(
															"data")
															.getJSONArray(
																	"forum"));

									fin.put("forumData", tempResults);
								}

								// 搜索用户
								JSONObject threadRets1 = new ApiClient(
										SearchActivity.this).searchUsers(
										keyword, ++memberPage);

								// For users and threads, emptiness is judged by the data object
								// having no keys rather than by its array.
								if (threadRets1.getInt("errno") != 0
										&& threadRets1.getJSONObject("data")
												.length() == 0) {
									fin.put("userData", null);
									memberCount = 0;
								} else {
									memberCount = threadRets1.getJSONObject(
											"data").getInt("user_count");

									tempResults = new ArrayList<Map<String, Object>>();
									tempResults = JsonUtils
											.jsonArrayToList(SearchActivity.this,
													threadRets1.getJSONObject(
															"data")
															.getJSONArray(
																	"user"));

									fin.put("userData", tempResults);
								}

								// 搜索帖子
								JSONObject threadRets = new ApiClient(
										SearchActivity.this).searchThreads(
										keyword, ++allThreadPage, 0);

								if (threadRets.getInt("errno") != 0
										&& threadRets.getJSONObject("data")
												.length() == 0) {
									fin.put("threadData", null);
									threadCount = 0;
								} else {
									threadCount = threadRets.getJSONObject(
											"data").getInt("thread_count");
									// Only the thread request sets a max page under "全部", and the
									// handler and onLoad read it.
									allMaxPage = threadRets.getJSONObject(
											"data").getInt("max_page");

									tempResults = new ArrayList<Map<String, Object>>();
									tempResults = JsonUtils
											.jsonArrayToList(SearchActivity.this,
													threadRets.getJSONObject(
															"data")
															.getJSONArray(
																	"thread"));
									fin.put("threadData", tempResults);
								}
								msg.obj = fin;
								msg.arg1 = 1;

							} else if (category.equals("精选社")) {
								// 搜索论坛
								JSONObject threadRets = new ApiClient(
										SearchActivity.this).searchForums(
										keyword, ++forumPage);
								// If result is not right, msg.obj stays null. The handler then
								// checks isRight first and shows the empty view without reading
								// the array.
								result.setError(threadRets.getInt("errno"),
										threadRets.getString("errstr"));
								if (result.isRight()) {
									forumMaxPage = Integer.parseInt(threadRets
											.getJSONObject("data")
											.get("max_page").toString());
									msg.obj = threadRets.getJSONObject("data")
											.getJSONArray("forum");
								}
								msg.arg1 = 2;
							} else if (category.equals("成员")) {
								// 搜索用户
								JSONObject threadRets = new ApiClient(
										SearchActivity.this).searchUsers(
										keyword, ++memberPage);

								result.setError(threadRets.getInt("errno"),
										threadRets.getString("errstr"));
								if (result.isRight()) {
									memberMaxPage = Integer.parseInt(threadRets
											.getJSONObject("data")
											.get("max_page").toString());
									msg.obj = threadRets.getJSONObject("data")
											.getJSONArray("user");
								}
								msg.arg1 = 3;
							}
							else if (category.equals("文章")) {
								// 搜索帖子
								JSONObject threadRets = new ApiClient(
										SearchActivity.this).searchThreads(
										keyword, ++articlePage, 0);

								result.setError(threadRets.getInt("errno"),
										threadRets.getString("errstr"));
								if (result.isRight()) {
									articleMaxPage = Integer
											.parseInt(threadRets
													.getJSONObject("data")
													.get("max_page").toString());
									msg.obj = threadRets.getJSONObject("data")
											.getJSONArray("thread");
								}
								msg.arg1 = 4;
							}
						} catch (Exception e) {
							// Any exception, whether from the network or missing JSON keys,
							// becomes arg1 7, which the handler turns into the failure view or a
							// page step-back.
							msg.arg1 = 7;
							e.printStackTrace();
						} finally {
							// Set in finally, so the handler receives exactly one message per
							// search, success or failure.
							msg.what = 1;
							msg.sendToTarget();
						}

					}
				}).start();
			}
		}
	}

	/**
	 * Wires the category label and icon to toggle the popup, and the input to search on enter or
	 * done. It also tracks the trimmed keyword, toggles the clear button and recolours the divider
	 * on focus.
	 */
	private void initSearchBar() {

		failedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
		categoryText = (TextView) findViewById(R.id.tv_search_category);
		categoryText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (categoryPopup.isShowing()) {
					categoryPopup.dismiss();
				} else {
					categoryPopup.show();
				}
			}
		});
		categoryIcon = (ImageView) findViewById(R.id.iv_search_category_icon);
		categoryIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (categoryPopup.isShowing()) {
					categoryPopup.dismiss();
				} else {
					categoryPopup.show();
				}
			}
		});
		searchInput = (EditText) findViewById(R.id.et_search_content);

		searchInput.setSingleLine();
		searchInput.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Send, done, or an enter key-down starts a search in the current category with
				// the untrimmed text. Returning false lets the keyboard's default handling run as
				// well.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && KeyEvent.KEYCODE_ENTER == event
								.getKeyCode()
								&& event.getAction() == KeyEvent.ACTION_DOWN)) {
					searchKeyword = searchInput.getText().toString();
					fromPreview = false;

					search(searchKeyword, currentCategory);
				}
				return false;
			}
		});
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Kept current on every edit, so popup category changes can search the typed text
				// before enter is pressed.
				searchKeyword = searchInput.getText().toString().trim();
				if (searchKeyword.equals("")) {
					clearButton.setVisibility(View.GONE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}

			}
		});
		dividerLine = (ImageView) findViewById(R.id.iv_search_line);
		searchInput.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dividerLine.setBackgroundColor(getResources().getColor(
							R.color.newblue));
				} else {
					dividerLine.setBackgroundColor(getResources().getColor(
							R.color.textline));
				}

			}
		});
		// The first popup highlights the first tab, matching the initial "全部" category.
		showCategoryPopup(0);
	}

	/**
	 * Builds a new SearchDialog each call and replaces categoryPopup. initialHighlight is passed
	 * to the dialog. Every item dismisses the popup, highlights its tab, sets the category,
	 * searches when searchKeyword is non-empty and zeroes the page counters.
	 */
	public void showCategoryPopup(final int initialHighlight) {
		categoryPopup = new SearchDialog(this,
				R.style.ThreadSuccessDialog, new SearchDialog.ItemClickListener() {

					@Override
					public void onItemClick(View v) {
						categoryPopup.dismiss();
						switch (v.getId()) {
						case R.id.ll_titile_popup_item1:
							categoryPopup.highlightFirstTab();
							if (allHeaderLayout != null) {
								allHeaderLayout.setVisibility(View.VISIBLE);
							}
							categoryText.setText("全部");
							currentCategory = "全部";

							emptyView.setVisibility(View.VISIBLE);

							if (searchKeyword != null
									&& !searchKeyword.equals("")) {
								fromPreview = false;

								search(searchKeyword, currentCategory);
							} else {
								// With no keyword under "全部", the idle searchLayout is shown
								// instead.
								searchLayout.setVisibility(View.VISIBLE);
							}
							// Counters are zeroed here as well as inside search.
							allThreadPage = 0;
							forumPage = 0;
							memberPage = 0;
							articlePage = 0;
							if (hotLayout.isShown()) {
								hotLayout.setVisibility(View.GONE);
							}

							break;

						case R.id.ll_titile_popup_item2:
							categoryPopup.highlightSecondTab();
							if (allHeaderLayout != null) {
								allHeaderLayout.setVisibility(View.GONE);
							}
							categoryText.setText("精选社");
							currentCategory = "精选社";

							emptyView.setVisibility(View.GONE);

							if (searchKeyword != null
									&& !searchKeyword.equals("")) {

								fromPreview = false;

								search(searchKeyword, currentCategory);
							} else {
								// With no keyword under "精选社", the hot grid is toggled instead of
								// searching.
								updateHotVisibility();
							}

							allThreadPage = 0;
							forumPage = 0;
							memberPage = 0;
							articlePage = 0;
							break;
						case R.id.ll_titile_popup_item3:
							categoryPopup.highlightThirdTab();
							if (allHeaderLayout != null) {
								allHeaderLayout.setVisibility(View.GONE);
							}
							categoryText.setText("成员");
							currentCategory = "成员";

							emptyView.setVisibility(View.GONE);

							if (searchKeyword != null
									&& !searchKeyword.equals("")) {

								fromPreview = false;
								search(searchKeyword, currentCategory);
							}
							allThreadPage = 0;
							forumPage = 0;
							memberPage = 0;
							articlePage = 0;
							if (hotLayout.isShown()) {
								hotLayout.setVisibility(View.GONE);
							}
							break;
						case R.id.ll_titile_popup_item4:
							categoryPopup.highlightFourthTab();
							if (allHeaderLayout != null) {
								allHeaderLayout.setVisibility(View.GONE);
							}
							categoryText.setText("文章");
							currentCategory = "文章";
							emptyView.setVisibility(View.GONE);
							if (searchKeyword != null
									&& !searchKeyword.equals("")) {

								fromPreview = false;
								search(searchKeyword, currentCategory);
							}
							allThreadPage = 0;
							forumPage = 0;
							memberPage = 0;
							articlePage = 0;
							if (hotLayout.isShown()) {
								hotLayout.setVisibility(View.GONE);
							}
							break;
						default:
							break;
						}

					}
				}, initialHighlight);
	}

	/**
	 * Fetches the next page for the current category and posts it as arg1 5. Without network, it
	 * only turns off the list's network state.
	 */
	@Override
	public void onLoad() {
		if (!result.checkNetStateShowToast(this)) {
			resultList.setHaveNetState(false);
		} else {
			resultList.setHaveNetState(true);
			// A request is made only when the current category's last max page equals 1. For any
			// other value nothing is fetched.
			if ((currentCategory.equals("全部") && allMaxPage == 1)
					|| (currentCategory.equals("精选社") && forumMaxPage == 1)
					|| (currentCategory.equals("成员") && memberMaxPage == 1)
					|| (currentCategory.equals("文章") && articleMaxPage == 1)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = Message.obtain(uiHandler);
						try {
							if (currentCategory.equals("全部")) {
								JSONObject threadRets = new ApiClient()
										.searchThreads(searchKeyword,
												++allThreadPage, 0);
								result.setError(threadRets.getInt("errno"),
										threadRets.getString("errstr"));
								if (result.isRight()) {
									allMaxPage = Integer.parseInt(threadRets
											.getJSONObject("data")
											.get("max_page").toString());
									msg.obj = threadRets.getJSONObject("data")
											.getJSONArray("thread");
									// arg1 is set only when result is right. Otherwise it stays 0,
									// and the handler only dismisses the loading dialog.
									msg.arg1 = 5;
								}
							} else if (currentCategory.equals("精选社")) {
								JSONObject threadRets = new ApiClient()
										.searchForums(searchKeyword,
												++forumPage);
								result.setError(threadRets.getInt("errno"),
										threadRets.getString("errstr"));
								if (result.isRight()) {
									forumMaxPage = Integer.parseInt(threadRets
											.getJSONObject("data")
											.get("max_page").toString());
									msg.obj = threadRets.getJSONObject("data")
											.getJSONArray("forum");
									msg.arg1 = 5;
								}
							} else if (currentCategory.equals("成员")) {
								JSONObject threadRets = new ApiClient()
										.searchUsers(searchKeyword, ++memberPage);
								result.setError(threadRets.getInt("errno"),
										threadRets.getString("errstr"));
								if (result.isRight()) {
									memberMaxPage = Integer.parseInt(threadRets
											.getJSONObject("data")
											.get("max_page").toString());
									msg.obj = threadRets.getJSONObject("data")
											.getJSONArray("user");
									msg.arg1 = 5;
								}
							} else if (currentCategory.equals("文章")) {
								JSONObject threadRets = new ApiClient()
										.searchThreads(searchKeyword, ++articlePage, 0);
								result.setError(threadRets.getInt("errno"),
										threadRets.getString("errstr"));
								if (result.isRight()) {
									articleMaxPage = Integer.parseInt(threadRets
											.getJSONObject("data")
											.get("max_page").toString());
									msg.obj = threadRets.getJSONObject("data")
											.getJSONArray("thread");
									msg.arg1 = 5;
								}
							}
						} catch (Exception e) {
							// A failure steps the page counter back in the handler, unless it is
							// still 1 or less.
							msg.arg1 = 7;
							e.printStackTrace();
						} finally {
							msg.what = 1;
							msg.sendToTarget();
						}
					}
				}).start();
			}
		}
	}

	/**
	 * On each start with an adapter present, account info is reloaded and the adapter's follow
	 * switch is updated from it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Sync account info
		if (resultAdapter != null) {
			loadAccount();
			resultAdapter.setFollowEnabled(loggedIn);
		}
	}

	/**
	 * Colours, in name, the occurrences of each character of searchKeyword. The presence check is
	 * case-sensitive, but positions are found on upper-cased copies.
	 */
	private void highlightKeyword(TextView nameView, String name) {
		SpannableStringBuilder style = new SpannableStringBuilder(name);
		// For keyword "ab" and name "Abcab": 'a' is present at index 3, and the upper-case search
		// colours index 0 and then 3. 'b' colours indices 1 and 4.
		for (int i = 0; i < searchKeyword.length(); i++) {
			String regex = searchKeyword.substring(i, i + 1);
			if (name.indexOf(regex) != -1) {
				int start = name.toUpperCase().indexOf(regex.toUpperCase());
				int end = start + regex.length();
				style.setSpan(
						new ForegroundColorSpan(getResources().getColor(
								R.color.blue_button_normal)), start, end,
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				int pos = 0;
				// After the first match, at most 99 further matches per character are coloured. A
				// failed indexOf or setSpan ends the loop for that character.
				while (pos < 99) {
					try {
						start = name.toUpperCase().indexOf(
								regex.toUpperCase(), start + 1);
						if (start != -1) {
							end = start + regex.length();
							style.setSpan(
									new ForegroundColorSpan(getResources()
											.getColor(R.color.blue_button_normal)),
									start, end,
									Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
							pos = pos + 1;
						} else {
							break;
						}
					} catch (Exception ex) {
						break;
					}
				}
			}
		}
		nameView.setText(style);
	}

	/**
	 * Clears the static row references so they do not outlive this activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SearchViewCache.nameView = null;
		SearchViewCache.imageView = null;
		SearchViewCache.summaryView = null;
		SearchViewCache.usersView = null;
		SearchViewCache.moreLayout = null;
		SearchViewCache.itemLayout = null;
	}

	/**
	 * Inflates the failure layout only the first time, when the frame has no children. A click
	 * then hides the frame, shows the list and repeats search with the current keyword and
	 * category.
	 */
	private void showFailedView() {
		if (failedView.getChildCount() == 0) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(
					R.layout.empty_view_failed_to_load, null);
			failedView.addView(view);
			failedView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					failedView.setVisibility(View.GONE);
					resultList.setVisibility(View.VISIBLE);
					search(searchKeyword, currentCategory);
				}
			});
		}

		failedView.setVisibility(View.VISIBLE);
		resultList.setVisibility(View.GONE);

	}
}
