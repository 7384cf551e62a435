/*
 * Lets the user pick one or more teams from a list and type an optional message, then reports the
 * share and close taps to a ShareTeamListener, which reads getInputText and getSelectedTeamIds.
 * Selection is kept in two places that the list's click handler updates together: a select key in
 * each team map, and selectedIds, the team ids in the order they were picked. The first team
 * starts selected. Touch listeners on the list and the text field stop the outer ScrollView from
 * scrolling while either is dragged, so the inner views can scroll on their own.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ByteLengthUtil;
import com.zenvivik.android.util.EmojiInputFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShareToTeamDialog extends Dialog implements
		android.view.View.OnClickListener {

	private ShareTeamListener listener;
	private ScrollView scrollView;
	private ImageView closeView;
	private TextView errorView;
	private EditText inputView;
	private TextView shareButton;
	private ListView teamList;
	private TeamAdapter adapter;
	private LinearLayout rootLayout;
	private View topSpacer;
	private View bottomSpacer;

	/**
	 * Holds the caller's list itself, so its maps are edited in place by selection and by dismiss.
	 */
	private List<Map<String, Object>> teams = new ArrayList<Map<String, Object>>();
	private List<String> selectedIds = new ArrayList<String>();

	private BaseActivity activity;
	/**
	 * Set from a down or move on the team list or text field until the matching up; while it is
	 * set, the ScrollView's touch listener consumes every event.
	 */
	private boolean scrollLocked = false;
	/**
	 * Width cap for the leader row's name, 38% of the screen width; for example, 1080 px gives
	 * (int) 410.4 = 410 px.
	 */
	private int maxTitleWidth;

	public ShareToTeamDialog(BaseActivity context, ShareTeamListener listener,
			List<Map<String, Object>> teams) {
		super(context, R.style.FootButtonDialog);
		this.activity = context;
		this.listener = listener;
		this.teams = teams;
		// Preselects the first team: its map gains a select key and its teamid becomes the first
		// entry of selectedIds, so every team map needs a teamid value.
		if (teams.size() > 0) {
			teams.get(0).put("select", "");
			selectedIds.add(teams.get(0).get("teamid").toString());
		}
		maxTitleWidth = (int) (activity.getScreenWidth() * 0.38);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_post_share_to_team);

		scrollView = (ScrollView) findViewById(R.id.scroll);
		closeView = (ImageView) findViewById(R.id.close);
		errorView = (TextView) findViewById(R.id.error);
		inputView = (EditText) findViewById(R.id.edit);
		shareButton = (TextView) findViewById(R.id.share);
		teamList = (ListView) findViewById(R.id.list);
		rootLayout = (LinearLayout) findViewById(R.id.main);
		topSpacer = findViewById(R.id.view1);
		bottomSpacer = findViewById(R.id.view2);

		errorView.setText("不能超过100字");
		inputView.setFilters(new InputFilter[] { new EmojiInputFilter() });
		inputView.addTextChangedListener(new TextWatcher() {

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
				// 判断字符串长度是否超过200
				if (ByteLengthUtil.getGbkLength(inputView.getText()) > 200) {
					errorView.setVisibility(View.VISIBLE);
					inputView
							.setBackgroundResource(R.drawable.dialog_invitation_code_et_red_bg);
				} else {
					if (errorView.isShown()) {
						errorView.setVisibility(View.GONE);
						inputView
								.setBackgroundResource(R.drawable.dialog_invitation_code_et_bg);
					}
				}
			}
		});

		teamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggles the tapped team by updating both its select key and selectedIds, so the
				// check icons and the count on the button agree.
				if (teams.get(position).containsKey("select")) {
					selectedIds.remove(teams.get(position).get("teamid")
							.toString());
					teams.get(position).remove("select");
					adapter.notifyDataSetChanged();
				} else {
					teams.get(position).put("select", "");
					selectedIds.add(teams.get(position).get("teamid")
							.toString());
					adapter.notifyDataSetChanged();
				}

				// Two selected teams, for example, read 分享到团队(2) in blue; with none selected, the
				// label drops the count and turns gray.
				if (selectedIds.size() == 0) {
					shareButton.setText("分享到团队");
					shareButton.setTextColor(ContextCompat.getColor(activity,
							R.color.replygary));
				} else {
					shareButton.setText("分享到团队(" + selectedIds.size() + ")");
					shareButton.setTextColor(ContextCompat.getColor(activity,
							R.color.newblue));
				}
			}
		});

		// Sizes the list at 40 dp per row for up to four rows, so three teams give 120 dp, and any
		// count above four is capped at 200 dp with the rest reached by scrolling; an empty list
		// keeps the layout's height.
		if (teams.size() == 1)
			teamList.getLayoutParams().height = ActivityNavigator.dpToPx(
					activity, 40);
		else if (teams.size() == 2)
			teamList.getLayoutParams().height = ActivityNavigator.dpToPx(
					activity, 80);
		else if (teams.size() == 3)
			teamList.getLayoutParams().height = ActivityNavigator.dpToPx(
					activity, 120);
		else if (teams.size() == 4)
			teamList.getLayoutParams().height = ActivityNavigator.dpToPx(
					activity, 160);
		else if (teams.size() > 4)
			teamList.getLayoutParams().height = ActivityNavigator.dpToPx(
					activity, 200);

		adapter = new TeamAdapter();
		teamList.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		shareButton.setOnClickListener(this);
		closeView.setOnClickListener(this);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setCanceledOnTouchOutside(false);

		// Runs after layout so rootLayout has a measured height; for a 1920 px screen and an 800
		// px root, the top spacer becomes 560 px and the bottom spacer 1120 px.
		rootLayout.post(new Runnable() {

			@Override
			public void run() {
				topSpacer.getLayoutParams().height = (activity
						.getScreenHeight() - rootLayout.getHeight()) / 2;
				bottomSpacer.getLayoutParams().height = activity
						.getScreenHeight() - rootLayout.getHeight();
			}
		});

		scrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (scrollLocked)
					return true;
				else
					return false;
			}
		});

		teamList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Down and move lock the outer scroll and ask it not to intercept, so drags scroll
				// this list; up releases both. Returning false still lets the list handle the
				// event.
				if (event.getAction() == MotionEvent.ACTION_DOWN
						|| event.getAction() == MotionEvent.ACTION_MOVE)
					scrollLocked = true;
				else if (event.getAction() == MotionEvent.ACTION_UP)
					scrollLocked = false;

				if (event.getAction() != MotionEvent.ACTION_UP)
					scrollView.requestDisallowInterceptTouchEvent(true);
				else
					scrollView.requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});

		inputView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Uses the same locking as the team list, so dragging inside the text field does
				// not scroll the dialog.
				if (event.getAction() == MotionEvent.ACTION_DOWN
						|| event.getAction() == MotionEvent.ACTION_MOVE)
					scrollLocked = true;
				else if (event.getAction() == MotionEvent.ACTION_UP)
					scrollLocked = false;

				if (event.getAction() != MotionEvent.ACTION_UP)
					scrollView.requestDisallowInterceptTouchEvent(true);
				else
					scrollView.requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});

	}

	/**
	 * Changes only whether the button is clickable; its text and color stay as they are.
	 */
	public void setShareEnabled(boolean enabled) {
		shareButton.setClickable(enabled);
	}

	@Override
	public void onClick(View v) {
		// Both the share button and the close icon land here, so the close tap does not dismiss
		// the dialog by itself; the listener tells the two apart by id.
		listener.onTeamItemAction(v);
	}

	public boolean isErrorHidden() {
		return !errorView.isShown();
	}

	public interface ShareTeamListener {
		public void onTeamItemAction(View v);
	}

	@Override
	public void dismiss() {
		// 恢复默认选中团队长
		if (teams != null && teams.size() > 0) {
			for (int i = 0; i < teams.size(); i++) {
				if (i != 0) {
					if (teams.get(i).containsKey("select"))
						teams.get(i).remove("select");
				}
			}
		}
		super.dismiss();
	}

	class TeamAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return teams.size();
		}

		@Override
		public Object getItem(int position) {
			return teams.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, Object> item = teams.get(position);
			TeamViewHolder holder;
			if (convertView == null) {
				holder = new TeamViewHolder();
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.dialog_post_share_to_team_team, null);
				holder.selectView = (ImageView) convertView
						.findViewById(R.id.select);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.teamname);
				holder.leaderView = (TextView) convertView
						.findViewById(R.id.teamleader);
				convertView.setTag(holder);
			} else
				holder = (TeamViewHolder) convertView.getTag();
			holder.nameView.setText(item.get("teamname").toString());
			// The leader label and width cap apply only to row 0, and only when its map carries
			// newapplynum. Other rows reset both, because recycled views may still hold those
			// settings.
			if (position == 0 && item.containsKey("newapplynum")) {
				holder.nameView.setMaxWidth(maxTitleWidth);
				holder.leaderView.setText("(我是团队长)");
			} else {
				holder.leaderView.setText("");
				holder.nameView.setMaxWidth(Integer.MAX_VALUE);
			}
			if (item.containsKey("select"))
				holder.selectView
						.setImageResource(R.drawable.team_contacts_selected);
			else
				holder.selectView
						.setImageResource(R.drawable.team_contacts_unselected);
			return convertView;
		}

		class TeamViewHolder {
			ImageView selectView;
			TextView nameView;
			TextView leaderView;
		}
	}

	public String getInputText() {
		return inputView.getText().toString();
	}

	public String getSelectedTeamIds() {
		// Joins the ids in selection order with a trailing comma, so picking 7 and then 9 gives
		// "7,9,"; with none selected the result is empty.
		String ids = "";
		if (selectedIds.size() > 0)
			for (String id : selectedIds)
				ids += (id + ",");
		return ids;
	}
}
