/*
 * Shows a one-to-one private-message conversation and sends text or image messages in it. onCreate
 * reads the caller name and its item from the intent. initViews wires the input bar, the list, the
 * header spinner and messageHandler, then loadMessages fills the list from a cache and from the
 * network. Background threads post numbered codes to messageHandler, and Rx subscriptions report
 * to observers on the main thread; both paths edit the shared messages list, the adapter and
 * result. Successful loads and sends write a JSON summary from buildMessageArray to preferences,
 * and onDestroy can fold that summary into the cached conversation list.
 */
package com.zenvivik.android.activitys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bm.library.PhotoView;
import com.zenvivik.android.R;
import com.zenvivik.android.adapter.PrivateLetterAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ApiException;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.BitmapUtil;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.InputChecker;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.util.AppLog;
import com.zenvivik.android.emoji.FaceRelativeLayout;
import com.zenvivik.android.view.CustomDialogToast;
import com.zenvivik.android.view.KeyboardRelativeLayout;

import rx.Subscription;
import rx.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen with one user. `messages` is kept oldest first, so the newest entry is always last.
 * Sends, image status updates and the conversation preview all read or replace that last entry.
 */
public class PrivateLetterActivity extends BaseActivity {


	private Button sendButton = null;
	private EditText contentEdit = null;
	private ListView listView = null;

	private List<Map<String, Object>> messages = null;
	private PrivateLetterAdapter adapter = null;

	/**
	 * Caller name from the "from" extra. It picks the title and focus setup, whether ids come from
	 * "fromuid" or "uid", and whether onDestroy updates the cached list. fromItem is read only
	 * when this is not empty.
	 */
	private String fromActivity = null;

	/**
	 * Caller's row as a map. The keys read here are username, isspecial, pmid, fromuid, uid and
	 * avatar.
	 */
	private Map<String, Object> fromItem = null;

	/**
	 * Holds the errno and errstr of the last request and checks network state. Background threads
	 * and main-thread observers both write it, and toasts read errstr from it.
	 */
	private Mresult result = new Mresult();
	private final String tag = getClass().getSimpleName();

	private int position = -1;

	private Handler messageHandler;

	/**
	 * True while the header spinner runs for a history request started from onScroll. The next
	 * scroll callback after that clears it.
	 */
	private boolean loadingMore = false;
	private boolean isSpecial = false;
	/**
	 * onScroll acts only while this is false. Code 2 and every finished history request set it
	 * false, and loadHistory sets it true so a second request cannot start while one is in flight.
	 */
	private boolean canLoad = true;
	/**
	 * Pre-incremented before each getChats call, so the first request asks for page 1. A
	 * first-page failure with an empty list resets it to 0 so a retry asks for page 1 again.
	 */
	private int requestPage = 0;
	/**
	 * Copied from the server's "max_page". It stays 0 until a response carries it, and code 4 uses
	 * that to tell whether any page ever arrived.
	 */
	private int maxPage = 0;

	/**
	 * Conversation id sent to getChats. It is 0 for a conversation not opened from
	 * MessagePrivateActivity, and send, resend and upload responses overwrite it.
	 */
	private int pmid = 0;

	private int targetUid = 0;

	private ImageView topProgress;
	private View headerView;

	private FaceRelativeLayout faceLayout;
	private ImageButton picButton;

	/**
	 * Bitmap decoded by compressImage. Both upload outcomes set it to null, and onDestroy recycles
	 * it if it is still set.
	 */
	private Bitmap pickedBitmap;

	private KeyboardRelativeLayout rootLayout;
	/**
	 * heightDifference from the previous layout pass. On Lollipop and later, the listener compares
	 * against it before changing keyboardShown.
	 */
	private int lastKeyboardHeight = 0;
	private boolean keyboardShown;
	private int statusBarHeight;
	/**
	 * First positive keyboard height seen, with the status bar subtracted. It is computed once and
	 * never reset.
	 */
	private int keyboardHeight;

	/**
	 * Holds at most one summary map. buildMessageArray reuses it on later calls, so its size stays
	 * 1 once it is created.
	 */
	private List<Map<String, Object>> pendingMessages;
	/**
	 * Size of the last full page plus local sends and image sends. A polled list (code 3) adds a
	 * row only when it is longer than this.
	 */
	private int messageCount;

	private LinearLayout footLayout;

	private View foggyView;

	private FrameLayout emptyViewContainer;

	private PhotoView matrixView;
	private RelativeLayout matrixLayout;

	/**
	 * Only the most recent Rx subscription is kept, so onDestroy unsubscribes just that one.
	 */
	private Subscription loadSubscription;

	protected LoadingDialog loader = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_letter);
		// An empty "from" means no fromItem is read, yet initViews later reads fromItem for the
		// ids.
		fromActivity = getIntent().getStringExtra("from");
		if (!fromActivity.equals("")) {
			fromItem = (Map<String, Object>) getIntent().getSerializableExtra(
					"fromItem");
		}
		initTitleBar();
		initViews();
	}

	/**
	 * Clears focus from the input first, then shows the full-screen viewer and loads the image
	 * into it.
	 */
	public void showMatrixImage(String image) {
		contentEdit.clearFocus();
		matrixLayout.setVisibility(View.VISIBLE);
		ImageLoader2.loadImage(image, matrixView, getApplicationContext());
	}

	@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
	private void initViews() {
		rootLayout = (KeyboardRelativeLayout) findViewById(R.id.ll_root);

		// Layout passes compare against this height to decide whether the visible area has shrunk
		// by more than the status bar.
		statusBarHeight = getStatusBarHeight(getApplicationContext());

		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				layoutListener);

		foggyView = findViewById(R.id.bt_user_speak_foggy);

		footLayout = (LinearLayout) findViewById(R.id.ll_user_speak_foot);

		faceLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
		faceLayout.setIsEditor(true);
		contentEdit = (EditText) findViewById(R.id.et_user_speak_content);

		// The edit box and footer start unfocusable and the empty-view container takes focus, so
		// the keyboard does not open on entry. The caller branches below turn focus back on where
		// the screen should open ready to type.
		contentEdit.setFocusable(false);
		contentEdit.setFocusableInTouchMode(false);
		contentEdit.clearFocus();

		footLayout.setFocusable(false);
		footLayout.setFocusableInTouchMode(false);
		footLayout.clearFocus();

		emptyViewContainer = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
		emptyViewContainer.setFocusable(true);
		emptyViewContainer.setFocusableInTouchMode(true);
		emptyViewContainer.requestFocus();

		sendButton = (Button) findViewById(R.id.bt_user_speak_send);
		listView = (ListView) findViewById(R.id.lv_private_letter_list);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		faceLayout.setListView(listView);
		// Returns false so the list still scrolls and handles item clicks after the keyboard is
		// hidden.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (keyboardShown) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); // 如果已经软键盘已显示，点击ListView关闭键盘
						if (imm != null) {
							imm.hideSoftInputFromWindow(contentEdit
									.getWindowToken(), 0);
						}
					}
				}
				return false;
			}
		});

		picButton = (ImageButton) findViewById(R.id.btn_pic);

		// MessagePrivateActivity leaves the input unfocusable until it is tapped.
		// HisPersonalCenterActivity and any other non-empty caller make it focusable at once and
		// open the keyboard. HisPersonalCenterActivity never reads "isspecial", so isSpecial stays
		// false for it.
		if (fromActivity.equals("MessagePrivateActivity")) {
			setMenuTitle(fromItem.get("username").toString());
			isSpecial = fromItem.get("isspecial").toString().equals("1");

			position = getIntent().getIntExtra("position", -1);

			contentEdit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					contentEdit.setFocusable(true);
					contentEdit.setFocusableInTouchMode(true);
				}
			});
		} else if (fromActivity.equals("HisPersonalCenterActivity")) {
			if (fromItem.containsKey("username"))
				setMenuTitle(fromItem.get("username").toString());
			contentEdit.setFocusable(true);
			contentEdit.setFocusableInTouchMode(true);
			toggleKeyboard(true);
		} else if (!fromActivity.equals("")) {
			setMenuTitle(fromItem.get("username").toString());
			isSpecial = fromItem.get("isspecial").toString().equals("1");
			contentEdit.setFocusable(true);
			contentEdit.setFocusableInTouchMode(true);
			toggleKeyboard(true);
		}

		// matrixLayout and matrixView are looked up only for special conversations and stay null
		// otherwise. onKeyDown checks matrixLayout for null before using it.
		if (isSpecial) {
			picButton.setVisibility(View.VISIBLE);
			matrixLayout = (RelativeLayout) findViewById(R.id.rl_matrix);
			matrixView = (PhotoView) findViewById(R.id.iv_matrix);
			matrixView.enable();
			matrixView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					matrixLayout.setVisibility(View.GONE);
				}
			});
		}
		picButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openImagePicker();
			}
		});

		contentEdit.addTextChangedListener(new TextWatcher() {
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
				// Text is trimmed first, so whitespace-only input counts as empty. Empty input
				// shows the foggy overlay and dims the send label.
				if (!contentEdit.getText().toString().trim().equals("")) {
					foggyView.setVisibility(View.GONE);
					sendButton.setTextColor(getResources().getColor(
							R.color.white));
				} else {
					foggyView.setVisibility(View.VISIBLE);
					sendButton.setTextColor(getResources().getColor(
							R.color.foggybg));
				}

			}
		});

		// The header holds the rotating spinner shown while older pages load. onScroll or a
		// first-page failure may remove it, and then headerView is set to null.
		headerView = LayoutInflater.from(this).inflate(
				R.layout.activity_private_letter_head, null);
		topProgress = (ImageView) headerView
				.findViewById(R.id.iv_top_progress);
		ImageLoader2.loadImage(R.drawable.private_letter_jzt, topProgress,
				getApplicationContext());
		listView.addHeaderView(headerView);

		messages = new ArrayList<Map<String, Object>>();
		adapter = new PrivateLetterAdapter(this, messages, isSpecial);
		listView.setAdapter(adapter);
		// messages is still empty at this point, so this selects position -1.
		listView.setSelection(messages.size() - 1);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Nothing happens until the first page arrives. With maxPage 1, reaching row 0
				// (the header) starts loadHistory and the spinner. Because canLoad becomes true,
				// further scrolls are ignored until the request finishes, and the next scroll then
				// stops the spinner. Any other maxPage value removes the header for good, so no
				// history is requested after that.
				if (!canLoad) {
					if (maxPage == 1) {
						if (!loadingMore && firstVisibleItem == 0) {
							loadingMore = true;
							topProgress.setVisibility(View.VISIBLE);
							topProgress.startAnimation(createRotateAnimation());
							loadHistory();
						} else if (loadingMore) {
							loadingMore = false;
							topProgress.clearAnimation();
						}
					} else {
						if (listView.getHeaderViewsCount() > 0) {
							listView.removeHeaderView(headerView);
							headerView = null;
						}
					}
				}
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Input rejected by InputChecker is cleared without being sent. Empty input only
				// shows a toast.
				String text = contentEdit.getText().toString().trim();
				if (text.equals("")) {
					CustomDialogToast.makeBlackToast(
							PrivateLetterActivity.this, "内容不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (InputChecker.isAllowed(text)) {
					sendText(text);
				} else {
					contentEdit.setText("");
				}
			}
		});

		// Message codes: 1 is the reply to sendText for one sent entry. 2 is a full page that
		// replaces the list (from cache or network). 3 is a polled list. 4 means the first page
		// request failed.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					// msg.obj is the exact map that sendText appended. If a later code 2 replaced
					// the list, indexOf finds nothing and the reply is ignored.
					int index = messages.indexOf(msg.obj);
					if (index < 0) {
						return;
					}
					// arg1 carries errno, and 0 means the server accepted the message.
					if (msg.arg1 == 0) {
						// Status strings: "0" pending, "1" sent, "2" failed. The status goes on
						// the entry that sendText appended for this reply.
						setMessageStatus("1", index, false);
						try {
							// The summary is built from whatever entry is last in the list, which
							// can differ from the entry at index.
							appPrefs
									.edit()
									.putString(
											"private_letter_array",
											buildMessageArray(messages.get(messages.size() - 1).get("message").toString()))
							.putBoolean("private_letter_from_contact", true)
									.apply();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (fromActivity.equals("ContactListActivity")) {
						}
					} else {
						setMessageStatus("2", index, false);
						CustomDialogToast.makeCustomToast(
								PrivateLetterActivity.this,
								msg.getData().getString("errstr"),
								0, Toast.LENGTH_SHORT).show();
					}
				} else if (msg.what == 2) {
					if (msg.obj == null) {
						AppLog.log(PrivateLetterActivity.this.tag, "数据null");
					} else {
						// A page arrives newest first. It is reversed so the list runs oldest
						// first, and it replaces whatever the list held, including a cached page
						// or local sends. messageCount is reset to the page size.
						List<Map<String, Object>> result = (List<Map<String, Object>>) msg.obj;
						messageCount = result.size();
						if (messages != null && messages.size() > 0) {
							messages.clear();
						}
						Collections.reverse(result);
						messages.addAll(result);
						adapter.notifyDataSetChanged();
						listView.setSelection(130);
						try {
							// The summary text depends on the newest entry's type: "1" (the same
							// type sendImage uses), "2" and "3" each store a fixed string, and any
							// other type stores the message text.
							if (messages.get(messages.size() - 1).get("type")
									.toString().equals("1")) {
								appPrefs.edit().putString("private_letter_array", buildMessageArray("图片")).putBoolean("private_letter_from_contact", true).apply();
							} else if (messages.get(messages.size() - 1).get(
									"type").toString().equals("2")) {
								appPrefs.edit().putString("private_letter_array", buildMessageArray("文章已通过审核")).putBoolean("private_letter_from_contact", true).apply();
							} else if (messages.get(messages.size() - 1).get(
									"type").toString().equals("3")) {
								appPrefs.edit().putString("private_letter_array", buildMessageArray("文章未通过审核")).putBoolean("private_letter_from_contact", true).apply();
							} else {
								appPrefs
										.edit()
										.putString(
												"private_letter_array",
												buildMessageArray(messages.get(messages.size() - 1).get("message").toString()))
								.putBoolean("private_letter_from_contact", true)
										.apply();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Setting canLoad to false lets onScroll start history requests from now
						// on.
						canLoad = false;
					}
				} else if (msg.what == 3) {
					if (msg.obj == null) {
						AppLog.log(PrivateLetterActivity.this.tag, "数据null");
					} else {
						List<Map<String, Object>> result = (List<Map<String, Object>>) msg.obj;
						// Only the last row of the polled list is copied, and only four fields:
						// dateline, message, avatar and direction. Example: messageCount 12 and a
						// polled list of 13 appends row 13 only; a list of 14 still appends only
						// the last row.
						if (result.size() > messageCount) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put(
									"dateline",
									result.get(result.size() - 1)
											.get("dateline").toString());
							map.put(
									"message",
									result.get(result.size() - 1)
											.get("message").toString());
							map.put(
									"avatar",
									result.get(result.size() - 1)
											.get("avatar").toString());
							map.put(
									"direction",
									Integer.parseInt(result.get(
											result.size() - 1).get("direction")
											.toString()));
							messages.add(map);
							adapter.notifyDataSetChanged();
							listView.setSelection(130);
						}
					}
				} else if (msg.what == 4) {
					// If maxPage is still 0, no page ever loaded, so the loading header is
					// dropped, and with nothing shown the retry view appears.
					if (maxPage == 0) {
						if (headerView != null
								&& listView.getHeaderViewsCount() > 0) {
							listView.removeHeaderView(headerView);
							headerView = null;
						}
						if (messages.isEmpty()) {
							// Resetting the page counter makes the retry from the empty view ask
							// for page 1 again.
							requestPage = 0;
							showEmptyView();
						}
					}
				}
			}
		};

		// Conversations from MessagePrivateActivity use its pmid and "fromuid". All others start
		// with pmid 0 and the partner's "uid". These same values are used for the cache key and
		// for every later page request.
		if (fromActivity.equals("MessagePrivateActivity")) {
			pmid = Integer.parseInt(fromItem.get("pmid").toString());
			targetUid = Integer.parseInt(fromItem.get("fromuid").toString());
		} else {
			pmid = 0;
			targetUid = Integer.parseInt(fromItem.get("uid").toString());
		}
		loadMessages(pmid, targetUid);
	}

	/**
	 * Builds a one-element JSON array that summarises the conversation, with the given text and
	 * the newest entry's times. messages must not be empty, because both branches read its last
	 * entry.
	 */
	private String buildMessageArray(String message) {
		// When a summary already exists it is taken out, updated with the new text and times, and
		// put back. The list therefore still holds exactly one map.
		if ((pendingMessages != null) && (pendingMessages.size() != 0)) {
			Map map = (Map) pendingMessages.get(0);
			pendingMessages.clear();
			map.put("message", message);
			map.put(
					"dateline",
					messages.get(messages.size() - 1).get("dateline")
							.toString());
			map.put(
					"dateline_org",
					messages.get(messages.size() - 1).get("dateline_org")
							.toString());
			pendingMessages.add(map);
		} else {
			pendingMessages = new ArrayList();
			Map pendingMessage = new HashMap();
			// uid and fromuid both hold targetUid. isnew is 0, and the name and avatar come from
			// the caller's item.
			pendingMessage.put("uid", Integer.valueOf(this.targetUid));
			pendingMessage.put("fromuid", Integer.valueOf(this.targetUid));
			pendingMessage.put("isspecial", Integer.valueOf(this.isSpecial ? 1 : 0));
			pendingMessage.put("pmid", Integer.valueOf(this.pmid));
			pendingMessage.put("isnew", Integer.valueOf(0));
			pendingMessage.put(
					"dateline_org",
					this.messages.get(this.messages.size() - 1)
							.get("dateline_org").toString());
			pendingMessage
					.put("dateline",
							this.messages.get(this.messages.size() - 1)
									.get("dateline").toString());
			pendingMessage.put("message", message);
			pendingMessage.put("username", this.fromItem.get("username")
					.toString());
			pendingMessage.put("avatar", this.fromItem.get("avatar").toString());
			this.pendingMessages.add(pendingMessage);
		}
		return JsonUtils.listToJsonArray(getApplicationContext(),
				pendingMessages).toString();
	}

	/**
	 * Sets the status at index and stores the updated map back at that position, so the list
	 * keeps its size and order. With isResend, the time is
	 * reset to now ("HH:mm:ss" plus epoch seconds).
	 */
	public void setMessageStatus(String status, int index, boolean isResend) {
		Map messageHash = this.messages.get(index);
		messageHash.put("issuccess", status);
		if (isResend) {
			SimpleDateFormat timeFormat = new SimpleDateFormat(
					"HH:mm:ss");
			messageHash.put("dateline", timeFormat.format(new Date()));
			messageHash.put("dateline_org",
					Long.valueOf(System.currentTimeMillis() / 1000L));
		}
		this.messages.set(index, messageHash);
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Disabled transcript mode stops the list from jumping to the bottom while older entries are inserted
	 * at the top. Normal mode is restored after the insert. Setting canLoad here keeps onScroll from
	 * starting a second request.
	 */
	public void loadHistory() {
		// The class comment describes why transcript mode is disabled here.
		this.listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
		this.canLoad = true;
		this.loadSubscription =

				rx.Observable
						.fromCallable(
								new Callable<JSONObject>() {
									public JSONObject fetchPage()
											throws ApiException, JSONException {
										// The page counter is incremented on the io thread.
										// maxPage is stored before errno is checked, so a rejected
										// page still updates it.
										JSONObject result = new ApiClient(
												PrivateLetterActivity.this)
												.getChats(
														PrivateLetterActivity.this.pmid,
														PrivateLetterActivity.this.targetUid,
														++PrivateLetterActivity.this.requestPage);
										PrivateLetterActivity.this.result
												.setError(result.getInt("errno"), result.getString("errstr"));
										PrivateLetterActivity.this.maxPage = result
												.getInt("max_page");
										if (!PrivateLetterActivity.this.result
												.isRight()) {
											// Returning null sends a null to onNext, which shows
											// errstr and scrolls instead of inserting rows.
											return null;
										}
										return result;
									}

									@Override
									public JSONObject call()
											throws ApiException, JSONException {
										return fetchPage();
									}
								}).subscribeOn(Schedulers.io())
						.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
						.subscribe(new rx.Observer<JSONObject>() {
							public void onCompleted() {
							}

							public void onError(Throwable error) {
								showToast(result.getErrstr());
								canLoad = false;
								// The list scrolls by 43 dp over one second. canLoad is already
								// false here, so the next scroll can try again.
								listView.smoothScrollBy(
										ActivityNavigator.dpToPx(
												getApplicationContext(), 43f),
										1000);
							}

							public void onNext(JSONObject result) {
								try {
									if (result != null) {
										List<Map<String, Object>> list = JsonUtils
												.jsonArrayToList(
														getApplicationContext(),
														result.getJSONArray("data"));
										// The page is reversed to oldest first and inserted at the
										// front. Positions count the header as row 0, so
										// list.size() selects the last inserted row, just above
										// the rows already shown. Example: 20 rows loaded puts
										// them at positions 1 to 20 and selects row 20.
										Collections.reverse(list);
										messages.addAll(0, list);
										adapter.notifyDataSetChanged();
										listView.setSelection(list.size());
										listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
									} else {
										showToast(PrivateLetterActivity.this.result.getErrstr());
										listView.smoothScrollBy(
												ActivityNavigator.dpToPx(
														getApplicationContext(),
														43f), 1000);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								canLoad = false;
							}

						});
	}

	private void sendText(String text) {
		if (!result.checkNetState(this)) {
			showNetworkError(getApplicationContext());
		} else {
			// Text starting with "http" skips both length checks.
			if (!text.trim().startsWith("http")) {
				// Minimum check: any text containing the image tag counts as 4 characters, so it
				// always passes. Maximum check: the tags are stripped first, so
				// "[IMG]img:x[/IMG]hi" counts as 3.
				if (measureText(text, 4) < 4) {
					CustomDialogToast.makeCustomToast(
							getApplicationContext(),
							"私信内容不能少于" + 4 + "个字",
							0, Toast.LENGTH_SHORT).show();
					return;
				} else if (measureText(text, 100) > 100) {
					CustomDialogToast.makeCustomToast(
							getApplicationContext(),
							"私信内容不能多于" + 100 + "个字",
							0, Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// The row is shown right away with issuccess 0 (pending). The same map object goes
			// into msg.obj so the handler can find it again.
			final Map<String, Object> map = new HashMap<String, Object>();
			map.put("dateline",
					(new SimpleDateFormat("HH:mm:ss")).format(new Date()));
			map.put("dateline_org", Long.valueOf(System.currentTimeMillis() / 1000));
			map.put("message", text);
			map.put("avatar", account.getAvatar());
			map.put("direction", Integer.valueOf(1));
			map.put("issuccess", Integer.valueOf(0));
			messages.add(map);
			adapter.notifyDataSetChanged();
			listView.setSelection(messages.size() - 1);
			contentEdit.setText("");
			// Counting the local send stops a later polled list from re-adding this message as
			// new.
			messageCount += 1;
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message message = messageHandler.obtainMessage();
					message.what = 1;
					message.obj = map;
					int fromuid;
					int errno = -1;
					String errstr = "";
					try {
						JSONObject obj;
						if (fromActivity.equals("MessagePrivateActivity")) {
							fromuid = Integer.parseInt(fromItem.get("fromuid")
									.toString());
							obj = new ApiClient(PrivateLetterActivity.this)
									.sendPrivateMessage(fromuid, text);
						} else {
							fromuid = Integer.parseInt(fromItem.get("uid")
									.toString());
							obj = new ApiClient(PrivateLetterActivity.this)
									.sendPrivateMessage(fromuid, text);
						}
						// pmid is read before errno. A response without "data" throws here and is
						// reported as errno -1.
						pmid = obj.getJSONObject("data").getInt("pmid");
						errno = obj.getInt("errno");
						errstr = obj.getString("errstr");
						result.setError(errno, errstr);
					} catch (Exception e) {
						errno = -1;
						errstr = "";
						result.setError(-1, "");
						e.printStackTrace();
					} finally {
						message.arg1 = errno;
						message.getData().putString("errstr", errstr);
						message.sendToTarget();
					}
				}
			}).start();
		}
		return;
	}

	private int measureText(String content, int imageCount) {
		// The second argument picks the mode. 4 means the minimum-length check, 100 means the
		// maximum check with tags stripped, and any other value returns the plain length.
		if (imageCount == 4) {
			// a message with an image always passes the minimum length
			if (content.contains("[IMG]img:")) {
				return 4;
			}
		} else if (imageCount == 100) {
			return content.replace("[IMG]img:", "").replace("[/IMG]", "")
					.length();
		}

		return content.length();

	}

	public void resendMessage(final int index) {
		if (!result.checkNetState(this)) {
			showNetworkError(getApplicationContext());
		} else {
			// The row shows as pending while the request runs. messages.get(index) is read again
			// on the io thread, so index must still point at the same row.
			setMessageStatus("0", index, false);
			this.loadSubscription = rx.Observable
					.fromCallable(new Callable<JSONObject>() {
						public JSONObject resend() throws ApiException,
								JSONException {
							JSONObject result;
							if (fromActivity.equals("MessagePrivateActivity")) {
								int fromuid = Integer.parseInt(fromItem.get(
										"fromuid").toString());
								result = new ApiClient(
										PrivateLetterActivity.this)
										.sendPrivateMessage(fromuid, messages.get(index)
												.get("message").toString());
							} else {
								int uid = Integer.parseInt(fromItem.get("uid")
										.toString());
								result = new ApiClient(
										PrivateLetterActivity.this)
										.sendPrivateMessage(uid, messages.get(index)
												.get("message").toString());
							}
							// As in sendText, pmid is read before errno. A response without "data"
							// throws, reaches onError, and marks the row failed.
							pmid = result.getJSONObject("data").getInt("pmid");
							PrivateLetterActivity.this.result.setError(
									result.getInt("errno"),
									result.getString("errstr"));
							return result;
						}

						@Override
						public JSONObject call() throws ApiException,
								JSONException {
							return resend();
						}
					}).subscribeOn(Schedulers.io())
					.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
					.subscribe(new rx.Observer<JSONObject>() {
						public void onCompleted() {
						}

						public void onError(Throwable error) {
							result.setError(-1, "");
							setMessageStatus("2", index, false);
						}

						public void onNext(JSONObject result) {
							try {
								// A null or empty response, or a non-zero errno, marks the row
								// failed. On success the row's time is reset to now, and the
								// summary is rebuilt from the last entry.
								if ((result == null) || (result.length() <= 0)
										|| (result.getInt("errno") != 0)) {
									setMessageStatus("2", index, false);
								} else {
									setMessageStatus("1", index, true);
									if (index != -1) {
										appPrefs
												.edit()
												.putString(
														"private_letter_array",
														buildMessageArray(messages.get(messages.size() - 1).get("message").toString()))
										.putBoolean("private_letter_from_contact",
														true).apply();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	public void sendImage(Uri uri) {
		// The row gets type 1 and a JSONObject holding the Uri under both "img" and "coverimg". It
		// is appended as pending, and then the upload starts.
		Map<String, Object> imageMessage = new HashMap<String, Object>();
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		imageMessage.put("dateline",
				timeFormat.format(new Date()));
		imageMessage.put("dateline_org",
				Long.valueOf(System.currentTimeMillis() / 1000L));

		imageMessage.put("type", Integer.valueOf(1));
		imageMessage.put("avatar", this.account.getAvatar());
		imageMessage.put("direction", Integer.valueOf(1));
		imageMessage.put("issuccess", Integer.valueOf(0));
		try {
			JSONObject obj = new JSONObject();
			obj.put("img", uri);
			obj.put("coverimg", uri);
			imageMessage.put("message", obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.messages.add(imageMessage);
		this.adapter.notifyDataSetChanged();
		this.listView.setSelection(this.messages.size() - 1);
		this.contentEdit.setText("");
		this.messageCount += 1;
		uploadImage(uri);
	}

	public void uploadImage(final Uri uri) {
		// Both outcomes mark whatever row is last when the reply arrives, so this relies on the
		// image row still being last. pickedBitmap is cleared on success, on failure and on error.
		this.loadSubscription = rx.Observable
				.fromCallable(new Callable<JSONObject>() {
					public JSONObject upload() throws IOException {
						return new ApiClient(PrivateLetterActivity.this)
								.sendImagePm(PrivateLetterActivity.this.targetUid,
										PrivateLetterActivity.this
												.compressImage(uri));
					}

					@Override
					public JSONObject call() throws IOException {
						return upload();
					}
				}).subscribeOn(Schedulers.io())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new rx.Observer<JSONObject>() {
					public void onCompleted() {
					}

					public void onError(Throwable error) {
						result.setError(-1, "");
						setMessageStatus("2", messages.size() - 1, false);
						pickedBitmap = null;
					}

					public void onNext(JSONObject upload) {
						try {
							// The summary is written before pmid is read. A success response
							// without "data" throws after the row is already marked sent, so
							// pickedBitmap stays set.
							if ((upload != null) && (upload.getInt("errno") == 0)) {
								setMessageStatus("1", messages.size() - 1, false);
								appPrefs.edit().putString(
										"private_letter_array",
										buildMessageArray("图片"))
										.putBoolean("private_letter_from_contact",
												true).apply();
								pmid = upload.getJSONObject("data").getInt("pmid");
							} else {
								result.setError(-1, "");
								setMessageStatus("2", messages.size() - 1, false);
							}
							pickedBitmap = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	private String compressImage(Uri uri) throws IOException {
		// Decoding happens only when no bitmap is cached; otherwise the cached bitmap is encoded
		// again.
		if (pickedBitmap == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image size. A second stream is opened because the
			// first has been read through.
			options.inJustDecodeBounds = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			InputStream imageStream = this.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(imageStream, null, options);
			// The checks run in ascending order, so the last threshold passed wins. Example: 2500
			// by 1800 passes 1400 and 2100 but not 3000, so inSampleSize ends at 3.
			if ((options.outHeight > 1400) || (options.outWidth > 1400)) {
				options.inSampleSize = 2;
			}
			if ((options.outHeight > 2100) || (options.outWidth > 2100)) {
				options.inSampleSize = 3;
			}
			if ((options.outHeight > 3000) || (options.outWidth > 3000)) {
				options.inSampleSize = 4;
			}
			if ((options.outHeight > 5000) || (options.outWidth > 5000)) {
				options.inSampleSize = 8;
			}
			options.inJustDecodeBounds = false;
			InputStream imageStream2 = this.getContentResolver().openInputStream(uri);
			this.pickedBitmap = BitmapFactory.decodeStream(imageStream2, null, options);
			if (imageStream != null) {
				imageStream.close();
			}
			if (imageStream2 != null) {
				imageStream2.close();
			}
		}
		return BitmapUtil.encodeBase64(this.pickedBitmap);
	}

	/**
	 * Both branches use request code 2, which onActivityResult matches. The picker is GET_CONTENT
	 * before KitKat and OPEN_DOCUMENT from KitKat on.
	 */
	private void openImagePicker() {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				Intent intent = new Intent("android.intent.action.GET_CONTENT");
				intent.setType("image/*");
				startActivityForResult(intent, 2);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			} else {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction("android.intent.action.OPEN_DOCUMENT");
				startActivityForResult(intent, 2);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		} catch (Exception e) {
			CustomDialogToast.makeCustomToast(this, "未能成功打开本地文件",
					0, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result that carries data is sent; resultCode is not checked.
		if ((requestCode == 2) && (data != null)) {
			sendImage(data.getData());
		}
	}

	private void loadMessages(final int pmid, final int fromUid) {
		// The key joins the two numbers with no separator. Example: pmid 0 with uid 15 gives
		// "getPrivateMessage015".
		final JSONObject cachedResponse = this.appState.getJson("getPrivateMessage" + pmid + fromUid);
		// The cached page and the network page each post code 2, and each replaces the list.
		// Whichever arrives later is what stays on screen.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (cachedResponse == null)
					return;
				try {
					if (cachedResponse.getInt("errno") == 0) {
						Message msg = Message
								.obtain(messageHandler);
						msg.obj = JsonUtils
								.jsonArrayToList(PrivateLetterActivity.this,
										cachedResponse.getJSONArray("data"));
						msg.what = 2;
						msg.sendToTarget();
						return;
					}
				} catch (JSONException e) {
					result.printError("JSONException:" + e.getMessage());
				}
			}
		}).start();
		// The network request is skipped only when the device is offline and there is no cache. A
		// cached page alone still starts a request, and if it fails that posts code 4.
		if ((!this.result.checkNetState(this)) && (cachedResponse == null)) {
			this.footLayout.setVisibility(View.INVISIBLE);
			showEmptyView();
			CustomDialogToast.makeCustomToast(this, "网络不给力",
					0, Toast.LENGTH_SHORT).show();
		} else {
			this.footLayout.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<Map<String, Object>> list = new ArrayList();
					Message msg = messageHandler.obtainMessage();
					try {
						JSONObject result = new ApiClient(
								PrivateLetterActivity.this)
								.getChats(pmid, fromUid,
										++PrivateLetterActivity.this.requestPage);
						PrivateLetterActivity.this.result.setError(
								result.getInt("errno"),
								result.getString("errstr"));
						if (PrivateLetterActivity.this.result.isRight()) {
							PrivateLetterActivity.this.maxPage = result.getInt("max_page");
							JSONArray temp = result.getJSONArray("data");
							msg.obj = JsonUtils.jsonArrayToList(PrivateLetterActivity.this, temp);
							msg.what = 2;
							msg.sendToTarget();
							AppLog.log(PrivateLetterActivity.this.tag, "聊记录获取成功...");
							// The raw response is cached after the message is sent, under the same
							// key the cache thread reads.
							PrivateLetterActivity.this.appState.put(
									"getPrivateMessage" + pmid + fromUid, result, 2592000);
						} else {
							// A non-zero errno, an ApiException or a JSONException all end as code
							// 4.
							msg.what = 4;
							msg.sendToTarget();
						}
					} catch (ApiException e) {
						PrivateLetterActivity.this.result.printError(PrivateLetterActivity.this.tag
								+ " APIException: "
								+ e.getMessage());
						msg.what = 4;
						msg.sendToTarget();
					} catch (JSONException e) {
						PrivateLetterActivity.this.result.printError(PrivateLetterActivity.this.tag
								+ " JSONException: "
								+ e.getMessage());
						msg.what = 4;
						msg.sendToTarget();
					}
				}
			}).start();
		}
	}

	/**
	 * Both branches toggle the soft input, which flips its current state. Opening also focuses the
	 * input first so the keyboard has a target.
	 */
	public void toggleKeyboard(boolean shown) {
		if (shown) {
			contentEdit.requestFocus();
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onDestroy() {
		// Runs only when a summary exists and the screen was not opened from
		// MessagePrivateActivity. The write happens on an io worker after the activity is gone.
		if ((!fromActivity.equals("MessagePrivateActivity"))
				&& (pendingMessages != null) && (pendingMessages.size() > 0)) {
			final rx.Scheduler.Worker worker = Schedulers.io().createWorker();
			worker.schedule(new rx.functions.Action0() {
				@Override
				public void call() {
					try {
						List<Map<String, Object>> oldMsgs = JsonUtils
								.jsonArrayToList(getApplicationContext(),
										appState.getJsonArray("MyNewsMessage"));
						String str = ((Map) pendingMessages.get(0)).get("uid")
								.toString();
						// The first cached row with the same uid is dropped and the summary goes
						// to the front. Example: uids [7, 15, 9] with summary uid 15 becomes [15,
						// 7, 9]. The break right after remove stops the loop before the iterator
						// would throw ConcurrentModificationException.
						for (Map<String, Object> map : oldMsgs) {
							String uid = map.get("uid").toString();
							if (str.equals(uid)) {
								oldMsgs.remove(map);
								break;
							}
						}
						oldMsgs.add(0, (Map) pendingMessages.get(0));
						appState.put("MyNewsMessage", JsonUtils.listToJsonArray(
								getApplicationContext(), oldMsgs), 31536000);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Unsubscribing the worker in finally releases it whether or not the
						// update succeeded.
						worker.unsubscribe();
					}
				}
			});
		}

		if (loadSubscription != null) {
			loadSubscription.unsubscribe();
		}
		if (pickedBitmap != null && !pickedBitmap.isRecycled()) {
			pickedBitmap.recycle();
			pickedBitmap = null;
		}
		super.onDestroy();
	}

	private void showEmptyView() {
		// The retry view is inflated and wired only once, and later calls just show it again. A
		// tap hides it and reloads with the same ids initViews chose.
		if (emptyViewContainer.getChildCount() == 0) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View emptyView = inflater.inflate(
					R.layout.empty_view_failed_to_load, null);
			emptyViewContainer.addView(emptyView);
			emptyViewContainer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					emptyViewContainer.setVisibility(View.GONE);
					if (fromActivity.equals("MessagePrivateActivity")) {
						loadMessages(Integer.parseInt(fromItem.get("pmid")
								.toString()), Integer.parseInt(fromItem.get(
								"fromuid").toString()));
					} else {
						loadMessages(0,
								Integer.parseInt(fromItem.get("uid")
										.toString()));
					}
				}
			});
		}

		emptyViewContainer.setVisibility(View.VISIBLE);
		emptyViewContainer.setFocusable(true);
		emptyViewContainer.setFocusableInTouchMode(true);
		emptyViewContainer.requestFocus();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back closes the full-screen image first. Only when no image is shown does it go to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (matrixLayout != null)
				&& (matrixLayout.isShown())) {
			matrixLayout.setVisibility(View.GONE);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void scrollToBottom() {
		listView.setSelection(listView.getCount() - 1);
	}

	private void onKeyboardHidden() {
	}

	public static int getStatusBarHeight(Context context) {
		// Returns 0 if any reflection step fails. The layout listener then treats any shrink of
		// the visible area as a keyboard.
		int statusBarHeight = 0;
		try {
			// read the internal status_bar_height dimension id via reflection
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusBarHeight;
	}

	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			Rect visibleFrame = new Rect();
			rootLayout.getWindowVisibleDisplayFrame(visibleFrame);
			int screenHeight = rootLayout.getRootView().getHeight();
			// The difference covers the status bar plus the keyboard. Example: root height 1920
			// with a visible frame from 72 to 1100 gives 1920 - 1028 = 892, and with a 72 px
			// status bar keyboardHeight becomes 820.
			int heightDifference = screenHeight - (visibleFrame.bottom - visibleFrame.top);
			if ((keyboardHeight == 0) && (heightDifference > statusBarHeight)) {
				keyboardHeight = (heightDifference - statusBarHeight);
			}
			// On Lollipop and later, the first pass only records the height. The keyboard counts
			// as shown once the difference exceeds a third of the screen (640 for 1920), and as
			// hidden once it shrinks below the previous pass.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (lastKeyboardHeight != 0) {
					if (keyboardShown) {
						if (lastKeyboardHeight > heightDifference) {
							onKeyboardHidden();
							keyboardShown = false;
						}
					} else if (heightDifference > screenHeight / 3) {
						scrollToBottom();
						keyboardShown = true;
					}
				}
			} else if (keyboardShown) {
				if (heightDifference <= statusBarHeight) {
					onKeyboardHidden();
					keyboardShown = false;
				}
			} else if (heightDifference > statusBarHeight) {
				scrollToBottom();
				keyboardShown = true;
			}

			// Recorded on every pass so the next pass can compare against it.
			lastKeyboardHeight = heightDifference;
		}
	};
}
