/*
 * Lists the user's info entries so one can be chosen for a business card, and can send that choice
 * to the server. On view creation it first fetches card data when the activity has none or its VIP
 * status is empty; whether that fetch succeeds or fails, it then loads the info list. The choice
 * lives on the host BusinessCardSetting as infoId and extraString, and the default-selection step,
 * the row taps and the submit request all read or write it there. The action row opens another
 * fragment when pendingCardId is empty, and otherwise submits pendingCardId with infoId.
 */
package com.zenvivik.android.businesscard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.BusinessCardSetting;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.bean.MyBusinessCardInfo;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user choose which info entry the card shows. The choice is stored on the activity as
 * infoId and extraString.
 */
public class SelectCardDataFragment extends Fragment implements OnClickListener {
	/**
	 * Host activity, cast in onCreateView; it holds the shared selection state (infoId,
	 * extraString, pendingCardId) and the card data this screen reads and updates.
	 */
	private BusinessCardSetting activity;

	private TextView titleText;

	private ImageView backIcon;

	private ListView listView;
	private InfoAdapter adapter;

	private RelativeLayout clickLayout;
	private LinearLayout emptyLayout;

	/**
	 * Holds only the latest request, because each load or submit reassigns it, so onDestroy
	 * unsubscribes just that one.
	 */
	private Subscription subscription;
	/**
	 * Shared by both loads: setError runs on the io thread and isRight is read later, so the
	 * response that called setError last decides the outcome.
	 */
	private Mresult result = new Mresult();

	/**
	 * Replaced on the io thread only when the list response is right; InfoAdapter reads this field
	 * directly on every call.
	 */
	private List<Map<String, Object>> infoList = new ArrayList<Map<String, Object>>();
	private ImageView loadingImage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.fragment_select_business_card_data, container, false);

		activity = (BusinessCardSetting) getActivity();
		// Writes this screen's name into the activity's valueX.
		activity.valueX = "SelectBusinessCardDataFragment";

		titleText = (TextView) v.findViewById(R.id.tv_title_text);

		backIcon = (ImageView) v.findViewById(R.id.iv_back);

		listView = (ListView) v.findViewById(R.id.lv_list);

		emptyLayout = (LinearLayout) v.findViewById(R.id.ll_empty);
		// Card data must be fetched first when it is missing or has no VIP status
		if (activity.myCardInfo == null || activity.myCardInfo.getVipstatus().equals("")) {
			loadCardData();
		} else {
			loadInfoList();
		}

		bindClickListener(v);

		return v;
	}

	/**
	 * Calls getMyCardList on an io thread. When the result is right, it parses data.cardinfo into
	 * MyBusinessCardInfo and data.infolist into infoListMap; infolist is read with getString and
	 * then re-parsed as a JSONObject. Both onNext and onError go on to loadInfoList on the main
	 * thread, so the list still loads when this request fails.
	 */
	private void loadCardData() {
		subscription = Observable
				.fromCallable(new Callable<JSONObject>() {

					@Override
					public JSONObject call() throws JSONException {
						JSONObject response = new ApiClient(activity)
								.getMyCardList();
						result.setError(response);

						if (result.isRight()) {
							activity.myCardInfo = GsonUtils.fromJson(response
									.getJSONObject("data").getString(
											"cardinfo"),
									MyBusinessCardInfo.class);
							activity.infoListMap = JsonUtils.jsonObjectToMap(activity,
									new JSONObject(response.getJSONObject(
											"data").getString("infolist")));

							// With a single entry and nothing selected yet, select that entry
							if (activity.infoId.equals("")
									&& activity.infoListMap.size() == 1) {
								// The loop runs exactly once because the size check is 1, so it
								// takes the only key; for example, a map with the single key "42"
								// sets infoId to "42".
								for (Map.Entry<String, Object> entry : activity.infoListMap
										.entrySet()) {
									activity.infoId = entry.getKey().toString();
								}
							}
						}

						return response;
					}

				}).subscribeOn(Schedulers.io())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new Observer<JSONObject>() {

					@Override
					public final void onCompleted() {
					}

					@Override
					public final void onError(Throwable e) {
						// The card data on the activity stays as it was before this call.
						loadInfoList();
					}

					@Override
					public final void onNext(JSONObject response) {
						loadInfoList();
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (subscription != null) {
			subscription.unsubscribe();
		}
	}

	/**
	 * Calls getMyInfoList("1") on an io thread and, on a right result, turns the data.infolist
	 * array into infoList. The main-thread observer then builds the adapter and settles infoId and
	 * extraString.
	 */
	private void loadInfoList() {
		subscription = Observable
				.fromCallable(new Callable<JSONObject>() {

					@Override
					public JSONObject call() throws JSONException {
						JSONObject response = new ApiClient(activity)
								.getMyInfoList("1");
						result.setError(response);

						if (result.isRight()) {
							infoList = JsonUtils
									.jsonArrayToList(activity, response
											.getJSONObject("data").getJSONArray(
													"infolist"));
						}

						return response;
					}

				}).subscribeOn(Schedulers.io())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new Observer<JSONObject>() {

					@Override
					public final void onCompleted() {
					}

					@Override
					public final void onError(Throwable e) {
						// A failed load reports a network error and shows the empty view.
						e.printStackTrace();
						activity.showDefaultNetworkError();
						emptyLayout.setVisibility(View.VISIBLE);
					}

					@Override
					public final void onNext(JSONObject response) {
						try {
							// isRight now reflects the list response, since that request called
							// setError on the shared result most recently.
							if (result.isRight()) {
								if (infoList != null && infoList.size() > 0) {
									adapter = new InfoAdapter();
									listView.setAdapter(adapter);
									adapter.notifyDataSetChanged();

									// With nothing chosen, the first entry becomes the default.
									if (activity.infoId.equals("")) {
										activity.infoId = infoList.get(0)
												.get("infoid").toString();
									}

									// The rid comes from the entry that infoId names, or from
									// the first entry when none matches.
									activity.extraString = infoList.get(0).get("rid")
											.toString();
									// Example: entries {infoid "7", rid "a"} and {infoid "9", rid
									// "b"}; infoId "9" gives extraString "b", while infoId "5"
									// matches no entry and keeps "a".
									for (Map<String, Object> info : infoList) {
										if (activity.infoId.equals(info.get("infoid").toString())) {
											activity.extraString = info.get("rid").toString();
											break;
										}
									}
								} else {
									// A null or empty list shows the empty view; a response that
									// is not right leaves the screen unchanged.
									emptyLayout.setVisibility(View.VISIBLE);
								}
							}
						} catch (Exception e) {
							// A missing infoid or rid key makes toString throw on null, and that
							// is only logged here.
							e.printStackTrace();
						}
					}
				});
	}

	private void bindClickListener(View v) {
		clickLayout = (RelativeLayout) v.findViewById(R.id.rl_click);
		loadingImage = (ImageView) v.findViewById(R.id.iv_loading);

		clickLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the fl_bc_optional id to addFragment when no card is pending.
				if (activity.pendingCardId.equals("")) {
					activity.addFragment(R.id.fl_bc_optional);
				} else {
					submitSelection();
				}
			}
		});

	}

	/**
	 * Disables the action row so repeat taps send nothing more until onNext or onError re-enables
	 * it, then sends changeCardInfo with pendingCardId and infoId on an io thread.
	 */
	private void submitSelection() {
		clickLayout.setClickable(false);

		subscription = Observable.fromCallable(new Callable<JSONObject>() {

			@Override
			public JSONObject call() {
				JSONObject response = new ApiClient(activity).changeCardInfo(
						activity.pendingCardId, activity.infoId);

				return response;
			}

		}).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new Observer<JSONObject>() {

					@Override
					public final void onCompleted() {
					}

					@Override
					public final void onError(Throwable e) {
						activity.showDefaultNetworkError();
						clickLayout.setClickable(true);
					}

					@Override
					public final void onNext(JSONObject response) {
						clickLayout.setClickable(true);
						try {
							// An errno of 0 pops this fragment and calls refreshCardInfo on
							// myCardFragment; any other errno shows errstr as a toast.
							if (response.getInt("errno") == 0) {
								activity.popFragment(0);
								activity.myCardFragment.refreshCardInfo();
							} else {
								activity.showToast(response.getString("errstr"));
							}
						} catch (Exception e) {
							// Failing to read errno or errstr, including from a null response,
							// lands here.
							activity.showDefaultNetworkError();
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// backIcon is assigned in onCreateView, which runs before onActivityCreated, so it is set
		// by now.
		backIcon.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			activity.popFragment(0);
			break;
		}

	}

	/**
	 * Serves rows straight from the fragment's infoList, one map per row, using the position as
	 * the item id.
	 */
	class InfoAdapter extends BaseAdapter {

		InfoAdapter() {
		}

		@Override
		public int getCount() {
			return infoList.size();
		}

		@Override
		public Object getItem(int position) {
			return infoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			@SuppressWarnings("unchecked")
			final Map<String, Object> item = (Map<String, Object>) getItem(position);
			// Inflates a fresh row on every call and ignores convertView.
			convertView = LayoutInflater
					.from(activity)
					.inflate(
							R.layout.fragment_select_business_card_data_item,
							null);

			TextView usernameText, statusText;
			TextView contentText;
			ImageView qrcodeImage, selectedImage;
			LinearLayout rootLayout;
			View line;

			usernameText = (TextView) convertView
					.findViewById(R.id.tv_username);
			statusText = (TextView) convertView.findViewById(R.id.tv_status);
			contentText = (TextView) convertView.findViewById(R.id.tv_content);
			qrcodeImage = (ImageView) convertView.findViewById(R.id.iv_img);
			selectedImage = (ImageView) convertView
					.findViewById(R.id.iv_selected);
			rootLayout = (LinearLayout) convertView.findViewById(R.id.ll_root);
			line = (View) convertView.findViewById(R.id.v_line);
			
			// Only the first row hides its divider line.
			if(position==0){
				line.setVisibility(View.GONE);
			} else {
				line.setVisibility(View.VISIBLE);
			}

			statusText.setVisibility(View.GONE);

			usernameText.setText(item.get("showname").toString());
			contentText.setText(item.get("description").toString());
			ImageLoader2.loadImage(item.get("qrcode").toString(), qrcodeImage, activity);

			// Every row whose infoid equals activity.infoId shows the selected drawable; all other
			// rows show the oval.
			if (activity.infoId.equals(item.get("infoid").toString())) {
				ImageLoader2.loadImage(R.drawable.select_business_card_data_select,
						selectedImage, activity);
			} else {
				ImageLoader2.loadImage(R.drawable.select_business_card_oval_bg,
						selectedImage, activity);
			}

			rootLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping a row updates both shared values, and notifyDataSetChanged redraws
					// every row so the markers follow the new infoId.
					activity.infoId = item.get("infoid").toString();
					activity.extraString = item.get("rid").toString();

					InfoAdapter.this.notifyDataSetChanged();
				}
			});

			return convertView;
		}
	}
}
