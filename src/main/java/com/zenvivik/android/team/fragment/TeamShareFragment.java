/*
 * Lets the user pick up to three articles from two paged lists, the ones they forwarded and the
 * ones they stored, and share them to a team. Both lists are pages of a ViewPager. Tapping a row
 * toggles its map into the activity's pendingImages list, which also feeds the selection panel.
 * onRetry fetches one page on an io thread and appends the rows on the main thread, and onLoad
 * asks for the next page only while that tab's max-page field reads 1. The confirm button opens
 * ShareDialog, posts the pending fid/tid pairs and pops the fragment on success.
 */
package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.adapter.TeamShareAdapter;
import com.zenvivik.android.adapter.ViewListPagerAdapter;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ApiException;
import com.zenvivik.android.dialog.ShareDialog;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.PullableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the pull list's load callback, so a pull on either list reaches onLoad.
 */
public class TeamShareFragment extends BaseFragment implements PullableListView.OnLoadListener{

	/**
	 * Only shareAdapter is given this tab tag; collectAdapter and selectedAdapter get none.
	 */
	private static final String SHARE = "share";

	private LinearLayout rootLayout, searchLayout, shareEmptyView, collectEmptyView;
	private LinearLayout leftTab, rightTab;
	private TextView shareText, collectText, searchHint, selectText;
	private View shareIndicator, collectIndicator, selectBackground;
	private ViewPager pager;
	private PullableListView shareList,collectList;
	private ListView selectList;
	private ShareDialog shareDialog;
	private TextView confirmText;
	private ImageView confirmIcon, loadingIcon, selectCloseIcon;
	private TeamBase teamActivity;
	/**
	 * 0 is the share page and 1 the collect page, matching the pager's page indexes; it is also
	 * stored on selected rows as lastShowPage.
	 */
	private int currentTab = 0;
	/**
	 * These lists are the adapters' data, so rows appended or edited here show once
	 * notifyDataSetChanged runs.
	 */
	private List<Map<String, Object>> shareItems = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> collectItems = new ArrayList<Map<String, Object>>();
	private TeamShareAdapter shareAdapter,collectAdapter,selectedAdapter;
	private RelativeLayout confirmLayout, selectPanel;
	private ArrayList<View> pageViews;
	private ViewListPagerAdapter pagerAdapter;
	/**
	 * xPage is the last page asked for. xMaxPage holds the server's max_page, which onLoad uses as
	 * a gate: only 1 lets the next page load, and onLoad zeroes it before asking, so a second pull
	 * waits for the answer.
	 */
	private int sharePage = 0, shareMaxPage = 0, collectPage=0, collectMaxPage=0;
	/**
	 * Records whether the selected styling is applied, so updateSelectionState swaps drawables
	 * only when the count crosses between zero and non-zero.
	 */
	private boolean hasSelection = false;

	@Override
	protected int getLayoutId() {
		return R.layout.team_share_list;
	}

	@Override
	protected void initContent(View view, Bundle savedInstanceState) {
		// The host must be a TeamBase; its pendingImages, imageItems and requestParams are shared
		// state that outlives this fragment.
		teamActivity = (TeamBase) getActivity();
		bindViews(view);
		initLists();
		titleText.setText("分享文章");
		searchHint.setText("搜索精选文章");
		confirmText.setText("分享到团队");
		// currentTab is still 0 here, so this loads page 1 of the forwarded list.
		onRetry(1);
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
					case R.id.left:
						switchTab(0);
						// The pager change also fires onPageSelected, which calls switchTab again
						// and may start the first collect load.
						pager.setCurrentItem(0);
						break;
					case R.id.right:
						switchTab(1);
						pager.setCurrentItem(1);
						break;
					case R.id.select_text:
						if (selectPanel.isShown()) {
							selectPanel.setVisibility(View.GONE);
							selectBackground.setVisibility(View.GONE);
						} else {
							// The panel opens only when something is selected; selectedAdapter is
							// created on the first selection in toggleSelection.
							if (teamActivity.pendingImages.size() > 0) {
								selectPanel.setVisibility(View.VISIBLE);
								selectBackground.setVisibility(View.VISIBLE);
								selectedAdapter.notifyDataSetChanged();
							}
						}
						break;
					case R.id.select_bg:
						selectPanel.setVisibility(View.GONE);
						selectBackground.setVisibility(View.GONE);
						break;
					case R.id.select_close:
						selectPanel.setVisibility(View.GONE);
						selectBackground.setVisibility(View.GONE);
						break;
					case R.id.ll_search:
						teamActivity.addFragment(new SearchThreadFragment());
						break;
				}
			}
		};
		
		rootLayout.setOnClickListener(clickListener);	
		searchLayout.setOnClickListener(clickListener);
		leftTab.setOnClickListener(clickListener);
		rightTab.setOnClickListener(clickListener);
		selectText.setOnClickListener(clickListener);
		selectCloseIcon.setOnClickListener(clickListener);
		selectBackground.setOnClickListener(clickListener);
		// A panel entry is the same map as its list row, so its lastShowPage and position lead
		// back to that row. For example, lastShowPage 1 and position 4 clear isselected on
		// collectItems[4] before the entry is dropped.
		selectList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if(teamActivity.pendingImages.get(position).containsKey("lastShowPage")){
					if(teamActivity.pendingImages.get(position).get("lastShowPage").toString().equals("0")){
						shareItems.get(Integer.parseInt(teamActivity.pendingImages.get(position).get("position").toString())).remove("isselected");
						shareAdapter.notifyDataSetChanged();
					}else{
						collectItems.get(Integer.parseInt(teamActivity.pendingImages.get(position).get("position").toString())).remove("isselected");
						collectAdapter.notifyDataSetChanged();
					}
				}
				teamActivity.pendingImages.remove(position);
				selectedAdapter.notifyDataSetChanged();
				// The panel and its dim background close once the last entry is removed.
				if (teamActivity.pendingImages.size() == 0) {
					selectPanel.setVisibility(View.GONE);
					selectBackground.setVisibility(View.GONE);
				}
				updateSelectionState();
			}
		});

		confirmLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing selected the dialog never opens.
				if (teamActivity.pendingImages.size() == 0){
					teamActivity.showToast("请选择文章");
					return;
				}
				shareDialog = new ShareDialog(teamActivity, new ShareDialog.ButtonListener() {
					@Override
					public void onButtonClick(View view) {
						if (view.getId() == R.id.right_click) {
							if (shareDialog.validateInput()) {
								// The dialog's icon view spins from before the request until
								// success or failure.
								teamActivity.showRotatingView(shareDialog.getIconView());
								// The share request runs on the io thread and its result is
								// handled on the main thread.
								subscription=rx.Observable.fromCallable(new Callable<JSONObject>() {
											@Override
											public JSONObject call() throws JSONException {
												return shareSelected();
											}
											public JSONObject shareSelected() throws JSONException {
												JSONArray arr = new JSONArray();
												// Each item is sent with only its fid and tid, as
												// objects in one JSON array string.
												for (Map<String, Object> map:teamActivity.pendingImages){
													JSONObject object=new JSONObject();
													object.put("fid",map.get("fid"));
													object.put("tid",map.get("tid"));
													arr.put(object);
												}
												// The team id comes from the activity's
												// requestParams.
												return new ApiClient(teamActivity).shareThreadToTeam(teamActivity.requestParams.get("teamid"),
														shareDialog.getText(), arr.toString());
											}
										}).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
										.subscribe(new rx.Observer<JSONObject>() {

											@Override
											public void onCompleted() {
											}

											@Override
											public void onError(Throwable throwable) {
												// Any thrown error stops the spinner and shows the
												// generic network error; the dialog stays open.
												teamActivity.hideRotatingView(shareDialog.getIconView());
												teamActivity.showDefaultNetworkError();
											}

											@Override
											public void onNext(JSONObject t) {
												try {
													teamActivity.hideRotatingView(shareDialog.getIconView());
													// errno 0 closes the dialog, sets need_update to 1
													// in requestParams and pops this fragment. Any other
													// errno shows the server's errstr and leaves the
													// dialog open so the user can send again.
													if (t.getInt("errno") == 0) {
														shareDialog.dismiss();
														teamActivity.showShortToast(t.getString("errstr"));
														teamActivity.requestParams.put("need_update","1");
														goBack();
													} else {
														teamActivity.showToast(t.getString("errstr"));
													}
												}catch (Exception ex){
													teamActivity.showDefaultNetworkError();
													ex.printStackTrace();
												}
											}
										});
							}
						} else {
							// Any button other than right_click just closes the dialog.
							shareDialog.dismiss();
						}
					}
				}, teamActivity.requestParams.get("teamname"));
				shareDialog.show();
				// The soft keyboard is hidden once the dialog shows.
				teamActivity.toggleSoftInput(false,searchLayout);
			}
		});
    }

	@Override
	public void onDestroy() {
		// The shared selection lists live on the activity, so they are emptied here or the picks
		// would carry over to the next time this screen opens.
		teamActivity.pendingImages.clear();
		teamActivity.imageItems.clear();
		super.onDestroy();
		teamActivity.dismissDialog(shareDialog);
	}

	private void bindViews(View view) {
		leftTab = (LinearLayout) view.findViewById(R.id.left);
		rightTab = (LinearLayout) view.findViewById(R.id.right);
		rootLayout = (LinearLayout) view.findViewById(R.id.root);
		searchLayout = (LinearLayout) view.findViewById(R.id.ll_search);
		searchHint = (TextView) view.findViewById(R.id.tv_search_hint);
		shareText = (TextView) view.findViewById(R.id.share_text);
		shareIndicator = view.findViewById(R.id.share_view);
		collectText = (TextView) view.findViewById(R.id.collect_text);
		collectIndicator = view.findViewById(R.id.collect_view);
		pager = (ViewPager) view.findViewById(R.id.vp_view_pager);
		confirmLayout = (RelativeLayout) view.findViewById(R.id.rl_yes);
		confirmText = (TextView) view.findViewById(R.id.tv_yes);
		confirmIcon = (ImageView) view.findViewById(R.id.iv_yes);
		loadingIcon = (ImageView) view.findViewById(R.id.iv_loading);
		selectBackground = view.findViewById(R.id.select_bg);
		selectPanel = (RelativeLayout) view.findViewById(R.id.select_view);
		selectCloseIcon = (ImageView) view.findViewById(R.id.select_close);
		selectList = (ListView) view.findViewById(R.id.select_list);
		selectText = (TextView) view.findViewById(R.id.select_text);
	}
	private void initLists() {
		// Both pages inflate the same layout, and each keeps its own empty view and list. The
		// collect page reuses the share drawable for its empty image.
		View shareListView = LayoutInflater.from(teamActivity).inflate(R.layout.team_share_list_view, null);
		shareEmptyView = (LinearLayout) shareListView.findViewById(R.id.empty_view);
		ImageView emptyImg = (ImageView) shareListView.findViewById(R.id.empty_img);
		TextView emptyText1 = (TextView) shareListView.findViewById(R.id.empty_text1);
		TextView emptyText2 = (TextView) shareListView.findViewById(R.id.empty_text2);
		ImageLoader2.loadImage(R.drawable.team_share_list_share,emptyImg,teamActivity);
		emptyText1.setText("暂无转发");
		emptyText2.setText("我转发的文章都会出现在这里");
		shareList = (PullableListView) shareListView.findViewById(R.id.listview);
		shareList.setOnLoadListener(this);
		shareAdapter = new TeamShareAdapter(teamActivity,shareItems);
		shareAdapter.setTab(SHARE);
		shareList.setAdapter(shareAdapter);

		View collectListView = LayoutInflater.from(teamActivity).inflate(R.layout.team_share_list_view, null);
		collectEmptyView = (LinearLayout) collectListView.findViewById(R.id.empty_view);
		ImageView collectImg = (ImageView) collectListView.findViewById(R.id.empty_img);
		TextView collectText1 = (TextView) collectListView.findViewById(R.id.empty_text1);
		TextView collectText2 = (TextView) collectListView.findViewById(R.id.empty_text2);
		ImageLoader2.loadImage(R.drawable.team_share_list_share,collectImg,teamActivity);
		collectText1.setText("暂无收藏");
		collectText2.setText("我收藏的文章都会出现在这里");
		collectList = (PullableListView) collectListView.findViewById(R.id.listview);
		collectList.setOnLoadListener(this);
		collectAdapter = new TeamShareAdapter(teamActivity,collectItems);
		collectList.setAdapter(collectAdapter);

		pageViews = new ArrayList<View>();
		pagerAdapter = new ViewListPagerAdapter(pageViews);

		// The order of adding sets the page indexes: share is page 0 and collect is page 1.
		pageViews.add(shareListView);
		pageViews.add(collectListView);
		pager.setAdapter(pagerAdapter);
		pagerAdapter.notifyDataSetChanged();

		shareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// toggleSelection edits and returns the same list object, so the adapter's data
				// stays the list it was built with.
				shareItems = toggleSelection(shareItems, position);
				shareAdapter.notifyDataSetChanged();
			}
		});
		collectList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				collectItems = toggleSelection(collectItems, position);
                collectAdapter.notifyDataSetChanged();
            }
        });
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				switchTab(position);
				// The collect list is loaded lazily, the first time its page is shown while it has
				// no rows and no first page is pending. switchTab runs first so onRetry fetches for this tab.
				if(position==1) {
					if(collectItems.size()==0&&collectPage==0) {
						onRetry(1);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	/**
	 * Restyling happens only for 0 and 1, but currentTab takes any value. That value decides which
	 * list onRetry fills and which tab a new selection records.
	 */
	private void switchTab(int position) {
		if (position == 0) {
			activateTab(shareText, shareIndicator);
			deactivateTab(collectText, collectIndicator);
		} else if (position == 1) {
			activateTab(collectText, collectIndicator);
			deactivateTab(shareText, shareIndicator);
		}
		currentTab = position;
	}
	// Selects or deselects an article; at most three can be selected at once.
	private List<Map<String, Object>> toggleSelection(List<Map<String, Object>> mapList,int position) {
		// A selected row's map is itself put into pendingImages. On deselect, the loop removes the
		// first pending entry whose fid and tid strings both match.
		Map<String, Object> map = mapList.get(position);
		if (map.containsKey("isselected")) {
			map.remove("isselected");
			for (int i = 0; i < teamActivity.pendingImages.size(); i++) {
				if (map.get("fid").toString().equals(teamActivity.pendingImages.get(i).get("fid").toString())
						&& map.get("tid").toString().equals(teamActivity.pendingImages.get(i).get("tid").toString())) {
					teamActivity.pendingImages.remove(i);
					break;
				}
			}
		} else {
			// When three are already selected, a new tap only shows a toast and nothing is added.
			if (teamActivity.pendingImages.size() == 3) {
				teamActivity.showToast("只能选择3篇文章");
			} else {
				map.put("isselected", "1");
				map.put("position", position);
				// position is the row's index and lastShowPage is the active tab. The selection
				// panel and onHiddenChanged use both to find the row again.
				map.put("lastShowPage", currentTab);
				teamActivity.pendingImages.add(map);
				// The panel's adapter is built lazily over pendingImages on the first selection
				// and reused after that.
				if (selectedAdapter == null) {
					selectedAdapter = new TeamShareAdapter(teamActivity, teamActivity.pendingImages);
					selectList.setAdapter(selectedAdapter);
				}
				selectedAdapter.notifyDataSetChanged();
			}
		}
		// The same map is removed and put back at the same index, so the list's size and order do
		// not change.
		mapList.remove(position);
		mapList.add(position, map);
		updateSelectionState();
		return mapList;
	}
	private void activateTab(TextView text, View indicator) {
		text.setTextColor(android.support.v4.content.ContextCompat.getColor(teamActivity, R.color.newblue));
		indicator.setVisibility(View.VISIBLE);
	}
	private void deactivateTab(TextView text, View indicator) {
		text.setTextColor(android.support.v4.content.ContextCompat.getColor(teamActivity, R.color.replygary));
		indicator.setVisibility(View.GONE);
	}
	/**
	 * The label is always refreshed; for example, two picks give "已选 (2)". Drawables and colours
	 * change only on the crossings guarded by hasSelection.
	 */
	private void updateSelectionState() {
		if (teamActivity.pendingImages.size() == 0 && hasSelection) {
			hasSelection = false;
			selectText.setBackgroundResource(R.drawable.gray_aaaaaa_radius_10px_rectangle_line);
			selectText.setTextColor(android.support.v4.content.ContextCompat.getColor(teamActivity, R.color.changgray));
			confirmIcon.setImageResource(R.drawable.gray_cacaca_radius_10px_rectangle);
		} else if (teamActivity.pendingImages.size() > 0 && !hasSelection) {
			hasSelection = true;
			selectText.setBackgroundResource(R.drawable.blue_6c9ed6_radius_10px_rectangle_line);
			selectText.setTextColor(android.support.v4.content.ContextCompat.getColor(teamActivity, R.color.newblue));
			confirmIcon.setImageResource(R.drawable.blue_6c9ed6_radius_10px_rectangle);
		}
		selectText.setText(new StringBuilder("已选 (").append(teamActivity.pendingImages.size()).append(")"));
	}
	@Override
	public void onHiddenChanged(boolean isVisible){
		super.onHiddenChanged(isVisible);
		if(!isVisible){
			if(teamActivity.imageItems.size()>0){
				for(int i=0;i<teamActivity.imageItems.size();i++){
					if(teamActivity.imageItems.get(i).get("lastShowPage").toString().equals("0")){
						shareItems.get(Integer.parseInt(teamActivity.imageItems.get(i).get("position").toString())).remove("isselected");
					}else{
						collectItems.get(Integer.parseInt(teamActivity.imageItems.get(i).get("position").toString())).remove("isselected");
					}
				}
				shareAdapter.notifyDataSetChanged();
				collectAdapter.notifyDataSetChanged();
				teamActivity.imageItems.clear();
			}
			// The label and styling are refreshed even when imageItems was empty, since
			// pendingImages may have changed while the fragment was hidden.
			updateSelectionState();
		}
	}

	@Override
	protected void goBack() {
		if (teamActivity != null) {
			teamActivity.popFragment();
		}
	}
	@Override
	protected void onRetry(int page) {
		// The requested page is recorded for the active tab before the request goes out, so
		// restorePage can step it back if the request fails.
		if(currentTab==0) {
			sharePage=page;
		}else if(currentTab==1) {
			collectPage=page;
		}
		// The rows go to the list of the tab that asked, whichever tab shows when they come.
		final int tab = currentTab;
		subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
					@Override
					public JSONObject call() throws ApiException, JSONException {
						return fetch();
					}
					// Runs on the io thread and sets the tab's max-page field there. The forwarded
					// list uses getMyForwardList(page) and the collect list uses getStores(page,
					// 1). A response without a data object throws, and the throw goes to onError.
					public JSONObject fetch() throws ApiException, JSONException {
						JSONObject object=null;
						if(tab==0) {
							object = new ApiClient(teamActivity).getMyForwardList(page);
							shareMaxPage = object.getJSONObject("data").getInt("max_page");
						}else if(tab==1){
							object=new ApiClient(teamActivity).getStores(page,1);
							collectMaxPage=object.getJSONObject("data").getInt("max_page");
						}
						return object;
					}
				}).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
						.subscribe(new rx.Observer<JSONObject>(){

							@Override
							public void onCompleted() {
							}

							@Override
							public void onError(Throwable throwable) {
								restorePage(tab, page);
								teamActivity.showDefaultNetworkError();
							}

							@Override
							public void onNext(JSONObject t) {
								try {
									if (t.getInt("errno") == 0) {
										if(tab==0) {
											// The rows are added here, on the main thread, where the adapter is told at once.
											// Results are appended, never replacing earlier rows: the same page twice shows its
											// rows twice.
											shareItems.addAll(GsonUtils.fromJsonToListOfMaps(t.getJSONObject("data").getString("threadlist")));
											shareAdapter.notifyDataSetChanged();
											// A max_page of 0 puts the footer in its error state
											// and stops onLoad. Any other value shows loading, but
											// only 1 lets onLoad fetch more.
											if (shareMaxPage == 0) {
												shareList.showLoadError();
											} else {
												shareList.showLoading();
											}
											// The empty view shows only when page 1 brought no
											// rows; any later result hides it if it is showing.
											if (sharePage == 1 && shareItems.size() == 0) {
												shareEmptyView.setVisibility(View.VISIBLE);
											} else if (shareEmptyView.isShown()) {
												shareEmptyView.setVisibility(View.GONE);
											}
										}else if(tab==1) {
											collectItems.addAll(GsonUtils.fromJsonToListOfMaps(t.getJSONObject("data").getString("my_store_list")));
											collectAdapter.notifyDataSetChanged();
											if (collectMaxPage==0) {
												collectList.showLoadError();
											} else {
												collectList.showLoading();
											}
											if (collectPage== 1 && collectItems.size() == 0) {
												collectEmptyView.setVisibility(View.VISIBLE);
											} else if (collectEmptyView.isShown()) {
												collectEmptyView.setVisibility(View.GONE);
											}
										}
									} else {
										// A non-zero errno is handled like a failed request, so
										// the page can be asked for again.
										restorePage(tab, page);
										teamActivity.showToast(t.getString("errstr"));
									}
								} catch (Exception ex) {
									teamActivity.showDefaultNetworkError();
									ex.printStackTrace();
								}
							}
						});
	}
	/**
	 * Example: page 3 fails, so sharePage goes back to 2 and shareMaxPage to 1, and the next pull
	 * asks for page 3 again. When page 1 fails, the page goes back to 0 and max is left alone,
	 * which lets onPageSelected retry collect on the next visit while its list is empty.
	 */
	private void restorePage(int tab, int page) {
		// A failed request gives its page back so the same page can be asked for again.
		if (tab == 0) {
			sharePage = page - 1;
			if (page > 1) {
				shareMaxPage = 1;
				shareList.showLoading();
			}
		} else if (tab == 1) {
			collectPage = page - 1;
			if (page > 1) {
				collectMaxPage = 1;
				collectList.showLoading();
			}
		}
	}
	@Override
	public void onLoad() {
		// Nothing loads when the network check fails. Only the visible tab pages, for example
		// collectPage 2 with collectMaxPage 1 zeroes the max and requests page 3.
		if (result.checkNetStateShowToast(teamActivity)) {
			if(currentTab==0&&shareMaxPage==1) {
				shareMaxPage=0;
				int page=++sharePage;
				onRetry(page);
			}else if(currentTab==1&&collectMaxPage==1){
				collectMaxPage=0;
				int page=++collectPage;
				onRetry(page);
			}
		}
	}
}
