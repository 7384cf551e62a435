/*
 * Shows one special topic: a header with its name, manager, description and banner, then a
 * pageable list of its threads, plus a comment footer and a share menu. Network calls run on
 * background threads that post a Message with what 1 to the handler built in initData, and arg1
 * picks the branch: 1 for the first page, 3 for a later page or a failure, 1001 for a join result.
 * The page counter is pre-incremented before each request, then stepped back or reset when a
 * request fails. fillHeader stores the ids, names and icons that share() and the comment footer
 * read later.
 */
package com.zenvivik.android.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.adapter.StopicListAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.LevelToastDialog;
import com.zenvivik.android.dialog.PostDetailDialog;
import com.zenvivik.android.dialog.ShareCardDialog;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.util.AppLog;
import com.zenvivik.android.view.PullableListView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers as the list's load listener, so a pull-up past the end calls onLoad.
 */
public class StopicListActivity extends BaseActivity implements PullableListView.OnLoadListener
{
	private PostDetailDialog menuDialog;
	private FrameLayout failedView;// listView mEmptyView
	/**
	 * page number, start with 1.
	 */
	private int page = 0;
	 /**
	  * Total page count from data.max_page; it stays 0 until a page loads, and while it is 0 the
	  * handler shows the list's load-error footer.
	  */
	 int maxPage=0;
	private ImageButton topicMenuButton;
	private RelativeLayout footCommentLayout;
	private TextView commentCountView;
	private ShareCardDialog shareDialog;
	private PullableListView listView;
	private StopicListAdapter adapter;
	private List<Map<String, Object>> threads;
	private Handler handler;
	private int forumId;
	private int topicId;
	private int stopicId;
	private String forumName;
	private String description;
	private String topicName;
	private String topicIcon;
	private String forumIcon;
	/**
	 * Shared between the worker threads and the handler: workers store errno and errstr, and the
	 * handler reads errstr for its toast before clearing it with setError().
	 */
	private Mresult result = new Mresult();

	private final String logTag = this.getClass().getSimpleName();
	/**
	 * Passed to the comments list; set from the header's iseditor flag and forced true after a
	 * successful join (arg1 1001).
	 */
	private boolean joined = false;
	/**
	 * Lets onStart skip the comment-count refresh on the first start, when fillHeader has not yet
	 * set the count.
	 */
	private boolean firstStart = true;// 第一次跳转进来

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stopic_list);
		initTitleBar();
		// Views are bound before initData starts a load, because the handler and showLoadError use
		// failedView and commentCountView.
		initViews();
		initData();
	}

	private void initViews()
	{
		failedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
		// 评论区域
		footCommentLayout = (RelativeLayout) findViewById(R.id.rl_post_detail_foot_comment);
		footCommentLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// stopicId is only filled by fillHeader, so a tap before the first page arrives
				// passes its default 0.
				ActivityNavigator.openCommentsList(StopicListActivity.this, forumId, stopicId, "stopicid", forumName,
						joined);
			}
		});
		commentCountView = (TextView) findViewById(R.id.tv_post_detail_foot_comment_count);
		// 菜单
		topicMenuButton = (ImageButton) findViewById(R.id.ib_topic_list_menu);
		topicMenuButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The button toggles: a tap while the menu is showing closes it, and otherwise a
				// new dialog is built on each tap.
				if (menuDialog != null && menuDialog.isShowing())
				{
					menuDialog.dismiss();
				} else
				{
					menuDialog = new PostDetailDialog(StopicListActivity.this, R.style.ThreadSuccessDialog,
							new PostDetailDialog.ItemClickListener()
							{
								@Override
								public void onItemClick(View view)
								{
									switch (view.getId())
									{
									// Only the first menu item is handled; it opens the share
									// sheet and closes the menu.
									case R.id.ll_titile_popup_item1:
										showShareDialog();
										menuDialog.dismiss();
										break;
									}
								}
							}, "分享");
					// Gravity is set on the window's attribute object before show().
					android.view.WindowManager.LayoutParams lp = menuDialog.getWindow().getAttributes();
					lp.gravity = Gravity.TOP | Gravity.RIGHT;
					menuDialog.show();
				}
			}
		});
	}

	/**
	 * Data初始化.
	 */
	private void initData()
	{
		listView = (PullableListView) findViewById(R.id.xlv_stopic_list);
		listView.setOnLoadListener(this);
		Intent intent = getIntent();
		// -1 marks a missing extra; if either id is -1, no load starts and a parameter error is
		// shown instead.
		forumId = intent.getIntExtra("fid", -1);
		topicId = intent.getIntExtra("topicid", -1);
		joined = intent.getBooleanExtra("isJoin", false);
		// 线程处理
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 1)
				{
					dismissLoadingDialog();
					// First page: fills the header and builds a new adapter and list from
					// data.stopic_threads, replacing whatever was shown.
					if (msg.arg1 == 1)
					{
						if (maxPage == 0)
							listView.showLoadError();
						else
							listView.showLoading();
						JSONObject obj;
						try
						{
							obj = (JSONObject) msg.obj;
							fillHeader(obj);
							JSONArray jsonArray = obj.getJSONArray("stopic_threads");
							adapter = new StopicListAdapter(StopicListActivity.this, handler, forumId);
							threads = JsonUtils.jsonArrayToList(StopicListActivity.this, jsonArray);
							adapter.setItems(threads);
							listView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							AppLog.log(logTag, "文章列表UI更新成功...");
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					} else if (msg.arg1 == 3)
					{
						if (maxPage == 0)
							listView.showLoadError();
						else
							listView.showLoading();
						// arg1 3 covers both a later page, where obj is the data object, and a
						// failure, where obj is null; only a later page appends threads to the
						// existing list.
						JSONObject obj = (JSONObject) msg.obj;
						if (obj != null)
						{
							try
							{
								JSONArray jsonArray = obj.getJSONArray("stopic_threads");
								threads.addAll(JsonUtils.jsonArrayToList(StopicListActivity.this, jsonArray));
								adapter.notifyDataSetChanged();
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					} else if (msg.arg1 == 1001)
					{
						JSONObject obj;
						try
						{
							// Join result: records the joined forum in preferences and shows the
							// credit and stars returned under data.
							obj = (JSONObject) msg.obj;
							// 修改XML中保存的Join状态
							appPrefs.edit().putBoolean("join_forum", true).putString("join_forum_name", forumName)
									.apply();
							joined = true;
							new LevelToastDialog(StopicListActivity.this,
									obj.getJSONObject("data").get("credit").toString(),
									obj.getJSONObject("data").get("ustars").toString(), account.getAvatar()).show();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					// Failure handling for arg1 3. With page at 1 or below, the whole screen shows
					// the failure view and the server's errstr. For a later page whose obj is
					// null, page is decremented: if page 3 fails, page becomes 2, so the next
					// request asks for 3 again.
					if (msg.arg1 == 3)
					{
						if (page <= 1)
						{
							showLoadError();
							showToast(result.getErrstr());
						} else if (msg.obj == null)
						{
							// A later page failed, so step back to retry it on the next pull-up.
							page--;
						}
						listView.setHaveNetState(false);
					}
					// Clears the shared result so a stale errstr is not shown for the next
					// message.
					result.setError();
				}
			}
		};
		if (forumId != -1 && topicId != -1)
		{
			loadData();
		} else
		{
			setEmptyView(this, listView, "参数错误", "");
		}
	}

	private void loadData()
	{
		// With no network, shows the tap-to-retry view and returns without changing page.
		if (!result.checkNetStateShowToast(this))// 验证网络
		{
			showLoadError();
			listView.setHaveNetState(false);
			dismissLoadingDialog();
			return;
		} else
		{
			showDefaultLoadingDialog();
			listView.setHaveNetState(true);
		}
		new Thread(new Runnable()
		{
			public void run()
			{
				Message msg = Message.obtain(handler);
				try
				{
					// ++page means the first call asks for page 1 from the initial 0. The counter
					// moves before the reply arrives, which is why the handler decrements it on
					// failure.
					JSONObject obj = new ApiClient(StopicListActivity.this).getTopicList(forumId, topicId, ++page);
					result.setError(obj.getInt("errno"), obj.getString("errstr"));
					if (!result.isRight())
					{
						msg.arg1 = 3;
						// The return still runs the finally block, so the handler gets a message
						// on every path.
						return;
					} else
					{
						maxPage = obj.getJSONObject("data").getInt("max_page");
						msg.arg1 = 1;
						msg.obj = obj.getJSONObject("data");
						// 若获取成功缓存至本地
						appState.put("getPostList" + forumId+topicId, obj, 2592000);
					}
				} catch (Exception e)
				{
					msg.arg1 = 3;
					e.printStackTrace();
				} finally
				{
					msg.what = 1;
					msg.sendToTarget(); // 发送信息
				}
			}
		}).start();
	}

	/**
	 * 填充专题头部信息.
	 */
	private void fillHeader(JSONObject obj) throws JSONException
	{
		JSONObject stopic = obj.getJSONObject("stopic");		
		// If posts is "0", the count view is left as it was; otherwise the count is shown.
		if (!stopic.get("posts").toString().equals("0"))
		{
			commentCountView.setVisibility(View.VISIBLE);
			commentCountView.setText(stopic.get("posts").toString());
		}
		if (stopic.get("iseditor").toString().equals("1"))
		{
			joined = true;
		} else
		{
			joined = false;
		}
		View headerView = LayoutInflater.from(this).inflate(R.layout.activity_stopic_list_header_item, null);
		ImageView iv_banner = (ImageView) headerView.findViewById(R.id.iv_stopic_list_banner);
		TextView tv_topicname = (TextView) headerView.findViewById(R.id.tv_stopic_list_topicname);
		TextView tv_description = (TextView) headerView.findViewById(R.id.tv_stopic_list_description);
		tv_topicname.setText("专题："+stopic.getString("name"));
		forumName = stopic.getString("forum_name");
		forumIcon = stopic.getString("forumicon");
		TextView tv_modname = (TextView) headerView.findViewById(R.id.tv_stopic_list_manager);
		tv_modname.setText(stopic.getString("modname"));
		setMenuTitle(forumName);
		if (!stopic.getString("description").equals(""))
		{
			tv_description.setText(stopic.getString("description"));
		}else
		{
			tv_description.setVisibility(View.GONE);
		}		
		description = stopic.getString("description");
		topicName = stopic.getString("name");
		// stopicid arrives as a string; if it is not numeric, parseInt throws and the handler's
		// catch swallows it, leaving the header partly filled.
		stopicId = Integer.parseInt(stopic.getString("stopicid"));
		topicIcon = stopic.getString("icon");
		// stopicId, description, topicName and the icons set above feed share() and the comment
		// footer.
		ImageLoader2.loadImage(topicIcon, iv_banner, this);
		listView.removeHeaderView(headerView);
		listView.addHeaderView(headerView);
	}

	@Override
	public void onLoad()
	{
		if (!result.checkNetStateShowToast(this))// 验证网络
		{
			listView.setHaveNetState(false);
			return;
		} else
		{
			listView.setHaveNetState(true);
			// A pull-up only requests the next page while maxPage is 1.
			if (maxPage==1)
			{
				new Thread(new Runnable()
				{
					public void run()
					{
						Message msg = Message.obtain(handler);
						try
						{
							// Success and failure both use arg1 3 here; the handler tells them
							// apart by whether msg.obj is set.
							JSONObject obj = new ApiClient().getTopicList(forumId, topicId, ++page);
							result.setErrno(obj.getInt("errno"));
							if (!result.isRight())
							{
								msg.arg1 = 3;
								return;
							} else
							{
								msg.arg1 = 3;
								maxPage = obj.getJSONObject("data").getInt("max_page");
								msg.obj = obj.getJSONObject("data");
							}
						} catch (Exception e)
						{
							msg.arg1 = 3;
							e.printStackTrace();
						} finally
						{
							msg.what = 1;
							msg.sendToTarget(); // 发送信息
						}
					}
				}).start();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Closes the share sheet if it is still open when the activity is destroyed.
		dismissDialog(shareDialog);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards activity results to the share SDK so it can complete the platform callbacks.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	public void showShareDialog()
	{
		// The share sheet is built once and reused on later taps.
		if (shareDialog == null)
		{
			shareDialog = new ShareCardDialog(this, new ShareCardDialog.ClickListener()
			{
				@Override
				public void onClick(View view)
				{
					switch (view.getId())
					{
					case R.id.tv_title:
						shareDialog.dismiss();
						break;
					case R.id.weixin:
						share(SHARE_MEDIA.WEIXIN);
						shareDialog.dismiss();
						break;
					case R.id.pengyouquan:
						share(SHARE_MEDIA.WEIXIN_CIRCLE);
						shareDialog.dismiss();
						break;
					case R.id.qq:
						share(SHARE_MEDIA.QQ);
						shareDialog.dismiss();
						break;
					case R.id.qqkongjian:
						share(SHARE_MEDIA.QZONE);
						shareDialog.dismiss();
						break;
					case R.id.sina:
						share(SHARE_MEDIA.SINA);
						shareDialog.dismiss();
						break;
					}
				}
			}, "stopic");
		}
		shareDialog.show();
	} // showShareDialog

	private void share(SHARE_MEDIA shareMedia)
	{
		// A null or empty description is replaced by a single space before it goes on the share
		// card.
		if (description == null || description.equals(""))
		{
			description = " ";
		}
		String shareUrl = "http://wap.forum.example/?m=forum&a=stopic&fid=" + forumId + "&stopicid=" + stopicId;
		// For logged-in users, their uid is appended to the shared link.
		if (loggedIn)
		{
			shareUrl += "&uid=" + account.getUid();
		}
		ShareAction shareAction = new ShareAction(this);
		Long imageName = System.currentTimeMillis();
		// The topic icon is the thumbnail unless it is null or blank, in which case the forum icon
		// is used.
		UMImage image = new UMImage(this, (topicIcon == null || topicIcon.trim().equals("")) ? forumIcon : topicIcon);
		UMWeb web = new UMWeb(shareUrl);
		web.setTitle("专题：" + topicName);// 标题
		web.setThumb(image); // 缩略图
		web.setDescription(description);// 描述
		// The callback methods are empty, so share outcomes are not reported here.
		shareAction.setPlatform(shareMedia).setCallback(new UMShareListener()
		{

			@Override
			public void onStart(SHARE_MEDIA share_media)
			{
			}

			@Override
			public void onResult(SHARE_MEDIA share_media)
			{
			}

			@Override
			public void onError(SHARE_MEDIA share_media, Throwable throwable)
			{
			}

			@Override
			public void onCancel(SHARE_MEDIA share_media)
			{
			}
		}).withMedia(web).share();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// On a return visit, a set CommentsList_change flag makes the footer show the stored
		// CommentsListCount. The flag is then cleared, so the refresh happens once per change.
		if (!firstStart && appPrefs.getBoolean("CommentsList_change", false))
		{
			commentCountView.setVisibility(View.VISIBLE);
			commentCountView.setText(appPrefs.getInt("CommentsListCount", 0) + "");
			appPrefs.edit().putBoolean("CommentsList_change", false).commit();
		}
		firstStart = false;
	}

	private void showLoadError()
	{
		// The failure layout is inflated and its click handler attached only on the first call;
		// later calls just make it visible.
		if (failedView.getChildCount() == 0)
		{
			LayoutInflater inflate = LayoutInflater.from(this);
			View view = inflate.inflate(R.layout.empty_view_failed_to_load, null);
			failedView.addView(view);
			failedView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Retry starts from scratch: page goes back to 0, so loadData requests page 1.
					page = 0;
					failedView.setVisibility(View.GONE);
					showDefaultLoadingDialog();
					loadData();
				}
			});
		}
		failedView.setVisibility(View.VISIBLE);
	}
}
