/*
 * Shows another user's profile as a list: a header with avatar, name and details, then a medal
 * row, a team row and that user's threads. onRetry loads the profile on the io scheduler and
 * rebuilds items on the main thread in that order. It binds the header once and creates the
 * adapter on the first success. loadMore, called by RichListView, pages further threads through
 * loadThreads, and the public loadTeams merges further team pages into the team row at index 1. A
 * scroll listener fades a top bar in and out as the header passes a threshold.
 */
package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.adapter.PersonalInfoAdapter;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.bean.team.TeamInfo;
import com.zenvivik.android.bean.team.UserInfo;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.util.StringUtil;
import com.zenvivik.android.view.RichListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describe:他人资料页
 */

public class TeamPersonalInfoFragment extends BaseFragment implements RichListView.OnLoadListener {

    /**
     * topImage is the header background sized in bindHeader, titleImage gets the same avatar as
     * the header, and topLayout is the bar faded in and out on scroll.
     */
    private ImageView topImage;
    private ImageView titleImage;
    private LinearLayout topLayout;

    private RichListView listView;
    private PersonalInfoAdapter adapter;

    /**
     * Requests ask for teamPage + 1, so from 1 the next fetch asks for page 2. loadTeams(0) drops this
     * to 0 so the next request is page 1.
     */
    public int teamPage = 1;
    /**
     * Set to 1 by onRetry when teamnum exceeds 5, and overwritten with max_page by each loadTeams
     * response.
     */
    public int teamMaxPage = 0;

    /**
     * Last thread page merged into items; requests ask for threadPage + 1. It starts at 1, is
     * reset to 1 by onRetry and loadThreads(0), and otherwise only grows.
     */
    private int threadPage = 1;
    /**
     * Set to 1 after a successful profile load and overwritten by each thread response's max_page;
     * onNext shows the end footer at 0, and loadMore fetches only at 1.
     */
    public int threadMaxPage = 0;

    private TeamBase teamActivity;
    private UserInfo userInfo;
    private View headerView;
    private View lineView;
    /**
     * Row maps tagged by "type": 0 medal, 1 team, 2 thread, 3 empty placeholder. After onRetry,
     * index 0 is the medal row and index 1 is the team row.
     */
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

    /**
     * True while the top bar is shown; expandHeader sets it and collapseHeader clears it.
     */
    private boolean headerCollapsed = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_his_personal_information;
    }

    @Override
    protected void initContent(View root, Bundle savedInstanceState) {
        teamActivity = (TeamBase) getActivity();
        bindViews(root);
        // Runs the first profile load; onRetry does not read its id argument.
        onRetry(0);
    }

    @Override
    protected void goBack() {
        teamActivity.popFragment();
    }

    /**
     * 获取好友团队
     *
     * @param page 页码
     */
    public void loadTeams(final int page) {
        // Only page 0 resets the counter. Any other value continues from the last loaded page.
        if (page == 0) {
            teamPage = page;
        }
        // Each loader stores its handle in the shared subscription field, overwriting the handle
        // of any earlier load.
        subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws JSONException {
                return requestTeams();
            }

            public JSONObject requestTeams() throws JSONException {
                // The counter advances only once the page has been merged into items.
                JSONObject response = new ApiClient(teamActivity).getUserTeamList(teamActivity.requestParams.get("uid"), teamPage + 1);
                // max_page is read on the io thread; a response without data.max_page throws
                // JSONException and goes to onError.
                teamMaxPage = response.getJSONObject("data").getInt("max_page");
                return response;
            }
        }).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        teamActivity.showDefaultNetworkError();
                        showFailed(1);
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        try {
                            // The page is merged into items here, on the main thread, where the
                            // list view reads them, before errno is checked.
                            Map<String, Object> map = JsonUtils.jsonObjectToMap(teamActivity, jsonObject.getJSONObject("data").getJSONObject("teaminfo"));
                            map.put("type", 1);
                            // Index 1 holds the team row only because onRetry added the medal row
                            // and then the team row; if items is shorter, get(1) throws and the
                            // catch reports a network error.
                            Map<String, Object> lastTeamMap = items.get(1);
                            List<TeamInfo> newTeamList = GsonUtils.fromJsonList(map.get("teamlist").toString(), TeamInfo.class);
                            // Existing teams stay first: stored [a, b] plus new [c] gives [a, b,
                            // c], written back as a JSON string under teamlist; removing and
                            // re-adding the map at index 1 keeps the order.
                            newTeamList.addAll(0, GsonUtils.fromJsonList(lastTeamMap.get("teamlist").toString(), TeamInfo.class));
                            String newTeamListJson = GsonUtils.toJson(newTeamList);
                            lastTeamMap.put("teamlist", newTeamListJson);
                            items.remove(1);
                            items.add(1, lastTeamMap);
                            // After onRetry teamPage is 1, so this response was page 2 and
                            // teamPage becomes 2; the next request asks for page 3.
                            teamPage++;
                            if (jsonObject.getInt("errno") == 0) {
                                adapter.notifyDataSetChanged();
                            } else {
                                showFailed(1);
                                teamActivity.showToast(jsonObject.getString("errstr"));
                            }
                        } catch (Exception e) {
                            teamActivity.showDefaultNetworkError();
                            showFailed(1);
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 获取好友动态
     *
     * @param page 页码
     */
    private void loadThreads(final int page) {
        // Resets to 1, not 0, matching onRetry, which appends the profile response's threadlist
        // with threadPage at 1; a reset therefore asks for page 2.
        if (page == 0) {
            threadPage = 1;
        }
        subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws JSONException {
                return requestThreads();
            }

            public JSONObject requestThreads() throws JSONException {
                JSONObject response = new ApiClient(teamActivity).getUserForwardList(teamActivity.requestParams.get("uid"), threadPage + 1);
                threadMaxPage = response.getJSONObject("data").getInt("max_page");
                return response;
            }
        }).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Passes the requested page, threadPage + 1; the failure paths in onNext
                        // pass threadPage after its increment, which is the same number.
                        showFailed(threadPage + 1);
                        teamActivity.showDefaultNetworkError();
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        try {
                            // Rows are appended here, on the main thread, where the list view
                            // reads them, before errno is checked.
                            threadPage++;
                            // threadPage was already incremented, so inside appendThreads it is at
                            // least 2 and an empty page adds no placeholder.
                            appendThreads(jsonObject);
                            if (jsonObject.getInt("errno") == 0) {
                                // 0 shows the end footer. Otherwise showLoading lets the next
                                // scroll trigger loadMore again.
                                if (threadMaxPage == 0) {
                                    listView.showNoMore();
                                } else {
                                    listView.showLoading();
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                showFailed(threadPage);
                                teamActivity.showToast(jsonObject.getString("errstr"));
                            }
                        } catch (Exception e) {
                            showFailed(threadPage);
                            teamActivity.showDefaultNetworkError();
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 处理他人状态部分数据
     *
     * @param response
     */
    public void appendThreads(JSONObject response) throws JSONException {
        // Reads data.threadlist from either a profile or a thread response and tags each row type
        // 2. An empty list gets one type 3 placeholder only when threadPage is 1, which holds on
        // the onRetry path.
        List<Map<String, Object>> map = JsonUtils.jsonArrayToList(teamActivity, response.getJSONObject("data").getJSONArray("threadlist"));
        if (map.size() > 0) {
            for (int i = 0; i < map.size(); i++) {
                map.get(i).put("type", 2);
            }
        } else if (threadPage == 1) {
            Map<String, Object> emptyMap = new HashMap<String, Object>();
            emptyMap.put("type", 3);
            emptyMap.put("empty", 3);
            map.add(emptyMap);
        }
        if (map.size() > 0) {
            items.addAll(map);
        }
    }

    @Override
    protected void onRetry(int id) {
        // rows is filled by requestProfile on the io thread and read only in onNext, so a failed
        // request leaves items as they were.
        final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws JSONException {
                return requestProfile();
            }

            // Builds the medal row, then the team row; onNext puts them into items ahead of the
            // threads. loadTeams depends on this order.
            public JSONObject requestProfile() throws JSONException {
                JSONObject response = new ApiClient(teamActivity).getPersonalCenter(teamActivity.requestParams.get("uid"));
                userInfo = GsonUtils.fromJson(response.getJSONObject("data").getString("userinfo"), UserInfo.class);
                Map<String, Object> medalRow = JsonUtils.jsonObjectToMap(teamActivity, response.getJSONObject("data").getJSONObject("medalinfo"));
                medalRow.put("type", 0);
                rows.add(medalRow);
                Map<String, Object> teamRow = JsonUtils.jsonObjectToMap(teamActivity, response.getJSONObject("data").getJSONObject("teaminfo"));
                // More than 5 teams sets teamMaxPage to 1; otherwise it keeps its earlier value. A
                // missing or non-numeric teamnum throws, and fromCallable routes that to onError.
                if (Integer.parseInt(teamRow.get("teamnum").toString()) > 5) {
                    teamMaxPage = 1;
                }
                teamRow.put("type", 1);
                rows.add(teamRow);
                return response;
            }
        }).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showFailed(1);
                        teamActivity.showDefaultNetworkError();
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        try {
                            // items is rebuilt from scratch: medal row, team row, then the first
                            // threads; both counters return to 1, so later loads ask for page 2.
                            items.clear();
                            items.addAll(rows);
                            teamPage = 1;
                            threadPage = 1;
                            appendThreads(jsonObject);
                            // The header-count check keeps a retry from adding a second header; on
                            // the first success, bindHeader runs before the adapter is set below.
                            if (userInfo != null && listView.getHeaderViewsCount() == 0) {
                                bindHeader();
                            }

                            if (jsonObject.getInt("errno") == 0) {
                                if (adapter == null) {
                                    adapter = new PersonalInfoAdapter(teamActivity, items, TeamPersonalInfoFragment.this);
                                    listView.setAdapter(adapter);
                                }
                                listView.showLoading();
                                adapter.notifyDataSetChanged();
                                // Only reached when errno is 0; after a failure threadMaxPage
                                // keeps its old value, so loadMore may stay idle.
                                threadMaxPage = 1;
                            } else {
                                teamActivity.showToast(jsonObject.getString("errstr"));
                            }
                        } catch (Exception e) {
                            teamActivity.showDefaultNetworkError();
                            showFailed(1);
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 初始化头部
     */
    private void bindHeader() {
        headerView = LayoutInflater.from(teamActivity).inflate(R.layout.fragment_his_personal_information_head, null);
        View view = headerView.findViewById(R.id.view1);
        ImageView iv_avatar = (ImageView) (headerView.findViewById(R.id.avatar));
        TextView tv_down = (TextView) (headerView.findViewById(R.id.down));
        TextView tv_userName = (TextView) (headerView.findViewById(R.id.username));
        TextView tv_stage = (TextView) (headerView.findViewById(R.id.stage));
        TextView tv_sex = (TextView) (headerView.findViewById(R.id.sex));
        TextView tv_sig = (TextView) (headerView.findViewById(R.id.signature));

        ImageLoader2.loadImage(userInfo.getAvatar(), iv_avatar, teamActivity);
        ImageLoader2.loadImage(userInfo.getAvatar(), titleImage, teamActivity);
        StringBuilder sb = new StringBuilder();
        if (!StringUtil.isEmpty(userInfo.getProvince())) {
            sb.append(userInfo.getProvince());
        }
        if (!StringUtil.isEmpty(userInfo.getCity())) {
            sb.append(userInfo.getCity());
        }
        if (!StringUtil.isEmpty(userInfo.getIndustry())) {
            if (sb.length() > 0) {
                sb.append("/");
            }
            sb.append(userInfo.getIndustry());
        }
        tv_down.setText(sb);

        titleText.setText(userInfo.getUsername());
        tv_userName.setText(userInfo.getUsername());
        tv_stage.setText(userInfo.getStage());
        tv_sex.setText(userInfo.getSex());
        if (!StringUtil.isEmpty(userInfo.getSignature())) {
            tv_sig.setText(userInfo.getSignature());
            tv_sig.setVisibility(View.VISIBLE);
        } else {
            tv_sig.setVisibility(View.GONE);
        }

        // The header background is 0.293 of the screen width, e.g. 316 px on a 1080 px screen;
        // view1 is that height minus 46 dp. The scroll threshold in bindViews uses the same
        // factor.
        int headHeight = (int) (teamActivity.getScreenWidth() * 0.293);
        //header的背景应该等比拉伸
        topImage.getLayoutParams().height = headHeight;
        view.getLayoutParams().height =
                headHeight - ActivityNavigator.dpToPx(teamActivity, 46.0F);
        view.requestLayout();
        topImage.requestLayout();
        ImageLoader2.loadImage(R.drawable.team_his_personal_top_bg, topImage, teamActivity);

        //向listview添加头部
        listView.addHeaderView(headerView);
    }

    private void bindViews(View root) {
        topImage = (ImageView) root.findViewById(R.id.iv_top);
        titleImage = (ImageView) root.findViewById(R.id.iv_title);
        topLayout = (LinearLayout) root.findViewById(R.id.ll_top);
        listView = (RichListView) root.findViewById(R.id.list_view);
        lineView = root.findViewById(R.id.line);
        //listview要分页加载需要监听页码的，所以要加上监听
        listView.setOnLoadListener(this);
        //主要用于变更标题的显示状态
        listView.setOnTheScrollListener(new AbsListView.OnScrollListener() {

            //通过计算得到变更的临界值
            int threshold = -(int) (teamActivity.getScreenWidth() * 0.293) + ActivityNavigator.dpToPx(teamActivity, 59);

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // headerView.getTop() turns negative as the list scrolls up, and the threshold is
                // minus the header height plus 59 dp. With a 316 px header and 177 px for 59 dp,
                // it is -139: a top of -150 shows the bar, and -100 hides it. Checks run only
                // while position 0 or 1 is first visible and only after bindHeader has created the
                // header.
                if (firstVisibleItem < 2) {
                    if (headerView == null) {
                        return;
                    }
                    int top = headerView.getTop();
                    // The flag makes each fade fire once per crossing instead of on every scroll
                    // event; a top exactly at the threshold changes nothing.
                    if (top < threshold && !headerCollapsed) {
                        expandHeader();
                    } else if (top > threshold && headerCollapsed) {
                        collapseHeader();
                    }
                }
            }
        });
    }

    private void collapseHeader() {
        // The line and back icon change at once, but topLayout becomes GONE only when the 300 ms
        // fade-out ends.
        headerCollapsed = false;
        lineView.setVisibility(View.GONE);
        backButton.setImageResource(R.drawable.forum_detail_xback);
        com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeOut)
                .duration(300L)
                .withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                        topLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

                    }
                })
                .playOn(topLayout);
    }

    private void expandHeader() {
        // topLayout is made visible before the fade-in so the animation is seen.
        headerCollapsed = true;
        lineView.setVisibility(View.VISIBLE);
        backButton.setImageResource(R.drawable.forum_detail_back);
        topLayout.setVisibility(View.VISIBLE);
        com.daimajia.androidanimations.library.YoYo.with(com.daimajia.androidanimations.library.Techniques.FadeIn)
                .duration(300L)
                .playOn(topLayout);
    }


    @Override
    public void loadMore() {
        // Fetches only when threadMaxPage is exactly 1. threadPage is never 0 here, so loadThreads
        // continues from the last page instead of resetting.
        if (threadMaxPage == 1) {
            loadThreads(threadPage);
        }
    }
}
