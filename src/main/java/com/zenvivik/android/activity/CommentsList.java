/*
 * Shows the replies of a forum thread, or of a special topic when the "type" extra is non-empty,
 * and lets a member post a new one. Pages are fetched by ApiClient on a plain Thread (the first
 * page and retries) or on a ReplyLoadTask (pull-to-load). Results reach the UI through one Handler
 * that branches on what and arg1. The Handler builds replyList and replyAdapter and updates
 * postCount, while pageIndex counts requested pages and is rolled back or reset on failure.
 * Posting is gated by isJoin: non-members get a join dialog, whose outcome returns to the same
 * Handler as arg1 1001.
 */
package com.zenvivik.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.adapter.ReplyListAdapter2;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.JoinDialogs;
import com.zenvivik.android.dialog.LevelToastDialog;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.util.AppLog;
import com.zenvivik.android.emoji.FaceRelativeLayout;
import com.zenvivik.android.view.BigToast;
import com.zenvivik.android.view.CustomDialogToast;
import com.zenvivik.android.view.KeyboardRelativeLayout;
import com.zenvivik.android.view.PullableListView;
import com.zenvivik.android.view.RightToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsList extends BaseActivity implements
		FaceRelativeLayout.JoinForumListener,
		PullableListView.OnLoadListener {
	private final String tag = this.getClass().getSimpleName();
	/**
	 * Built by the Handler when the first reply arrives or is posted; while it is null,
	 * loadReplies shows the blocking loading dialog.
	 */
	private ReplyListAdapter2 replyAdapter;
	/**
	 * Rows are maps parsed by JsonUtils. Index 0 holds the newest local post, and later pages are
	 * appended at the end.
	 */
	private List<Map<String, Object>> replyList;
	private PullableListView listView;
	private EditText inputEditText;
	private Button sendButton, likeButton;
	/**
	 * Read from the intent extras fid, tid and threaduid, each -1 when absent.
	 */
	private int threadId, threadUid, fid;
	/**
	 * Comes from the stopicid extra and is used instead of threadId when type is non-empty.
	 */
	private int stopicId;
	private KeyboardRelativeLayout keyboardLayout;
	private LinearLayout footLayout;
	private View foggyView;
	private FrameLayout failedView;
	private View rootView;
	private Handler handler;
	/**
	 * Shared between worker threads and the Handler: loadReplies stores errno and errstr here, and
	 * the Handler reads isRight() and getErrstr() from it.
	 */
	private Mresult result = new Mresult();
	private String forumName = "";
	/**
	 * Set by the keyboard listener; while true, dispatchTouchEvent hides the keyboard on presses
	 * outside footLayout.
	 */
	private boolean keyboardShown = false;
	/**
	 * Lets onStart skip the reply-count refresh on the activity's first start.
	 */
	private boolean firstStart = true;
	/**
	 * Whether the user may post. It starts from the isJoin extra and becomes true after a
	 * successful join (arg1 1001).
	 */
	private boolean isJoin = false;
	private FaceRelativeLayout faceLayout;
	private LayoutInflater inflater;
	/**
	 * Number of the last page requested; 0 means none, so the next request asks for page 1.
	 */
	private int pageIndex = 0;
	/**
	 * maxPage comes from data.max_page of the latest page; postCount is the header's reply count
	 * and is incremented for each local post.
	 */
	private int maxPage = 0, postCount = 0;
	/**
	 * Read from the ismanage and classic fields of each page and copied into locally posted rows.
	 */
	private int isManage = 0, isClassic = 0;
	private String userStars;
	private Map<String, Object> lastReply;
	private Intent intent;
	/**
	 * A non-empty value selects the special-topic API calls and adapter constructor; null or ""
	 * selects thread mode.
	 */
	private String type;
	protected LoadingDialog loader = null;
	/**
	 * Assigned by addSubjectHeader; the post path updates it only when it is non-null.
	 */
	private TextView replyCountView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		rootView = inflater.inflate(R.layout.activity_comments_list, null);
		setContentView(rootView);
		initTitleBar();
		this.intent = getIntent();
		this.type = this.intent.getStringExtra("type");
		this.stopicId = this.intent.getIntExtra("stopicid", -1);
		// 获取版块名
		this.forumName = this.intent.getStringExtra("forumName");
		this.setMenuTitle(forumName);
		// type and stopicId must be set before this call, because initViews ends by calling
		// loadReplies, whose worker thread reads them.
		initViews();

	}

	/**
	 * 初始化view
	 */
	@SuppressLint("CutPasteId")
	private void initViews() {
		loadAccount();
		foggyView = findViewById(R.id.bt_user_speak_foggy);
		sendButton = (Button) findViewById(R.id.bt_user_speak_send);
		failedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
		inputEditText = (EditText) findViewById(R.id.et_user_speak_content);
		listView = (PullableListView) findViewById(R.id.lv_user_speak_list);
		footLayout = (LinearLayout) findViewById(R.id.ll_user_speak_foot);
		keyboardLayout = (KeyboardRelativeLayout) findViewById(R.id.kl_user_speak);
		faceLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
		// The face panel writes into the same EditText. Registering this activity as its
		// JoinForumListener routes onJoinForum here.
		faceLayout.setEditText(inputEditText);
		faceLayout.setJoinForum(this);
		keyboardLayout
				.setOnkbdStateListenerRelative(new KeyboardRelativeLayout.KeyboardStateListener() {
					@Override
					public void onKeyboardStateChanged(int state) {
						// -3 键盘弹出，-2 键盘隐藏
						switch (state) {
						case -3:
							keyboardShown = true;
							break;
						case -2:
							keyboardShown = false;
							break;
						}
					}
				});

		listView.setOnLoadListener(this);
		// 输入内容触发监听器
		inputEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@SuppressWarnings("static-access")
			@Override
			public void afterTextChanged(Editable s) {
				// Whitespace-only input counts as empty: "  " trims to "", which shows the foggy
				// overlay and the foggytext color on the send button.
				if (inputEditText.getText().toString().trim().equals("")) {
					foggyView.setVisibility(View.VISIBLE);
					sendButton.setTextColor(getResources().getColor(
							R.color.foggytext));
				} else {
					sendButton.setTextColor(getResources().getColor(
							R.color.white));
					foggyView.setVisibility(View.GONE);
				}
			}
		});

		// 获取传过来的信息
		if (intent != null) {
			fid = intent.getIntExtra("fid", -1);
			threadId = intent.getIntExtra("tid", -1);
			isJoin = intent.getBooleanExtra("isJoin", false);
			threadUid = intent.getIntExtra("threaduid", -1);
			userStars = intent.getStringExtra("ustars");
		}
		// Tells the face panel whether editing is allowed; it is updated again after a join.
		faceLayout.setIsEditor(isJoin);
		// 处理UI操作的Handler，能够处理一些异步消息
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				obtainMessage();
				// Every message closes the default loading dialog opened by loadReplies.
				dismissLoadingDialog();
				if (msg.what == 1) {// 点评网络加载
					// Restores the views hidden by showErrorView once a retry succeeds.
					if (!faceLayout.isShown()) {
						faceLayout.setVisibility(View.VISIBLE);
					}
					if (!listView.isShown()) {
						listView.setVisibility(View.VISIBLE);
					}
					// arg1 1 is a page of replies from loadReplies, and msg.obj is the response's
					// data object.
					if (msg.arg1 == 1) {// 不为空刷新或加载更多评论
						try {
							// Footer state: a max_page of 0 calls showLoadError, any other value
							// calls showLoading; maxPage was set by the worker before sending.
							if (maxPage == 0)
								listView.showLoadError();
							else
								listView.showLoading();
						} catch (Exception e1) {
							e1.printStackTrace();
						}

						JSONObject jsonObject = (JSONObject) msg.obj;
						dismissLoading();
						try {
							// These values are refreshed from every page and later copied into
							// locally posted rows.
							isManage = Integer.parseInt(jsonObject.get(
									"ismanage").toString());
							isClassic = Integer.parseInt(jsonObject.get(
									"classic").toString());
							userStars = jsonObject.get("login_ustars")
									.toString();
							// Also resets postCount from the server's posts value before the list
							// is touched.
							addSubjectHeader(jsonObject);
							// result still holds the errno that loadReplies stored before sending
							// this message.
							if (result.isRight()) {
								JSONArray replylistArray = jsonObject
										.getJSONArray("replylist");
								// A literal "[]" replylist replaces replyList and the adapter with
								// empty ones. The null check below then takes the append branch,
								// which has nothing to add.
								if (jsonObject.get("replylist").toString()
										.equals("[]")) {
									replyList = new ArrayList<Map<String, Object>>();
									// Topic mode builds the adapter with stopicId, while thread
									// mode passes threadId, threadUid and this Handler instead.
									if (type != null && !type.equals(""))
										replyAdapter = new ReplyListAdapter2(
												CommentsList.this, replyList,
												fid, stopicId, forumName);
									else
										replyAdapter = new ReplyListAdapter2(
												CommentsList.this, replyList,
												fid, threadId, threadUid,
												handler, null, forumName);
									replyAdapter.setExtraTag(account
											.getUsername());
									listView.setAdapter(replyAdapter);
									replyAdapter.setReplyAllowed(isJoin);
									replyAdapter.notifyDataSetChanged();
								}
								// Null only before the first non-empty page. That page builds the
								// adapter, and later pages are appended to the same list before
								// the adapter is notified.
								if (replyList == null) {
									Log.i(tag, "首次加载点评");
									AppLog.log(replylistArray
											.toString());
									if (replylistArray != null
											&& replylistArray.length() > 0) {
										replyList = JsonUtils
												.jsonArrayToList(
														CommentsList.this,
														replylistArray);
										if (type != null && !type.equals(""))
											replyAdapter = new ReplyListAdapter2(
													CommentsList.this,
													replyList, fid, stopicId,
													forumName);
										else
											replyAdapter = new ReplyListAdapter2(
													CommentsList.this,
													replyList, fid, threadId,
													threadUid, handler, null,
													forumName);
										replyAdapter.setExtraTag(account
												.getUsername());
										listView.setAdapter(replyAdapter);
										replyAdapter.setReplyAllowed(isJoin);
										replyAdapter.notifyDataSetChanged();
									}
								} else {
									Log.i(tag, "停止加载更多");
									if (replylistArray != null
											&& replylistArray.length() > 0) {
										List<Map<String, Object>> tempReplyList = JsonUtils
												.jsonArrayToList(
														CommentsList.this,
														replylistArray);
										// Later pages go to the end, after any rows posted locally
										// at index 0.
										replyList.addAll(tempReplyList);
										replyAdapter.notifyDataSetChanged();
									}
								}
							}
						} catch (JSONException e) {
							result.printError("JSONException:" + e.getMessage());
						}
					} else if (msg.arg1 == 2) {// 发表评论成功
						faceLayout.resetFaceButton();
						try {
							((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
									.hideSoftInputFromWindow(
											getCurrentFocus().getWindowToken(),
											InputMethodManager.HIDE_NOT_ALWAYS);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
						JSONObject jsonObject = (JSONObject) msg.obj;
						try {
							// Unlike arg1 1, the errno comes from this response, so result is
							// overwritten before the isRight check.
							result.setErrno(jsonObject.getInt("errno"));
							if (result.isRight()) {
								if (faceLayout != null)
									faceLayout.hideFacePanel();
								// Builds a row shaped like a server reply so the adapter can
								// render the post without a reload. Its replyid is taken from
								// data.replyid of the response.
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("avatar", account.getAvatar());
								map.put("username", account.getUsername());
								map.put(
										"dateline",
										new SimpleDateFormat(
												"yyyy-MM-dd HH:mm")
												.format(new Date()));
								map.put("replies", "0");
								// ustars and lauds are added here only in thread mode; the ustars
								// put further down runs in both modes.
								if (type == null || type.equals("")) {
									map.put("ustars", userStars);
									map.put("lauds", "0");
								}
								map.put("replyid", jsonObject.getJSONObject(
										"data").getString("replyid"));
								map.put("replys", "0");
								map.put("ismanage", isManage);
								map.put("classic", isClassic);
								map.put("ustars", userStars);
								// The text is read before inputEditText is cleared further down;
								// swapping those steps would store an empty message.
								map.put("message", inputEditText.getText()
										.toString());
								map.put("uid", account.getUid());
								if (replyList != null) {
									// Newest first: the local post goes to index 0, above the
									// loaded pages.
									replyList.add(0, map);
								} else {
									// First reply on an empty thread: no list exists yet, so the
									// list and adapter are created here the same way as for a
									// loaded page.
									replyList = new ArrayList<Map<String, Object>>();
									replyList.add(0, map);
									if (type != null && !type.equals(""))
										replyAdapter = new ReplyListAdapter2(
												CommentsList.this, replyList,
												fid, stopicId, forumName);
									else
										replyAdapter = new ReplyListAdapter2(
												CommentsList.this, replyList, fid,
												threadId, threadUid, handler, null,
												forumName);
									replyAdapter.setExtraTag(account
											.getUsername());
									listView.setAdapter(replyAdapter);
								}
								// postCount came from the header's posts value; for example, 12
								// becomes 13 and the header reads "13条回应".
								postCount++;
								if (replyCountView != null) {
									replyCountView.setText(postCount + "条回应");
								}
								replyAdapter.notifyDataSetChanged();
								inputEditText.setText("");
								// Records the change under fixed appPrefs keys: a flag, the thread
								// id, the new count and the new row as JSON.
								appPrefs.edit()
										.putBoolean("CommentsList_change", true)
										.putInt("CommentsList_change_tid",
												threadId)
										.putInt("CommentsListCount", postCount)
										.putString(
												"CommentsListChangeContent",
												JsonUtils.mapToJsonObject(
														CommentsList.this, map)
														.toString()).apply();
								// Scrolls to the top, where the new row was inserted.
								listView.smoothScrollToPosition(0);
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						// Re-enables the send button, which was disabled before its thread
						// started; this runs whatever errno came back.
						sendButton.setClickable(true);
					} else if (msg.arg1 == 6) {
						// arg1 6 carries errno and errstr. Success shows a short "操作成功" toast;
						// otherwise errstr is shown.
						final JSONObject jsonObject = (JSONObject) msg.obj;
						try {
							result.setErrno(jsonObject.getInt("errno"));
							if (result.isRight())
								RightToast.makeRightToast(CommentsList.this,
										"操作成功" , Toast.LENGTH_SHORT).show();
							else
								CustomDialogToast.makeCustomToast(
										CommentsList.this,
										jsonObject.getString("errstr"),
										0, Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							result.printError("APIException:" + e.getMessage());
						}
					} else if (msg.arg1 == 7) {// 赞 成功
						// Only errno 0 is logged. The count shown is lastReply's lauds plus one (a
						// value of "4" shows "5"), and any exception is swallowed.
						try {
							if (msg.obj != null) {
								if (((JSONObject) msg.obj).getInt("errno") == 0)
									Log.i("赞", "赞成功...");
								likeButton
										.setText(""
												+ (Integer
														.parseInt(lastReply
																.get("lauds")
																.toString()) + 1));
							} else
								CustomDialogToast.makeCustomToast(
										CommentsList.this,
										((JSONObject) msg.obj)
												.getString("errstr"),
										0, Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
						}
					} else if (msg.arg1 == 1001) {// 加入版块成功
						// arg1 1001 comes from the join flow that JoinDialogs started with this
						// Handler; arg2 1 marks a failed request.
						try {
							if (msg.arg2 == 1) {// 请求失败
								showNetworkError(CommentsList.this.getApplicationContext());
								return;
							}
							// Makes the input focusable again; it was made non-focusable at setup
							// so that taps reached the join check.
							inputEditText.setFocusable(true);
							inputEditText.setFocusableInTouchMode(true);
							inputEditText.requestFocus();
							final JSONObject jsonObject = (JSONObject) msg.obj;
							// Records the join in appPrefs under join_forum and join_forum_name.
							appPrefs.edit().putBoolean("join_forum", true)
									.putString("join_forum_name", forumName)
									.apply();
							isJoin = true;
							faceLayout.setIsEditor(isJoin);
							// Both the toast and the level dialog show data.credit and data.ustars
							// from the join response, next to the user's avatar.
							BigToast.makeRecommendToast(
									CommentsList.this,
									jsonObject.getJSONObject("data")
											.get("credit").toString(),
									jsonObject.getJSONObject("data")
											.get("ustars").toString(),
									account.getAvatar()).show();
							LevelToastDialog levelToastDialog = new LevelToastDialog(
									CommentsList.this, jsonObject.getJSONObject(
											"data").get("credit").toString(),
									jsonObject.getJSONObject("data").get(
											"ustars").toString(),
									account.getAvatar());
							levelToastDialog.show();
							// Lets the adapter offer replying now that the user has joined.
							replyAdapter.setReplyAllowed(true);
							replyAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else if (msg.arg1 == 3) {
						// arg1 3 means the server returned a non-zero errno. pageIndex 1 means the
						// first page failed, so the whole screen becomes the retry view; later
						// pages only flag the list's load failure.
						if (pageIndex <= 1) {
							showErrorView();// 请求错误
							showToast(result.getErrstr());
						} else {
							listView.setHaveNetState(false);// 请求错误
						}
					}
				} else if (msg.what == 2) {
					// what 2 means the request threw. It uses the same split on pageIndex, and the
					// list is flagged in both cases.
					if (pageIndex <= 1) {
						showErrorView();// 网络错误
						showNetworkError(CommentsList.this
								.getApplicationContext());
					}
					listView.setHaveNetState(false);
				}
			}
		};
		// Starts non-focusable so a tap fires the click listener instead of opening the keyboard.
		// The listener then either asks non-members to join or enables focus.
		inputEditText.clearFocus();
		inputEditText.setFocusable(false);
		inputEditText.setFocusableInTouchMode(false);
		inputEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isJoin) {
					toggleKeyboard(false);
					JoinDialogs.showJoinDialog(CommentsList.this, fid,
							forumName, "回应", handler);
				} else {
					inputEditText.setFocusable(true);
					inputEditText.setFocusableInTouchMode(true);
					inputEditText.requestFocus();// 设置获得焦点
					// The 100 ms delay lets the focus request take effect before showSoftInput is
					// called.
					inputEditText.postDelayed(new Runnable() {// 弹出输入法
								public void run() {
									InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									inputManager.showSoftInput(inputEditText,
											0);
								}
							}, 100);

				}
			}
		});
		// 点击发送
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same join gate as tapping the input.
				if (!isJoin) {
					toggleKeyboard(false);
					JoinDialogs.showJoinDialog(CommentsList.this, fid,
							forumName, "回应", handler);
				} else {
					if (inputEditText.getText().toString().trim().equals("")
							|| inputEditText.getText() == null) {
						CustomDialogToast.makeCustomToast(CommentsList.this,
								"内容不能为空!", 0, Toast.LENGTH_SHORT).show();
						return;
					}
					if (result.checkNetState(CommentsList.this)) {
						if (inputEditText.getText().toString() != null
								&& !inputEditText.getText().toString()
										.equals("")) {
							// Stays disabled until the Handler's arg1 2 branch or a failed call
							// re-enables it, which stops a double tap from posting twice.
							sendButton.setClickable(false);
							new Thread(new Runnable() {
								@Override
								public void run() {
									Message msg = Message.obtain(handler);
									try {
										// Thread mode posts through replyOne with a trailing 0;
										// topic mode uses addStopicReply with stopicId.
										if (type == null || type.equals(""))
											msg.obj = new ApiClient(
													CommentsList.this)
													.replyOne(
															fid,
															threadId,
															inputEditText
																	.getText()
																	.toString(),
															0);
										else
											msg.obj = new ApiClient(
													CommentsList.this)
													.addStopicReply(
															fid,
															stopicId,
															inputEditText
																	.getText()
																	.toString());
										msg.arg1 = 2;
										msg.what = 1;
										// Only sent when the API call returned; an exception sends
										// nothing.
										msg.sendToTarget();
									} catch (Exception e) {
										sendButton.setClickable(true);
										e.printStackTrace();
									}
								}
							}).start();
						} else
							inputEditText.setText("");
					} else
						CustomDialogToast.makeCustomToast(CommentsList.this,
								"网络不给力", 0, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// First page load; pageIndex goes from 0 to 1 there.
		loadReplies();
	}

	/**
	 * Builds a header from the page's subject and posts values, adds it to the list, and assigns
	 * replyCountView for the post path. Tapping the subject opens the thread's post detail in
	 * thread mode and does nothing in topic mode.
	 */
	private void addSubjectHeader(JSONObject jsonObject) throws JSONException {
		View headLayoutView = inflater.inflate(
				R.layout.activity_reply_list_loadmore_item, null);
		TextView subjectTextView = (TextView) headLayoutView
				.findViewById(R.id.tv_comments_list_head_view);
		replyCountView = (TextView) headLayoutView
				.findViewById(R.id.tv_comments_list_num);
		this.setMenuTitle(forumName);

		subjectTextView.setText("专题 : " + jsonObject.getString("subject"));
		postCount = jsonObject.getInt("posts");
		replyCountView.setText(postCount + "条回应");
		subjectTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (type == null || type.equals(""))
					ActivityNavigator.openPostDetail(CommentsList.this, fid,
							threadId, false);

			}
		});
		listView.addHeaderView(headLayoutView);
	}

	/**
	 * Callback from the face panel; it offers the same join dialog as the input and the send
	 * button.
	 */
	@Override
	public void onJoinForum() {
		JoinDialogs
				.showJoinDialog(CommentsList.this, fid, forumName, "回应", handler);
	}

	/**
	 * 加载点评内容
	 */
	public void loadReplies() {
		// Pre-increment, so the first call asks for page 1. The value is captured in a local
		// because the worker thread uses it after pageIndex may have changed.
		int pageMax = ++pageIndex;
		// When offline, the page number stays advanced; showErrorView's retry resets pageIndex to
		// 0 before calling again.
		if (!result.checkNetStateShowToast(this)) {
			showErrorView();
			listView.setHaveNetState(false);
			return;
		}
		listView.setHaveNetState(true);
		// 必要情况下弹出等待框
		if (replyAdapter == null) {
			showDefaultLoadingDialog();
		}
		new Thread() {
			public void run() {
				Message msg = Message.obtain(handler);
				JSONObject mResults;
				try {
					if (type == null || type.equals(""))
						mResults = new ApiClient(CommentsList.this)
								.getReplyOneList(fid, threadId, pageMax,
										loggedIn);
					else
						mResults = new ApiClient(CommentsList.this)
								.getStopicReplyList(fid, stopicId, pageMax,
										loggedIn);
					// The error is stored in result even on success, so the arg1 3 branch can show
					// errstr.
					result.setError(mResults.getInt("errno"),
							mResults.getString("errstr"));
					if (mResults.getInt("errno") == 0) {

						result.setErrno(mResults.getInt("errno"));
						JSONObject data = mResults.getJSONObject("data");
						// Set on the worker thread before the message is sent, so the Handler sees
						// the new max_page.
						maxPage = data.getInt("max_page");

						msg.obj = data;
						msg.what = 1;
						msg.arg1 = 1;
						// Cached under "getComment" or "getStopicComment" followed by fid and
						// threadId joined as text (fid 12 with threadId 345 gives
						// "getComment12345"). Both modes use the same lifetime value 2592000.
						if (type == null || type.equals(""))
							appState.put("getComment" + fid + threadId, data,
									2592000);// 写入缓存
						else
							appState.put("getStopicComment" + fid + threadId,
									data, 2592000);// 写入缓存
					} else
						msg.arg1 = 3;
				} catch (Exception e) {
					// Any exception, including a missing JSON field, becomes a what 2 network
					// error.
					msg.what = 2;
					e.printStackTrace();
				} finally {
					// 网络异常时保持 what 为 2
					if (msg.what != 2)
						msg.what = 1;
					// Sent from finally, so every request produces exactly one message and the
					// loading dialog is always dismissed.
					msg.sendToTarget();
				}
			}
		}.start();
	}

	/**
	 * Loads the next page for pull-to-load. It advances pageIndex in the background and, if the
	 * request fails, steps it back so the next pull asks for the same page. For example, at
	 * pageIndex 2 a failed load requests 3 and leaves pageIndex at 2.
	 */
	private class ReplyLoadTask extends AsyncTask<Void, Integer, JSONObject> {
		/**
		 * When true, a successful result is ignored; onLoad always passes false.
		 */
		private boolean skipAppend;

		public ReplyLoadTask(boolean skipAppend) {
			this.skipAppend = skipAppend;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Stays null if the API call throws, which updateView treats as a failure.
			JSONObject jsonObject = null;
			try {
				if (type == null || type.equals(""))
					jsonObject = new ApiClient(CommentsList.this)
							.getReplyOneList(fid, threadId, ++pageIndex,
									loggedIn);
				else
					jsonObject = new ApiClient(CommentsList.this)
							.getStopicReplyList(fid, stopicId, ++pageIndex,
									loggedIn);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Runs on the UI thread, so replyList and the adapter are changed there.
			updateView(result);
		}

		/**
		 * 更新Adapter
		 * 
		 * @param resultToUpdate
		 */
		protected void updateView(JSONObject resultToUpdate) {
			if (resultToUpdate != null) {
				if (!skipAppend) {
					try {
						// The data object is read directly; if it is missing, the JSONException is
						// caught and only the notify and footer steps run.
						JSONObject data = resultToUpdate.getJSONObject("data");
						maxPage = data.getInt("max_page");
						JSONArray replylistArray;
						replylistArray = data.getJSONArray("replylist");
						if (replylistArray != null && replylistArray.length() > 0) {
							List<Map<String, Object>> replylistTemp = JsonUtils
									.jsonArrayToList(CommentsList.this,
											replylistArray);
							replyList.addAll(replylistTemp);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					replyAdapter.notifyDataSetChanged();
					// Same footer rule as the Handler: a max_page of 0 shows the load error, any
					// other value shows the loading state.
					if (maxPage == 0)
						listView.showLoadError();
					else
						listView.showLoading();
				}
			} else {
				// Undoes the increment made in doInBackground.
				pageIndex--;
				listView.setHaveNetState(false);
			}
		}
	}

	/**
	 * 开关输入法键盘
	 * 
	 * @param bln
	 */
	public void toggleKeyboard(boolean bln) {
		// true requests focus and toggles the soft input; false hides the soft input.
		if (bln) {
			inputEditText.requestFocus();
			// 开启
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			// 关闭
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
		}

		// Both opening and closing the keyboard also close the emoji face panel.
		if (faceLayout != null) {
			faceLayout.hideFacePanel();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean mBln = false;
		// While the keyboard is up, a press outside footLayout only hides the keyboard. The event
		// is not dispatched and false is returned, so the tap does not reach the views below.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && keyboardShown) {
			if (isTouchOutside(footLayout, ev)) {
				toggleKeyboard(false);
				keyboardShown = false;
			} else {
				mBln = super.dispatchTouchEvent(ev);
			}
		} else {
			mBln = super.dispatchTouchEvent(ev);
		}
		return mBln;
	}

	/**
	 * 判断点击是否在控件的外侧
	 * 
	 * @param view
	 * @param event
	 * @return 点击位置若在控件外侧则返回 true，反之返回 false （点击位置若在控件内则返回 false）
	 */
	public boolean isTouchOutside(View view, MotionEvent event) {
		// Only LinearLayout views are tested; anything else, including null, counts as inside
		// (false).
		boolean rs = false;
		if (view != null && view instanceof LinearLayout) {
			int[] leftTop = { 0, 0 };
			// 获取控件在窗口中的位置
			view.getLocationInWindow(leftTop);

			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + view.getHeight();
			int right = left + view.getWidth();

			// Both sides use window coordinates: getLocationInWindow for the view and the event's
			// X and Y as dispatched to the activity. Because the comparisons are strict, edges
			// count as outside; a view at top 1500 with height 120 has bottom 1620, so y 1600 is
			// inside and y 1620 is outside.
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击位置在控件内
				rs = false;
			} else {
				// 点击位置在控件外
				rs = true;
			}
		}
		return rs;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 非首次启动时，回复评论成功返回后局部刷新List
		if (!firstStart) {
			// When the ReplyTo_Comment_Success flag is true, the row whose replyid equals
			// ReplyToComment_replyid takes its replies count from replyCount, keeping its own
			// count if that key is absent.
			if (appPrefs.getBoolean("ReplyTo_Comment_Success", false)) {
				for (int i = 0; i < replyList.size(); i++) {
					if (Integer.parseInt(replyList.get(i).get("replyid")
							.toString()) == appPrefs.getInt(
							"ReplyToComment_replyid", 0)) {
						Map<String, Object> map = replyList.get(i);
						map.put("replies",
								appPrefs.getInt(
										"replyCount",
										Integer.parseInt(replyList.get(i)
												.get("replies").toString())));
						// Removing and re-adding at the same index keeps the row's position in the
						// list.
						replyList.remove(i);
						replyList.add(i, map);
						replyAdapter.notifyDataSetChanged();
					}
				}
				// Clears the flag so each change is applied once.
				appPrefs.edit().putBoolean("ReplyTo_Comment_Success", false)
						.apply();
			}
			if (inputEditText != null && inputEditText.hasFocus()) {
				faceLayout.hideFacePanel();
			}
		}
		firstStart = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any join dialogs and the loader before the activity goes away.
		JoinDialogs.dismissAll();
		dismissLoading();
	}

	/**
	 * Nulls the field so later calls do nothing.
	 */
	public void dismissLoading() {
		if (loader != null) {
			loader.dismiss();
			loader = null;
		}
	}

	@Override
	public void onLoad() {
		// Offline pulls show the full retry view and flag the list without touching pageIndex.
		if (!result.checkNetStateShowToast(CommentsList.this)) {
			showErrorView();// 网络发生错误
			listView.setHaveNetState(false);
			return;
		}
		listView.setHaveNetState(true);
		new ReplyLoadTask(false).execute();
	}

	private void showErrorView() {
		// The failure layout is inflated only once; repeated errors just show it again.
		if (failedView.getChildCount() == 0) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.empty_view_failed_to_load, null);
			failedView.addView(view);
			failedView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Reset so that the retry's loadReplies requests page 1 again.
					pageIndex = 0;
					failedView.setVisibility(View.GONE);
					loadReplies();
				}
			});
		}
		failedView.setVisibility(View.VISIBLE);
		// Hides the input and the list; the Handler's arg1 1 branch shows them again.
		faceLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
	}
}
