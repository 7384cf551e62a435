/*
 * Shows a template picker with categories in a left list and cards, grouped by category, in a
 * right list, and keeps the two lists in step. Templates are first read from a per-account
 * SharedPreferences cache on an io thread and bound to fresh adapters on the main thread. A server
 * fetch runs when the cache cannot be parsed or when the two stored update times differ, and a
 * successful fetch is written back to the cache. buildCategoryIndex must run after cards changes
 * and before adapters are bound, because scrolling and both adapters read its lists.
 */
package com.zenvivik.android.businesscard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.BusinessCardSetting;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;

import rx.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择模板窗口
 */
public class OptionalModuleFragment extends Fragment {
	/**
	 * Index of the highlighted row in the left list. Scrolling the right list and clicking a left
	 * row both change it.
	 */
	private int selectedCategory = 0;
	private BusinessCardSetting activity;
	private ListView leftList;
	private ListView rightList;
	private CategoryAdapter leftAdapter;
	private CardAdapter rightAdapter;
	private ImageView backButton;
	private List<Map<String, Object>> categories;
	private List<Map<String, Object>> cards;
	/**
	 * Built by buildCategoryIndex, one entry per card: the running category number of that card's
	 * cateid run.
	 */
	private List<Integer> categoryIndexByPosition;
	/**
	 * One entry per card: 1 when the card starts a new cateid run, else 0.
	 */
	private List<Integer> isCategoryHeader;
	/**
	 * Right-list position of the first card of each run, indexed by left-list position.
	 */
	private List<Integer> categoryHeaderPositions;
	/**
	 * Loaded from the cache; when they differ, a server refresh follows.
	 */
	private String oldUpTime, newUpTime;
	private Mresult result = new Mresult();
	/**
	 * Last first-visible right-list position handled, so onScroll only reacts to real changes.
	 */
	private int lastFirstVisible = 0;
	/**
	 * Holds only the latest load, so onDestroy cancels whichever of the two loads was started
	 * last.
	 */
	private Subscription loadTask;

	// Inflates the fragment's view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_optional_module, container, false);

		activity = (BusinessCardSetting) getActivity();
		activity.valueX = "OptionalModuleFragment";
		activity.synced = false;
		backButton = (ImageView) view.findViewById(R.id.iv_back);
		leftList = (ListView) view.findViewById(R.id.lv_left_list);
		rightList = (ListView) view.findViewById(R.id.lv_right_list);
		// The stored template ids are read only when nothing is held yet; no-card mode then clears
		// them again.
		if (activity.cacheText.equals("")) activity.cacheText = activity.prefs.getString("my_tempids" + BaseActivity.account.getUid(), "");
		if (activity.isNoCardMode()) activity.cacheText = "";
		rightList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// onScroll fires many times per gesture, so the left list is only redrawn when the
				// top row moves into a different category.
				if (lastFirstVisible != firstVisibleItem) {
					if (selectedCategory != categoryIndexByPosition.get(firstVisibleItem)) {
						selectedCategory = categoryIndexByPosition.get(firstVisibleItem);
						leftAdapter.notifyDataSetChanged();
					}

					lastFirstVisible = firstVisibleItem;
				}
			}
		});
		loadTemplates();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No-card mode pops with argument 2; otherwise it pops with 0.
				if (activity.isNoCardMode()) {
					activity.popFragment(2);
				} else {
					activity.popFragment(0);
				}
			}
		});
	}

	// Loads the cached templates in the background; refreshes from the server if missing or outdated
	private void loadTemplates() {
		loadTask = rx.Observable.fromCallable(new Callable() {
			@Override
			public Object call() throws JSONException {
				return compute();
			}

			public JSONObject compute() throws JSONException {
				// With both keys absent the defaults "0" and "1" differ, so a first run always
				// goes on to the server.
				oldUpTime = activity.prefs.getString("oldtemplastuptime" + BaseActivity.account.getUid(), "0");
				newUpTime = activity.prefs.getString("newtemplastuptime" + BaseActivity.account.getUid(), "1");
				// An absent or malformed cache makes the JSONArray constructor throw, and onError
				// then fetches from the server instead.
				categories = JsonUtils.jsonArrayToList(activity, new JSONArray(activity.prefs.getString("modulecategory" + BaseActivity.account.getUid(), "")));
				cards = JsonUtils.jsonArrayToList(activity, new JSONArray(activity.prefs.getString("modulecardlist" + BaseActivity.account.getUid(), "")));
				buildCategoryIndex();

				// The value emitted is unused; onNext only needs the fields filled here.
				return null;
			}
		}).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {
			@Override
			public void onCompleted() {}

			@Override
			public void onError(Throwable e) {
				refreshFromServer();
			}

			@Override
			public void onNext(JSONObject json) {
				try {
					bindAdapters();
					// The cached lists are shown first, then replaced if the stored update times
					// show they are out of date.
					if (!oldUpTime.equals(newUpTime)) refreshFromServer();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Assumes cards with the same cateid are next to each other, and left position n is matched
	 * with the nth run. For cateids A, A, B, C, C this gives categoryIndexByPosition [0,0,1,2,2],
	 * isCategoryHeader [1,0,1,1,0] and categoryHeaderPositions [0,2,3].
	 */
	private void buildCategoryIndex() {
		categoryIndexByPosition = new ArrayList<>();
		isCategoryHeader = new ArrayList<>();
		categoryHeaderPositions = new ArrayList<>();
		// Starts as "" so the first card always opens category 0.
		String lastCateId = "";
		int position = -1, category = -1;
		for (Map<String, Object> card : cards) {
			position++;
			if (!card.get("cateid").toString().equals(lastCateId)) {
				lastCateId = card.get("cateid").toString();
				category++;
				isCategoryHeader.add(1);
				categoryHeaderPositions.add(position);
			} else {
				isCategoryHeader.add(0);
			}
			categoryIndexByPosition.add(category);
		}
	}

	public void refreshFromServer() {
		// The categories and cards are read into this here and handed to the fields the adapters
		// read in onNext, on the main thread.
		final List<List<Map<String, Object>>> lists = new ArrayList<>();
		loadTask = rx.Observable.fromCallable(new Callable() {
			@Override
			public Object call() throws JSONException {
				return compute();
			}

			public JSONObject compute() throws JSONException {
				// Runs on the io thread; a thrown exception goes to onError, which shows the retry
				// view.
				JSONObject json = new ApiClient(activity).getCardTemplates();
				result.setError(json);
				// Only on success are both arrays parsed; on failure lists stays empty and onNext
				// shows the error string instead.
				if (result.isRight()) {
					lists.add(JsonUtils.jsonArrayToList(activity, json.getJSONObject("data").getJSONArray("category")));
					lists.add(JsonUtils.jsonArrayToList(activity, json.getJSONObject("data").getJSONArray("cardlist")));
				}

				return json;
			}
		}).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {
			@Override
			public void onCompleted() {}

			@Override
			public void onError(Throwable e) {
				activity.showRetryView(OptionalModuleFragment.this);
				activity.showNetworkError(activity);
			}

			@Override
			public void onNext(JSONObject json) {
				// The fields are swapped here on the main thread, so the adapters never see a
				// half-updated list.
				if (result.isRight()) {
					categories = lists.get(0);
					cards = lists.get(1);
					buildCategoryIndex();
					bindAdapters();
					// The cache is written only after the new data is shown, so a failed fetch
					// leaves the old cache as it was.
					cacheTemplates(json);
				} else {
					activity.showToast(result.getErrstr());
				}
				// Runs for both success and error responses.
				activity.hideEmptyView();
			}
		});
	}

	// Stores the downloaded templates on a background worker
	private void cacheTemplates(final JSONObject json) {
		// A one-off worker; unsubscribing it in finally releases it once the single write ends.
		final rx.Scheduler.Worker worker = rx.schedulers.Schedulers.io().createWorker();
		worker.schedule(new rx.functions.Action0() {
			@Override
			public void call() {
				try {
					// Saves the raw JSON strings that loadTemplates parses, and copies newUpTime
					// into oldtemplastuptime. The next cached load then sees equal times and skips
					// the server.
					activity.prefs.edit().putString("modulecategory" + BaseActivity.account.getUid(), json.getJSONObject("data").getString("category")).
							putString("modulecardlist" + BaseActivity.account.getUid(), json.getJSONObject("data").getString("cardlist")).
							putString("oldtemplastuptime" + BaseActivity.account.getUid(), newUpTime).apply();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					worker.unsubscribe();
				}
			}
		});
	}

	/**
	 * New adapters are built each time, so CardAdapter recomputes its card width from the current
	 * screen width.
	 */
	private void bindAdapters() {
		leftAdapter = new CategoryAdapter();
		leftList.setAdapter(leftAdapter);
		leftAdapter.notifyDataSetChanged();        //左侧菜单

		rightAdapter = new CardAdapter();
		rightList.setAdapter(rightAdapter);
		rightAdapter.notifyDataSetChanged();    //右侧内容
	}

	@Override
	public void onDestroy() {
		if (loadTask != null) loadTask.unsubscribe();
		super.onDestroy();
	}

	class CategoryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public Object getItem(int position) {
			return categories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			TextView label;
			View line;
			final View view;
			if (convertView == null) {
				CategoryViewHolder holder = new CategoryViewHolder();
				view = LayoutInflater.from(activity).inflate(R.layout.fragment_optional_module_left_item, null);
				holder.line = view.findViewById(R.id.line);
				holder.label = (TextView) view.findViewById(R.id.text);
				view.setTag(holder);
			} else {
				view = convertView;
			}

			CategoryViewHolder holder = (CategoryViewHolder) view.getTag();
			line = holder.line;
			label = holder.label;
			// Only the selected row shows its line and the white background.
			if (position == selectedCategory) {//选中的
				line.setVisibility(View.VISIBLE);
				label.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.white));
			} else {//未选中的
				line.setVisibility(View.INVISIBLE);
				label.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.forumdetailbg));
			}
			label.setText(categories.get(position).get("catename").toString());
			label.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Jumps the right list to this category's first card. Setting lastFirstVisible
					// to that same position first stops onScroll from overriding the selection.
					selectedCategory = position;
					rightList.setSelection(categoryHeaderPositions.get(position));
					lastFirstVisible = categoryHeaderPositions.get(position);
					notifyDataSetChanged();
				}
			});

			return view;
		}

		class CategoryViewHolder {
			View line;
			TextView label;
		}
	}

	class CardAdapter extends BaseAdapter {
		/**
		 * Width in pixels is (screen width − 108dp) × 0.94. For example, a 1080px screen at
		 * density 3 gives (1080 − 324) × 0.94 = 710.64, cast to 710.
		 */
		int cardWidth = (int) ((activity.getScreenWidth() - ActivityNavigator.dpToPx(activity, 108)) * .94);

		@Override
		public int getCount() {
			return cards.size();
		}

		@Override
		public Object getItem(int position) {
			return cards.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final View view;
			CartViewHolder holder;
			if (convertView == null) {
                holder = new CartViewHolder();
                view = LayoutInflater.from(activity).inflate(R.layout.fragment_optional_module_right_item, null);
                holder.cardLayout = (RelativeLayout) view.findViewById(R.id.card);
                holder.emptyText = (TextView) view.findViewById(R.id.none);
                holder.categoryLayout = (LinearLayout) view.findViewById(R.id.ll_type_linear);
                holder.priceLayout = (LinearLayout) view.findViewById(R.id.price);
                holder.kcoinText = (TextView) view.findViewById(R.id.cost_kcoin);
                holder.diamondText = (TextView) view.findViewById(R.id.cost_diamond);
                holder.categoryText = (TextView) view.findViewById(R.id.tv_type_text);
                holder.vipIcon = (ImageView) view.findViewById(R.id.tv_vip);
                holder.thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);
                holder.usedIcon = (ImageView) view.findViewById(R.id.iv_used);
				holder.divider = view.findViewById(R.id.v_line);
				view.setTag(holder);
			} else {
				view = convertView;
			}

			holder = (CartViewHolder) view.getTag();
			// Only the first card of a category shows the category title, so each group gets one
			// heading.
			if (isCategoryHeader.get(position) == 1) {
				holder.categoryLayout.setVisibility(View.VISIBLE);
				holder.categoryText.setText(cards.get(position).get("catename").toString());
			} else {
				holder.categoryLayout.setVisibility(View.GONE);
			}
			// A card with an empty imgsrc shows the empty text in place of the card.
			if (cards.get(position).get("imgsrc").toString().equals("")) {
				holder.cardLayout.setVisibility(View.GONE);
				holder.emptyText.setVisibility(View.VISIBLE);
			} else {
				holder.cardLayout.setVisibility(View.VISIBLE);
				holder.emptyText.setVisibility(View.GONE);
				// The divider shows only when the next row starts a new category. The last row
				// fails the bounds check and gets none.
				if (position < isCategoryHeader.size() - 1 && isCategoryHeader.get(position + 1) == 1) {
					holder.divider.setVisibility(View.VISIBLE);
				} else {
					holder.divider.setVisibility(View.INVISIBLE);
				}

				try {
					final JSONObject costJson = new JSONObject(cards.get(position).get("costlist").toString());
					// Cards in the "我的" category hide the price row.
					if (cards.get(position).get("catename").toString().equals("我的")) {
						holder.priceLayout.setVisibility(View.GONE);
					} else {
						holder.priceLayout.setVisibility(View.VISIBLE);
						holder.kcoinText.setText(costJson.getString("cost_kcoin"));
						holder.diamondText.setText(costJson.getString("cost_diamond"));
					}
					ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
					// The thumbnail height is set to the computed card width.
					params.height = cardWidth;
					ImageLoader2.loadImage(cards.get(position).get("imgsrc").toString(), holder.thumbnail,
							activity, R.drawable.optional_module_amoren);
					holder.thumbnail.setOnClickListener(new View.OnClickListener() {
						// The costs are parsed when the listener is built. A missing or
						// non-numeric cost throws here, and the catch below leaves the thumbnail
						// with no click.
						double kcoin = costJson.getDouble("cost_kcoin"), diamond = costJson.getDouble("cost_diamond");

						@Override
						public void onClick(View v) {
							// The card's costs are stored on the activity before the preview
							// opens.
							activity.accountCost.setBgcostkcoin(kcoin);
							activity.accountCost.setBgcostdiamond(diamond);
							openPreview(position);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// Clears any listener left on a recycled view, so a card whose costs failed to
					// parse cannot open another card's preview.
					holder.thumbnail.setOnClickListener(null);
				}
			}

			return view;
		}

		class CartViewHolder {
			LinearLayout categoryLayout, priceLayout;
			RelativeLayout cardLayout;
			ImageView vipIcon, thumbnail, usedIcon;
			TextView emptyText, kcoinText, diamondText, categoryText;
			View divider;
		}
	}

	private void openPreview(int position) {
		// Adds the preview fragment, then hands it the selected card's map through setInfoMap.
		activity.addFragment(R.id.fl_bc_preview);
		activity.setInfoMap(cards.get(position));
	}
}
