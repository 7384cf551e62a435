/*
 * Lists card templates from the server and lets the user pick one, storing its rid on the host
 * activity as extraString and then opening the info fragment. Loading shows the activity's loading
 * dialog and calls getCardTemplateList on an io thread, filling templateList when errno is 0. The
 * main-thread observer then either sets a TemplateAdapter or shows a network error plus a retry
 * view that is handed this fragment. The openPending flag is shared by all rows and blocks further
 * taps during the highlight delay.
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
import android.widget.ListView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.BusinessCardSetting;
import com.zenvivik.android.appwidget.ApiClient;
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

public class SelectTemplateFragment extends Fragment implements OnClickListener {

	private BusinessCardSetting cardActivity;

	private ListView listView;
	private ImageView backIcon;

	private Subscription subscription;

	/**
	 * Set on the first cover tap and cleared only when the delayed runnable fires; while it is
	 * set, taps on every row return at once.
	 */
	private boolean openPending;

	/**
	 * Left unchanged when errno is nonzero, so onNext judges whatever list it holds at that time.
	 */
	private List<Map<String, Object>> templateList = new ArrayList<Map<String, Object>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.fragment_select_business_card_template, container,
				false);

		cardActivity = (BusinessCardSetting) getActivity();
		cardActivity.valueX = "SelectBusinessCardTemplateFragment";
		backIcon = (ImageView) v.findViewById(R.id.iv_back);
		listView = (ListView) v.findViewById(R.id.lv_list);

		loadTemplates();

		return v;
	}

	/**
	 * Public and reentrant; both onNext and onError dismiss the loading dialog before anything
	 * else.
	 */
	public void loadTemplates() {
		cardActivity.showDefaultLoadingDialog();
		subscription = Observable
				.fromCallable(new Callable<JSONObject>() {

					@Override
					public JSONObject call() throws JSONException {
						JSONObject response = new ApiClient(cardActivity)
								.getCardTemplateList();

						// A missing errno or data array throws JSONException, which goes to
						// onError instead of onNext.
						if (response.getInt("errno") == 0) {
							templateList = JsonUtils
									.jsonArrayToList(cardActivity, response
											.getJSONArray("data"));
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
						cardActivity.dismissLoadingDialog();
						cardActivity.showDefaultNetworkError();
						cardActivity.showRetryView(SelectTemplateFragment.this);
					}

					@Override
					public final void onNext(JSONObject response) {
						cardActivity.dismissLoadingDialog();
						try {
							// An empty list is handled like a failure, with an error message and
							// the retry view.
							if (templateList != null && templateList.size() > 0) {
								TemplateAdapter adapter = new TemplateAdapter();
								listView.setAdapter(adapter);
								adapter.notifyDataSetChanged();
							} else {
								cardActivity.showDefaultNetworkError();
								cardActivity
										.showRetryView(SelectTemplateFragment.this);
							}
						} catch (Exception e) {
							cardActivity.showDefaultNetworkError();
							cardActivity
									.showRetryView(SelectTemplateFragment.this);
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unsubscribing stops a pending response from reaching the observer after the fragment is
		// destroyed.
		if (subscription != null) {
			subscription.unsubscribe();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		backIcon.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			cardActivity.popFragment(0);
			break;
		}

	}

	class TemplateAdapter extends BaseAdapter {

		TemplateAdapter() {
		}

		@Override
		public int getCount() {
			return templateList.size();
		}

		@Override
		public Object getItem(int position) {
			return templateList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Inflates a new row on every call and ignores convertView.
			convertView = LayoutInflater.from(cardActivity).inflate(
					R.layout.fragment_select_business_card_template_item, null);

			final ImageView coverImage, bgImage;
			coverImage = (ImageView) convertView.findViewById(R.id.iv_img);
			bgImage = (ImageView) convertView.findViewById(R.id.iv_bg);

			ImageLoader2.loadImage(templateList.get(position).get("coverimg")
					.toString(), coverImage, cardActivity);

			coverImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Drops taps that arrive while an earlier tap's delay is still running.
					if (openPending) {
						return;
					}
					openPending = true;
					// The rid is stored right away; only opening the next fragment waits for the
					// delay.
					cardActivity.extraString = templateList.get(position).get("rid")
							.toString();
					ImageLoader2.loadImage(
							R.drawable.select_business_card_template_blue_line,
							bgImage, cardActivity);

					// Show the selection highlight briefly before moving on
					bgImage.postDelayed(new Runnable() {

						@Override
						public void run() {
							// The info screen opens only after the 500 ms highlight delay.
							// Taps within that time are ignored.
							openPending = false;
							cardActivity.addFragment(R.id.fl_bc_info);
						}
					}, 500);
					
				}
			});

			return convertView;
		}
	}
}
