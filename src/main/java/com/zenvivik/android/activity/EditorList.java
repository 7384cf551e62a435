/*
 * Lists the members of one forum page by page, showing the first entry of the first page as a
 * header card and giving each row a follow button. loadData fetches the next page on a background
 * thread and posts the result as a Message to the handler built in initHandler. That handler
 * appends rows, creates the adapter once and switches between the list and a retry view.
 * toggleFollow makes the same thread-then-handler round trip to add or cancel a follow, then
 * rewrites the entry's follow value and its button. netResult is written by the worker threads and
 * read, then reset, by the handlers, so it carries error text between threads, while onStart
 * reapplies follow or avatar changes flagged in appPrefs.
 */
package com.zenvivik.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.CustomDialogToast;
import com.zenvivik.android.view.PullableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EditorList extends BaseActivity implements PullableListView.OnLoadListener {
    private PullableListView listView;
    private List<Map<String, Object>> dataList;
    private DigestAdapter adapter;
    /**
     * Holds the errno and errstr of the last request; worker threads set it, and the handlers show
     * its errstr and then clear it with setError().
     */
    private Mresult netResult = new Mresult();
    private Handler handler;
    private FrameLayout failedView;
    /**
     * Copied from max_page after each successful page; a value of 1 keeps the footer in its
     * loading state and lets onLoad fetch again, while any other value shows no more.
     */
    private int maxPage;
    /**
     * Number of the last page requested, starting at 0; it is pre-incremented inside the request
     * call, so the first request asks for page 1 and a failed first request leaves it at 1.
     */
    private int page = 0;
    /**
     * Set once the first entry has become the header, so every later page is appended whole.
     */
    private boolean headerAdded = false;
    private Map<String, Object> editorInfo;
    /**
     * Lets onStart skip its preference checks on the first start, before anything has been shown.
     */
    private boolean firstStart = true;
    private String openTime;
    private String forumUsers;
    private String forumName;
    private boolean isManager = false;
    private Button followButton;
    private ImageView followLoading;
    /**
     * Target of the follow change applied in onStart: -1 means the header button, any other value
     * is an index into dataList.
     */
    private int followIndex;
    private Intent intent;
    /**
     * Read from the "fid" extra, defaulting to -1, and sent with every page request.
     */
    private int forumId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digests_list);
        // Views and handler must exist before loadData runs, because the request result is posted
        // to handler and drawn into listView.
        initViews();
        initHandler();
        loadData();
    }

    private void loadData() {
        // Only the first page shows the blocking dialog; later pages rely on the list footer
        // instead.
        if (page == 0) {
            showDefaultLoadingDialog();
        }
        // Without a network no request is made and page is not incremented; the first page falls
        // back to the retry view, later pages only mark the list as offline.
        if (!netResult.checkNetStateShowToast(getApplicationContext())) {
            listView.setHaveNetState(false);
            dismissLoadingDialog();
            if (page == 0) {
                showEmptyView();
            }
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The message is bound to handler, so sendToTarget in finally delivers it to
                    // the UI thread whether the request succeeded, returned an error or threw.
                    Message msg = Message.obtain(handler);

                    try {
                        JSONObject jsonResult = new ApiClient(EditorList.this).getForumUserList(forumId, ++page);
                        // arg1 1 carries the parsed rows in obj; arg1 2 marks failure, with obj
                        // holding errstr, or nothing when an exception was thrown.
                        if (jsonResult.getInt("errno") == 0) {
                            List<Map<String, Object>> list = JsonUtils.jsonArrayToList(EditorList.this, jsonResult.getJSONArray("data"));
                            maxPage = jsonResult.getInt("max_page");
                            msg.arg1 = 1;
                            msg.obj = list;
                        } else {
                            msg.arg1 = 2;
                            msg.obj = jsonResult.getString("errstr");
                        }
                        // Stored for the handler, which shows netResult's errstr rather than
                        // msg.obj.
                        netResult.setError(jsonResult.getInt("errno"), jsonResult.getString("errstr"));
                    } catch (Exception e) {
                        msg.arg1 = 2;
                        e.printStackTrace();
                    } finally {
                        msg.sendToTarget();
                    }
                }
            }).start();
        }
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // On success the list is revealed and the retry view hidden, then the header is
                // stripped from the first page and the remaining rows appended.
                if (msg.arg1 == 1) {
                    listView.setHaveNetState(true);
                    if (!listView.isShown()) {
                        listView.setVisibility(View.VISIBLE);

                    }
                    if (failedView.isShown()) {
                        failedView.setVisibility(View.GONE);
                    }
                    List<Map<String, Object>> result = new ArrayList<>();
                    result = (ArrayList<Map<String, Object>>) msg.obj;
                    result = extractHeader(result);
                    dataList.addAll(result);
                    // The adapter wraps dataList itself, so it is created once and later pages
                    // only need notifyDataSetChanged.
                    if (adapter == null) {
                        adapter = new DigestAdapter(dataList);
                        listView.setAdapter(adapter);
                    }
                    if (maxPage == 1) {
                        listView.showLoading();
                    } else {
                        listView.showNoMore();
                    }
                    adapter.notifyDataSetChanged();
                } else if (msg.arg1 == 2) {
                    // page was already incremented, so page <= 1 means the very first page failed;
                    // a later failure keeps the rows already shown.
                    if (page <= 1) {
                        showEmptyView();
                    }
                    listView.setHaveNetState(false);  //下拉刷新无网络
                    showToast(netResult.getErrstr());
                    netResult.setError();
                }
                // Reached on both outcomes, so the first-page loading dialog always closes.
                dismissLoadingDialog();
            }
        };
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        initTitleBar();
        intent = getIntent();
        // The remaining extras feed the header text and the title, which reads the member count
        // followed by the word for members.
        forumId = intent.getIntExtra("fid", -1);
        try {
            openTime = intent.getStringExtra("opentime");
            forumUsers = intent.getStringExtra("forumusers");
            forumName = intent.getStringExtra("forumName");
            isManager = intent.getBooleanExtra("isManager", false);
            setMenuTitle(forumUsers + "位成员");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Created before any load; the adapter later holds this same list.
        dataList = new ArrayList<>();
        listView = (PullableListView) findViewById(R.id.lv_digests_list);
        failedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
        listView.setOnLoadListener(this);

        editorInfo = new HashMap<>();
    }

    /**
     * 获取头部数据
     */
    private List<Map<String, Object>> extractHeader(List<Map<String, Object>> list) {
        // Runs its body only once and requires at least one entry, since get(0) is unguarded; for
        // example, a first page of 20 entries becomes one header and 19 list rows.
        if (!headerAdded) {
            editorInfo = list.get(0);
            View view = LinearLayout.inflate(this, R.layout.activity_digests_list_head, null);
            TextView editorTime = (TextView) view.findViewById(R.id.iv_editor_time);
            TextView digestsEditor = (TextView) view.findViewById(R.id.tv_digests_username);
            ImageView avater = (ImageView) view.findViewById(R.id.iv_digests_avatar);
            followButton = (Button) view.findViewById(R.id.iv_digests_relation);
            followLoading = (ImageView) view.findViewById(R.id.iv_digests_relation_loading);
            ImageLoader2.loadImage(editorInfo.get("avatar").toString(), avater, this);
            digestsEditor.setText(editorInfo.get("username").toString());
            // The current user cannot follow themselves, so their own header hides the button.
            if (editorInfo.get("username").toString().equals(account.getUsername())) {
                followButton.setVisibility(View.GONE);
            }

            // Managers get a label on the header saying they are the club head.
            if (isManager) {
                TextView editorExit = (TextView) view.findViewById(R.id.tv_digests_exit);
                editorExit.setText("（我是社长）");
            }
            editorTime.setText(openTime + " 创建本社");
            // The header's follow value sets the button style, and a click passes editorInfo, so
            // toggleFollow changes the header map rather than a dataList row.
            updateFollowButton(editorInfo.get("follow").toString(), followButton);
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleFollow(editorInfo, followButton, followLoading);
                }
            });
            listView.addHeaderView(view);
            // Removes the entry from the list passed in, so the header is not repeated as the
            // first row.
            list.remove(0);
            headerAdded = true;
        }
        return list;
    }

    /**
     * 加载失败显示
     */
    private void showEmptyView() {
        // The retry layout is inflated and wired once; later calls only swap visibility.
        if (failedView.getChildCount() == 0) {
            View root = LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null);
            failedView.addView(root);

            failedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resetting to 0 makes the retry request page 1 again, with the loading
                    // dialog.
                    page = 0;
                    failedView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    loadData();
                }
            });
        }
        failedView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private void toggleFollow(final Map<String, Object> digest, final Button followButton, final ImageView followLoading) {
        // The user's own entry gets no request; the button is simply hidden.
        if (account.getUid().equals(digest.get("uid").toString())) {
            followButton.setVisibility(View.GONE);
        } else {
            // The label is blanked while the spinner turns and is restored from s if the request
            // fails.
            final CharSequence s = followButton.getText();
            followButton.setVisibility(View.VISIBLE);
            followButton.setText("");
            followLoading.setVisibility(View.VISIBLE);
            followLoading.startAnimation(createRotateAnimation());
            // Created on the UI thread, so results are applied there: arg1 102 answers addFollow,
            // 101 answers cancelFollow and 4 means the request threw.
            final Handler h2 = new Handler() {
                @Override
                public void handleMessage(Message msg2) {
                    super.handleMessage(msg2);
                    try {
                        followLoading.setVisibility(View.GONE);
                        followLoading.clearAnimation();
                        JSONObject jsonResult = (JSONObject) msg2.obj;
                        if (msg2.arg1 == 102) {
                            if (jsonResult.getInt("errno") == 0) {
                                // After following, the server's follow value picks the label: 1
                                // for a one-way follow, 2 for mutual.
                                if (jsonResult.getJSONObject("data").getInt("follow") == 1) {
                                    digest.put("follow", 1);
                                    updateFollowButton("1", followButton);
                                } else if (jsonResult.getJSONObject("data").getInt("follow") == 2) {
                                    digest.put("follow", 2);
                                    updateFollowButton("2", followButton);
                                }
                                // Redraws the rows, since digest may be a dataList entry shown by
                                // the adapter.
                                adapter.notifyDataSetChanged();
                            } else {
                                followButton.setText(s);
                                CustomDialogToast.makeBlackToast(EditorList.this, netResult.getErrstr(), Toast.LENGTH_SHORT).show();
                            }
                        } else if (msg2.arg1 == 101) {
                            if (jsonResult.getInt("errno") == 0) {
                                // After a cancel, follow becomes 0 and the button returns to its
                                // blue follow style.
                                updateFollowButton("0", followButton);
                                digest.put("follow", 0);
                                adapter.notifyDataSetChanged();
                            } else {
                                followButton.setText(s);
                                CustomDialogToast.makeBlackToast(EditorList.this, netResult.getErrstr(), Toast.LENGTH_SHORT).show();
                            }
                        } else if (msg2.arg1 == 4) {
                            followButton.setText(s);
                            showToast(netResult.getErrstr());
                        }
                        netResult.setError();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg2 = Message.obtain(h2);

                    try {
                        JSONObject jsonResult;
                        // A follow value of "1" or "2" means already followed, so the click
                        // cancels; any other value adds a follow. Example: an entry with follow 2
                        // calls cancelFollow and, on success, becomes 0.
                        if (digest.get("follow").toString().trim().equals("2") || digest.get("follow").toString().trim().equals("1")) {
                            jsonResult = new ApiClient(EditorList.this).cancelFollow(Integer.parseInt(digest.get("uid").toString().trim()));
                            msg2.arg1 = 101;
                        } else {
                            jsonResult = new ApiClient(EditorList.this).addFollow(Integer.parseInt(digest.get("uid").toString().trim()));
                            msg2.arg1 = 102;
                        }
                        msg2.obj = jsonResult;
                        netResult.setError(jsonResult.getInt("errno"), jsonResult.getString("errstr"));
                    } catch (Exception e) {
                        // Any exception, including a uid that fails to parse, ends as arg1 4,
                        // which restores the saved label.
                        msg2.arg1 = 4;
                        e.printStackTrace();
                    } finally {
                        msg2.sendToTarget();
                    }
                }
            }).start();
        }
    }


    /**
     * 按关注状态更新关注按钮
     */
    private void updateFollowButton(String follow, Button followButton) {
        // "0" gets the blue follow style; "1" shows the followed label and every other value the
        // mutual-follow label, both in the grey style.
        if (follow.equals("0")) {
            followButton.setBackgroundResource(R.drawable.digest_detail_icon_guan_zhu_blue_bg);
            followButton.setText("关注");
            followButton.setTextColor(getResources().getColor(R.color.newblue));

        } else {
            followButton.setBackgroundResource(R.drawable.digest_detail_icon_guan_zhu_bg);
            followButton.setTextColor(getResources().getColor(R.color.replygary));
            if (follow.equals("1")) {
                followButton.setText("已关注");
            } else {
                followButton.setText("互相关注");
            }
        }
    }

    /**
     * Row views cached on each row through setTag, so recycled rows skip the findViewById calls.
     */
    class ViewHolder {
        TextView nameView;
        TextView titleView;
        ImageView avatarView;
        TextView rightTagView;
        ImageView betterIcon;
        ImageView starIcon;
    }

    /**
     * Adapts the same list the activity appends pages to.
     */
    private class DigestAdapter extends BaseAdapter {
        private LayoutInflater inflater = LayoutInflater.from(EditorList.this);
        private List<Map<String, Object>> items;

        public DigestAdapter(List<Map<String, Object>> items) {
            super();
            this.items = items;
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Map<String, Object> item = items.get(position);
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.activity_digests_list_item, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_digests_username);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_digests_exit);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_digests_avatar);
                holder.betterIcon = (ImageView) convertView.findViewById(R.id.tv_digests_better);
                holder.starIcon = (ImageView) convertView.findViewById(R.id.iv_blue_name_right);
                holder.rightTagView = (TextView) convertView.findViewById(R.id.tv_top_img_right);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Looked up on every call because the holder lacks them; the listener is reattached
            // each time, so a recycled row acts on its current position.
            final Button followButton = (Button) convertView.findViewById(R.id.iv_digests_relation);
            final ImageView followLoading = (ImageView) convertView.findViewById(R.id.iv_digests_relation_loading);

            holder.nameView.setText(item.get("username").toString());
            // When is_editDatum_change is set, the current user's own row shows the avatar from
            // account instead of the one in the list data.
            if (appPrefs.getBoolean("is_editDatum_change", false) && account.getUsername().equals(item.get("username").toString())) {
                ImageLoader2.loadImage(account.getAvatar(), holder.avatarView, EditorList.this, R.drawable.ic_launcher_user_icon_y);
            } else {
                ImageLoader2.loadImage(item.get("avatar").toString(), holder.avatarView, EditorList.this, R.drawable.ic_launcher_user_icon_y);
            }
            // Compared by uid here, whereas the header compares usernames.
            if (item.get("uid").toString().equals(account.getUid())) {
                followButton.setVisibility(View.GONE);
            } else {
                followButton.setVisibility(View.VISIBLE);
            }
            // ustars 1 to 5 picks the matching level drawable. Any other value clears the icon.
            if (item.get("ustars").toString().equals("1")) {
                Glide.with(EditorList.this).load(R.drawable.lv1).into(holder.starIcon);
            } else if (item.get("ustars").toString().equals("2")) {
                Glide.with(EditorList.this).load(R.drawable.lv2).into(holder.starIcon);
            } else if (item.get("ustars").toString().equals("3")) {
                Glide.with(EditorList.this).load(R.drawable.lv3).into(holder.starIcon);
            } else if (item.get("ustars").toString().equals("4")) {
                Glide.with(EditorList.this).load(R.drawable.lv4).into(holder.starIcon);
            } else if (item.get("ustars").toString().equals("5")) {
                Glide.with(EditorList.this).load(R.drawable.lv5).into(holder.starIcon);
            } else {
                holder.starIcon.setImageDrawable(null);
            }
            // Trimmed before use, since updateFollowButton compares exact strings.
            updateFollowButton(item.get("follow").toString().trim(), followButton);
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.iv_digests_relation:
                            // Passing the row's own map lets toggleFollow write the new follow
                            // value straight into dataList.
                            toggleFollow(items.get(position), followButton, followLoading);
                            break;
                    }
                }
            });

            return convertView;
        }
    }

    @Override
    public void onLoad() {
        // Further pages are requested only while maxPage is 1, matching the footer state set in
        // the handler.
        if (maxPage == 1) {
            loadData();
        }
    }

    /**
     * 生命周期Start
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!firstStart) {
            // Applies a follow state flagged in appPrefs: editlist_follow_type goes to the header
            // button when followIndex is -1, otherwise into that row's map; the flag is then
            // cleared, so each change applies once.
            if (appPrefs.getBoolean("editlist_follow_change", false)) {
                if (followIndex == -1) {
                    updateFollowButton("" + appPrefs.getInt("editlist_follow_type", 0), followButton);
                } else {
                    dataList.get(followIndex).put("follow", appPrefs.getInt("editlist_follow_type", 0));
                    adapter.notifyDataSetChanged();
                }
                appPrefs.edit().putBoolean("editlist_follow_change", false).commit();
            }
            // Redraws so the current user's row picks up the account avatar; adapter is null if no
            // page has loaded yet.
            if (appPrefs.getBoolean("is_editDatum_change", false)) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        firstStart = false;
    }
}
