/*
 * Lets the user pick one forum before writing a new post. loadForums reads every page of the
 * user's forums on a worker thread and passes the whole list to ForumListHandler, which stores it
 * in allForums and builds the visible list through ForumSearchClickListener. The same listener
 * filters again on each search-text change or button press, rebuilding EditDraftsAdapter over a
 * new filtered list. A row tap stores that forum's fid in forumId, which starts as the fid extra,
 * and the next button opens NewThread with it and closes this page.
 */
package com.zenvivik.android.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.NewThread;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.net.NetworkHelper;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.CustomDialogToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
* 选择版块
*/
public class EditDraftsActivity3 extends BaseActivity{
	EditText searchEdit;
	ImageView loadingIcon;
	ListView listView;
	FrameLayout failedView;
	TextView nextText;
	/**
	 * fid of the chosen forum, as a string; it decides which row shows as selected.
	 */
	String forumId;
	Intent intent;
	int pageIndex;
	EditDraftsAdapter adapter;
	private Button searchButton;
	Handler handler;
	NetworkHelper netHelper = new NetworkHelper();
	private final String tag = getClass().getSimpleName();
	/**
	 * Every forum from the last successful load; null until then, and filtering waits for it.
	 */
	List<Map<String, Object>> allForums;
	List< Map<String,Object>> filteredForums;
	/**
	 * Position within the filtered list shown when the row was tapped.
	 */
	int selectedPosition = -1;
	protected LoadingDialog progressDialog = null;
	View foggyView ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_drafts_activity3);
		// Starts empty; each filterForums call replaces it.
		filteredForums = new ArrayList<Map<String, Object>>();
		intent = getIntent();
		
		
		setMenuTitle("草稿箱");
		
		
		initViews();
		
	}
	private void initViews() {
		initTitleBar();
		// A fid passed in preselects that forum's row.
		forumId = intent.getStringExtra("fid");
		
		foggyView = findViewById(R.id.tv_thread_foggy);
		loadingIcon = (ImageView) findViewById(R.id.iv_edit_drafts_next_loading);
		failedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
		nextText = (TextView) findViewById(R.id.tv_edit_drafts_next);
		searchButton = (Button) findViewById(R.id.bt_edit_drafts3_search);
		searchEdit = (EditText) findViewById(R.id.et_edit_drafts_content);
		listView = (ListView) findViewById(R.id.lv_edit_drafts3_list);
		
		
		setEmptyView(this, listView, "", "");
		
		
		// Created before loadForums, which posts its result to it.
		handler = new ForumListHandler(this);
		nextText.setOnClickListener(new ForumNextClickListener(this));
		searchButton.setOnClickListener(new ForumSearchClickListener(this) );
		loadForums();
		
		// Typing before the forums arrive changes nothing, because the listener waits for
		// allForums.
		searchEdit.addTextChangedListener(new ForumSearchClickListener(this));
	}
	/**
	 * Keeps, in their original order, the forums whose name contains text, case-sensitive: text
	 * "ab" keeps "cab" but not "AB". Needs allForums loaded, and every forum needs a name or
	 * toString throws.
	 */
	protected List<Map<String, Object>> filterForums(String text) 
	{
		filteredForums=new ArrayList<Map<String,Object>>() ;
		for (int i=0;i<allForums.size() ; i++) 
		{
			Map<String, Object> forum = allForums.get(i);
			String name = forum.get("name").toString();
			if (name.contains(text)) {
				filteredForums.add(forum);
			}
		}
		return filteredForums;
	}
	/**
	 * Rows for one filtered list; items is the same list passed in, not a copy.
	 */
	class EditDraftsAdapter extends BaseAdapter {
		private Context context = null;
		private LayoutInflater inflater;
		List<Map<String , Object>> items;
		
		public EditDraftsAdapter(Context context, List<Map<String, Object>> filterdforums ) {
			this.context = context;
			this.items = filterdforums;
			this.inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return items.size();
		}
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The id is the position, so ids change with each filter.
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call; convertView is not reused.
			View viewForItem = inflater.inflate(R.layout.activity_edit_drafts_activity3_item, null);
			//版块的名字
			TextView forumname = (TextView) viewForItem.findViewById(R.id.tv_edit_drafts3_forumname);
			//版块fid
			final TextView fid = (TextView) viewForItem.findViewById(R.id.tv_edit_drafts3_fid);
			//图标
			ImageView icon = (ImageView) viewForItem.findViewById(R.id.icon);
			LinearLayout ll = (LinearLayout) viewForItem.findViewById(R.id.ll_edit_drafts3_item);
			
			final ImageView radiobutton = (ImageView) viewForItem.findViewById(R.id.radio_button);
			// The radio image cannot take focus, leaving taps to the row layout's listener.
			radiobutton.setFocusable(false);
			radiobutton.setFocusableInTouchMode(false);
			forumname.setText(items.get(position).get("name").toString() );
			fid.setText( items.get(position).get("fid").toString() );
			
			
			// Every forum needs an icon entry, or toString throws.
			ImageLoader2.loadImage(items.get(position).get("icon").toString(), icon, EditDraftsActivity3.this);
			// A row shows as selected when the server marked it (is_select "1"; LoadForumsRunnable
			// fills in "0" otherwise) or when its fid equals forumId, so several rows can show
			// selected at once.
			if(items.get(position).get("is_select").toString().equals("1") 
					|| items.get(position).get("fid").toString().equals(forumId)) 
			{
				radiobutton.setBackgroundResource(R.drawable.inform_radio_y);
			} else {
				radiobutton.setBackgroundResource(R.drawable.inform_radio);
			}
			// Each row gets its own listener that holds this adapter, the position and the row's
			// radio image.
			ll.setOnClickListener( new  ForumItemClickListener(this,position,radiobutton ) );
			return viewForItem;
		}
	}
		
	final void loadForums() {
    	showDefaultLoadingDialog();
    	new Thread( new LoadForumsRunnable(this) ).start();
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	dismissProgress();
    }
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();  
            progressDialog = null;  
        }  
    }
    /**页面没数据的时候显示重新加载的图片*/
    final void showEmptyView() {
    	// The failure layout is inflated once; unlike the list pages, the list itself is not
    	// hidden.
    	if (failedView.getChildCount() == 0) {
    		failedView.addView(LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null));
    		failedView.setOnClickListener(new ForumReloadClickListener(this));
    	}
    	//显示重新加载的图片
    	failedView.setVisibility(View.VISIBLE);
    }

	/** Reads every page of the user's forums; each entry gets is_select "0" unless the server set it. */
	static class LoadForumsRunnable implements Runnable {
		EditDraftsActivity3 activity;

		LoadForumsRunnable(EditDraftsActivity3 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			List<Map<String, Object>> forums = new ArrayList<Map<String, Object>>();
			Message msg = activity.handler.obtainMessage(1);
			try {
				// Starts at 1 and takes each response's max_page, so the loop reads pages 1
				// through the server's count; max_page 3 on page 1 leads to pages 2 and 3. A
				// missing max_page ends the loop after the current page.
				int maxPage = 1;
				for (int page = 1; page <= maxPage; page++) {
					JSONObject json = new ApiClient(activity).getMyForums(page, "");
					// An error on any page throws, discarding the pages already read.
					if (json.getInt("errno") != 0) throw new Exception(json.getString("errstr"));
					maxPage = json.getJSONObject("data").optInt("max_page", 1);
					forums.addAll(JsonUtils.jsonArrayToList(activity, json.getJSONObject("data").getJSONArray("forum_list")));
				}
				for (Map<String, Object> forum : forums) {
					// Fills in the value the adapter treats as not selected, so every row has
					// is_select.
					if (!forum.containsKey("is_select")) forum.put("is_select", "0");
				}
				msg.arg1 = 1;
				msg.obj = forums;
			} catch (Exception e) {
				e.printStackTrace();
			}
			msg.sendToTarget();
		}
	}

	/** what 1: arg1 1 = forums loaded (obj list), 0 = failure (obj message). */
	static class ForumListHandler extends Handler {
		EditDraftsActivity3 activity;

		ForumListHandler(EditDraftsActivity3 activity) {
			this.activity = activity;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			activity.dismissLoadingDialog();
			if (msg.arg1 == 1) {
				activity.allForums = (List<Map<String, Object>>) msg.obj;
				activity.failedView.setVisibility(View.GONE);
				// Calling the search listener directly applies any text already typed and builds
				// the adapter.
				new ForumSearchClickListener(activity).onClick(null);
			} else {
				activity.showEmptyView();
				// The same text is shown whatever the cause of the failure.
				CustomDialogToast.makeCustomToast(activity, "网络不给力", 0, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Shows the forums whose name contains the search text; also runs on every text change. */
	static class ForumSearchClickListener implements View.OnClickListener, TextWatcher {
		EditDraftsActivity3 activity;

		ForumSearchClickListener(EditDraftsActivity3 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Before the first successful load there is nothing to filter.
			if (activity.allForums == null) return;
			// A new adapter every time; the selection it shows comes from forumId, which survives
			// filtering.
			activity.adapter = activity.new EditDraftsAdapter(activity, activity.filterForums(activity.searchEdit.getText().toString()));
			activity.listView.setAdapter(activity.adapter);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Every edit filters again, so the search button only repeats what typing already did.
			onClick(null);
		}
	}

	/** Selects the row's forum: forumId becomes its fid, so only that row (and rows the server marked) shows selected. */
	class ForumItemClickListener implements View.OnClickListener {
		EditDraftsAdapter adapter;
		int position;
		ImageView radioButton;

		ForumItemClickListener(EditDraftsAdapter adapter, int position, ImageView radioButton) {
			this.adapter = adapter;
			this.position = position;
			this.radioButton = radioButton;
		}

		@Override
		public void onClick(View v) {
			// An inner class, so these writes go to the enclosing activity's fields.
			selectedPosition = position;
			// position indexes the filtered list this adapter shows, not allForums.
			forumId = adapter.items.get(position).get("fid").toString();
			// Marks the tapped row at once; notifyDataSetChanged then redraws every row from
			// forumId, which clears the previous choice.
			radioButton.setBackgroundResource(R.drawable.inform_radio_y);
			adapter.notifyDataSetChanged();
		}
	}

	/** Opens NewThread in the chosen forum and closes the chooser. */
	static class ForumNextClickListener implements View.OnClickListener {
		EditDraftsActivity3 activity;

		ForumNextClickListener(EditDraftsActivity3 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// With no fid chosen or passed in, the page stays open.
			if (activity.forumId == null || activity.forumId.equals("")) {
				CustomDialogToast.makeCustomToast(activity, "请选择版块", 0, Toast.LENGTH_SHORT).show();
				return;
			}
			// forumId must be numeric, or parseInt throws.
			activity.startActivity(new Intent(activity, NewThread.class).putExtra("fid", Integer.parseInt(activity.forumId)));
			// Finishing removes the chooser, so going back from NewThread skips it.
			activity.finish();
		}
	}

	/**
	 * A tap on the failure view hides it and reloads every page.
	 */
	static class ForumReloadClickListener implements View.OnClickListener {
		EditDraftsActivity3 activity;

		ForumReloadClickListener(EditDraftsActivity3 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.failedView.setVisibility(View.GONE);
			activity.loadForums();
		}
	}
}
