/*
 * Shows the signed-in account's course list: it first fills the list from a per-account JSON
 * cache, then always fetches the list from the server and rewrites that cache. Both loads parse
 * off the main thread with RxJava. They change courses only in onNext, on the main thread, where
 * CourseAdapter reads it. selectedIndex ties a tap or a subscribe click to the row that
 * openCourseDetail, markSubscribed and updateCourse later act on, so it must still point at that
 * row when they run. Unsubscribed rows show price, description and a subscribe button; subscribed
 * rows show progress text instead.
 */
package com.zenvivik.android.course.detail;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.MyMineMore;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.minemore.CoursesInfo;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.PullableListView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class MicroCoursesFragment extends BaseFragment {
	
	/**
	 * Cast in initContent; the chosen course and the next fragment are handed over through its
	 * public fields.
	 */
	private MyMineMore activity;
	private PullableListView listView;
	private CourseAdapter adapter;
	/**
	 * Backing list for CourseAdapter; changed only on the main thread, by the Rx onNext callbacks
	 * and the methods below.
	 */
	private List<CoursesInfo> courses = new ArrayList<CoursesInfo>();
	/**
	 * Row last tapped or whose subscribe button was pressed; markSubscribed resets it to 0 after
	 * moving that row to the top.
	 */
	private int selectedIndex;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_micro_courses;
	}

	@Override
	protected void initContent(View rootView, Bundle savedInstanceState) {
		activity = (MyMineMore) this.getActivity();
		titleText.setText("微营销课堂");
		listView = (PullableListView) rootView.findViewById(R.id.list);
		listView.showLoadError();
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedIndex = position;
				openCourseDetail();
			}
			
		});
		// Both paths of the cache read end by starting the network fetch, so this one call covers
		// both loads.
		loadCachedCourses();
	}
	
	/**
	 * Hands the course at selectedIndex to the activity and shows a fresh CoursesListFragment;
	 * selectedIndex must be a valid index into courses.
	 */
	public void openCourseDetail() {
		activity.courseInfo = courses.get(selectedIndex);
		activity.courseListFragment = new CoursesListFragment();
		activity.showFragment(activity.courseListFragment);
	}
	
	private void loadCachedCourses() {
		// The rows are read into a list of their own here and put into courses in onNext, on the
		// main thread, where the list view reads them.
		final List<CoursesInfo> cached = new ArrayList<CoursesInfo>();
		subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {

			@Override
			public JSONObject call() throws JSONException {
				return loadCourses();
			}

			private JSONObject loadCourses() throws JSONException {
				JSONObject data = activity.appState.getJson(
						"MicroCoursesFragment" + MyMineMore.account.getUid());
				// An exception while reading or parsing the cache entry ends in onError, which
				// still reaches the network fetch.
				List<CoursesInfo> tempList = GsonUtils.fromJsonList(
						data.getString("data"), CoursesInfo.class);
				cached.addAll(tempList);
				return data;
			}
			
		})
		.subscribeOn(rx.schedulers.Schedulers.io())
		.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
		.subscribe(new rx.Observer<JSONObject>() {

			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable arg0) {
				// With no usable cache, fall straight through to the server fetch.
				onRetry(0);
			}

			@Override
			public void onNext(JSONObject data) {
				try {
					// Rows are appended, not replaced; onRetry clears them again when the server
					// answer arrives.
					courses.addAll(cached);
					if (data.getInt("errno") == 0) {
						showCourses(data);
					}
					// Runs whether or not the cached errno was 0, so fresh data always follows the
					// cached view.
					onRetry(0);
				} catch (Exception e) {
					onRetry(0);
					e.printStackTrace();
				}
			}
			
		});
	}

	@Override
	protected void onRetry(int id) {
		// Fetches the list, replaces courses and caches the whole response for loadCachedCourses.
		// The id argument is ignored. As in loadCachedCourses, courses changes in onNext.
		final List<CoursesInfo> fetched = new ArrayList<CoursesInfo>();
		subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {

			@Override
			public JSONObject call() throws JSONException {
				return fetchCourses();
			}

			private JSONObject fetchCourses() throws JSONException {
				ApiClient client = new ApiClient(activity);
				JSONObject data = client.getCoursesList();
				// The list is parsed before the cache write, so a response whose data field is not
				// a parsable string throws and nothing is cached.
				List<CoursesInfo> tempList = GsonUtils.fromJsonList(
						data.getString("data"), CoursesInfo.class);
				fetched.addAll(tempList);
				activity.appState.put("MicroCoursesFragment"
						+ MyMineMore.account.getUid(), data);
				return data;
			}
			
		})
		.subscribeOn(rx.schedulers.Schedulers.io())
		.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
		.subscribe(new rx.Observer<JSONObject>() {

			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable arg0) {
				showFailed(1);
				activity.showDefaultNetworkError();
				arg0.printStackTrace();
			}

			@Override
			public void onNext(JSONObject data) {
				try {
					// Replaced wholesale, so rows appended from the cache are never doubled by the
					// server rows.
					courses.clear();
					courses.addAll(fetched);
					// The adapter may not exist yet if the cache gave nothing; showCourses below
					// creates it when errno is 0.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					if (data.getInt("errno") == 0) {
						showCourses(data);
						if (failedToLoadView.isShown()) {
							failedToLoadView.setVisibility(View.GONE);
						}
					} else {
						// A server-side error keeps the rows just copied in, possibly none, and
						// shows the failure view.
						activity.showToast(data.getString("errstr"));
						showFailed(1);
					}
				} catch (Exception e) {
					showFailed(1);
					activity.showDefaultNetworkError();
					e.printStackTrace();
				}
			}
			
		});
	}
	
	/**
	 * Creates and attaches the adapter on the first call only; data is not read, since rows come
	 * from courses.
	 */
	public void showCourses(JSONObject data) {
		if (adapter == null) {
			adapter = new CourseAdapter();
			listView.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Moves the selected course to the top with issubscribe set to 1, so getView draws it in the
	 * subscribed style. Example: selectedIndex 3 moves that course to 0, rows 0 to 2 shift to 1 to
	 * 3, and selectedIndex becomes 0 so a following openCourseDetail or updateCourse still targets
	 * it. Needs the adapter, so showCourses must have run.
	 */
	public void markSubscribed(boolean needShowDetail) {
		CoursesInfo courseInfo = courses.get(selectedIndex);
		courseInfo.setIssubscribe(1);
		courses.remove(selectedIndex);
		courses.add(0, courseInfo);
		selectedIndex = 0;
		adapter.notifyDataSetChanged();
		if (needShowDetail) {
			openCourseDetail();
		}
	}
	
	/**
	 * Replaces the row at selectedIndex; callers rely on selectedIndex still naming the course
	 * they changed.
	 */
	public void updateCourse(CoursesInfo courseInfo) {
		courses.set(selectedIndex, courseInfo);
		adapter.notifyDataSetChanged();
	}
	
	private class CourseAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		
		public CourseAdapter() {
			inflater = LayoutInflater.from(activity);
		}
		
		@Override
		public int getCount() {
			return courses.size();
		}

		@Override
		public Object getItem(int position) {
			return courses.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids shift when markSubscribed reorders rows.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CoursesInfo info = courses.get(position);
			CourseViewHolder holder;
			// Views are recycled, so each branch below sets the visibility of every part it
			// depends on, or a row would keep the look of the row it last showed.
			if (null == convertView) {
				holder = new CourseViewHolder();
				convertView = inflater.inflate(
						R.layout.fragment_micro_courses_item, parent, false);
				holder.cover = (RoundedImageView) convertView
						.findViewById(R.id.coverimg);
				holder.arrow = (ImageView) convertView
						.findViewById(R.id.arrow);
				holder.name = (TextView) convertView
						.findViewById(R.id.name);
				holder.message = (TextView) convertView
						.findViewById(R.id.message);
				holder.rank = (TextView) convertView.findViewById(R.id.rank);
				holder.description = (TextView) convertView
						.findViewById(R.id.description);
				holder.kcoin = (TextView) convertView.findViewById(R.id.kcoin);
				holder.diamond = (TextView) convertView.findViewById(R.id.diamond);
				holder.subscribe = (TextView) convertView.findViewById(R.id.subscribe);
				holder.foot = (LinearLayout) convertView.findViewById(R.id.foot);
				holder.line = convertView.findViewById(R.id.line);
				convertView.setTag(holder);
			} else {
				holder = (CourseViewHolder) convertView.getTag();
			}
			if (info.getIssubscribe() == 1) {
				holder.foot.setVisibility(View.GONE);
				holder.line.setVisibility(View.GONE);
				holder.description.setVisibility(View.GONE);
				holder.arrow.setVisibility(View.VISIBLE);
				holder.rank.setVisibility(View.VISIBLE);
				// A new-lesson count takes priority over progress text and uses the red badge.
				if (info.getNewclassnum() > 0) {
					holder.rank.setTextColor(0xfff76a5f);
					holder.rank.setText(new StringBuffer().append(info.getNewclassnum())
							.append("新课"));
					// setCompoundDrawables draws nothing for a drawable without bounds, hence
					// setBounds to its minimum size.
					Drawable leftImg = getResources().getDrawable(
							R.drawable.micro_courses_item_b_red);
					leftImg.setBounds(0, 0, leftImg.getMinimumWidth(),
							leftImg.getMinimumHeight());
					holder.rank.setCompoundDrawables(leftImg, null, null, null);
				} else {
					holder.rank.setTextColor(0xff6c9ed6);
					// Three cases by progress: lastclassid 0 with lessons left means not started,
					// finishnum at or above classnum means all done, anything else means in
					// progress at lesson getRank().
					if (info.getLastclassid() == 0
							&& info.getFinishnum() < info.getClassnum()) {
						holder.rank.setText("开始第1课");
					} else if (info.getFinishnum() >= info.getClassnum()) {
						holder.rank.setText(new StringBuilder("回顾第")
								.append(info.getRank()).append("课"));
					} else {
						holder.rank.setText(new StringBuffer("继续第")
								.append(info.getRank()).append("课"));
					}
					Drawable leftImg = getResources().getDrawable(
							R.drawable.micro_courses_item_b_blue);
					leftImg.setBounds(0, 0, leftImg.getMinimumWidth(),
							leftImg.getMinimumHeight());
					holder.rank.setCompoundDrawables(leftImg, null, null, null);
				}
				// Same three cases for the summary line. Example: lastclassid 7, finishnum 2,
				// classnum 5 fails both tests and shows 2 finished of 5.
				if (info.getLastclassid() == 0
						&& info.getFinishnum() < info.getClassnum()) {
					holder.message.setText(new StringBuffer("未开始，共").append(
							info.getClassnum()).append("课"));
				} else if (info.getFinishnum() >= info.getClassnum()) {
					holder.message.setText(new StringBuffer("已完成全部").append(
							info.getClassnum()).append("课"));
				} else {
					holder.message.setText(new StringBuffer("已完成").append(
							info.getFinishnum()).append("课，共").append(
							info.getClassnum()).append("课"));
				}
				holder.message.setTextColor(0xffaaaaaa);
			} else {
				holder.foot.setVisibility(View.VISIBLE);
				holder.line.setVisibility(View.VISIBLE);
				holder.description.setVisibility(View.VISIBLE);
				holder.rank.setVisibility(View.GONE);
				holder.arrow.setVisibility(View.GONE);
				holder.kcoin.setText(String.valueOf(info.getKcoin()));
				holder.diamond.setText(String.valueOf(info.getDiamond()));
				holder.description.setText(info.getDescription());
				holder.message.setText(new StringBuffer("讲师：").append(
						info.getUsername()).append("   ")
						.append(info.getClassnum()).append("课"));
				holder.message.setTextColor(0xff888888);
				// A new listener is set on each bind so a recycled button always captures this
				// row's position and course.
				holder.subscribe.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						selectedIndex = position;
						activity.purchaseCourse(info, "MicroCoursesFragment");
					}
					
				});
			}
			holder.name.setText(info.getName());
			ImageLoader2.loadImage(info.getCoverimg(),
					holder.cover, activity,
					R.drawable.micro_courses_placeholder);
			return convertView;
		}
		
		private class CourseViewHolder {
			private RoundedImageView cover;
			private ImageView arrow;
			private TextView name;
			private TextView message;
			private TextView rank;
			private TextView description;
			private TextView kcoin;
			private TextView diamond;
			private TextView subscribe;
			private LinearLayout foot;
			private View line;
		}
	}

}
