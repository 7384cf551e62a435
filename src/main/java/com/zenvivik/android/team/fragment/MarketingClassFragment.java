/*
 * Shows one marketing-class lesson in a list header and lists its topics below, loading more as
 * the user scrolls. The header holds author, date, type and title, plus either an embedded video
 * player or a cover image that opens a web page. initContent binds the list and header, then
 * loadTopicDetail fetches the lesson with teamid and classid from the activity's requestParams.
 * Only after that succeeds does it store the returned classid and call loadTopics(1).
 * subscription, titleText, contentType and result are not declared here and come from the base
 * class. A failed topic page goes through onTopicsFailed, which steps page back so the next scroll
 * asks again.
 */
package com.zenvivik.android.team.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.Advertisement;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.adapter.MarketingClassAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.PullableListView;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class MarketingClassFragment extends TeamBaseFragment implements PullableListView.OnLoadListener {
    /**
     * Hosting activity; it supplies requestParams, navigation and dialogs, and its screen width
     * sets the media height.
     */
    private TeamBase          team;
    private PullableListView  listView;
    private View              headView;
    /**
     * Shown when the lesson's playtype is 1; coverView is shown for every other type.
     */
    private JCVideoPlayerStandard videoPlayer;
    private ImageView         coverView;
    /**
     * Part of the list header, so it shows inside the list when the first topic page is empty.
     */
    private LinearLayout      emptyView;
    private ImageView         avatarView;
    private TextView          usernameView;
    private TextView          datelineView;
    private TextView          titleView;
    private TextView          typeView;
    private TextView          topicView;
    /**
     * Last page requested; loadTopics(1) resets it and onLoad advances it.
     */
    private int page = 0;
    /**
     * Read from max_page; onLoad asks for the next page only when it equals 1.
     */
    private int maxPage = 0;
    /**
     * Backing list for adapter; it is changed only in onNext on the main thread.
     */
    private List<Map<String, Object>> topicList = new ArrayList<Map<String, Object>>();
    /**
     * Created once on the first successful topic page; later pages reuse it because topicList
     * stays the same instance.
     */
    private MarketingClassAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_marketing_class;
    }

    @Override
    protected void initContent(View rootView, Bundle savedInstanceState){
        team          = (TeamBase) getActivity();
        listView      = (PullableListView) rootView.findViewById(R.id.lv_team_list);
        topicView     = (TextView) rootView.findViewById(R.id.topic);

        listView.setOnLoadListener(this);
        titleText.setText("微营销课堂");
        contentType = "提问";

        // The header views must exist before loadTopicDetail's response fills them.
        setupHeader();
        loadTopicDetail();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Attached here rather than in initContent, when the activity has been created.
        topicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The topic editor opens only when checkMemberPermission passes for the hosting
                // activity.
                if (checkMemberPermission(team))
                    team.addFragment(new TopicEditFragment());
            }
        });
    }

    @Override
    public void onDestroy(){
        // Stops and releases any video player before the fragment goes away.
        fm.jiecao.jcvideoplayer_lib.JCVideoPlayer.releaseAllVideos();
        // Both keys are removed so later screens sharing requestParams do not see this lesson's
        // values.
        if (team.requestParams.containsKey("classid")) {
            team.requestParams.remove("classid");
        }
        if (team.requestParams.containsKey("isMarketingClass")) {
            team.requestParams.remove("isMarketingClass");
        }
        super.onDestroy();
    }

    private void loadTopicDetail() {
        subscription = rx.Observable
                .fromCallable((Callable<JSONObject>) () -> {
                    // teamid and classid are read from requestParams on the io thread when the
                    // request runs.
                    return new ApiClient(team).getShareClassView(team.requestParams.get("teamid"), team.requestParams.get("classid"));
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        team.showDefaultNetworkError();
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        try {
                            // A nonzero errno shows the server's errstr and leaves the header
                            // empty and no topics loaded.
                            if (jsonObject.getInt("errno") == 0) {
                                JSONObject jsonData = jsonObject.getJSONObject("data");

                                // 设置记录
                                team.requestParams.put("classid", jsonData.getString("classid"));
                                // isMarketingClass is written as the string "1" and is removed
                                // again in onDestroy().
                                team.requestParams.put("isMarketingClass", "1");

                                // Falls back to the default user icon drawable.
                                ImageLoader2.loadImage(jsonData.getString("avatar"), avatarView, team, R.drawable.ic_launcher_user_icon_y);
                                // The username and the avatar share one listener, which opens the
                                // author's page using the author's uid and the current account's
                                // uid.
                                final String uid = jsonData.getString("uid");
                                View.OnClickListener listener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActivityNavigator.openPersonalOrTeam(team, uid, TeamBase.account.getUid());
                                    }
                                };

                                usernameView.setOnClickListener(listener);
                                avatarView.setOnClickListener(listener);

                                // playtype 1 plays the video at realurl with coverimg as its
                                // thumbnail; the cover is made INVISIBLE, which keeps its space in
                                // the layout.
                                if (jsonData.getInt("playtype") == 1) {
                                    videoPlayer.setUp(jsonData.getString("realurl"), 1, new Object[]{""});
                                    ImageLoader2.loadImage(jsonData.getString("coverimg"), videoPlayer.thumbImageView, team);

                                    videoPlayer.setVisibility(View.VISIBLE);
                                    coverView.setVisibility(View.INVISIBLE);
                                } else {
                                    ImageLoader2.loadImage(jsonData.getString("coverimg"), coverView, team);
                                    // For other types, the title and the cover both open the
                                    // Advertisement activity with the lesson's url, using a
                                    // slide-in transition.
                                    final String url = jsonData.getString("url");
                                    View.OnClickListener listener2 = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(team, Advertisement.class);
                                            intent.putExtra("url", url);
                                            team.startActivity(intent);
                                            team.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                        }
                                    };
                                    titleView.setOnClickListener(listener2);
                                    coverView.setOnClickListener(listener2);

                                    videoPlayer.setVisibility(View.INVISIBLE);
                                    coverView.setVisibility(View.VISIBLE);
                                }

                                // Both views get the same height, 0.56 of the screen width,
                                // because the hidden one still takes space. Example: 1080 px wide
                                // gives (int)604.8 = 604 px.
                                coverView.getLayoutParams().height = (int)(team.getScreenWidth() * 0.56);
                                videoPlayer.getLayoutParams().height = (int)(team.getScreenWidth() * 0.56);

                                usernameView.setText(jsonData.getString("username"));
                                datelineView.setText(jsonData.getString("dateline"));
                                typeView.setText(jsonData.getString("typestr"));
                                titleView.setText(jsonData.getString("title"));

                                // Topics are requested only after the lesson loaded, so they use
                                // the classid just stored.
                                loadTopics(1);
                            } else {
                                team.showToast(jsonObject.getString("errstr"));
                            }
                        } catch (Exception e) {
                            // A parse failure in the header data ends here, and topics are not
                            // requested.
                            team.showDefaultNetworkError();
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * The parameter hides the field; only page 1 resets the field, while later pages arrive
     * through ++page in onLoad.
     */
    private void loadTopics(int page) {
        if (page == 1) {
            this.page = page;
        }
        // The page's topics are read here and put into topicList in onNext, on the main thread,
        // where the list view reads it.
        final List<Map<String, Object>> topics = new ArrayList<Map<String, Object>>();
        subscription = rx.Observable
                .fromCallable((Callable<JSONObject>) () -> {
                    // Uses the classid that loadTopicDetail stored in requestParams.
                    JSONObject jsonObject = new ApiClient(team).getLessonTopicList(team.requestParams.get("teamid"), team.requestParams.get("classid"), page);

                    if (jsonObject != null && jsonObject.getInt("errno") == 0) {
                        // topiclist is read as a string and parsed by GsonUtils into a list of
                        // maps.
                        topics.addAll(GsonUtils.fromJsonToListOfMaps(jsonObject.getJSONObject("data").getString("topiclist")));
                    }

                    return jsonObject;
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A thrown error and a null response are handled the same way, through
                        // onTopicsFailed.
                        onTopicsFailed(page);
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        try {
                            if (jsonObject != null) {
                                if (jsonObject.getInt("errno") == 0) {
                                    // Page 1 replaces the list; later pages append to it.
                                    if (page == 1) {
                                        topicList.clear();
                                    }
                                    topicList.addAll(topics);
                                    if (adapter == null) {
                                        adapter = new MarketingClassAdapter(team, topicList);
                                        listView.setAdapter(adapter);
                                    }

                                    // The empty view shows only when the first page returns no
                                    // topics.
                                    if (page == 1 && topicList.size() == 0) {
                                        emptyView.setVisibility(View.VISIBLE);
                                    } else {
                                        emptyView.setVisibility(View.GONE);
                                    }
                                    adapter.notifyDataSetChanged();

                                    maxPage = jsonObject.getJSONObject("data").getInt("max_page");
                                    // With no further page the footer shows its end state, and on
                                    // page 1 showNoMore is also called after showLoadError.
                                    if (maxPage == 0) {
                                        listView.showLoadError();
                                        if (page < 2) {
                                            listView.showNoMore();
                                        }
                                    } else {
                                        listView.showLoading();
                                    }
                                } else {
                                    team.showToast(jsonObject.getString("errstr"));
                                }
                            } else {
                                onTopicsFailed(page);
                            }
                        } catch (Exception e) {
                            team.showDefaultNetworkError();
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * A failed later page is asked for again on the next scroll; a failed first page shows the end
     * footer.
     */
    private void onTopicsFailed(int page) {
        // Example: page 3 fails, so page becomes 2 and maxPage 1; the next onLoad then requests
        // ++page, which is 3 again.
        team.showDefaultNetworkError();
        if (page > 1) {
            this.page = page - 1;
            maxPage = 1;
            listView.showLoading();
        } else {
            listView.showLoadError();
        }
    }

    /**
     * All header views live in the header layout; only the list comes from the fragment's root
     * layout.
     */
    private void setupHeader() {
        headView = LayoutInflater.from(team).inflate(R.layout.fragment_marketing_class_head, null);
        avatarView      = (ImageView) headView.findViewById(R.id.avatar);
        coverView       = (ImageView) headView.findViewById(R.id.imgsrc);
        videoPlayer     = (JCVideoPlayerStandard) headView.findViewById(R.id.jcplayer);
        usernameView    = (TextView) headView.findViewById(R.id.username);
        datelineView    = (TextView) headView.findViewById(R.id.dateline);
        titleView       = (TextView) headView.findViewById(R.id.message);
        typeView        = (TextView) headView.findViewById(R.id.typestr);
        emptyView       = (LinearLayout) headView.findViewById(R.id.replyempty);

        // The header is added before loadTopics sets any adapter.
        listView.addHeaderView(headView);
    }

    @Override
    protected void goBack() {
        // Does nothing if team was never set.
        if (team != null) team.popFragment();
    }

    @Override
    public void onLoad() {
        // Setting maxPage to 0 before the request stops repeated end-of-list calls from asking for
        // the same page twice.
        if (result.checkNetStateShowToast(team) && maxPage == 1) {
            maxPage = 0;
            loadTopics(++page);
        }
    }

    @Override
    protected void showFooter() {

    }

    @Override
    public void onStateChanged(int page) { }
}
