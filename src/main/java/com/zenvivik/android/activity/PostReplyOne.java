/*
 * Shows the replies to one topic in a pullable list, fetched page by page from the API in a
 * background task, with a reply input bar and an emoji panel below. Creation reads the forum,
 * topic and display flags from the intent. It then builds the list with an optional header and an
 * empty-state footer, and starts the first load only if the network check passes; otherwise a
 * tap-to-retry failure view is shown. The first page sets header text, user rights and three
 * sections (classic picks, digest replies, ordinary replies), merged into the one list the adapter
 * displays; later pages only append replies. On each return to the screen, onStart patches single
 * rows from flags read from shared preferences.
 */
package com.zenvivik.android.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.adapter.ReplyListAdapter3;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.dialog.LevelToastDialog;
import com.zenvivik.android.emoji.FaceRelativeLayout;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.CustomDialogToast;
import com.zenvivik.android.view.PullableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PostReplyOne extends BaseActivity implements PullableListView.OnLoadListener {
    private List<Map<String, Object>> classicList;
    private List<Map<String, Object>> digestReplyList;
    private FrameLayout failedView;
    private FaceRelativeLayout faceLayout;
    private ImageButton faceButton;
    /**
     * Cleared at the end of the first onStart, so the preference checks there run only when the
     * screen is shown again.
     */
    private boolean firstStart = true;
    private LinearLayout footerLayout;
    private boolean isEditor = false;
    private boolean isManager = false;
    private LinearLayout titleLayout;
    private ImageView coverView;
    private TextView subjectView;
    private LayoutInflater inflater;
    private PullableListView listView;
    /**
     * Count of pages loaded so far. The task asks for page + 1, and 0 tells applyResult that
     * nothing has loaded yet.
     */
    private int page = 0;
    /**
     * Last max_page sent by the server; onLoad and the list's footer state both depend on it.
     */
    private int maxPage = 0;
    private int replyCount = 0;
    private ReplyListAdapter3 adapter;
    private List<Map<String, Object>> postList;
    private List<Map<String, Object>> replyList;
    private Handler replyHandler;
    private int forumId = 0;
    private int topicId = 0;
    private int postCount = 0;
    private String subject = "";
    private String forumName = "";
    /**
     * Holds errno and errstr of the latest response and also performs the network check.
     */
    private Mresult result = new Mresult();
    private String classicTitle = "";
    private String loginUstars = "";
    /**
     * 0 means the topic header is added; any other value skips the header and every header update
     * in applyResult.
     */
    private int fromPost = 0;
    /**
     * When this is 1 and the user is a manager, the input hint becomes a reason prompt.
     */
    private int isSendReason = 0;
    private EditText contentEditText;
    private Button sendButton;
    private View speakView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_reply_one);
        setUp();
    }

    private void setUp() {
        initTitleBar();
        setMenuTitle("回应");
        inflater = LayoutInflater.from(this);
        readIntent();
        initListView();
        initInputViews();
        // With no network, no task starts; the failure view is shown and the list is marked
        // offline.
        if (result.checkNetStateShowToast(getApplicationContext())) {
            showDefaultLoadingDialog();
            new LoadPostsTask().execute();
        } else {
            showLoadFailed();
            listView.setHaveNetState(false);
        }
        createHandler();
    }

    private void createHandler() {
        replyHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);

                // Only messages tagged 1001 are handled; obj is read as a JSON response whose
                // errno 0 means success.
                if (message.arg1 == 1001) {
                    JSONObject json = (JSONObject) message.obj;
                    try {
                        if (json.getInt("errno") == 0) {
                            // Stores the join_forum flag together with forumName, then turns on
                            // the adapter's manage view.
                            appPrefs.edit().putBoolean("join_forum", true)
                                    .putString("join_forum_name", forumName)
                                    .apply();
                            isEditor = true;
                            if (adapter != null)
                                adapter.setShowManage(isEditor);
                            // The dialog shows credit and ustars from the data object plus the
                            // user's avatar; if either field is missing, the exception is printed
                            // and no dialog appears.
                            new LevelToastDialog(PostReplyOne.this, json.getJSONObject("data").get("credit").toString(), json.getJSONObject("data").get("ustars").toString(), account.getAvatar()).show();

                        } else {
                            CustomDialogToast.makeBlackToast(PostReplyOne.this, json.getString("errstr"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        };

    }

    private void readIntent() {
        Intent intent = getIntent();
        // Missing extras fall back to 0, and a missing subject falls back to an empty string.
        forumId = intent.getIntExtra("fid", 0);
        topicId = intent.getIntExtra("tid", 0);
        replyCount = intent.getIntExtra("replyCount", 0);
        fromPost = intent.getIntExtra("fromPost", 0);
        isSendReason = intent.getIntExtra("isSendReason", 0);
        subject = intent.hasExtra("subject") ? intent.getStringExtra("subject") : "";
    }

    // 帖子列表
    private void initListView() {
        failedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
        listView = (PullableListView) findViewById(R.id.lv_list);
        // Stays hidden until applyResult handles a response and makes it visible.
        listView.setVisibility(View.INVISIBLE);
        // subjectView and coverView exist only when this header is added, and applyResult touches
        // them only under the same fromPost check.
        if (fromPost == 0)
            addHeaderView();
        addFooterView();
        postList = new ArrayList<Map<String, Object>>();
        classicList = new ArrayList<Map<String, Object>>();
        digestReplyList = new ArrayList<Map<String, Object>>();
        replyList = new ArrayList<Map<String, Object>>();
        // The adapter is handed postList, the merged list; later code edits postList and then
        // calls notifyDataSetChanged.
        adapter = new ReplyListAdapter3(this, postList, forumId, topicId);
        adapter.setItems(postList);
        listView.setAdapter(adapter);
        // Pulling the list to load more calls onLoad.
        listView.setOnLoadListener(this);
    }

    private void addHeaderView() {
        View view = inflater.inflate(R.layout.activity_post_reply_one_head, null);
        titleLayout = (LinearLayout) view.findViewById(R.id.ll_send_reply_or_topic_title);
        subjectView = (TextView) view.findViewById(R.id.tv_send_reply_or_topic_subject);
        coverView = (ImageView) view.findViewById(R.id.iv_send_reply_or_topic_subject);
        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the header opens the full topic for the same forum and topic ids.
                ActivityNavigator.openPostDetail(PostReplyOne.this, forumId, topicId, false);
            }
        });
        listView.addHeaderView(view);
    }

    private void addFooterView() {
        // Empty-state footer with a zero reply count and a prompt; it stays until a page with at
        // least one reply removes it.
        footerLayout = new LinearLayout(this);
        footerLayout.setOrientation(LinearLayout.VERTICAL);
        footerLayout.setBackgroundColor(getResources().getColor(
                R.color.forumdetailbg));
        TextView textView2 = new TextView(this);
        textView2.setPadding(0, ActivityNavigator.dpToPx(this, 40.0F), 0,0);
        textView2.setText("还没有人回应，快来吱一声~");
        textView2.setGravity(Gravity.CENTER_HORIZONTAL);
        textView2.setTextColor(0xffaaaaaa);
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);


        TextView textView1 = new TextView(this);
        textView1.setText("回应(0)");
        textView1.setPadding(ActivityNavigator.dpToPx(this, 14.0F), ActivityNavigator.dpToPx(this, 15.0F), 0,0);
        textView1.setTextColor(0xff333333);
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        footerLayout.addView(textView1);
        footerLayout.addView(textView2);
        listView.addFooterView(footerLayout);
    }

    private void initInputViews() {
        speakView = (View) findViewById(R.id.bt_user_speak_foggy);
        contentEditText = (EditText) findViewById(R.id.et_user_speak_content);
        faceLayout = (FaceRelativeLayout)findViewById(R.id.FaceRelativeLayout);
        // Emoji picked in the panel are written into the content field.
        faceLayout.setEditText(contentEditText);
        faceButton = (ImageButton)findViewById(R.id.btn_face);
        sendButton = (Button)findViewById(R.id.bt_user_speak_send);
    }


    @Override
    public void onLoad() {
        if (result.checkNetStateShowToast(getApplicationContext())) {
            // A new page is requested only while maxPage equals 1; for any other value a pull does
            // nothing.
            if (maxPage == 1)
                new LoadPostsTask().execute();
        } else {
            listView.setHaveNetState(false);
        }
    }

    /**
     * Appends the non-empty sections to postList in the order classic, digest, reply, and tags the
     * first row of each. For example, with 2 classic, 3 digest and 5 reply rows and posts 40, rows
     * 0, 2 and 5 of the appended block get managerreason "1", otherreason "3" and replyreason
     * "40".
     */
    private void mergeDigestLists() {
        if (classicList != null && classicList.size() > 0) {
            classicList.get(0).put("managerreason", "1");
            postList.addAll(classicList);
        }
        if (digestReplyList != null && digestReplyList.size() > 0) {
            digestReplyList.get(0).put("otherreason", "" + digestReplyList.size());
            postList.addAll(digestReplyList);
        }
        if (replyList != null && replyList.size() > 0) {
            replyList.get(0).put("replyreason", "" + postCount);
            postList.addAll(replyList);
        }
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }


    @Override
    protected void onStart() {
        super.onStart();
        if (!firstStart) {
            try {
                // The flag is cleared at once, so the row update happens only once per flag.
                if (appPrefs.getBoolean("ReplyTo_Comment_Success", false)) {
                    appPrefs.edit().putBoolean("ReplyTo_Comment_Success", false).commit();
                    // The stored position indexes postList, and -1 means none; an index out of
                    // range throws and is caught below.
                    int position1 = appPrefs.getInt("reply_detail_position", -1);
                    if (position1 != -1) {
                        Map<String, Object> map = postList.get(position1);
                        String replyID = "" + appPrefs.getInt("ReplyToComment_replyid", -1);
                        // The row is changed only if its replyid still matches the stored id, so a
                        // shifted list leaves the wrong row alone.
                        if (map.get("replyid").toString().equals(replyID)) {
                            // Sets the reply count to the stored replyCount, falling back to the
                            // row's own value when none is stored.
                            map.put("replies", appPrefs.getInt("replyCount", Integer.parseInt(map.get("replies").toString())));
                            // Removing and re-adding at the same index keeps the row order
                            // unchanged; the map itself was already edited.
                            postList.remove(position1);
                            postList.add(position1, map);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                // Adds one to topicposts on a topic row, so "4" becomes the Integer 5. The flag is
                // cleared afterwards unless an exception interrupts first.
                if (appPrefs.getBoolean("topic_detail_join_count", false)) {
                    int position1 = appPrefs.getInt("reply_detail_position", -1);
                    if (position1 != -1) {
                        Map<String, Object> map = postList.get(position1);
                        if (map.get("type").toString().equals("topic")) {
                            map.put("topicposts", Integer.parseInt(map.get("topicposts").toString()) + 1);
                            postList.remove(position1);
                            postList.add(position1, map);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    appPrefs.edit().putBoolean("topic_detail_join_count", false).commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        firstStart = false;
    }


    private void showLoadFailed() {
        // The failure layout is inflated only once, so repeated failures do not stack copies of
        // it.
        if (failedView.getChildCount() == 0) {
            failedView.addView(
                    LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null));
            failedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resetting page to 0 makes the retry fetch page 1 and rerun the first-page
                    // setup in applyResult.
                    page = 0;
                    failedView.setVisibility(View.GONE);

                    showDefaultLoadingDialog();

                    new LoadPostsTask().execute();
                }
            });

        }
        failedView.setVisibility(View.VISIBLE);
        // Hides the input bar while the failure view is shown; applyResult shows it again.
        faceLayout.setVisibility(View.GONE);

    }


    /**
     * Fetches one page off the main thread, then applies it to the list on the main thread.
     */
    private class LoadPostsTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result = null;
            try {
                result = new ApiClient(PostReplyOne.this).getReplyOneList(
                        forumId, topicId, page + 1, loggedIn);
                // The activity's result field is written here, because inside this method the
                // local variable named result hides it.
                PostReplyOne.this.result.setError(result.getInt("errno"),
                        result.getString("errstr"));
                // The page count grows even when errno is non-zero. It stays the same only if the
                // call or the field reads throw, and in that case null is returned.
                page++;
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            applyResult(result);
            super.onPostExecute(result);
        }

        protected void applyResult(JSONObject result){
            if (result != null) {
                try {
                    listView.setHaveNetState(true);
                    dismissLoadingDialog();

                    // The error is shown only for the first page. Processing then continues, and
                    // any field missing from the response throws and is caught below.
                    if (PostReplyOne.this.result.getErrno() != 0 && page <= 1) {
                        showLoadFailed();
                        showToast(PostReplyOne.this.result.getErrstr());
                    }

                    if (!faceLayout.isShown())
                        faceLayout.setVisibility(View.VISIBLE);
                    // First page only: reads forum name, roles, classic title, subject and the
                    // total post count.
                    if (page == 1) {
                        forumName = result.get("forum_name").toString();
                        loginUstars = result.get("login_ustars").toString();
                        isEditor = result.get("iseditor").toString().equals("1");
                        isManager = result.get("ismanage").toString().equals("1");
                        classicTitle = result.get("classic").toString();

                        if (isManager && isSendReason==1)
                            contentEditText.setHint("选入理由...");

                        // Manage controls are shown for editors and managers alike.
                        adapter.setShowManage(isEditor || isManager);
                        adapter.setFilter(forumName, account.getUsername());
                        subject = result.get("subject").toString();
                        postCount = result.getInt("posts");

                        if (fromPost == 0) {
                            if (result.get("isgood").toString().equals("1")) {
                                Drawable d = getResources().getDrawable(R.drawable.forum_detail_gengduojing);
                                d.setBounds(0, 0, ActivityNavigator.dpToPx(PostReplyOne.this, 12.0F), ActivityNavigator.dpToPx(PostReplyOne.this, 12.0F));
                                // Two trailing spaces are added, and the badge image replaces the
                                // last one. For "Tea" the string becomes "Tea  " of length 5, and
                                // the span covers [4, 5).
                                SpannableString span = new SpannableString(subject + "  ");
                                //用ImageSpan处理
                                ImageSpan span2 = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                                span.setSpan(span2, span.length() - 1, span.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                                subjectView.setText(span);
                            } else
                                subjectView.setText(subject);

                            // An empty cover URL hides the image; otherwise the cover loads with
                            // the launcher icon as a placeholder.
                            if (result.get("coversrc").toString().toString().equals("")) {
                                coverView.setVisibility(View.GONE);
                            } else
                                ImageLoader2.loadImage(result.get("coversrc").toString(), coverView, PostReplyOne.this, R.drawable.ic_launcher_ic);
                        }


                        // Hides the list's foot view after 100 ms, skipped if the activity is
                        // finishing.
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing())
                                    listView.hideFootView();
                            }
                        }, 100);

                    }

                    // Updated from every response, not just the first.
                    maxPage = result.getInt("max_page");
                    // The parsed reply page becomes both pageList and the current replyList.
                    List<Map<String, Object>> pageList = replyList = JsonUtils.jsonArrayToList(PostReplyOne.this, result.getJSONObject("data").getJSONArray("replylist"));
                    // Page 1 builds postList from all three sections through mergeDigestLists;
                    // later pages append only their replies.
                    if (page == 1){
                        classicList =  JsonUtils.jsonArrayToList(PostReplyOne.this, result.getJSONObject("data").getJSONArray("digest_classic"));
                        digestReplyList =  JsonUtils.jsonArrayToList(PostReplyOne.this, result.getJSONObject("data").getJSONArray("digest_reply"));
                        mergeDigestLists();
                    }
                    else{
                        postList.addAll(pageList);
                        replyList.addAll(pageList);
                    }

                    // Any page with replies removes the empty-state footer.
                    if (pageList != null && pageList.size() > 0) {
                        listView.removeFooterView(footerLayout);
                    }

                    adapter.notifyDataSetChanged();


                    // A maxPage of 0 puts the list in its error state; any other value shows the
                    // loading state.
                    if (maxPage == 0)
                        listView.showLoadError();
                    else
                        listView.showLoading();

                    listView.setVisibility(View.VISIBLE);


                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // A null result means the request or its reading threw. The failure view and
                // network error appear only when no page has loaded, but the list is always marked
                // offline.
                if (page == 0) {
                    showLoadFailed();
                    showNetworkError(getApplicationContext());
                }
                listView.setHaveNetState(false);
            }
        }
    }
}
