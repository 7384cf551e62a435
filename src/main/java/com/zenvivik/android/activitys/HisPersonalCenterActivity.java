/*
 * Shows another user's profile above a paged list of the posts they forwarded, optionally narrowed
 * to one forum. loadPosts starts LoadPostsRunnable, which on page 0 also reads the profile into
 * userInfo and relation. PersonalCenterHandler then adds the list header once, binds the header
 * and footer profile views, and replaces or extends posts. Each load carries loadGeneration, and
 * choosing a forum through MyForumActivity raises it so older replies are dropped. Taps on send,
 * avatar and relation views go to one PersonalCenterClickListener, whose follow requests return to
 * the same handler as message what 2.
 */
package com.zenvivik.android.activitys;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.HisPersonalInformation;
import com.zenvivik.android.adapter.PersonalCenterAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.net.NetworkHelper;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.CustomDialogToast;
import com.zenvivik.android.view.PullableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 他的个人中心
 */
public class HisPersonalCenterActivity extends BaseActivity implements PullableListView.OnLoadListener {
	NetworkHelper netHelper = new NetworkHelper();
	LinearLayout emptyLayout;
	Intent intent;
	/**日志标识**/
	private final String tag = getClass().getSimpleName();
	private boolean initialLoad = true;
	PullableListView listView;
	FrameLayout failedView;
	private LayoutInflater inflater;
	private View headView;
	Handler handler;
	
	String uid;
	/**
	 * Forum filter; 0 shows posts from every forum.
	 */
	int fid = 0;
	/**
	 * Number of pages already loaded; the next request asks for page + 1, and page 0 also reloads
	 * the profile. Only the handler increments it.
	 */
	int page = 0;
	/**
	 * Raised on a forum change; replies stamped with an older value are ignored.
	 */
	int loadGeneration = 0;
	/**
	 * 0 until the first page arrives, then 1; pull-to-load does nothing before that.
	 */
	int loadState = 0;
	/**
	 * 1 when relation is above 0; it sets isFollowed when binding.
	 */
	int followFlag = 0;
	private TextView headUsername;
	private TextView username;
	private ImageView headAvatar;
	private ImageView avatar;
	private TextView headSendButton;
	private TextView sendButton;
	private TextView footerText;
	RelativeLayout sendLayout;
	TextView relationText;
	TextView headRelationText;
	ImageView levelIcon;
	ImageView relationIcon;
	ImageView headRelationIcon;
	ImageView relationLoading;
	private boolean forumChanged = false;
	private ImageView sendIcon;
	private ImageView headSendIcon;
	Map<String, Object> userInfo;
	List<Map<String, Object>> posts;
	PersonalCenterAdapter postsAdapter;
	RelativeLayout headSendLayout;
	private RelativeLayout headRelationLayout;
	private RelativeLayout relationLayout;
	/**
	 * Makes sure the header is added to the list at most once.
	 */
	boolean headerAdded = false;
	RelativeLayout footView;
	private RelativeLayout mainLayout;
	String forumNameCopy;
	String usernameCopy;
	String forumName = "";
	/**
	 * One listener shared by the header and footer views.
	 */
	@SuppressLint("NewApi")
	View.OnClickListener clickListener = new PersonalCenterClickListener(this);

	protected LoadingDialog progressDialog = null;;
	Drawable joinDrawable;
	Drawable grayJoinDrawable;
	private Drawable grayDrawable;
	boolean isFollowed = false;
	boolean isFromEditorList = false;
	/**
	 * From ismutual or a follow reply: 0 shows 关注 in blue, 1 已关注 and 2 互相关注 in gray.
	 */
	int relation;
	JSONObject jsonData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_his_personal_center);
		initTitleBar();
		setMenuTitle("TA的个人中心");
		
		intent = getIntent();
		// Sent as a string in requests and parsed to an int for follow calls.
		uid = intent.getStringExtra("uid");
		
		forumName = intent.getStringExtra("forumName");
		
		
		// 0 when no forum is passed, which means all forums.
		fid = intent.getIntExtra("fid", 0);
		initViews();
		
	}
	@SuppressLint("HandlerLeak")
	private void initViews() {
		
		footerText = (TextView) findViewById(R.id.tv_his_personal_center_footview_text);
		
		failedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
		footView = (RelativeLayout) findViewById(R.id.rl_his_personal_center_foot_view);
		
		
		emptyLayout = ( LinearLayout) findViewById(R.id.ll_his_personal_center_empty);
		mainLayout = (RelativeLayout) findViewById(R.id.main);
		footView.setOnClickListener(new ForumFilterClickListener(this));
		
		showForumName();
		
		inflater=LayoutInflater.from(this);
		listView = (PullableListView) findViewById(R.id.xlv_his_personal_center_list);
		listView.setOnLoadListener(this);
		listView.setOnePageItems(3);
		
		isFromEditorList = appPrefs.getBoolean("isFromEditorList", false);
		
		// Created before loadPosts, which posts its result to it.
		handler= new PersonalCenterHandler(this);
		// Runs before any bind, because bindFooterData writes these views.
		findFooterViews();
		
		loadPosts();
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The reply code from MyForumActivity; data must be present with it.
		if (resultCode == 1001) {
			//重新请求该版块
			fid = data.getIntExtra("fid", 0);
			
			forumName = data.getStringExtra("forumName");
			showForumName();
			//重置页码
			page = 0;
			// Raising the generation before loading makes the handler drop replies to loads
			// started for the previous forum.
			loadGeneration++;
            // Page 0 also reloads the profile, and the handler replaces the list.
            loadPosts();
            
            
			forumChanged = true;
			
        }
	}
	/**
	 * Puts the chosen forum's name on the footer filter, or the default label when it is null or
	 * empty.
	 */
	private void showForumName() {
		if(forumName != null&& !forumName.equals(""))
		{
			footerText.setText(forumName);
		} else {
			footerText.setText("按精选社查看");
		}
	
	}
	final void loadPosts(){
		//判断是否有网络
		if( !netHelper.isNetworkAvailable(this)) {
			// Without a network the failure view shows and no request starts.
			showEmptyView();
            listView.setHaveNetState(false);
        }
		else {
			showDefaultLoadingDialog();
			new Thread(new LoadPostsRunnable(this) ).start();
		}
	}
	@SuppressLint("ResourceAsColor")
	final void bindHeadData() {
		headUsername.setText( userInfo.get("username").toString() );
		//头部数据
		usernameCopy =userInfo.get("username").toString(); 
		
		if( followFlag == 1 ){
			isFollowed = true; 
		}	
		else {
			isFollowed = false;
		}
	
		
		// The drawables are read again on every bind; the gray join and gray drawables use the
		// same resource.
		Resources resources = getResources();
		joinDrawable = resources.getDrawable(R.drawable.forum_detail_join_btn_line_bg);
		grayJoinDrawable = resources.getDrawable(R.drawable.forum_detail_join_btn_gray_line_bg);
		grayDrawable = resources.getDrawable(R.drawable.forum_detail_join_btn_gray_line_bg);
		
		if( relation == 0) {
			headRelationText.setText("关注");
			relationText.setText("关注");
			setBlueTextColor();
			setBackground(headRelationIcon,joinDrawable);
		}else if(relation == 1) {
			headRelationText.setText("已关注");
			relationText.setText("已关注");
			setGrayTextColor();
			setBackground(headRelationIcon,grayJoinDrawable);
		}else if(relation == 2) {
			//互相关注
			headRelationText.setText("互相关注");
			relationText.setText("互相关注");
			setGrayTextColor();
			setBackground(headRelationIcon,grayDrawable);
		}
			
		ImageLoader2.loadImage(userInfo.get("avatar").toString(), headAvatar, this);
		
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setBackground(ImageView tv,Drawable drawable) {
		// View.setBackground exists from API 16 (JELLY_BEAN); older releases take the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            tv.setBackgroundDrawable(drawable);	
        } else {
        	tv.setBackground(drawable);
        }
	}
	@SuppressLint("ResourceAsColor")
	final void bindFooterData() {
		//尾部数据
		username.setText( userInfo.get("username").toString() );
		
		//判断是否关注
		//1代表已关注
		if( followFlag == 1 ){
			isFollowed = true; 
		}	
		else {
			isFollowed = false;
		}
		
		
		Resources resources = getResources();
		joinDrawable = resources.getDrawable(R.drawable.forum_detail_join_btn_line_bg);
		grayJoinDrawable = resources.getDrawable(R.drawable.forum_detail_join_btn_gray_line_bg);
		grayDrawable = resources.getDrawable(R.drawable.forum_detail_join_btn_gray_line_bg);
		
		if( relation == 0) {
			relationText.setText("关注");
			setBlueTextColor();
			setBackground(relationIcon, joinDrawable);
		}else if(relation == 1) {
			relationText.setText("已关注");
			setGrayTextColor();
			setBackground(relationIcon,grayJoinDrawable);
		}else if(relation ==  2) {
			//互相关注
			relationText.setText("互相关注");
			setGrayTextColor();
			setBackground(relationIcon,grayDrawable);
		}
			
		ImageLoader2.loadImage(userInfo.get("avatar").toString(), avatar, this);
	}
	final void addHeadView(){
		headView = inflater.inflate(R.layout.activity_his_personal_center_head_item, null);
		
		headUsername = (TextView) headView.findViewById(R.id.tv_center_head_username);
		
		headAvatar = (ImageView) headView.findViewById(R.id.iv_center_head_avatar);
		
		headSendButton = (TextView) headView.findViewById(R.id.bt_center_head_send);

		headSendLayout = (RelativeLayout) headView.findViewById(R.id.ll_center_head_send);
		headRelationLayout = (RelativeLayout) headView.findViewById(R.id.ll_center_head_relation);
		headRelationText = (TextView) headView.findViewById(R.id.bt_center_head_relation);

		headRelationIcon = (ImageView) headView.findViewById(R.id.iv_center_head_relation);
		// relationLoading, and levelIcon below, are reassigned from the footer views to the
		// header's, so after this the follow spinner is the header one.
		relationLoading = (ImageView) headView.findViewById(R.id.iv_center_head_relation_loading);
		
		headSendIcon = (ImageView) headView.findViewById(R.id.iv_center_head_send);
		
		levelIcon = (ImageView) headView.findViewById(R.id.ll_center_head_level);
		
		// The header views use the same ids as the footer views, so the shared listener handles
		// both copies alike.
		headSendButton.setOnClickListener(clickListener);
		headRelationText.setOnClickListener(clickListener);
		headRelationIcon.setOnClickListener(clickListener);
		headAvatar.setOnClickListener(clickListener);
		listView.addHeaderView(headView);
		// Checked by the handler so a reload or forum change does not add a second header.
		headerAdded = true;	
	}



	private void findFooterViews() {
		// Looks up the profile views in the activity layout itself, before any header exists.
		username = (TextView) findViewById(R.id.tv_center_head_username);
		sendButton = (TextView) findViewById(R.id.bt_center_head_send);
		avatar = (ImageView) findViewById(R.id.iv_center_head_avatar);
		
		sendLayout = (RelativeLayout) findViewById(R.id.ll_center_head_send);
		relationLayout = (RelativeLayout) findViewById(R.id.ll_center_head_relation);
		relationText = (TextView) findViewById(R.id.bt_center_head_relation);
		relationIcon = (ImageView) findViewById(R.id.iv_center_head_relation);
		relationLoading = (ImageView) findViewById(R.id.iv_center_head_relation_loading);
		
		sendIcon = (ImageView) findViewById(R.id.iv_center_head_send);
		
		levelIcon = (ImageView) findViewById(R.id.ll_center_head_level);
		
		sendButton.setOnClickListener(clickListener);
		relationText.setOnClickListener(clickListener);
		relationIcon.setOnClickListener(clickListener);
		avatar.setOnClickListener(clickListener);
	}
	@Override
	public void onLoad() {
		if( !netHelper.isNetworkAvailable(getApplicationContext()) ) {
			// After the no-network state is set, the footer goes back to loading.
			listView.setHaveNetState(false);
			listView.showLoading();
		} else { 
			//判断loadState==1 为已返回数据 可以进行加载
			if(loadState == 1) {
				new Thread( new LoadPostsRunnable(this) ).start();
			}
			
		}
	}
	public void setGrayTextColor() {
		// The null checks cover the header views, which exist only after addHeadView.
		if(headRelationText !=null) {
			headRelationText.setTextColor(getResources().getColor(R.color.changgray));
		}
		
		if(relationText !=null) {
			relationText.setTextColor(getResources().getColor(R.color.changgray));
		 }
	}
	public void setBlueTextColor() {
		if(headRelationText !=null) {
			headRelationText.setTextColor(getResources().getColor(R.color.newblue));
		}
		
		if(relationText !=null) {
			relationText.setTextColor(getResources().getColor(R.color.newblue));
		 }
	}
	
	@Override
    protected void onDestroy () {
    	super.onDestroy();
    }
    /**页面没数据的时候显示重新加载的图片*/
    final void showEmptyView() {
    	// The failure layout is inflated once; later calls only show it.
    	if (failedView.getChildCount() == 0) {
    		failedView.addView(LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null));
    		failedView.setOnClickListener(new PostsReloadClickListener(this));
    	}
    	//显示重新加载的图片
    	failedView.setVisibility(View.VISIBLE);
    }

	/**
	 * Page 0 also loads the profile. Then reads the next page of the user's forwarded posts, keeping
	 * only those of forum fid when one was chosen (fid 0 = all).
	 */
	static class LoadPostsRunnable implements Runnable {
		HisPersonalCenterActivity activity;

		/**
		 * page and generation are copied when the runnable is built, so later changes to the
		 * activity's values do not alter this request.
		 */
		int page;
		int generation;

		LoadPostsRunnable(HisPersonalCenterActivity activity) {
			this.activity = activity;
			this.page = activity.page;
			this.generation = activity.loadGeneration;
		}

		@Override
		public void run() {
			Message msg = activity.handler.obtainMessage(1);
			// The generation travels in the message's data bundle for the handler's check for
			// stale replies.
			msg.getData().putInt("generation", generation);
			try {
				ApiClient api = new ApiClient(activity);
				// The profile is read only for the first page; these fields are written from the
				// worker thread before the reply is posted.
				if (page == 0) {
					JSONObject info = api.getPersonalCenter(activity.uid).getJSONObject("data").getJSONObject("userinfo");
					activity.userInfo = JsonUtils.jsonObjectToMap(activity, info);
					// optInt gives 0 when ismutual is missing, that is, no relation.
					activity.relation = info.optInt("ismutual");
					activity.followFlag = activity.relation > 0 ? 1 : 0;
				}
				JSONObject data = api.getUserForwardList(activity.uid, page + 1).getJSONObject("data");
				List<Map<String, Object>> posts = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> post : JsonUtils.jsonArrayToList(activity, data.getJSONArray("threadlist"))) {
					// Filtering happens on the client, page by page: with fid 12 only posts whose
					// fid is "12" are kept, so a page can yield no rows even when more pages
					// exist.
					if (activity.fid == 0 || post.get("fid").toString().equals(String.valueOf(activity.fid))) posts.add(post);
				}
				msg.arg1 = page == 0 ? 1 : 2;
				// arg2 is 1 only when max_page is 0 or missing; any other value keeps the loading
				// footer.
				msg.arg2 = data.optInt("max_page", 0) == 0 ? 1 : 0;
				msg.obj = posts;
			} catch (Exception e) {
				// On any exception arg1 stays 0, which the handler reports as a failure.
				e.printStackTrace();
			}
			msg.sendToTarget();
		}
	}

	/**
	 * what 1: arg1 1 = first page, 2 = one more page (obj posts, arg2 1 = last page), 0 = failure.
	 * what 2: follow request done, arg1 the new relation or -1 (obj message).
	 */
	static class PersonalCenterHandler extends Handler {
		HisPersonalCenterActivity activity;

		PersonalCenterHandler(HisPersonalCenterActivity activity) {
			this.activity = activity;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Example: a load started with generation 0 that replies after a forum change raised
			// it to 1 is dropped before it dismisses anything, leaving the dialog for the newer
			// load.
			if (msg.what == 1 && msg.getData().getInt("generation") != activity.loadGeneration) return;
			if (msg.what == 2) {
				activity.hideRotatingView(activity.relationLoading);
				if (msg.arg1 < 0) {
					CustomDialogToast.makeCustomToast(activity, (String) msg.obj, 0, Toast.LENGTH_SHORT).show();
					return;
				}
				// A successful follow sets 1 and an unfollow 0; both header and footer are then
				// bound again.
				activity.relation = msg.arg1;
				activity.followFlag = activity.relation > 0 ? 1 : 0;
				activity.bindFooterData();
				activity.bindHeadData();
				return;
			}
			activity.dismissLoadingDialog();
			if (msg.arg1 == 0) {
				if (activity.posts == null) activity.showEmptyView();
				else activity.listView.showLoading();
				CustomDialogToast.makeCustomToast(activity, "网络不给力", 0, Toast.LENGTH_SHORT).show();
				return;
			}
			// Rises only on success, so the next runnable asks for the page after the last one
			// loaded.
			activity.page++;
			List<Map<String, Object>> page = (List<Map<String, Object>>) msg.obj;
			if (msg.arg1 == 1) {
				// The header is added before binding, since bindHeadData writes its views.
				if (!activity.headerAdded) activity.addHeadView();
				activity.bindHeadData();
				activity.bindFooterData();
				activity.posts = page;
				activity.postsAdapter = new PersonalCenterAdapter(activity, page);
				activity.listView.setAdapter(activity.postsAdapter);
			} else {
				activity.posts.addAll(page);
				activity.postsAdapter.notifyDataSetChanged();
			}
			activity.failedView.setVisibility(View.GONE);
			// The empty layout shows when no rows are left after filtering.
			activity.emptyLayout.setVisibility(activity.posts.isEmpty() ? View.VISIBLE : View.GONE);
			// Pull-to-load is enabled from here on.
			activity.loadState = 1;
			if (msg.arg2 == 1) activity.listView.showNoMore();
			else activity.listView.showLoading();
		}
	}

	/** Send opens a private letter, the avatar opens the profile, the relation views follow or unfollow. */
	static class PersonalCenterClickListener implements View.OnClickListener {
		HisPersonalCenterActivity activity;

		PersonalCenterClickListener(HisPersonalCenterActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Every tap is ignored until the profile has been read.
			if (activity.userInfo == null) return;
			if (v.getId() == R.id.bt_center_head_send) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("uid", activity.uid);
				item.put("username", activity.userInfo.get("username"));
				item.put("avatar", activity.userInfo.get("avatar"));
				// The private letter gets the uid, name and avatar, plus this class name as the
				// source.
				ActivityNavigator.openPrivateLetter(activity, item, "HisPersonalCenterActivity");
				return;
			}
			if (v.getId() == R.id.iv_center_head_avatar) {
				activity.startActivity(new Intent(activity, HisPersonalInformation.class).putExtra("uid", activity.uid)
						.putExtra("ismutual", activity.relation).putExtra("allowpm", 1));
				return;
			}
			// Ignored while the spinner still has an animation attached, so repeated taps do not
			// start overlapping requests.
			if (activity.relationLoading.getAnimation() != null) return;
			activity.showRotatingView(activity.relationLoading);
			// Only relation 0 follows; 1 and 2 both unfollow.
			final boolean follow = activity.relation == 0;
			new Thread() {
				@Override
				public void run() {
					// Defaults to failure (arg1 -1 with the network text); success overwrites
					// arg1, while a server error replaces only the text.
					Message msg = activity.handler.obtainMessage(2, -1, 0, "网络不给力");
					try {
						ApiClient api = new ApiClient(activity);
						// uid must be numeric, or parseInt throws and the default failure is
						// posted.
						JSONObject json = follow ? api.addFollow(Integer.parseInt(activity.uid)) : api.cancelFollow(Integer.parseInt(activity.uid));
						if (json.getInt("errno") == 0) msg.arg1 = follow ? 1 : 0;
						else msg.obj = json.getString("errstr");
					} catch (Exception e) {
						e.printStackTrace();
					}
					msg.sendToTarget();
				}
			}.start();
		}
	}

	/** Chooses one of the user's forums; MyForumActivity answers with result 1001 (fid, forumName). */
	static class ForumFilterClickListener implements View.OnClickListener {
		HisPersonalCenterActivity activity;

		ForumFilterClickListener(HisPersonalCenterActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Passes the uid and the current fid and forumName; the reply is handled in
			// onActivityResult.
			activity.startActivityForResult(new Intent(activity, MyForumActivity.class).putExtra("uid", activity.uid)
					.putExtra("fid", activity.fid).putExtra("forumName", activity.forumName), 1001);
		}
	}

	/**
	 * A tap on the failure view reloads from page 0, profile included, under the same generation.
	 */
	static class PostsReloadClickListener implements View.OnClickListener {
		HisPersonalCenterActivity activity;

		PostsReloadClickListener(HisPersonalCenterActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.failedView.setVisibility(View.GONE);
			activity.page = 0;
			activity.loadPosts();
		}
	}
}
