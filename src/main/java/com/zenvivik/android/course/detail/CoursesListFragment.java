/*
 * Shows one course's page: a header built from the host activity's courseInfo (cover, teacher,
 * class count, collapsible description, prices), a list of its classes fetched from the server
 * into the activity's shared classList, and a footer button whose text and action depend on
 * subscription and progress. Row and footer clicks set activity.currentIndex, then either start a
 * purchase or show the activity's cached CourseDetailFragment. Scrolling the header past the cover
 * toggles a title bar, and titleShown keeps the fade animations from repeating. initContent must
 * bind views before building the header, and the header is added before onRetry installs the
 * adapter.
 */
package com.zenvivik.android.course.detail;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.MyMineMore;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.minemore.CoursesClass;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.PullableListView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class CoursesListFragment extends BaseFragment {

	/**
	 * Footer label; setupHeader sets it from subscription and progress, and subscribe() resets it.
	 */
	public TextView footText;
	/**
	 * Created on the first successful fetch and reused afterwards; it reads rows straight from
	 * activity.classList, so it must be notified whenever that list changes.
	 */
	public CoursesAdapter adapter;

	private MyMineMore activity;
	private PullableListView listView;
	private RelativeLayout footView;
	private TextView kcoinText;
	private TextView diamondText;
	private View lineView;
	private View rootView;
	private View headerView;
	/**
	 * True while the title bar is shown; onScroll checks it so showTitleBar and hideTitleBar each
	 * run once per crossing of the threshold rather than on every scroll event.
	 */
	private boolean titleShown = false;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_courses_list;
	}

	@SuppressLint("SetTextI18n")
	@Override
	protected void initContent(View contentView, Bundle savedInstanceState) {
		// The host must be MyMineMore, since courseInfo, classList, currentIndex and childFragment
		// all live there; any other host fails this cast.
		this.activity = (MyMineMore) getActivity();
		bindViews(contentView);
		setupHeader();
		onRetry(0);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Unsubscribed users go to purchase; subscribed ones get currentIndex picked from their
		// progress and then the detail fragment, reusing activity.childFragment when it already
		// exists.
		footView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (activity.courseInfo.getIssubscribe() == 0) {
					activity.purchaseCourse(activity.courseInfo, "CoursesListFragment");
				} else {
					// With no last class and classes left, playback starts from the first class;
					// with every class finished, it reviews the rank class, as the footer says.
					if (activity.courseInfo.getLastclassid() == 0
							&& activity.courseInfo.getFinishnum() < activity.courseInfo.getClassnum()) {
						activity.currentIndex = 0;
					} else if (activity.courseInfo.getFinishnum() >= activity.courseInfo
							.getClassnum()) {
						// rank is the 1-based class number the footer shows, so rank 3 gives index
						// 2.
						activity.currentIndex = activity.courseInfo.getRank() - 1;
					} else {
						activity.currentIndex = activity.courseInfo.getRank() - 1;
					}
					if (activity.childFragment == null) {
						activity.childFragment = new CourseDetailFragment();
					}
					activity.showFragment(activity.childFragment);
				}
			}
		});
		
		// Setting any listener makes the root clickable, so taps on empty areas stop here instead
		// of reaching views behind this fragment.
		rootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Consumes clicks on the root view
			}
		});
	}

	@SuppressLint("NewApi")
	private void bindViews(View contentView) {
		this.listView = (PullableListView) contentView.findViewById(R.id.list);
		this.footView = (RelativeLayout) contentView.findViewById(R.id.foot);
		this.footText = (TextView) contentView.findViewById(R.id.foot_text);
		this.kcoinText = (TextView) contentView.findViewById(R.id.kcoin);
		this.diamondText = (TextView) contentView.findViewById(R.id.diamond);
		this.lineView = contentView.findViewById(R.id.line);
		this.rootView = contentView.findViewById(R.id.root);
		// The page opens with the cover at the top, so the back button starts in its overlay style
		// and the title and divider stay hidden until showTitleBar.
		this.backButton.setImageResource(R.drawable.forum_detail_xback);
		this.titleText.setVisibility(View.GONE);
		this.lineView.setVisibility(View.GONE);

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Header rows report id -1, so tapping the cover header does nothing. Otherwise id
				// is the value from getItemId, the index into classList without the header offset
				// that position includes.
				if (id == -1) {
					return;
				}
				activity.currentIndex = (int) id;
				if (activity.courseInfo.getIssubscribe() == 0) {
					activity.purchaseCourse(activity.courseInfo, "CoursesListFragment");
				} else {
					if (activity.childFragment == null) {
						activity.childFragment = new CourseDetailFragment();
					}
					activity.showFragment(activity.childFragment);
				}
			}
		});

		this.listView.setOnTheScrollListener(new AbsListView.OnScrollListener() {
			// Header top at which the cover has scrolled up to within 10dp of its bottom edge. The
			// cover is (int)(width*0.61f) tall, so on a 1080px-wide screen at 3x density this is
			// -(658 - 30) = -628 px.
			int threshold = -((int) (activity.getScreenWidth() * 0.61f) - ActivityNavigator
					.dpToPx(activity, 10f));

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The header's top is only meaningful while it or the row right after it is at the
				// top of the list.
				if (firstVisibleItem < 2) {
					if (headerView != null) {
						int top = headerView.getTop();
						// Both comparisons are strict, so a top exactly at the threshold changes
						// nothing.
						if (top < threshold && !titleShown) {
							showTitleBar();
						} else if (top > threshold && titleShown) {
							hideTitleBar();
						}
					}
				}
			}

		});

	}

	/**
	 * Restores the overlay back icon and fades the title out; titleText is only set GONE in
	 * onAnimationEnd so the fade stays visible.
	 */
	private void hideTitleBar() {
		titleShown = false;
		lineView.setVisibility(View.GONE);
		backButton.setImageResource(R.drawable.forum_detail_xback);
		com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeOut)
				.duration(300L)
				.withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
					}

					@Override
					public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
						titleText.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
					}
				}).playOn(titleText);
	}

	/**
	 * The title is made visible before the fade-in, since the fade only animates alpha on a view
	 * that is already shown.
	 */
	private void showTitleBar() {
		titleShown = true;
		lineView.setVisibility(View.VISIBLE);
		backButton.setImageResource(R.drawable.forum_detail_back);
		titleText.setVisibility(View.VISIBLE);
		com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeIn)
				.duration(300L).playOn(titleText);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setupHeader() {
		// Inflated with no parent, so its layout params come from the list when addHeaderView
		// attaches it.
		this.headerView = LayoutInflater.from(activity).inflate(R.layout.fragment_courses_list_head,
				null);
		ImageView coverImg = (ImageView) headerView.findViewById(R.id.coverimg);
		TextView nameText = (TextView) headerView.findViewById(R.id.name);
		ImageView avatarView = (ImageView) headerView.findViewById(R.id.avatar);
		TextView usernameText = (TextView) headerView.findViewById(R.id.username);
		final TextView descText = (TextView) headerView.findViewById(R.id.description);
		TextView classnumText = (TextView) headerView.findViewById(R.id.classnum);
		ImageLoader2.loadImage(activity.courseInfo.getCoverimg(), coverImg, activity,
				R.drawable.courses_list_top_placeholder);
		ImageLoader2.loadImage(activity.courseInfo.getAvatar(), avatarView, activity);
		nameText.setText(activity.courseInfo.getName());
		usernameText.setText(new StringBuffer("讲师：").append(activity.courseInfo.getUsername()));
		classnumText.setText(new StringBuffer("全部课程(").append(activity.courseInfo.getClassnum())
				.append(")"));
		descText.setText(activity.courseInfo.getDescription());
		// Only subscribed courses get the collapsible description; otherwise the full text set
		// above stays.
		if (activity.courseInfo.getIssubscribe() == 1) {
			descText.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						
						@Override
						public void onGlobalLayout() {
							// Runs after layout so getLineCount reflects the real wrapping. Texts
							// of two lines or fewer are left whole.
							if (descText.getLineCount() > 2) {
								// getLineEnd(1) is the character offset where the second line
								// ends; 10% is cut to make room for the appended marker. For
								// example, a cut point of 60 keeps 54 characters, then adds the
								// expand marker.
								int charNums = descText.getLayout().getLineEnd(1);
								String shortIntro = activity.courseInfo.getDescription().substring(0,
										(int) (charNums - charNums * 0.1));
								final SpannableStringBuilder shortBuilder = new SpannableStringBuilder(
										shortIntro + "展开");
								// LinkMovementMethod is what routes taps to the ClickableSpans;
								// the view itself is made non-clickable so taps outside the spans
								// do nothing.
								descText.setMovementMethod(LinkMovementMethod.getInstance());
								descText.setFocusable(false);
								descText.setClickable(false);
								descText.setLongClickable(false);
								final SpannableStringBuilder fullBuilder = new SpannableStringBuilder(
										activity.courseInfo.getDescription() + "收起");
								// Each span covers only the appended marker, from the end of the
								// text to the end of its builder, and sets descText to the other
								// builder, so the short and full texts toggle each other.
								shortBuilder.setSpan(new ClickableSpan() {

									@Override
									public void onClick(View widget) {
										descText.setText(fullBuilder);
									}

									@Override
									public void updateDrawState(TextPaint ds) {
										super.updateDrawState(ds);
										ds.setUnderlineText(false);
										ds.setColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.newblue));
									}
								}, shortIntro.length(), shortBuilder.length(),
										SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
								fullBuilder.setSpan(new ClickableSpan() {

									@Override
									public void onClick(View widget) {
										descText.setText(shortBuilder);
									}

									@Override
									public void updateDrawState(TextPaint ds) {
										super.updateDrawState(ds);
										ds.setUnderlineText(false);
										ds.setColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.newblue));
									}
								}, activity.courseInfo.getDescription().length(),
										fullBuilder.length(),
										SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
								descText.setText(shortBuilder);
							}
							// The listener removes itself after its first call so the truncation
							// runs once; later relayouts, including those caused by the toggles,
							// don't shorten the text again.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								descText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							} else {
								descText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
						}
					});
		}
		// Added before onRetry calls setAdapter, which older ListView versions require for header
		// views.
		listView.addHeaderView(headerView);
		// Same width*0.61f height that the scroll threshold assumes.
		coverImg.getLayoutParams().height = (int) (activity.getScreenWidth() * 0.61f);
		if (activity.courseInfo.getIssubscribe() == 0) {
			// The narrow 155dp footer is the subscribe button; subscribe() widens it to the full
			// screen.
			footView.getLayoutParams().width = ActivityNavigator.dpToPx(activity, 155);
			footText.setText("订阅");
		} else {
			// Footer text mirrors the footer click branches: no last class with classes left
			// starts at class 1, all finished reviews the rank class, anything else continues at
			// the rank class.
			if (activity.courseInfo.getLastclassid() == 0
					&& activity.courseInfo.getFinishnum() < activity.courseInfo.getClassnum()) {
				footText.setText("开始学习：第1课");
			} else if (activity.courseInfo.getFinishnum() >= activity.courseInfo.getClassnum()) {
				footText.setText(new StringBuilder("回顾第").append(activity.courseInfo.getRank()).append("课"));
			} else {
				footText.setText(new StringBuffer("继续学习：第").append(activity.courseInfo.getRank())
						.append("课"));
			}
			Drawable drawable = getResources().getDrawable(R.drawable.courses_list_item_g);
			// setCompoundDrawables needs explicit bounds, so the drawable is sized to its minimum
			// width and height.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			footText.setCompoundDrawables(drawable, null, null, null);
			footText.setCompoundDrawablePadding(ActivityNavigator.dpToPx(activity, 8));
		}
		titleText.setText(activity.courseInfo.getName());
		kcoinText.setText(String.valueOf(activity.courseInfo.getKcoin()));
		diamondText.setText(String.valueOf(activity.courseInfo.getDiamond()));
	}

	@Override
	protected void onRetry(final int retry) {
		// The class list is fetched off the main thread and delivered on the main thread;
		// classList is replaced in onNext on the main thread.
		subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {

			@Override
			public JSONObject call() throws JSONException {
				// Runs on an io thread; an exception from the request is delivered to onError.
				final ApiClient client = new ApiClient(activity);
				final JSONObject courseList = client.getCourseClassList(activity.courseInfo
						.getCoursesid());
				return courseList;
			}

		}).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new rx.Observer<JSONObject>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						// A failed fetch shows the fragment's failed state and the activity's
						// network error.
						showFailed(1);
						activity.showDefaultNetworkError();
					}

					@Override
					public void onNext(JSONObject data) {
						try {
							final int errno = data.getInt("errno");
							if (errno == 0) {
								List<CoursesClass> classList = GsonUtils.fromJsonList(
										data.getString("data"), CoursesClass.class);
								// Cleared and refilled in place rather than replaced, because the
								// adapter reads activity.classList directly and must keep seeing
								// the same list object.
								activity.classList.clear();
								activity.classList.addAll(classList);
								if (adapter == null) {
									adapter = new CoursesAdapter();
									listView.setAdapter(adapter);
								}
								// All classes arrive in one response, so the list is marked as
								// having no more to load.
								listView.showNoMore();
								adapter.notifyDataSetChanged();
							} else {
								// A nonzero errno only shows the server text. classList is
								// left as it was.
								activity.showToast(data.getString("errstr"));
							}
						} catch (Exception e) {
							// Parse errors, including a missing errno or data key, take the same
							// path as a network failure.
							showFailed(1);
							activity.showDefaultNetworkError();
							e.printStackTrace();
						}
					}
				});
	}

	@SuppressLint("NewApi")
	public void subscribe() {
		// Updates the shared courseInfo so later footer and row clicks take the subscribed
		// branches; the footer switches to class 1 and the detail fragment opens.
		activity.courseInfo.setIssubscribe(1);
		footText.setText("开始学习：第1课");
		final Drawable drawable = getResources().getDrawable(R.drawable.courses_list_item_g);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		footText.setCompoundDrawables(drawable, null, null, null);
		footText.setCompoundDrawablePadding(ActivityNavigator.dpToPx(activity, 8));
		// Changed layout params only take effect after requestLayout.
		footView.getLayoutParams().width = activity.getScreenWidth();
		footView.requestLayout();
		if (activity.childFragment == null) {
			activity.childFragment = new CourseDetailFragment();
		}
		activity.showFragment(activity.childFragment);
	}

	/**
	 * Rows come straight from activity.classList; item ids are positions, which is why the list's
	 * click handler uses id as the class index.
	 */
	public class CoursesAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public CoursesAdapter() {
			inflater = LayoutInflater.from(activity);
		}

		@Override
		public int getCount() {
			return activity.classList.size();
		}

		@Override
		public Object getItem(int position) {
			return activity.classList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CoursesClass classInfo = activity.classList.get(position);
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag, so findViewById only runs for newly
			// inflated rows.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.fragment_courses_list_item, parent, false);
				holder.coverView = (RoundedImageView) convertView.findViewById(R.id.coverimg);
				holder.subjectView = (TextView) convertView.findViewById(R.id.subject);
				holder.timelenView = (TextView) convertView.findViewById(R.id.timelen);
				holder.statusView = (TextView) convertView.findViewById(R.id.status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ImageLoader2.loadImage(classInfo.getCoverimg(), holder.coverView, activity,
					R.drawable.courses_list_item_placeholder);
			holder.timelenView.setText(classInfo.getTimelen());
			// The class matching courseInfo's last class is highlighted in blue with a continue
			// prefix, and labelled as studied only when its status is 1.
			if (activity.courseInfo.getLastclassid() == classInfo.getClassid()) {
				bindStatus(holder, classInfo.getStatus() == 1 ? "已学习" : "", 0xFF888888,
						0xFF6C9ED6, "继续学习：" + classInfo.getSubject());
			} else {
				// Status 0 and 3 show no label, 1 a grey studied label, and 2 a red new label.
				switch (classInfo.getStatus()) {
				case 0:
				case 3:
					bindStatus(holder, "", 0xFF888888, 0xFF222222, classInfo.getSubject());
					break;
				case 1:
					bindStatus(holder, "已学习", 0xFF888888, 0xFF222222, classInfo.getSubject());
					break;
				case 2:
					bindStatus(holder, "新课", 0xFFF76A5F, 0xFF222222, classInfo.getSubject());
					break;
				}
			}
			return convertView;
		}

		/**
		 * Sets both text fields' text and colour together so a recycled row doesn't keep a
		 * previous row's label or colours.
		 */
		public void bindStatus(ViewHolder holder, String status, int color, int subjectColor,
				String subject) {
			holder.statusView.setText(status);
			holder.statusView.setTextColor(color);
			holder.subjectView.setTextColor(subjectColor);
			holder.subjectView.setText(subject);
		}

		private class ViewHolder {
			private RoundedImageView coverView;
			private TextView subjectView;
			private TextView timelenView;
			private TextView statusView;
		}

	}
}
