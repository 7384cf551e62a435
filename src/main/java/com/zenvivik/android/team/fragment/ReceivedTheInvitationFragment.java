/*
 * Shows the team invitations the user has received in a pull-to-load list and lets each pending
 * one be accepted or ignored. The first request reads a response stored in appState and is always
 * followed by a network request for page 1, which replaces the rows and stores the response again.
 * Later pages are appended when the list asks for more. Each response is parsed on an io thread
 * and merged into the shared invitations list on the main thread, which the adapter renders.
 * handleInvite sends the accept or ignore call and, on success, rewrites that row's status so the
 * adapter redraws it as finished.
 */
package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.PullableListView;
import com.zenvivik.android.view.PullableListView.OnLoadListener;

import rx.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收到的邀请
 * 
 */
public class ReceivedTheInvitationFragment extends android.support.v4.app.Fragment implements OnClickListener,
		OnLoadListener {
	private TeamBase teamActivity;
	private ImageView backImage;
	private TextView titleText;
	// 邀请数据源
	private List<Map<String, Object>> invitations = new ArrayList<Map<String, Object>>();
	private PullableListView listView;
	private InvitationAdapter adapter;
	private LinearLayout emptyView;
	private ImageView emptyImage;
	private TextView emptyText1, emptyText2;
	
	/**
	 * True until the first load, which reads appState, has finished. While it is set, requests
	 * skip the network, and errors trigger a network retry instead of an error display.
	 */
	private boolean firstLoad = true;
	/**
	 * page is the last page requested. maxPage holds the response's max_page, and onLoad only
	 * loads the next page when it equals 1.
	 */
	private int page = 1 , maxPage = 0;
	/**
	 * Set by each loadInvitations and handleInvite call to the request it starts; onDestroy
	 * unsubscribes whichever was set last.
	 */
	private Subscription subscription;
	/**
	 * The io thread sets this from each response through setError, and the main thread's onNext
	 * reads isRight for that same response.
	 */
	private Mresult result = new Mresult();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_received_the_invitation, container, false);
		teamActivity = (TeamBase) this.getActivity();
		backImage = (ImageView) view.findViewById(R.id.iv_back);
		titleText = (TextView) view.findViewById(R.id.tv_title_text);
		listView = (PullableListView) view.findViewById(R.id.lv_list);
		emptyText1 = (TextView) view.findViewById(R.id.empty_text1);
		emptyText2 = (TextView) view.findViewById(R.id.empty_text2);
		emptyView = (LinearLayout) view.findViewById(R.id.empty_view);
		emptyImage = (ImageView) view.findViewById(R.id.empty_img);
		// 设置加载的listener
		listView.setOnLoadListener(this);
		titleText.setText("我收到的邀请");

		loadInvitations(1);
		return view;
	}

	// 加载邀请数据
	private void loadInvitations(final int pageNumber)
	{
		// A page-1 load resets the counter so that later onLoad calls continue from page 2.
		if (pageNumber == 1)
			page = pageNumber;
		// The page's rows are read here and put into invitations in onNext, on the main thread,
		// where the list view reads them.
		final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		subscription = rx.Observable
				.fromCallable(new Callable<JSONObject>() {

					@Override
					public JSONObject call() throws JSONException {
						JSONObject json;
						// The first load fills the list from the stored response before the
						// network answers; afterwards ApiClient fetches the requested page.
						if (firstLoad)
							json = teamActivity.appState.getJson("getMyInvitedList");
						else
						{
							ApiClient client = new ApiClient(teamActivity);
							json = client.getMyInvitedList(pageNumber);
						}
						result.setError(json);
						if(result.isRight())
						{
							// Only a network page 1 is stored under getMyInvitedList. It is
							// written on a separate io worker, and the worker is unsubscribed in
							// finally so it is released even if put throws.
							if (!firstLoad&&pageNumber==1)
							{
								final rx.Scheduler.Worker worker = rx.schedulers.Schedulers.io().createWorker();
								worker.schedule(new rx.functions.Action0() {
									
									@Override
									public void call() {
										try {
											teamActivity.appState.put("getMyInvitedList", json);
										} finally {
											worker.unsubscribe();
										}
										
									}
								});
							}
							// An empty list arrives as the text "[]", and then no rows are added.
							if (!json.getJSONObject("data").getString("invitelist")
									.equals("[]"))
							{
								rows.addAll(JsonUtils.jsonArrayToList(teamActivity,json
										.getJSONObject("data").getJSONArray("invitelist")));
							}
							// Read on every successful response, including the stored one; onNext
							// and onLoad use it to decide the footer state and whether more can
							// load.
							maxPage = json.getJSONObject("data").getInt("max_page");
						}
						// The json is returned even when result is not right, so onNext shows its
						// errstr and onError does not run.
						return json;
					}
				}).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new rx.Observer<JSONObject>() {

					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable arg) {
						// A failed read of the stored response is not shown to the user; it falls
						// through to a network request for page 1.
						if (firstLoad)
						{
							firstLoad = false;
							loadInvitations(1);
						}
						else
						{
							teamActivity.showLoadError("ReceivedTheInvitationFragment");
							teamActivity.showDefaultNetworkError();
						}
					}

					@Override
					public void onNext(JSONObject arg) {
						try {
							if (result.isRight()) {
								@SuppressWarnings("unused")
								JSONObject json = arg
										.getJSONObject("data");
								// An empty invitelist leaves invitations untouched on later
								// pages. On page 1 it clears the old rows.
								if (pageNumber == 1 || !rows.isEmpty())
								{
									if (pageNumber == 1)
										invitations.clear();
									invitations.addAll(rows);
								}
								
								teamActivity.hideLoadError();
								if (pageNumber == 1) {
									adapter = new InvitationAdapter();
									listView.setAdapter(adapter);
									if(invitations.size() ==0){
										emptyView.setVisibility(View.VISIBLE);
										ImageLoader2.loadImage(
												R.drawable.received_the_invitation_empty,
												emptyImage,
												teamActivity);
										emptyText1.setText("暂无邀请");
										emptyText2.setText("加入团队的邀请都会出现在这里");
									} else
										emptyView.setVisibility(View.GONE);
								} 
									
								adapter.notifyDataSetChanged();
								// A maxPage of 0 puts the list footer into its error state; any
								// other value puts it into its loading state.
								if (maxPage == 0)
									listView.showLoadError();
								else
									listView.showLoading();
						
							} else {
								teamActivity.showLoadError("ReceivedTheInvitationFragment");
								teamActivity.showToast(arg.getString("errstr"));
							}

						} catch (Exception e) {
							// An exception while showing a network result brings up the error
							// display only when no rows exist; otherwise the current rows stay.
							if (!firstLoad&&(invitations == null
									|| invitations.size()==0
									)) {
								teamActivity.showLoadError("ReceivedTheInvitationFragment");
								teamActivity.showDefaultNetworkError();
							}
							e.printStackTrace();
						}
						// Whether the stored read worked or not, the first load always ends by
						// starting a network load of page 1.
						if (firstLoad)
						{
							firstLoad = false;
							loadInvitations(1);
						}
					}
				});
	}

	@Override
	public void onDestroy() {
		if (subscription != null)
			subscription.unsubscribe();
		// Clears any load-error display this fragment raised on the activity.
		teamActivity.hideLoadError();
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The back listener is attached here, after onCreateView has found backImage.
		backImage.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			teamActivity.popFragment();
			break;

		default:
			break;
		}
	}

	@Override
	public void onLoad() {
		// Loads more only when the network check passes and maxPage is 1. maxPage is zeroed before
		// the request, so repeated onLoad calls start no second request until a response sets it
		// again. Example: page 1 returned max_page 1, so page becomes 2 and loadInvitations(2)
		// runs.
		if(result.checkNetStateShowToast(teamActivity))
		{
			if(maxPage == 1){
				maxPage = 0;
				page++;
				loadInvitations(page);
			}
		}
	}

	/**
	 * Holds one row's views and is stored as the row view's tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	class ViewHolder {
		TextView yesText, ignoreText, nameText, statusText, inviteText;
		RelativeLayout ignoreLayout, yesLayout;
		ImageView yesImage, ignoreImage;

	}

	// 列表适配器
	class InvitationAdapter extends BaseAdapter {
		/**
		 * Team names are capped at 38 percent of the screen width; on a 1080-pixel screen that is
		 * 410, because the cast drops the .4.
		 */
		private int maxNameWidth = (int) (teamActivity.getScreenWidth() * 0.38);

		@Override
		public int getCount() {
			return invitations.size();
		}

		@Override
		public Object getItem(int position) {
			return invitations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Map<String, Object> item = invitations.get(position);
			// Views are looked up only when a new row is inflated; recycled rows reuse the holder
			// from their tag.
			if (convertView == null) {
				final ViewHolder holder = new ViewHolder();
				convertView = LayoutInflater.from(teamActivity).inflate(
						R.layout.activity_my_team_invite, null);
				holder.yesText = (TextView) convertView
						.findViewById(R.id.tv_yes);
				holder.yesImage = (ImageView) convertView
						.findViewById(R.id.iv_yes);
				holder.ignoreText = (TextView) convertView
						.findViewById(R.id.tv_ignore);
				holder.ignoreImage = (ImageView) convertView.findViewById(R.id.iv_ignore);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.statusText = (TextView) convertView
						.findViewById(R.id.tv_status);
				holder.inviteText = (TextView) convertView
						.findViewById(R.id.tv_invite);
				holder.ignoreLayout = (RelativeLayout) convertView
						.findViewById(R.id.rl_ignore);
				holder.yesLayout = (RelativeLayout) convertView
						.findViewById(R.id.rl_yes);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// status is compared in its string form, so it matches both the server's "0" and the
			// Integer 1 or 2 that handleInvite stores. Any value other than 0 or 1 is shown as
			// ignored.
			if (item.get("status").toString().equals("0")) {// 处理中，显示加入、忽略按钮,绑定事件
				holder.nameText.setTextColor(android.support.v4.content.ContextCompat.getColor(teamActivity,R.color.newblue));
				holder.inviteText.setTextColor(android.support.v4.content.ContextCompat.getColor(teamActivity,R.color.new4black));
				holder.statusText.setVisibility(View.GONE);
				holder.ignoreLayout.setVisibility(View.VISIBLE);
				holder.yesLayout.setVisibility(View.VISIBLE);
				// Tapping a pending invite's name passes its teamid through the activity's
				// requestParams and opens TeamHomeFragment.
				holder.nameText.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						teamActivity.requestParams.put("teamid", item.get("teamid").toString());
						teamActivity.addFragment(new TeamHomeFragment());
					
					}
				});
			} else {
				holder.nameText.setTextColor(android.support.v4.content.ContextCompat.getColor(teamActivity,R.color.changgray));
				holder.inviteText.setTextColor(android.support.v4.content.ContextCompat.getColor(teamActivity,R.color.changgray));
				holder.statusText.setVisibility(View.VISIBLE);
				holder.ignoreLayout.setVisibility(View.INVISIBLE);
				holder.yesLayout.setVisibility(View.INVISIBLE);
				// Row views are recycled, so the name listener is cleared here; otherwise a row
				// once bound as pending would keep opening that old team.
				holder.nameText.setOnClickListener(null);
				if (item.get("status").toString().equals("1"))
					holder.statusText.setText("已加入");
				else
					holder.statusText.setText("已忽略");
			}
			holder.nameText.setText(item.get("teamname").toString());
				
			holder.nameText.setMaxWidth(maxNameWidth);
			holder.nameText.setSingleLine();
			
			final ViewHolder finalHolder = holder;
			// The listener captures this bind's item and position, so it is rebuilt and set again
			// on every getView.
			final View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.tv_ignore:
						handleInvite(item.get("inviteid").toString(), finalHolder.ignoreText,finalHolder.ignoreImage,
								"ignore",position);
						break;
					case R.id.tv_yes:
						handleInvite(item.get("inviteid").toString(), finalHolder.yesText,finalHolder.yesImage,
								"pass",position);
						break;
					default:
						break;
					}

				}
			};
			holder.yesText.setOnClickListener(listener);
			holder.ignoreText.setOnClickListener(listener);
			return convertView;
		}
	}
	
	/**
	 * Sends pass or ignore for one invite and shows a spinner in place of the tapped label
	 * meanwhile. On success it sets the status at position to 1 or 2 and redraws; on any failure
	 * it puts the label text back.
	 */
	@SuppressWarnings("unchecked")
	// 加入或忽略时调用的方法
	public void handleInvite(final String inviteId,final TextView textView,final ImageView imageView, final String action,final int position) {
		teamActivity.showRotatingView(imageView);
		textView.setText("");
		subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
			public JSONObject call() {
				ApiClient client;
				if (action.equals("pass")) {
					client = new ApiClient(teamActivity);
					return client.passToInvite(inviteId);
				} else {
					client = new ApiClient(teamActivity);
					return client.ignoreToInvite(inviteId);
				}
			}
		}).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
		.subscribe(new rx.Observer<JSONObject>() {

			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				if (action.equals("pass"))
					textView.setText("加入");
				else
					textView.setText("忽略");
				teamActivity.hideRotatingView(imageView);

			}

			@Override
			public void onNext(JSONObject arg) {
				try {
					teamActivity.hideRotatingView(imageView);
					// An empty object or a nonzero errno counts as failure.
					if (arg.length() > 0 && arg.getInt("errno") == 0) {
							
							// 修改状态
							Map<String, Object> item_temp = invitations.get(position);
							// Example: accepting stores Integer 1, whose string "1" makes getView
							// show 已加入 and hide both buttons.
							if (action.equals("pass"))
								item_temp.put(
										"status", 1);
							else
								item_temp.put(
										"status", 2);

							// 刷新当前列表
							invitations.remove(position);
							// The same map goes back at the same index, so the list order is
							// unchanged and notifyDataSetChanged redraws that row with its new
							// status.
							invitations.add(position, item_temp);
							adapter.notifyDataSetChanged();
					} else {
						textView.setText(action.equals("pass") ? "加入" : "忽略");
						// Shows the server's errstr when the response has one; otherwise it shows
						// the generic network error.
						if (arg.has("errstr"))
							teamActivity.showToast(arg.getString("errstr"));
						else
							teamActivity.showDefaultNetworkError();
					}
				} catch (Exception e) {
					textView.setText(action.equals("pass") ? "加入" : "忽略");
					teamActivity.showDefaultNetworkError();
					e.printStackTrace();
				}
			}
		});
	}
}
