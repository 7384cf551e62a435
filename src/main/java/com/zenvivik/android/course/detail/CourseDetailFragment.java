/*
 * Plays a course's classes one at a time in an embedded video player, with previous, play, next
 * and fullscreen controls and a slide-in list of every class. The hosting MyMineMore activity
 * holds the shared state: classList, currentIndex, currentClass and the enabled flag that decides
 * whether leaving records progress. initContent binds the views, then onActivityCreated wires the
 * clicks, loads the class at currentIndex, greys the edge buttons, seeks to the saved position and
 * starts playback according to the network state. Each way of moving between classes (buttons,
 * list taps, playNext) updates currentIndex, reloads the player, fixes the button icons and
 * redraws the list.
 */
package com.zenvivik.android.course.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.MyMineMore;
import com.zenvivik.android.bean.minemore.CoursesClass;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.network.NetworkChangeReceiver;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.NetworkUtil;
import com.zenvivik.android.view.PullableListView;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerCourses;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

public class CourseDetailFragment extends BaseFragment implements View.OnClickListener, NetworkChangeReceiver.NetworkChangeListener, JCVideoPlayerCourses.ChangePlayImgListener {
	
	public JCVideoPlayerCourses videoPlayer;
	/**
	 * Set only by onFullscreen, and playNext uses it in fullscreen, so onFullscreen must have run
	 * before playNext is called while isFullscreen is true.
	 */
	public JCVideoPlayer player;
	private MyMineMore activity;
	private PullableListView listView;
	private CourseListAdapter adapter;
	private LayoutInflater inflater;
	private ImageView lastButton, playButton, nextButton, fullButton, listButton, closeButton;
	private TextView classNumText, nameText;
	private RelativeLayout moreLayout;
	private NetworkChangeReceiver networkReceiver;
	private MessageDialog networkDialog;
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_courses_detail;
	}

	@Override
	protected void initContent(View view, Bundle savedInstanceState) {
		// The cast requires the host to be MyMineMore; any other activity throws
		// ClassCastException here.
		activity = (MyMineMore) getActivity();
		inflater = LayoutInflater.from(activity);
		// Starts true so leaving the view records progress unless playNext later clears it at the
		// last class.
		activity.enabled = true;
		bindViews(view);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		moreLayout.setOnClickListener(this);
		fullButton.setOnClickListener(this);
		lastButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		// Builds the list heading from the course's class count, so a classnum of 12 shows as
		// "课程列表(12)".
		classNumText.setText(new StringBuffer("课程列表(").append(activity.courseInfo.getClassnum()).append(")"));
		videoPlayer.setChangePlayImg(this);
		loadCurrentVideo();
		// With a single class both checks hold, so previous and next both start grey.
		if (activity.currentIndex == 0) {
			lastButton.setImageResource(R.drawable.courses_last_g);
		}
		if (activity.currentIndex == activity.classList.size() - 1) {
			nextButton.setImageResource(R.drawable.courses_next_g);
		}
		// Stored progress is in seconds (saveProgress and onDestroyView divide by 1000), so 90 becomes 90000 ms here.
		videoPlayer.seekToInAdvance = activity.currentClass.getLastlearntime() * 1000;
		// Yields the same 0/1/2 code that handlePlayState branches on.
		int networkState = NetworkUtil.getNetworkState(activity);
		handlePlayState(networkState);
	}

	// Syncs the play button with the player state
	@Override
	public void changePlayImg() {
		if (videoPlayer.currentState == JCVideoPlayer.CURRENT_STATE_PLAYING) {
			playButton.setImageResource(R.drawable.courses_pause);
		} else {
			playButton.setImageResource(R.drawable.courses_play);
		}
	}
	
	@Override
	public void onDestroy() {
		// The catch keeps super.onDestroy() running even if unregistering throws.
		try {
			if (networkReceiver != null) {
				activity.unregisterReceiver(networkReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	// Moves to the next class; in fullscreen the fullscreen player is set up directly
	@Override
	public void playNext() {
		// At the last index nothing advances, and enabled becomes false, so onDestroyView() will skip
		// recording progress.
		if (activity.currentIndex != activity.classList.size() - 1) {
			activity.currentIndex++;
			if (videoPlayer.isFullscreen) {
				// In fullscreen the new URL goes to the fullscreen player, not videoPlayer, so
				// currentClass and the title are set here instead of calling loadCurrentVideo;
				// setUp gets screen argument 2 rather than 0, and the thumbnail and fullButton
				// visibility are left as they were.
				activity.currentClass = activity.classList.get(activity.currentIndex);
				nameText.setText(activity.currentClass.getSubject());
				player.setUp(activity.currentClass.getVideourl(), 2, new Object[]{activity.currentClass.getSubject()});
				player.setUiWitStateAndScreen(player.currentState);
				player.prepareMediaPlayer();
				player.startProgressTimer();
			} else {
				loadCurrentVideo();
				videoPlayer.togglePlay();
			}
			// The index has just grown by one, so reaching the end greys next, and landing on 1
			// means it just left 0, so previous becomes active again.
			if (activity.currentIndex == activity.classList.size() - 1) {
				nextButton.setImageResource(R.drawable.courses_next_g);
			}
			if (activity.currentIndex == 1) {
				lastButton.setImageResource(R.drawable.courses_last_b);
			}
			// Redraws the rows so the highlight moves to the new currentClass.
			adapter.notifyDataSetChanged();
			activity.enabled = true;
		} else {
			activity.enabled = false;
		}
	}

	@Override
	public void onFullscreen(JCVideoPlayer videoPlayer) {
		this.player = videoPlayer;
	}

	@Override
	public void saveProgress() {
		// Integer division truncates milliseconds to whole seconds: 83450 ms is saved as 83. The
		// second argument is 1 here but 0 in onDestroyView.
		activity.recordLearnProgress(videoPlayer.getCurrentPositionWhenPlaying() / 1000, 1);
	}

	@Override
	public void showPlayImg() {
		playButton.setImageResource(R.drawable.courses_play);
	}

	@Override
	public void goBack() {
		// While isFullscreen is set, back runs backPress and clears isFullscreen instead of leaving the fragment.
		if (videoPlayer.isFullscreen) {
			videoPlayer.backPress();
			videoPlayer.isFullscreen = false;
		} else {
			super.goBack();
		}
	}
	
	public void loadCurrentVideo() {
		// currentIndex must be within classList's bounds, or get throws IndexOutOfBoundsException.
		activity.currentClass = activity.classList.get(activity.currentIndex);
		nameText.setText(activity.currentClass.getSubject());
		videoPlayer.setUp(activity.currentClass.getVideourl(), 0, new Object[]{activity.currentClass.getSubject()});
		ImageLoader2.loadImage(activity.currentClass.getCoverimg(), videoPlayer.thumbImageView, activity);
		// Classes with mediatype 2 hide the fullscreen button; INVISIBLE keeps its layout space so
		// the controls row does not shift.
		if (activity.currentClass.getMediatype() == 2) {
			fullButton.setVisibility(View.INVISIBLE);
		} else {
			fullButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onDestroyView() {
		// Skipped when enabled is false, which playNext sets on reaching the last class.
		if (activity.enabled) {
			activity.recordLearnProgress(videoPlayer.getCurrentPositionWhenPlaying() / 1000, 0);
		}
		// Runs before super.onDestroyView(), after progress is saved.
		JCVideoPlayer.releaseAllVideos();
		super.onDestroyView();
	}
	
	@Override
	public void onNetworkChanged(Context context, Intent intent, String name) {
		
	}
	
	// 1: play directly, 2: ask before playing on mobile data, 0: no network
	public void handlePlayState(int networkState) {
		if (networkState == 1) {
			videoPlayer.togglePlay();
			playButton.setImageResource(R.drawable.courses_pause);
		} else if (networkState == 2) {
			// The dialog is built and shown only while networkDialog is null, and dismiss never
			// resets it, so each fragment instance asks at most once; later calls with state 2 do
			// nothing.
			if (networkDialog == null) {
				networkDialog = new MessageDialog(activity, new MessageDialog.ButtonListener() {
					@Override
					public void onButtonClick(View view) {
						// Only the right-hand button starts playback; every button press dismisses
						// the dialog.
						if (view.getId() == R.id.right) {
							videoPlayer.togglePlay();
							playButton.setImageResource(R.drawable.courses_pause);
						}
						networkDialog.dismiss();
					}
				}, "当前网络处于2G/3G/4G，继续播放将产生流量费用，是否继续播放", "", "取消", "继续播放");
				networkDialog.show();
			}
		} else if (networkState == 0) {
			// With no network an empty view appears; tapping its title rechecks, and any non-zero
			// state re-enters handlePlayState, so a mobile connection still goes through the
			// dialog branch.
			emptyView.setVisibility(View.VISIBLE);
			ImageLoader2.loadImage(R.drawable.courses_list_top_placeholder, emptyImage, activity);
			emptyTitleText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int networkState = NetworkUtil.getNetworkState(activity);
					if (networkState != 0) {
						emptyView.setVisibility(View.GONE);
						handlePlayState(networkState);
					}
				}
			});
		}
	}

	private void bindViews(View view) {
		listView = (PullableListView) view.findViewById(R.id.list_view);
		videoPlayer = (JCVideoPlayerCourses) view.findViewById(R.id.video);
		lastButton = (ImageView) view.findViewById(R.id.last);
		playButton = (ImageView) view.findViewById(R.id.play);
		nextButton = (ImageView) view.findViewById(R.id.next);
		fullButton = (ImageView) view.findViewById(R.id.full);
		listButton = (ImageView) view.findViewById(R.id.list);
		closeButton = (ImageView) view.findViewById(R.id.close);
		classNumText = (TextView) view.findViewById(R.id.classnum);
		nameText = (TextView) view.findViewById(R.id.name);
		moreLayout = (RelativeLayout) view.findViewById(R.id.more);
		adapter = new CourseListAdapter();
		listView.setAdapter(adapter);
		// The adapter reads activity.classList directly, so the activity must have filled
		// classList before bindViews runs.
		adapter.notifyDataSetChanged();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> view, View itemView, int position, long id) {
				// Tapping the current row does nothing. Otherwise grey edge icons are first made
				// active for the old index, then greyed again for the new one: with 5 classes,
				// moving from index 4 to 2 makes next active and leaves previous unchanged.
				if (position != activity.currentIndex) {
					if (activity.currentIndex == activity.classList.size() - 1) {
						nextButton.setImageResource(R.drawable.courses_next_b);
					}
					if (activity.currentIndex == 0) {
						lastButton.setImageResource(R.drawable.courses_last_b);
					}
					activity.currentIndex = position;
					loadCurrentVideo();
					if (activity.currentIndex == 0) {
						lastButton.setImageResource(R.drawable.courses_last_g);
					}
					if (activity.currentIndex == activity.classList.size() - 1) {
						nextButton.setImageResource(R.drawable.courses_next_g);
					}
					adapter.notifyDataSetChanged();
					// Closes the list panel and starts the newly loaded class.
					moreLayout.setVisibility(View.GONE);
					videoPlayer.togglePlay();
				}
			}
		});
	}
	
	/**
	 * Keeps no data of its own; count and items come from activity.classList and each item id is
	 * its position.
	 */
	private class CourseListAdapter extends BaseAdapter {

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
			CoursesClass classInfo = activity.classList.get(position);
			ViewHolder holder;
			// Recycles row views, keeping the looked-up children in a ViewHolder tag so
			// findViewById runs only when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.fragment_courses_detail_item, parent, false);
				holder.subjectText = (TextView) convertView.findViewById(R.id.subject);
				holder.arrowImage = (ImageView) convertView.findViewById(R.id.arrow);
				holder.playImage = (ImageView) convertView.findViewById(R.id.play);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			holder.subjectText.setText(classInfo.getSubject());
			// The highlight compares class ids rather than positions, so it follows currentClass
			// whichever way it was changed.
			if (activity.currentClass.getClassid() == classInfo.getClassid()) {
				holder.playImage.setVisibility(View.VISIBLE);
				holder.arrowImage.setVisibility(View.GONE);
				holder.subjectText.setTextColor(0xff6c9ed6);
			} else {
				holder.playImage.setVisibility(View.GONE);
				holder.arrowImage.setVisibility(View.VISIBLE);
				holder.subjectText.setTextColor(0xff444444);
			}
			return convertView;
		}
		
		private class ViewHolder {
			
			private TextView subjectText;
			private ImageView arrowImage, playImage;
			
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.last:
				// At index 0 nothing happens. Moving down to size minus 2 means the last class was
				// just left, so next becomes active: with 5 classes, going from 4 to 3 does this.
				if (activity.currentIndex != 0) {
					activity.currentIndex--;
					loadCurrentVideo();
					videoPlayer.togglePlay();
					if (activity.currentIndex == 0) {
						lastButton.setImageResource(R.drawable.courses_last_g);
					}
					if (activity.currentIndex == activity.classList.size() - 2) {
						nextButton.setImageResource(R.drawable.courses_next_b);
					}
					adapter.notifyDataSetChanged();
					// Turns recording back on after playNext cleared it at the last class.
					activity.enabled = true;
				}
				break;
			case R.id.play:
				// The icon is chosen from the state after togglePlay has run, so it shows pause
				// only when playback actually started.
				videoPlayer.togglePlay();
				if (videoPlayer.currentState == JCVideoPlayer.CURRENT_STATE_PLAYING) {
					playButton.setImageResource(R.drawable.courses_pause);
				} else {
					playButton.setImageResource(R.drawable.courses_play);
				}
				break;
			case R.id.next:
				playNext();
				break;
			case R.id.full:
				videoPlayer.startWindowFullscreen();
				break;
			case R.id.list:
				moreLayout.setVisibility(View.VISIBLE);
				break;
			case R.id.close:
			// The close button and a tap on the panel itself both hide the class list.
			case R.id.more:
				moreLayout.setVisibility(View.GONE);
				break;
		}
	}

}
