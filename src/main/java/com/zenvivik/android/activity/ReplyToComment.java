/*
 * Shows one reply with its sub-replies under a header and lets the user post a new reply to it or
 * to one of its sub-replies. onCreate calls initViews, which wires the views, builds the
 * main-thread handler and reads the intent extras into ids and a reply mode. It then calls
 * loadData, which picks an API by stopicId and topicId on a background thread and posts the JSON
 * back. The handler hands a successful load to handleDetail, which builds the header through
 * bindHeader and the list adapter. Sending fills pendingReply on another background thread; the
 * handler then inserts it at the top. Row clicks set the shared target fields (replyMode,
 * targetReplyId, toUserId, replyToName, toUstars) that the send reads, while isEditor and
 * isForumManager decide between sending and the join dialog.
 */
package com.zenvivik.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.adapter.ReplyListAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.JoinDialogs;
import com.zenvivik.android.dialog.LevelToastDialog;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.AppLog;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.emoji.FaceRelativeLayout;
import com.zenvivik.android.emoji.EmojiParser;
import com.zenvivik.android.view.KeyboardRelativeLayout;
import com.zenvivik.android.view.PullableListView;
import com.zenvivik.android.view.CustomDialogToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回复评论
 *
 */

public class ReplyToComment extends BaseActivity implements
        FaceRelativeLayout.JoinForumListener, PullableListView.OnLoadListener {

    /**
     * Log tag, used by the send thread and by the stop-loading message in handleDetail.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * forumId and replyId default to -1 from the intent, and loading starts only when both are
     * set. handleDetail overwrites threadId, userId and laudCount from the response. targetReplyId
     * is the reply id passed to each send call, and toUserId is the user a second-level reply is
     * aimed at.
     */
    private int forumId, threadId, userId, toUserId, replyId,
            targetReplyId, laudCount;
    /**
     * Both stay -1 when absent, and together they pick the API. With both -1 the thread reply list
     * is loaded. With only stopicId set, getReplyInfo is used. With topicId set, getTopicReplyInfo
     * is used whatever stopicId holds.
     */
    private int stopicId = -1;
    private int topicId = -1;
    /**
     * Parsed from the header data, and only in thread mode, where both stopicId and topicId are
     * -1.
     */
    private int threadUid;
    /**
     * Intent "type" extra. "reply" and "topicreply" start in mode 2, "topic" reads a topic id,
     * "fromReplyOne" hides the subject row, "thread" supplies a subject, and handleDetail checks
     * for "showTop".
     */
    private String type;
    /**
     * Author of the opened reply. It is the hint target in mode 1, and a row click compares
     * against it to choose the mode.
     */
    private String targetUsername = "";
    /**
     * Starts from the header's "replies" value, goes up by one on each successful send, and is
     * written to appPrefs.
     */
    private int replyCount;
    /**
     * Name of the sub-reply author picked for a second-level reply. It is set from the intent or
     * from a row click.
     */
    private String replyToName = "";
    /**
     * Star levels are kept as strings because they are copied straight into pendingReply.
     * loginUstars comes from each load response and is set to "1" after a successful join.
     */
    private String loginUstars = "0", toUstars = "0";

    /**
     * 1 replies to the opened reply and 2 to a chosen sub-reply. The send handler resets it to 1
     * after every send result.
     */
    private int replyMode = 1;
    private FrameLayout failedLoadView;
    /**
     * Kept in step by the keyboard listener. dispatchTouchEvent reads it to close the keyboard on
     * a touch outside the input bar.
     */
    private boolean keyboardShown = false;
    private boolean isShowForumInfo = false;
    /**
     * Either this flag or isForumManager lets the user send and open the face panel; otherwise the
     * join dialog is shown. loadData sets both from the server in thread and topic modes, and the
     * isJoin extra sets this one in stopic mode.
     */
    private boolean isEditor = false;
    private boolean isForumManager = false;
    /**
     * focusInput makes the edit box focusable and opens the keyboard only while this is true, then
     * clears it.
     */
    private boolean firstInput = true;
    private String ownerName = "";
    private String forumName = "";
    /**
     * Only ever reset to 0 in this class. Load failures show the full failed view while it is at
     * most 1.
     */
    private int loadedPage = 0;
    /**
     * Read from "max_page" only in thread mode. The handler shows the load-error footer when it is
     * 0 and the loading footer otherwise. onLoad reloads only when it equals 1.
     */
    private int maxPage = 0;
    /**
     * Set by the "fromReplyOne" type; bindHeader then hides the topic subject row.
     */
    private boolean fromReplyOne = false;

    private PullableListView listView;
    private EditText contentEdit;
    private Button sendButton;
    private Handler handler;
    private ReplyListAdapter adapter;

    /**
     * Map describing the reply being sent, keyed the way the adapter's rows are. It is filled on
     * the send thread and completed with the server's replyid in the handler, then cleared in that
     * handler's finally block.
     */
    private Map<String, Object> pendingReply;
    /**
     * Stays null until the first load or an empty-page result arrives. handleDetail, the send
     * handler and the face handler use its null state to tell a first build from later ones.
     */
    private List<Map<String, Object>> replyList;
    private TextView forumNameView, datelineView, nameView, commentEntryView,
            commentNumView, digestView;
    private Button replyNumButton;
    private ImageView avatarView, forumIconView;
    private LinearLayout footLayout;
    private RelativeLayout topicSubjectLayout;
    private ImageButton faceButton;
    private RelativeLayout faceChooseLayout;
    private FaceRelativeLayout faceLayout;
    private View speakFoggyView;
    private KeyboardRelativeLayout keyboardLayout;
    private View headerView;
    /**
     * Filled from the "subject" extra for the "thread" type, and shown only in the empty-page
     * header.
     */
    private String topicSubject;
    protected LoadingDialog loader = null;

    private View rootView;

    private LayoutInflater inflater;

    /**
     * Shared status holder. It keeps the last errno and errstr and does the network checks. In
     * loadData the local JSONObject named result shadows it, so the thread writes through
     * ReplyToComment.this.result.
     */
    private Mresult result = new Mresult();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView has to run before initViews, because every findViewById there searches
        // this inflated tree.
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
        rootView = inflater.inflate(R.layout.activity_reply_to_comment, null);
        setContentView(rootView);
        initTitleBar();
        initViews();
    }

    /**
     * The handler is built before the intent is read and loadData is called, because loadData's
     * thread obtains its Message from that handler.
     */
    @SuppressLint("HandlerLeak")
    private void initViews() {
        speakFoggyView = findViewById(R.id.bt_user_speak_foggy);
        listView = (PullableListView) findViewById(R.id.xlv_reply_detail_list);
        failedLoadView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
        // Called before any handler path builds an adapter or reads account for a send.
        loadAccount();
        forumNameView = (TextView) findViewById(R.id.tv_common_forum_name);
        forumIconView = (ImageView) findViewById(R.id.iv_common_forum_icon);
        contentEdit = (EditText) findViewById(R.id.et_user_speak_content);
        faceChooseLayout = (RelativeLayout) findViewById(com.zenvivik.android.R.id.ll_facechoose);
        faceLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
        // The face panel writes chosen emoji into contentEdit. setJoinForum(this) routes its join
        // requests to onJoinForum.
        faceLayout.setEditText(contentEdit);
        faceButton = (ImageButton) findViewById(R.id.btn_face);
        initFaceButton();
        faceLayout.setJoinForum(this);
        // The edit box starts unfocusable so that opening the screen does not bring up the
        // keyboard. focusInput makes it focusable on the first deliberate tap.
        contentEdit.setFocusable(false);
        contentEdit.setFocusableInTouchMode(false);
        contentEdit.clearFocus();
        sendButton = (Button) findViewById(R.id.bt_user_speak_send);

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that is empty after trimming counts as empty: the foggy overlay stays
                // visible and the send text stays greyed. This matches the whitespace check in the
                // send click.
                if (!contentEdit.getText().toString().trim().equals("")) {

                    sendButton.setTextColor(getResources().getColor(
                            R.color.white));
                    speakFoggyView.setVisibility(View.GONE);
                } else {
                    speakFoggyView.setVisibility(View.VISIBLE);
                    sendButton.setTextColor(getResources().getColor(
                            R.color.foggytext));
                }
            }
        });

        keyboardLayout = (KeyboardRelativeLayout) findViewById(R.id.kl_reply_detail);
        footLayout = (LinearLayout) findViewById(R.id.ll_user_speak_foot);

        // On keyboard show, the hint names replyToName in mode 2 and targetUsername in mode 1. On
        // hide, it always falls back to targetUsername while replyMode is kept.
        keyboardLayout.setOnkbdStateListenerRelative(new KeyboardRelativeLayout.KeyboardStateListener() {

            @Override
            public void onKeyboardStateChanged(int state) {
                switch (state) {
                    case -3: // 键盘弹出
                        keyboardShown = true;
                        if (replyMode == 1) {
                            contentEdit.setHint("回复:" + targetUsername);
                        } else {
                            contentEdit.setHint("回复:" + replyToName);
                        }
                        break;
                    case -2: // 键盘收起
                        keyboardShown = false;
                        contentEdit.setHint("回复:" + targetUsername);
                        break;
                }
            }
        });
        listView.setOnLoadListener(this);
        listView.setOnItemClickListener(onItemClickListener);

        // Built with the no-argument constructor in onCreate, so it runs on the main thread. what
        // 2 means a load failure. what 1 carries arg1 1 for load detail, 2 for a send result, 1001
        // for a join result and 1002 for an empty page.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == 2) {
                    dismissLoadingDialog();
                    // The full failed view and toast appear only when nothing has loaded yet.
                    // setHaveNetState(false) always tells the list the load failed.
                    if (loadedPage <= 1) {
                        showLoadFailed();
                        showToast(result.getErrstr());
                    }
                    listView.setHaveNetState(false);

                } else if (msg.what == 1) {
                    dismissLoadingDialog();
                    if (msg.arg1 == 1) {
                        JSONObject jsonobject = (JSONObject) msg.obj;
                        // The background thread set the rights flags before posting, so the face
                        // panel gets the rights of this response.
                        faceLayout.setIsEditor(isEditor || isForumManager ? true
                                : false);
                        if (jsonobject != null) {
                            try {
                                result.setErrno(jsonobject.getInt("errno"));
                                // handleDetail runs only on errno 0. The footer state and
                                // loginUstars below are still updated either way, and any
                                // exception from missing keys ends in the catch.
                                if (result.isRight()) {
                                    handleDetail(jsonobject
                                            .getJSONObject("data"));
                                }
                                // maxPage stays 0 outside thread mode, so those modes show the
                                // error footer first. A stopic load then switches it to no-more.
                                if (maxPage == 0) {
                                    listView.showLoadError();
                                } else {
                                    listView.showLoading();
                                }
                                // The star level lives inside "data" for a stopic response and at
                                // the top level for the thread and topic responses.
                                if (stopicId != -1) {
                                    listView.showNoMore();
                                    loginUstars = jsonobject.getJSONObject("data")
                                            .get("login_ustars").toString();
                                } else {
                                    loginUstars = jsonobject.get("login_ustars")
                                            .toString();
                                }

                                // This listener is installed only after a successful load. Before
                                // that, a tap on the unfocusable edit box does nothing.
                                contentEdit
                                        .setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                focusInput();
                                                // With rights, the face panel is hidden so the
                                                // keyboard that focusInput opened is not covered.
                                                // Without rights, the join dialog is shown for this
                                                // forum.
                                                if (isEditor
                                                        || isForumManager) {
                                                    faceLayout.hideFacePanel();
                                                } else {
                                                    JoinDialogs
                                                            .showJoinDialog(
                                                                    ReplyToComment.this,
                                                                    forumId,
                                                                    forumName,
                                                                    "回复",
                                                                    handler);
                                                }
                                            }
                                        });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (msg.arg1 == 2) {
                        JSONObject jsonobject = (JSONObject) msg.obj;
                        // Reset before the result is read, so the next send targets the opened
                        // reply unless a row is clicked again.
                        replyMode = 1;
                        try {
                            // Topic mode has no send call, so its send brings no result and ends
                            // like a failed one.
                            if (jsonobject == null) {
                                return;
                            }
                            // Both errno and errstr are stored. The list changes only when isRight
                            // accepts the errno.
                            result.setError(jsonobject.getInt("errno"),
                                    jsonobject.getString("errstr"));
                            if (result.isRight()) {
                                if (faceLayout != null) {
                                    faceLayout.hideFacePanel();

                                    faceLayout.resetFaceButton();

                                }
                                // Covers a send arriving before any list exists. An empty list and
                                // adapter are created so the new reply has somewhere to go.
                                if (replyList == null) {
                                    /**
                                     *如果第一条回复的话，去掉加载项
                                     * */
                                    replyList = new ArrayList<>();
                                    adapter = new ReplyListAdapter(ReplyToComment.this, replyList, account.getUsername(),
                                            ownerName, forumName, forumId);
                                    listView.setAdapter(adapter);
                                    listView.setVisibility(View.VISIBLE);
                                }
                                // Pre-increment updates the count before display. For example,
                                // replyCount 4 gives "5条回复" in the header and " 5" on the button.
                                commentNumView.setText(++replyCount + "条回复");
                                replyNumButton.setText(" " + replyCount);
                                // The server's new replyid is added so the inserted row has the
                                // same key as loaded rows.
                                pendingReply.put("replyid", jsonobject.getJSONObject("data").get("replyid"));
                                // Index 0 puts the newest reply first, and the smooth scroll to
                                // position 0 below brings it into view.
                                replyList.add(0, pendingReply);
                                adapter.setItems(replyList);
                                adapter.notifyDataSetChanged();
                                contentEdit.setText("");
                                contentEdit.clearFocus();
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);

                                }
                                // Saves a success flag, the opened replyId and the new replyCount.
                                // None of these keys is read in this class.
                                appPrefs.edit().putBoolean("ReplyTo_Comment_Success", true).apply();
                                appPrefs.edit().putInt("ReplyToComment_replyid", replyId).putInt("replyCount", replyCount).apply();
                                listView.smoothScrollToPosition(0);

                            }
                        } catch (JSONException e) {
                            result.printError("JSONException:" + e.getMessage());
                        } finally {
                            // Also runs on the early return for a null result, because that return
                            // is inside the try. The send button is therefore always re-enabled
                            // and pendingReply dropped once a send message arrives.
                            sendButton.setClickable(true);
                            pendingReply = null;
                        }

                    } else if (msg.arg1 == 1001) {

                        // On errno 0 the user is treated as an editor with star level "1", and the
                        // join is recorded in appPrefs. A level dialog shows the returned credit
                        // and ustars, then the input is focused. Any other errno shows its errstr
                        // as a toast.
                        JSONObject json = (JSONObject) msg.obj;

                        try {
                            if (json.getInt("errno") == 0) {
                                appPrefs.edit().putBoolean("join_forum", true).putString("join_forum_name", forumName).apply();
                                isEditor = true;
                                loginUstars = "1";
                                faceLayout.setIsEditor(true);
                                new LevelToastDialog(ReplyToComment.this, json
                                        .getJSONObject("data").get("credit")
                                        .toString(), json
                                        .getJSONObject("data").get("ustars")
                                        .toString(), account.getAvatar()).show();

                                focusInput();


                            } else {
                                CustomDialogToast.makeBlackToast(ReplyToComment.this, json.getString("errstr"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (msg.arg1 == 1002) { //空页面

                        // Posted by loadData when the thread API answers errno 1. The header shows
                        // its empty view, and the reply header and foot view are hidden. An empty
                        // list and adapter are still installed, so a later send can insert into
                        // them.
                        dismissLoadingDialog();

                        headerView = inflater.inflate(
                                R.layout.activity_reply_detail_item1, null);
                        commentNumView = (TextView) headerView.findViewById(R.id.tv_reply_detail_comment_num);
                        replyNumButton = (Button) headerView.findViewById(R.id.bt_reply_detail_replynum);

                        if (topicSubject != null) {
                            ((TextView) headerView.findViewById(R.id.tv_reply_detail_subject)).setText(topicSubject);
                        }

                        headerView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);

                        headerView.findViewById(R.id.ll_reply_detail_header).setVisibility(View.GONE);

                        findViewById(R.id.foot_view).setVisibility(View.GONE);

                        listView.addHeaderView(headerView);
                        replyList = new ArrayList<>();
                        adapter = new ReplyListAdapter(ReplyToComment.this, replyList, account.getUsername(),
                                ownerName,
                                forumName, forumId);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
        // Missing int extras default to -1, the value the rest of the class treats as absent.
        Intent intent = getIntent();
        if (intent != null) {
            isShowForumInfo = intent.getBooleanExtra("isShowForumInfo", false);
            forumId = intent.getIntExtra("fid", -1);
            threadId = intent.getIntExtra("tid", -1);
            stopicId = intent.getIntExtra("stopicid", -1);
            // Stopic responses carry no rights flags, so isEditor comes from the isJoin extra
            // (true if missing). forumName also comes from the extras, because handleDetail does
            // not set it in this mode.
            if (stopicId != -1) {
                isEditor = intent.getBooleanExtra("isJoin", true);
                forumName = intent.getStringExtra("forumName");
            }
            replyId = intent.getIntExtra("replyid", -1);
            // When present, replyidViewId becomes the send target while replyId is still the one
            // loaded. For example, replyid 10 and replyidViewId 25 load reply 10 and send to 25,
            // using the "ustars" extra as the target's level.
            if (intent.getIntExtra("replyidViewId", -1) == -1) {
                targetReplyId = replyId;
            } else {
                targetReplyId = intent.getIntExtra("replyidViewId", -1);
                toUstars = intent.getStringExtra("ustars");
            }
            targetUsername = intent.getStringExtra("username");
            type = intent.getStringExtra("type");
            // The checks are separate ifs, but the strings differ, so at most one branch runs.
            if (type != null) {
                // Starts in mode 2, aimed at the sub-reply given by "toreplyid" and "uid". The
                // target's level defaults to 1.
                if (type.equals("reply")) {
                    replyMode = 2;
                    replyToName = targetUsername;
                    toUstars = String.valueOf(intent
                            .getIntExtra("toustars", 1));
                    toUserId = intent.getIntExtra(
                            "uid", 0);
                    targetReplyId = intent.getIntExtra(
                            "toreplyid", 0);
                }
                if (type.equals("topic")) {

                    topicId = intent.getIntExtra("topicid", -1);

                }
                // Same as "reply", but it also sets topicId, so loading uses the topic API.
                if (type.equals("topicreply")) {
                    replyMode = 2;
                    replyToName = targetUsername;
                    toUstars = String.valueOf(intent.getIntExtra("toustars", 1));
                    toUserId = intent.getIntExtra("uid", 0);
                    targetReplyId = intent.getIntExtra("toreplyid", 0);
                    topicId = intent.getIntExtra("topicid", 0);
                }
                if (type.equals("fromReplyOne")) {   //回复楼层的topicReply item点击进入；
                    fromReplyOne = true;
                }
                if (type.equals("thread")) {
                    topicSubject = intent.getStringExtra("subject");
                }
            }

        }
        // Without a forum id and reply id, nothing is loaded, a toast is shown and the send button
        // never gets a click listener.
        if (forumId != -1 && replyId != -1) {
            loadData();
            contentEdit.setHint("回复：" + targetUsername);
            bindSendButton();
        } else {
            CustomDialogToast.makeCustomToast(this, "网络不给力", 0, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * For users with rights, toggles the face panel. For users without rights, shows the join
     * dialog.
     */
    private void initFaceButton() {
        faceButton.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("HandlerLeak")
            @Override
            public void onClick(View view) {

                if (isForumManager || isEditor) {
                    // Hides the panel when it is already open and restores the plain face icon.
                    if (faceChooseLayout.getVisibility() == View.VISIBLE) {
                        faceChooseLayout.setVisibility(View.GONE);
                        faceButton.setBackgroundResource(R.drawable.send_face);
                    } else {

                        // Hides the keyboard first, then shows the panel from faceHandler. The
                        // Message is obtained from faceHandler, so the panel work runs on the main
                        // thread after the background thread's 40 ms sleep.
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
                        }
                        final Handler faceHandler = new Handler() {
                            @Override
                            public void handleMessage(
                                    Message msg) {

                                super.handleMessage(msg);
                                faceButton
                                        .setBackgroundResource(R.drawable.send_face_b);
                                // When no reply list has loaded yet, the list gets a one-row
                                // adapter holding a blank string.
                                if (replyList == null) {
                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                            ReplyToComment.this,
                                            R.layout.whitebg);
                                    adapter.add("  ");
                                    listView.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                }
                                // Focus passes from the list to the edit box, while the panel is
                                // made non-focusable. The keyboard is hidden again after
                                // requestFocus.
                                listView.setFocusable(true);
                                listView.setFocusableInTouchMode(true);
                                listView.requestFocus();
                                faceChooseLayout.clearFocus();
                                faceChooseLayout.setFocusable(false);
                                faceChooseLayout
                                        .setFocusableInTouchMode(false);
                                faceChooseLayout.setVisibility(View.VISIBLE);
                                contentEdit.setFocusable(true);
                                contentEdit
                                        .setFocusableInTouchMode(true);
                                contentEdit.requestFocus();

                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(contentEdit
                                            .getWindowToken(), 0);
                                }
                            }

                        };
                        /* 短暂延迟后再显示表情面板 */
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    Message msg = Message
                                            .obtain(faceHandler);
                                    Thread.sleep(1 * 40);
                                    msg.sendToTarget();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                } else {
                    JoinDialogs
                            .showJoinDialog(
                                    ReplyToComment.this,
                                    forumId,
                                    forumName,
                                    "回复",
                                    handler);
                }
            }
        });
    }

    /**
     * Checks the network on the main thread, then calls the API on a background thread. That
     * thread sets the rights flags and maxPage and posts the result to the handler.
     */
    private void loadData() {

        // With no network, no thread starts. The failed view appears if nothing has loaded, and
        // the list is told the load failed.
        if (!result.checkNetStateShowToast(ReplyToComment.this)) {
            if (loadedPage <= 1) {
                showLoadFailed();
            }
            listView.setHaveNetState(false);
            return;
        } else {
            listView.setHaveNetState(true);
            // The loading dialog is shown only before the first adapter exists, so later reloads
            // show none.
            if (adapter == null) {
                showDefaultLoadingDialog();
            }
        }
        new Thread(new Runnable() {
            public void run() {

                JSONObject result = null;
                Message msg = Message.obtain(handler);
                try {
                    // For the thread API, errno "0" supplies the rights and max page, and errno
                    // "1" posts the empty-page message and stops. Any other errno falls through to
                    // the failure branch below.
                    if (stopicId == -1 && topicId == -1) {
                        result = new ApiClient(ReplyToComment.this).getReplyTwoList(forumId, replyId, loggedIn);

                        if (result.get("errno").toString().equals("0")) {
                            isEditor = result.getJSONObject("data").getInt("is_editor") == 1;
                            isForumManager = result.getJSONObject("data").getInt("is_forum_manage") == 1;
                            maxPage = result.getJSONObject("data").getInt("max_page");
                        } else if (result.get("errno").toString().equals("1")) {
                            msg.what = 1;
                            msg.arg1 = 1002;
                            msg.sendToTarget();
                            return;
                        }
                    } else {
                        // The stopic response is not read for rights, so those keep the values
                        // from the intent.
                        if (topicId == -1) {
                            result = new ApiClient(ReplyToComment.this).getReplyInfo(stopicId, forumId, replyId, loggedIn);

                        } else {
                            result = new ApiClient(ReplyToComment.this).getTopicReplyInfo(topicId, forumId, replyId, loggedIn);
                            isEditor = result.getJSONObject("data").getInt("is_editor") == 1;
                            isForumManager = result.getJSONObject("data").getInt("is_forum_manage") == 1;
                        }
                    }

                    msg.obj = result;

                    // Success posts what 1, arg1 1 with the JSON. Otherwise errstr is copied into
                    // the shared result for the handler's toast, and what 2 is posted.
                    if (result.getInt("errno") == 0) {
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.sendToTarget();
                    } else {
                        ReplyToComment.this.result.setErrstr(result.getString("errstr"));
                        msg.what = 2;
                        msg.sendToTarget();
                    }
                } catch (Exception e) {
                    msg.what = 2;
                    msg.sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fills the header from the reply data. When headerView is null, the same ids are looked up in
     * the activity layout instead; both callers in this class pass a freshly inflated header.
     */
    private void bindHeader(JSONObject data, View headerView)
            throws JSONException {
        TextView titleView;
        LinearLayout replyNumLayout;
        ImageView coverView;
        ImageView isManagerImage;
        ImageView levelUser;
        if (headerView != null) {
            datelineView = (TextView) headerView
                    .findViewById(R.id.tv_reply_detail_dataline);
            digestView = (TextView) headerView
                    .findViewById(R.id.tv_reply_detail_digest);

            titleView = (TextView) headerView
                    .findViewById(R.id.tv_reply_detail_subject);

            replyNumButton = (Button) headerView
                    .findViewById(R.id.bt_reply_detail_replynum);

            replyNumLayout = (LinearLayout) headerView.findViewById(R.id.ll_reply_detail_replynum);

            topicSubjectLayout = (RelativeLayout) headerView.findViewById(R.id.ll_reply_topic_subject);

            avatarView = (ImageView) headerView.findViewById(R.id.iv_reply_detail_avatar);

            coverView = (ImageView) headerView.findViewById(R.id.iv_send_reply_or_topic_subject);

            commentEntryView = (TextView) headerView
                    .findViewById(R.id.tv_reply_detail_content);

            nameView = (TextView) headerView.findViewById(R.id.tv_reply_detail_name);

            commentNumView = (TextView) headerView
                    .findViewById(R.id.tv_reply_detail_comment_num);

            TextView classticView = (TextView) headerView.findViewById(R.id.tv_reply_detail_classic);

            isManagerImage = (ImageView) headerView.findViewById(R.id.iv_reply_detail_manager);

            levelUser = (ImageView) headerView.findViewById(R.id.iv_reply_detail_level);
        } else {

            titleView = (TextView) findViewById(R.id.tv_reply_detail_subject);

            datelineView = (TextView) findViewById(R.id.tv_reply_detail_dataline);

            replyNumButton = (Button) findViewById(R.id.bt_reply_detail_replynum);

            replyNumLayout = (LinearLayout) findViewById(R.id.ll_reply_detail_replynum);

            avatarView = (ImageView) findViewById(R.id.iv_reply_detail_avatar);

            commentEntryView = (TextView) findViewById(R.id.tv_reply_detail_content);

            nameView = (TextView) findViewById(R.id.tv_reply_detail_name);

            commentNumView = (TextView) findViewById(R.id.tv_reply_detail_comment_num);

            topicSubjectLayout = (RelativeLayout) findViewById(R.id.ll_reply_topic_subject);

            coverView = (ImageView) findViewById(R.id.iv_send_reply_or_topic_subject);

            TextView classticView = (TextView) findViewById(R.id.tv_reply_detail_classic);

            isManagerImage = (ImageView) findViewById(R.id.iv_reply_detail_manager);

            levelUser = (ImageView) findViewById(R.id.iv_reply_detail_level);
        }
        // Only non-topic modes set the title, replyCount, cover and badges. In topic mode
        // replyCount stays 0, so the reply-count button below is hidden.
        if (topicId == -1) {
            if (stopicId == -1) {

                titleView.setText(data.getString("subject"));
            } else {
                titleView.setText("专题: " + data.getString("subject"));
            }
            // In thread mode the title opens the post detail. In stopic mode it opens the stopic
            // list with the current rights.
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (stopicId == -1) {
                        ActivityNavigator.openPostDetail(ReplyToComment.this, forumId, threadId, isShowForumInfo);
                    } else {
                        ActivityNavigator.openStopicList(ReplyToComment.this, stopicId, forumId, (isEditor || isForumManager) ? true : false);
                    }
                }
            });

            // "replies" is read as a string and parsed. A non-numeric value throws
            // NumberFormatException, which escapes handleDetail to the handler's catch.
            replyCount = Integer.parseInt(data.getString("replies"));
            if (stopicId != -1) {
                coverView.setVisibility(View.INVISIBLE);
            } else {
                // An empty "coversrc" hides the cover. Otherwise the image is loaded with
                // ic_launcher_ic as the placeholder.
                if (data.get("coversrc").toString().equals("")) {
                    coverView.setVisibility(View.INVISIBLE);
                } else {
                    coverView.setVisibility(View.VISIBLE);
                    ImageLoader2.loadImage(data.get("coversrc").toString(), coverView, this, R.drawable.ic_launcher_ic);
                }
            }

            if (stopicId != -1) {

                // Stopic mode: "ismanage" "1" shows the manager badge. Otherwise ustars "0" hides
                // the level icon, "1" to "5" load the matching icon, and any other value leaves
                // the icon visible without a new image.
                if (data.get("ismanage").toString().equals("1")) {
                    isManagerImage.setVisibility(View.VISIBLE);
                } else {
                    isManagerImage.setVisibility(View.GONE);
                    if (data.get("ustars").toString().equals("0")) {
                        levelUser.setVisibility(View.GONE);
                    } else {
                        levelUser.setVisibility(View.VISIBLE);
                        if (data.get("ustars").toString().equals("1")) {

                            Glide.with(this).load(R.drawable.lv1).into(levelUser);
                        } else if (data.get("ustars").toString().equals("2")) {
                            Glide.with(this).load(R.drawable.lv2).into(levelUser);
                        } else if (data.get("ustars").toString().equals("3")) {
                            Glide.with(this).load(R.drawable.lv3).into(levelUser);
                        } else if (data.get("ustars").toString().equals("4")) {
                            Glide.with(this).load(R.drawable.lv4).into(levelUser);
                        } else if (data.get("ustars").toString().equals("5")) {
                            Glide.with(this).load(R.drawable.lv5).into(levelUser);
                        }
                    }
                }
            } else {

                // "fordigest" "0" hides the digest label, "3" shows the opt_grounds text, and any
                // other value shows the recommended_reason text.
                if (data.getString("fordigest").equals("0")) {
                    digestView.setVisibility(View.GONE);

                } else {
                    digestView.setVisibility(View.VISIBLE);
                    if (data.getString("fordigest").equals("3")) {
                        digestView.setText(getString(R.string.opt_grounds));
                    } else {

                        digestView.setText(getString(R.string.recommended_reason));
                    }
                }

                // Thread mode uses ustars "6" for the manager badge in place of a level icon.
                // Levels 0 to 5 work as in the stopic branch.
                if (data.get("ustars").toString().equals("6")) {

                    isManagerImage.setVisibility(View.VISIBLE);
                } else {
                    isManagerImage.setVisibility(View.GONE);
                    if (data.get("ustars").toString().equals("0")) {
                        levelUser.setVisibility(View.GONE);
                    } else {
                        levelUser.setVisibility(View.VISIBLE);
                        if (data.get("ustars").toString().equals("1")) {
                            Glide.with(this).load(R.drawable.lv1).into(levelUser);

                        } else if (data.get("ustars").toString().equals("2")) {
                            Glide.with(this).load(R.drawable.lv2).into(levelUser);

                        } else if (data.get("ustars").toString().equals("3")) {
                            Glide.with(this).load(R.drawable.lv3).into(levelUser);

                        } else if (data.get("ustars").toString().equals("4")) {
                            Glide.with(this).load(R.drawable.lv4).into(levelUser);

                        } else if (data.get("ustars").toString().equals("5")) {
                            Glide.with(this).load(R.drawable.lv5).into(levelUser);

                        }
                    }
                }
                // The title is cut to 25 characters plus "...". Two spaces are appended and the
                // last one is replaced by a 14dp icon. For example, a 30-character title becomes
                // 25 + 3 + 2 = 30 characters, with the icon at index 29.
                if (data.get("isgood").toString().equals("1")) {
                    String subject = titleView.getText().toString();
                    if (subject.length() > 25) {
                        subject = subject.substring(0, 25);
                        subject += "...";
                    }

                    Drawable drawable = getResources().getDrawable(
                            R.drawable.wenzhang_jing_h);
                    drawable.setBounds(0, 0, ActivityNavigator.dpToPx(this, 14.0F),
                            ActivityNavigator.dpToPx(this, 14.0F));
                    SpannableString spannable = new SpannableString(subject
                            + "  ");
                    ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
                    spannable.setSpan(span, spannable.length() - 1,
                            spannable.length(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    titleView.setText(spannable);
                }
            }
        }

        // A count of 0 hides the button. The header line still prints "0条回复" from the raw string.
        if (replyCount != 0) {
            replyNumButton.setText(" " + data.getString("replies"));
        } else {
            replyNumButton.setVisibility(View.GONE);
        }
        commentNumView.setText(data.getString("replies") + "条回复");
        ownerName = data.getString("username");
        nameView.setText(ownerName);
        SpannableString ss = EmojiParser.getInstance().parse(this,
                data.getString("message"), 16, 1);
        commentEntryView.setText(ss);
        datelineView
                .setText(data.getString("dateline").toString());

        ImageLoader2.loadImage(data.getString("avatar"), avatarView, ReplyToComment.this);

        // "threaduid" is read only in thread mode, since the other responses are not parsed for
        // it.
        if (stopicId == -1 && topicId == -1) {
            threadUid = Integer.parseInt(data.getString("threaduid").toString());
        }
        // Tapping the count area switches back to replying to the opened reply. focusInput runs
        // first and clears firstInput, so the toggleKeyboard call below runs on every tap, the
        // first included.
        replyNumLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                replyMode = 1;
                contentEdit.setHint("回复:" + targetUsername);
                focusInput();
                if (!firstInput) {
                    toggleKeyboard(true);
                }
            }
        });
        // In stopic mode the count area is pinned to the top right with no margins.
        if (stopicId != -1) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            replyNumLayout.setLayoutParams(params);
        }
        if (fromReplyOne) {
            topicSubjectLayout.setVisibility(View.GONE);

        }

    }

    /**
     * With rights, checks the network and the text, then disables the button and calls the API on
     * a background thread. It posts what 1, arg1 2 with the response. Without rights it shows the
     * join dialog.
     */
    public void bindSendButton() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isEditor || isForumManager) {
                    if (!result.checkNetState(ReplyToComment.this)) {
                        CustomDialogToast.makeCustomToast(ReplyToComment.this, "网络不给力", 0, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Whitespace-only text is cleared and nothing is sent.
                    final String reply = contentEdit.getText().toString();
                    if (reply == null || reply.trim().equals("")) {
                        contentEdit.setText("");
                        return;
                    }
                    // Stays disabled until the handler's finally block, or the catch below,
                    // re-enables it.
                    sendButton.setClickable(false);
                    new Thread(new Runnable() {
                        public void run() {
                            JSONObject result = null;
                            try {
                                // Written on this thread and read by the handler after the message
                                // is delivered. The handler clears it afterwards.
                                pendingReply = new HashMap<>();
                                // Mode 1 row: "pid" is the opened replyId, "uid" is userId (the
                                // opened reply's author from handleDetail), and "tousername" is
                                // targetUsername.
                                if (replyMode == 1) {  //一级回复

                                    if (stopicId == -1 && topicId == -1) {
                                        result = new ApiClient(ReplyToComment.this).replyTwo(forumId, threadId, reply, targetReplyId);
                                    } else if (topicId == -1) {
                                        result = new ApiClient(ReplyToComment.this).addTopicReply(forumId, stopicId, reply, targetReplyId);
                                    }
                                    pendingReply.put("fid", forumId);
                                    pendingReply.put("pid", "" + replyId);
                                    pendingReply.put("uid", userId);
                                    pendingReply.put("tousername", targetUsername);
                                    Log.i(TAG, "一级回复：" + targetUsername);
                                    pendingReply.put("username", account.getUsername());
                                    pendingReply.put("ustars", loginUstars);
                                    pendingReply.put("message", reply);
                                    pendingReply.put("dateline", "刚刚");
                                    pendingReply.put("avatar", account.getAvatar());
                                    pendingReply.put("touser_ustars", toUstars);

                                    Message msg = Message.obtain(handler);
                                    msg.what = 1;
                                    msg.arg1 = 2;
                                    msg.obj = result;
                                    msg.sendToTarget();
                                } else if (replyMode == 2) {  //二级回复
                                    if (stopicId == -1 && topicId == -1) {
                                        result = new ApiClient(ReplyToComment.this).replyTwo(forumId, threadId, reply, targetReplyId);
                                    } else if (topicId == -1) {
                                        result = new ApiClient(ReplyToComment.this).addTopicReply(forumId, stopicId, reply, targetReplyId);
                                    }
                                    if (pendingReply == null) {
                                        pendingReply = new HashMap<>();
                                    }
                                    pendingReply.put("fid", forumId);
                                    pendingReply.put("pid", "" + targetReplyId);
                                    pendingReply.put("touid", toUserId);
                                    pendingReply.put("uid", account.getUid());
                                    pendingReply.put("tousername", replyToName);
                                    Log.i(TAG, "二级回复：" + replyToName);
                                    pendingReply.put("username", account.getUsername());
                                    pendingReply.put("message", reply);
                                    pendingReply.put("ustars", loginUstars);
                                    pendingReply.put("dateline", "刚刚");

                                    pendingReply.put("touser_ustars", toUstars);
                                    pendingReply.put("avatar", account.getAvatar());
                                    Message msg = Message.obtain(handler);
                                    msg.what = 1;
                                    msg.arg1 = 2;
                                    msg.obj = result;
                                    msg.sendToTarget();
                                }
                            } catch (Exception e) {
                                // An exception re-enables the button here and posts no message, so
                                // the handler's clean-up does not run for that send.
                                sendButton.setClickable(true);
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    JoinDialogs.showJoinDialog(ReplyToComment.this, forumId, forumName, "回复", handler);
                }
            }
        });
    }

    /**
     * 如果输入法在窗口上已经显示，则隐藏输入法，并且隐藏表情面板
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While the keyboard is up, a press outside footLayout closes the keyboard and is not
        // dispatched; false is returned. Every other event is dispatched normally.
        boolean flag = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN && keyboardShown) {
            Log.i(TAG, "view type" + (footLayout instanceof LinearLayout));
            if (isTouchOutside(footLayout, event)) {
                toggleKeyboard(false);
                keyboardShown = false;
                contentEdit.setHint("回复" + targetUsername);
            } else {
                flag = super.dispatchTouchEvent(event);
            }
        } else {
            flag = super.dispatchTouchEvent(event);
        }

        return flag;
    }

    /**
     * Compares the event's x and y with the view's window bounds using strict inequalities, so
     * touches on the edges count as outside. A null view or a view that is not a LinearLayout
     * always gives false. Example: a bar at top 1700 with height 120 counts y 1750 as inside and y
     * 1600 as outside.
     */
    public boolean isTouchOutside(View view, MotionEvent event) {
        if (view == null || view instanceof LinearLayout == false) {
            return false;
        }

        int[] leftTop = {0, 0};
        view.getLocationInWindow(leftTop);
        int left = leftTop[0], top = leftTop[1], bottom = top + view.getHeight(), right = left
                + view.getWidth();
        if (event.getX() > left && event.getX() < right && event.getY() > top
                && event.getY() < bottom) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Reads the target from the clicked row's touid, replyid, midTex and touser_ustars text views,
     * then points the next send at that row.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int arg2,
                                long arg3) {

            TextView replyToUid = (TextView) view.findViewById(R.id.touid);
            TextView replyUserName = (TextView) view.findViewById(R.id.midTex);
            TextView toReplyid = (TextView) view.findViewById(R.id.replyid);
            TextView touser_ustars = (TextView) view.findViewById(R.id.touser_ustars);
            try {
                // The fields are set in order, so a failed parse of touid changes nothing. A
                // failed parse of replyid leaves only toUserId updated. The catch absorbs both
                // cases.
                toUserId = Integer.parseInt(replyToUid.getText().toString());
                targetReplyId = Integer.parseInt(toReplyid.getText().toString());
                replyToName = replyUserName.getText().toString();
                toUstars = touser_ustars.getText().toString();
                contentEdit.setHint("回复:" + replyToName);
                // A row written by the opened reply's author is answered in mode 1, that is, as a
                // reply to the opened reply. Any other author gives mode 2.
                if (targetUsername.equals(replyToName)) {
                    replyMode = 1;
                } else {
                    replyMode = 2;
                }
                focusInput();
                if (!firstInput) {
                    toggleKeyboard(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    @Override
    public void onLoad() {
        // Reloads only when the server reported max_page 1. The reload takes handleDetail's append
        // branch, because replyList already exists.
        if (maxPage == 1) {
            loadData();
        }
    }

    /**
     * Both branches call toggleSoftInput with the same flags, so the keyboard flips state whatever
     * show is. The face panel is then hidden.
     */
    public void toggleKeyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (show) {
            imm.toggleSoftInput(0,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            imm.toggleSoftInput(0,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        if (faceLayout != null) {
            faceLayout.hideFacePanel();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The face panel is closed each time the screen becomes visible again.
        if (faceLayout != null) {
            faceLayout.hideFacePanel();
        }
    }

    /**
     * Reads mode-specific fields, optionally shows the forum row, then builds the header and list
     * on the first call or appends on later calls.
     */
    public void handleDetail(JSONObject jason) throws JSONException {

        if (stopicId == -1 && topicId == -1) {

            // Thread mode reads "lauds", "tid" and "forumname" at the top level of "data".
            laudCount = jason.getInt("lauds");
            threadId = jason.getInt("tid");
            forumName = jason.getString("forumname");
        }

        if (topicId != -1) {
            // Topic mode reads these from the nested "replyone" object, and also replaces topicId
            // with the response's "topicid".
            laudCount = jason.getJSONObject("replyone").getInt("lauds");
            userId = jason.getJSONObject("replyone").getInt("uid");
            forumName = jason.getJSONObject("replyone").getString("forumname");
            topicId = jason.getInt("topicid");
        } else {
            userId = jason.getInt("uid");
        }

        // The "showTop" type shows the forum name and icon, and tapping them opens the forum.
        // Every other type just sets the title "回复".
        if (type != null && type.equals("showTop")) {

            forumNameView.setVisibility(View.VISIBLE);
            forumIconView.setVisibility(View.VISIBLE);
            forumNameView
                    .setText(jason.getString("forumname"));
            ImageLoader2.loadImage(jason.getString("forumicon"), forumIconView, getApplicationContext());
            forumNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openForumDetail(
                            ReplyToComment.this,
                            forumId);
                }
            });
        } else {
            setMenuTitle("回复");
        }

        // On the first load, addHeaderView runs before setAdapter, which older platform versions
        // require for list headers.
        if (replyList == null) {

            dismissLoadingDialog();

            // A missing "replytwo" key makes getJSONArray throw, and the handler's catch absorbs
            // it. An empty array takes the else branch with an empty list.
            if (jason.getJSONArray("replytwo") != null && jason.getJSONArray("replytwo").length() > 0) {
                headerView = inflater.inflate(
                        R.layout.activity_reply_detail_item1, null);
                bindHeader(jason, headerView);
                listView.addHeaderView(headerView);

                // The adapter gets the same list instance. The send handler later inserts into it
                // and passes it again through setItems.
                replyList = JsonUtils.jsonArrayToList(this, jason.getJSONArray("replytwo"));

                adapter = new ReplyListAdapter(ReplyToComment.this, replyList, account.getUsername(),
                        ownerName, forumName, forumId);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                headerView = inflater.inflate(R.layout.activity_reply_detail_item1, null);

                bindHeader(jason, headerView);

                listView.addHeaderView(headerView);
                replyList = new ArrayList<>();

                adapter = new ReplyListAdapter(ReplyToComment.this, replyList, account.getUsername(),
                        ownerName, forumName, forumId);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            if (subjectTextView != null) {
                subjectTextView
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                replyMode = 1;
                                focusInput();
                            }
                        });
            }
        } else {
            AppLog.log(TAG, "停止加载更多");

            // Later loads append the response's "replytwo" items to the existing list.
            if (jason != null && jason.length() > 0) {

                replyList.addAll(JsonUtils.jsonArrayToList(this, jason.getJSONArray("replytwo")));

                adapter.notifyDataSetChanged();
            }
        }
    }

    public void focusInput() {
        // Runs only once. After the first call, callers open the keyboard themselves through
        // toggleKeyboard.
        if (firstInput) {
            contentEdit.setFocusable(true);
            contentEdit.setFocusableInTouchMode(true);
            contentEdit.requestFocus();
            toggleKeyboard(true);
            firstInput = false;
        }
    }

    private void showLoadFailed() {
        // The failure layout and retry listener are added only once, when the container is still
        // empty. A retry resets loadedPage, hides the view and calls loadData again, and later
        // failures just show the view.
        if (failedLoadView.getChildCount() == 0) {
            failedLoadView.addView(LayoutInflater.from(this).inflate(
                    R.layout.empty_view_failed_to_load, null));
            failedLoadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadedPage = 0;
                    failedLoadView.setVisibility(View.GONE);
                    loadData();
                }
            });
        }
        failedLoadView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onJoinForum() {
        // Callback from the face layout. It shows the same join dialog as the send and face
        // buttons, passing the main handler.
        JoinDialogs.showJoinDialog(ReplyToComment.this, forumId, forumName, "回复", handler);
    }

    private TextView subjectTextView;
}
