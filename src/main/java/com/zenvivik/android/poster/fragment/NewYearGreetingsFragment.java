/*
 * Lets the user pick a New Year greeting from a server list and writes it back into the
 * description field of a PosterTextFragment. setCallback must be called before initContent, which
 * reads that field's current text as the starting selection. onRetry loads the list on an I/O
 * thread and notes whether the current text matches a greeting; on the main thread it then builds
 * the adapter. Tapping a row records its message and scrollid and redraws the list, and the
 * confirm button copies the chosen message back and leaves.
 */
package com.zenvivik.android.poster.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.Poster;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.GsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class NewYearGreetingsFragment extends BaseFragment {

	private Poster poster;
	private ListView listView;
	private GreetingsAdapter adapter;
	private TextView confirmButton;
	/**
	 * Source and target of the text: its descriptionInput is read on open and written on confirm.
	 * It is null until setCallback is called.
	 */
	private PosterTextFragment callback;
	
	private List<Map<String, Object>> greetings = new ArrayList<Map<String, Object>>();
	/**
	 * Empty until a row is tapped. While it is empty, rows are highlighted by matching message
	 * text instead of by scrollid.
	 */
	private String selectedScrollId = "";
	/**
	 * Starts as the caller's current text, so confirming without a tap writes the same text back.
	 */
	private String selectedMessage = "";
	/**
	 * Becomes false when a loaded greeting's message equals the starting text, which lets the
	 * confirm button turn fully opaque once the list arrives.
	 */
	private boolean newGreeting = true;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_new_year_greetings_list;
	}

	@Override
	protected void initContent(View view, Bundle savedInstanceState) {
		poster = (Poster) getActivity();
		titleText.setText("春节祝福语");
		confirmButton = view.findViewById(R.id.yes);
		listView = view.findViewById(R.id.list_view);
		selectedMessage = callback.descriptionInput.getText().toString();
		// Half opacity marks confirm as not yet chosen. It becomes 1 when the starting text
		// matches a greeting or a row is tapped; the click listener itself does not check alpha.
		confirmButton.setAlpha(0.5f);
		onRetry(0);
	}

	public void setCallback(PosterTextFragment callback) {
		this.callback = callback;
	}

	@Override
	protected void onRetry(int v) {
		subscription = rx.Observable.fromCallable(new Callable() {
			@Override
			public Object call() throws JSONException {
				return fetchData();
			}

			public JSONObject fetchData() throws JSONException {
				JSONObject json = new ApiClient(poster).getNewYearInfoList();
				// Greetings replace what the list already holds.
				List<Map<String, Object>> loaded = GsonUtils.fromJsonToListOfMaps(json.getString("data"));
				greetings.clear();
				greetings.addAll(loaded);
				// Stops at the first greeting whose message equals the starting text; if none
				// matches, newGreeting stays true.
				for (Map<String, Object> greeting : greetings) {
					if (greeting.get("message").toString().equals(selectedMessage)) {
						newGreeting = false;
						break;
					}
				}
				return json;
			}
		}).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {

			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {
				// A failed request or a JSONException from fetchData shows the failed state,
				// passing 1.
				showFailed(1);
			}

			@Override
			public void onNext(JSONObject json) {
				try {
					if (json.getInt("errno") == 0) {
						if (!newGreeting) {
							confirmButton.setAlpha(1f);
						}
						// The footer is added before setAdapter, an order that older ListView
						// versions require for footers.
						View footView = LayoutInflater.from(poster).inflate(R.layout.activity_my_news_foot, null);
						footView.findViewById(R.id.new_year).setVisibility(View.VISIBLE);
						listView.addFooterView(footView);
						adapter = new GreetingsAdapter();
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					} else {
						poster.showToast(json.getString("errstr"));
					}
				} catch (Exception e) {
					poster.showDefaultNetworkError();
					showFailed(1);
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// This relies on initContent having already found confirmButton when this runs.
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.descriptionInput.setText(selectedMessage);
				goBack();
			}
		});
	}

	private class GreetingsAdapter extends BaseAdapter {
		
        private LayoutInflater inflater;

        public GreetingsAdapter() {
            inflater = LayoutInflater.from(poster);
        }

		@Override
		public int getCount() {
			return greetings.size();
		}

		@Override
		public Object getItem(int position) {
			return greetings.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Map<String, Object> item = greetings.get(position);
			GreetingViewHolder holder;

			if (convertView == null) {
				holder = new GreetingViewHolder();
				convertView = inflater.inflate(R.layout.fragment_new_year_greetings_list_item, parent, false);
				holder.message = convertView.findViewById(R.id.message);
				holder.selectIcon = convertView.findViewById(R.id.select);
				holder.bgText = convertView.findViewById(R.id.bg);
				convertView.setTag(holder);
			} else {
				holder = (GreetingViewHolder) convertView.getTag();
			}

			// Before any tap, the row whose message equals the starting text shows the highlighted
			// bgText and the select icon, and the plain message view is hidden.
			if (selectedScrollId.equals("")) {
				if (selectedMessage.equals(item.get("message").toString())) {
					holder.bgText.setVisibility(View.VISIBLE);
					holder.selectIcon.setVisibility(View.VISIBLE);
					holder.message.setVisibility(View.GONE);
					holder.bgText.setText(item.get("message").toString());
				} else {
					holder.bgText.setVisibility(View.GONE);
					holder.selectIcon.setVisibility(View.GONE);
					holder.message.setVisibility(View.VISIBLE);
					holder.message.setText(item.get("message").toString());
				}
			} else {
				// After a tap, matching is by scrollid, so only the tapped row is marked, even
				// when another row has the same message.
				if (selectedScrollId.equals(item.get("scrollid").toString())) {
					holder.bgText.setVisibility(View.VISIBLE);
					holder.selectIcon.setVisibility(View.VISIBLE);
					holder.message.setVisibility(View.GONE);
					holder.bgText.setText(item.get("message").toString());
				} else {
					holder.bgText.setVisibility(View.GONE);
					holder.selectIcon.setVisibility(View.GONE);
					holder.message.setVisibility(View.VISIBLE);
					holder.message.setText(item.get("message").toString());
				}
			}
			// Only the plain message view takes taps, and it is hidden on the selected row, so
			// tapping the selected row again does nothing.
			holder.message.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (confirmButton.getAlpha() != 1f) {
						confirmButton.setAlpha(1f);
					}
					selectedMessage = item.get("message").toString();
					selectedScrollId = item.get("scrollid").toString();
					// Rebinds every visible row so the old highlight is cleared and the new one
					// drawn.
					notifyDataSetChanged();
				}
			});
			return convertView;
		}

		class GreetingViewHolder {
			TextView message;
			ImageView selectIcon;
			TextView bgText;
		}
	}
}
