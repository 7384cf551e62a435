/*
 * Shows the teams a user can join: a list with a header holding a banner slideshow and a search
 * entry, pull-to-refresh, and a next page on scrolling to the end. onCreateView binds the views,
 * adds the header and starts two background requests, one for banners and one for the first page
 * of teams. The team request first reads a JSON cached in the activity's appState; once that
 * response or error is handled, it calls loadTeams(1) again with firstLoad false to fetch from the
 * server. A server page 1 is written back to the cache. Tapping a row opens TeamHomeFragment and
 * records the row's index, so onHiddenChanged can apply the join state that page leaves in
 * requestParams.
 */
package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.adapter.JoinTeamAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.jude95.PtrDefaultHeadlerLayout;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.ImageSlideshow;
import com.zenvivik.android.view.PullableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class JoinTeamFragment extends Fragment implements View.OnClickListener, PullableListView.OnLoadListener {

    /**
     * Hosting activity, cast in onCreateView; used for dialogs, navigation, requestParams and the
     * appState cache.
     */
    private TeamBase          team;

    private TextView          titleText;

    private ImageView         backButton;

    private LinearLayout      searchLayout;

    private View              headView;

    private ImageSlideshow    slideshow;

    private PtrDefaultHeadlerLayout refreshLayout;

    private PullableListView  listView;

    /**
     * Holds only the most recent team-list request, because each loadTeams call replaces it;
     * onDestroy unsubscribes that one.
     */
    private rx.Subscription             subscription;

    private rx.Subscription             bannerSubscription;

    private JoinTeamAdapter   adapter;

    /**
     * Shared by the io thread and the main thread: setError is called in the callable, and isRight
     * is read again in onNext for the same response; onLoad also uses it for its network check.
     */
    private Mresult           result        = new Mresult();

    /**
     * True while a pull-to-refresh is running; it keeps the error views hidden in onNext's catch
     * and is cleared after each onNext.
     */
    private boolean           refreshing    = false;

    /**
     * Chooses the cache (true) or the server (false) as the source in loadTeams; it turns false
     * after the first response or error is handled.
     */
    private boolean           firstLoad     = true;

    private int               page          = 1;

    /**
     * Read from max_page in each response; onLoad only asks for another page when it is exactly 1.
     */
    private int               maxPage       = 0;

    /**
     * Index into teamList, not the list view position, of the row last opened; onHiddenChanged
     * writes into that row.
     */
    private int               selectedPosition = 1;

    /**
     * Backing list handed to the adapter; it is only changed on the main thread, in onNext and
     * onHiddenChanged.
     */
    private List<Map<String, Object>> teamList = new ArrayList<Map<String, Object>>();

    /**
     * Replaced on an io thread inside loadBanners' callable and read on the main thread by the
     * slideshow and its click listener.
     */
    private List<Map<String, Object>> bannerList = new ArrayList<Map<String, Object>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Views are bound here, but the back button listener is only attached in onActivityCreated(), after the
        // view exists.
        View rootView = inflater.inflate(R.layout.fragment_join_team, container, false);
        // The host must be a TeamBase, otherwise this cast throws ClassCastException.
        team = (TeamBase) getActivity();
        titleText = (TextView) rootView.findViewById(R.id.tv_title_text);
        backButton = (ImageView) rootView.findViewById(R.id.iv_back);
        listView = (PullableListView) rootView.findViewById(R.id.lv_join_team_list);
        // With this listener, reaching the end of the list calls onLoad, which requests the next
        // page.
        listView.setOnLoadListener(this);
        refreshLayout = (PtrDefaultHeadlerLayout) rootView.findViewById(R.id.srl_my_home_page_refresh);

        titleText.setText("加入团队");
        setupRefresh();
        // The header must be created before loadTeams sets an adapter in its onNext, and before
        // the banner response uses slideshow.
        setupHeader();
        loadBanners();
        loadTeams(1);
        return rootView;
    }

    /**
     * Shows the loading dialog, which is dismissed by loadTeams' callbacks, not here; loadBanners
     * never dismisses it itself.
     */
    private void loadBanners() {
        if (!refreshing) {
            team.showDefaultLoadingDialog();
        }
        bannerSubscription = rx.Observable
                .fromCallable((Callable<JSONObject>) () -> {
                    JSONObject jsonObject = new ApiClient(team).getAdvList();
                    // The length check guards the getInt call, because getInt throws JSONException
                    // when "errno" is missing from an empty object.
                    if (jsonObject.length() > 0 && jsonObject.getInt("errno") == 0) {
                        bannerList = JsonUtils.jsonArrayToList(team, jsonObject.getJSONArray("data"));
                    }

                    // The raw response goes to onNext, which checks errno again before touching
                    // the slideshow on the main thread.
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

                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        try {
                            if (jsonObject.length() > 0 && jsonObject.getInt("errno") == 0) {
                                slideshow.setImageTitleBeanList(bannerList);
                                slideshow.setOnItemClickListener(new ImageSlideshow.ItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        // A banner whose link is an empty string does nothing when
                                        // tapped.
                                        if (!bannerList.get(position).get("link").toString().equals("")) {
                                            ActivityNavigator.openAdvertisement(team, bannerList.get(position).get("link").toString());
                                        }
                                    }
                                });
                                // Started only after the image list and click listener are set on
                                // the slideshow.
                                slideshow.startSlideshow();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onHiddenChanged(boolean flag) {
        super.onHiddenChanged(flag);
        if (!flag) {
            // Applies the join state reported back by the team page to the item that was opened
            if (team.requestParams.containsKey("join_team_canadd") && !team.requestParams.get("join_team_canadd").equals("")) {
                Map<String, Object> teamInfo = teamList.get(selectedPosition);
                teamInfo.put("canadd", team.requestParams.get("join_team_canadd"));

                // The same map is removed and put back at the same index, so the row keeps its
                // place in the list.
                teamList.remove(selectedPosition);
                teamList.add(selectedPosition, teamInfo);

                adapter.notifyDataSetChanged();

                team.requestParams.remove("join_team_canadd");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The back button only calls popFragment, through onClick.
        backButton.setOnClickListener(this);
    }

    /**
     * The parameter hides the field; only page 1 resets the field, and later pages set it through
     * ++page in onLoad before calling here.
     */
    public void loadTeams(int page) {
        if (page == 1) {
            this.page = page;
        }
        // The page's rows are read here and put into teamList in onNext, on the main thread, where
        // the list view reads it.
        final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        subscription = rx.Observable
                .fromCallable((Callable<JSONObject>) () -> {
                    // The first load reads the cached list, later loads go to the server
                    JSONObject jsonObject;
                    if (firstLoad) {
                        jsonObject = team.appState.getJson("getTeamList");
                    } else {
                        jsonObject = new ApiClient(team).getTeamList(page);
                    }
                    // The response is checked through result, and isRight decides whether its rows
                    // are parsed.
                    result.setError(jsonObject);

                    if (result.isRight()) {
                        // Only a server response for page 1 is cached, on its own io worker;
                        // unsubscribing the worker in finally releases it after the single write.
                        if (!firstLoad && page == 1) {
                            final rx.Scheduler.Worker worker = rx.schedulers.Schedulers.io().createWorker();
                            worker.schedule(() -> {
                                try {
                                    team.appState.put("getTeamList", jsonObject);
                                } finally {
                                    worker.unsubscribe();
                                }
                            });
                        }
                        // An empty "teamlist" array is skipped, so rows stays empty and onNext
                        // keeps the current teamList.
                        if (!jsonObject.getJSONObject("data").getString("teamlist").equals("[]")) {
                            rows.addAll(JsonUtils.jsonArrayToList(team, jsonObject.getJSONObject("data").getJSONArray("teamlist")));
                        }
                        // Written on the io thread before the response reaches onNext, which reads
                        // it to choose the footer.
                        maxPage = jsonObject.getJSONObject("data").getInt("max_page");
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
                        // A failed cache read falls through to a server request for page 1; only a
                        // server failure shows the error views.
                        refreshLayout.refreshComplete();
                        if (firstLoad) {
                            firstLoad = false;
                            loadTeams(1);
                        } else {
                            team.showLoadError("JoinTeamFragment");
                            team.showDefaultNetworkError();
                        }
                        team.dismissLoadingDialog();
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        try {
                            refreshLayout.refreshComplete();
                            if (result.isRight()) {
                                // getJSONObject throws JSONException when "data" is missing, which
                                // sends handling to the catch block below.
                                jsonObject.getJSONObject("data");
                                // An empty page leaves teamList as it is, even for page 1.
                                if (!rows.isEmpty()) {
                                    if (page == 1) {
                                        teamList.clear();
                                    }
                                    teamList.addAll(rows);
                                }
                                team.hideLoadError();

                                // Each page 1, including a refresh, builds a new adapter on the
                                // same teamList; later pages only notify it.
                                if (page == 1) {
                                    adapter = new JoinTeamAdapter(team, teamList);
                                    listView.setAdapter(adapter);
                                }
                                adapter.notifyDataSetChanged();

                                // A max_page of 0 switches the footer to its end/error state;
                                // otherwise the loading footer stays so scrolling can call onLoad.
                                if (maxPage == 0) {
                                    listView.showLoadError();
                                } else {
                                    listView.showLoading();
                                }
                            } else {
                                team.showLoadError("JoinTeamFragment");
                                team.showToast(jsonObject.getString("errstr"));
                            }
                        } catch (Exception e) {
                            // Error views appear only after the server load, not during a refresh,
                            // and only when no team is listed.
                            if (!firstLoad && !refreshing && (teamList == null || teamList.size() == 0)) {
                                team.showLoadError("JoinTeamFragment");
                                team.showDefaultNetworkError();
                            }
                            e.printStackTrace();
                        }
                        if (refreshing) {
                            refreshing = false;
                        }
                        // After the cache response is shown, this starts the server request;
                        // firstLoad is cleared first so that call reaches ApiClient rather than
                        // the cache.
                        if (firstLoad) {
                            firstLoad = false;
                            loadTeams(1);
                        }
                        team.dismissLoadingDialog();
                    }
                });
    }

    private void setupRefresh() {
        refreshLayout.updateHeader("MyTeam", null, R.color.white);
        refreshLayout.disableWhenHorizontalMove(true);
        refreshLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(in.srain.cube.views.ptr.PtrFrameLayout frame, View content, View header) {
                // A pull is accepted only when the header is fully in view, the first item is
                // visible and the layout allows refresh.
                return headView.getTop() >= 0 && listView.getFirstVisiblePosition() == 0 && refreshLayout.getIsCanRefresh();
            }

            @Override
            public void onRefreshBegin(in.srain.cube.views.ptr.PtrFrameLayout frame) {
                refreshing = true;
                // Set to 0 and then back to 1 by loadTeams(1), which also clears teamList and
                // rebuilds the adapter when rows come back.
                page = 0;
                loadTeams(1);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so rows are positions 1 to teamList.size(); other taps
                // are ignored. Example: position 1 opens teamList[0].
                if (position < 1 || position > teamList.size()) {
                    return;
                }
                // The team id is passed through requestParams before the fragment is added.
                team.requestParams.put("teamid", teamList.get(position - 1).get("teamid").toString());
                team.addFragment(new TeamHomeFragment());
                // This index is used when the team page reports its join state back through
                // onHiddenChanged(boolean).
                selectedPosition = position - 1;
            }
        });
    }

    private void setupHeader() {
        // Inflated without a parent and added to the list as its header.
        headView = LayoutInflater.from(team).inflate(R.layout.fragment_join_team_head, null);
        slideshow = (ImageSlideshow) headView.findViewById(R.id.is_img_slide);
        searchLayout = (LinearLayout) headView.findViewById(R.id.ll_search);

        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                team.addFragment(new SearchTeamFragment());
            }
        });

        listView.addHeaderView(headView);
    }

    @Override
    public void onDestroy() {
        if (slideshow != null) {
            slideshow.release();
        }
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (bannerSubscription != null) {
            bannerSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                team.popFragment();
                break;
            default:break;
        }
    }

    @Override
    public void onLoad() {
        if (result.checkNetStateShowToast(team) && maxPage == 1) {
            maxPage = 0;
            loadTeams(++page);
        }
    }
}
