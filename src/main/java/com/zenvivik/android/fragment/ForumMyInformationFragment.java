/*
 * Shows the member's forum profile as the list header above a feed of message items, inside a
 * pull-to-refresh frame. The host ForumDetailActivity owns all loading: pull-to-refresh, the
 * empty-state button and load-more all call back into it. Results come back through
 * loadMyInformation, showEmptyContent and showEmptyGuide. loadMyInformation fills the header on
 * the first page after a short delay and appends message maps to FeedsAdapter. Its
 * DigestViewHolder draws each map either as a row of endorsing users' avatars or as a compact
 * avatar strip with a count. onCreateView must run before the other public methods, except
 * setAutoLoad, which checks for a missing adapter.
 */
package com.zenvivik.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.activitys.ForumDetailActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.jude95.BaseViewHolder;
import com.zenvivik.android.jude95.EasyAdapter;
import com.zenvivik.android.jude95.EasyRecyclerView;
import com.zenvivik.android.jude95.PtrDefaultHeadlerLayout;
import com.zenvivik.android.materialloadingprogressbar.CircleProgressBar;
import com.zenvivik.android.util.JsonUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

/**
 * Implements the adapter's load-more callback. The host must be ForumDetailActivity, because
 * onCreateView casts getActivity() to it and the code reads its forumId, forumName, isManager and
 * tabType fields.
 */
public class ForumMyInformationFragment extends Fragment implements EasyAdapter.OnLoadMoreListener{

    /**
     * Cached once in onCreateView; every click handler, reload request and delayed runnable
     * reaches the host through this field.
     */
    private ForumDetailActivity activity;

    public EasyRecyclerView recyclerView;
    /**
     * Header view inflated without a parent so it can be handed to the adapter. The header item
     * returns this same instance on every create, and loadMyInformation writes into it directly.
     */
    private View myInformationView;
    /**
     * Footer the adapter shows after stopMore; when a first page arrives, loadMyInformation hides
     * it again if it is on screen.
     */
    private View noMoreView;

    /**
     * Empty-state panel in the fragment layout; while it is shown, checkCanDoRefresh refuses every
     * pull.
     */
    private LinearLayout emptyContent;
    private PtrDefaultHeadlerLayout ptrFrame;

    private LinearLayout myInformationLayout;
    private LinearLayout digestsLayout;
    private LinearLayout digestIndexBg;
    private LinearLayout emptyGuideLayout;

    private ImageView avatarView;
    private ImageView emptyImage;
    private ImageView levelIcon;
    private TextView usernameText;
    private TextView digestsText;
    private TextView classicText;
    private TextView digestIndexText;
    /**
     * Spacer pair whose layout weights set where the level marker sits along the progress bar;
     * only levels 2 to 5 set them.
     */
    private View weightLeftView;
    private View weightRightView;

    private LinearLayoutManager layoutManager;
    private ForumMyInformationFragment.FeedsAdapter adapter;

    /**
     * Spinner inside the load-more footer, started by onLoadMore.
     */
    private CircleProgressBar loadingProgressBar;

    /**
     * Starts true. setAutoLoad(false) hides the new-item badge on rows bound afterwards and pauses
     * load-more.
     */
    private boolean autoLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against the container but not attached, since the fragment framework attaches
        // the returned view itself.
        View v = inflater.inflate(R.layout.fragment_good_list, container, false);
        // Throws ClassCastException if the host is any other activity type.
        this.activity = (ForumDetailActivity) getActivity();
        this.recyclerView = (EasyRecyclerView) v.findViewById(R.id.xlv_forum_detail_good_list);
        this.emptyContent = (LinearLayout) v.findViewById(R.id.empty_content);
        this.layoutManager = new LinearLayoutManager(this.activity);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        ((ImageView) v.findViewById(R.id.empty_icon)).setBackgroundResource(R.drawable.empty_forum_my_join);
        ((TextView) v.findViewById(R.id.empty_text1)).setText("入伙儿才能做推荐!");
        // The second empty-state text works as the button that asks the activity to join the
        // forum.
        v.findViewById(R.id.empty_text2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ForumMyInformationFragment.this.activity.joinForum();
            }
        });
        // With a null parent the root's layout attributes are not applied here; the view only gets
        // a parent when the adapter places it as the header.
        this.myInformationView = LayoutInflater.from(this.activity).inflate(R.layout.fragment_forum_my_information, null);
        //头像
        this.avatarView = (ImageView) this.myInformationView.findViewById(R.id.iv_forum_my_information_avatar);
        // Together with emptyGuideLayout below, this is only filled by showEmptyGuide.
        this.emptyImage = (ImageView) this.myInformationView.findViewById(R.id.iv_forum_my_information_empty);
        //用户名
        this.usernameText = (TextView) this.myInformationView.findViewById(R.id.tv_forum_my_information_username);
        //精华
        this.digestsText = (TextView) this.myInformationView.findViewById(R.id.tv_forum_my_information_digests);
        this.digestsLayout = (LinearLayout) this.myInformationView.findViewById(R.id.ll_forum_my_information_digests);
        this.myInformationLayout = (LinearLayout) this.myInformationView.findViewById(R.id.ll_forum_my_information);
        //经典
        this.classicText = (TextView) this.myInformationView.findViewById(R.id.tv_forum_my_information_classic);
        this.emptyGuideLayout = (LinearLayout) this.myInformationView.findViewById(R.id.Ll_forum_my_information_empty);
        // Both header areas open the same screen through openMyDigest and differ only in the last
        // argument: 0 here, 1 for the layout below.
        this.digestsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivityNavigator.openMyDigest(ForumMyInformationFragment.this.activity, ForumMyInformationFragment.this.activity.forumName, ForumMyInformationFragment.this.activity.forumId, 0);
            }
        });
        this.myInformationLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivityNavigator.openMyDigest(ForumMyInformationFragment.this.activity, ForumMyInformationFragment.this.activity.forumName, ForumMyInformationFragment.this.activity.forumId, 1);
            }
        });
        //等级图标
        this.levelIcon = (ImageView) this.myInformationView.findViewById(R.id.iv_forum_my_information_level_icon);
        //等级推荐积分
        this.digestIndexText = (TextView) this.myInformationView.findViewById(R.id.tv_forum_my_information_digest_index);
        this.digestIndexBg = (LinearLayout) this.myInformationView.findViewById(R.id.ll_digest_index_bg);
        this.weightLeftView =  this.myInformationView.findViewById(R.id.v_digest_index_weight_left);
        this.weightRightView = this.myInformationView.findViewById(R.id.v_digest_index_weight_right);

        // setupAdapter runs before setupPullToRefresh. Both only need views assigned above, and
        // the refresh check reads layoutManager and myInformationView.
        this.ptrFrame = (PtrDefaultHeadlerLayout) v.findViewById(R.id.store_house_ptr_frame);
        setupAdapter();
        setupPullToRefresh();
        return v;
    }

    /**
     * A pull only asks the activity to reload. The spinner stops later, when loadMyInformation or
     * showEmptyContent calls refreshComplete.
     */
    private void setupPullToRefresh() {
        // The header key joins the class name and the forum id, so forum 42 gives
        // "ForumMyInformationFragment42" and each forum uses a different key.
        this.ptrFrame.updateHeader("ForumMyInformationFragment" + this.activity.forumId, this.activity, R.color.forumdetailbg);
        this.ptrFrame.setPtrHandler(new PtrHandler() {
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is refused in three cases: the empty panel is visible, the header has
                // scrolled above the top (getTop below 0), or the first visible adapter position
                // is not 0. Only when none of these holds does the pull start.
                if (ForumMyInformationFragment.this.emptyContent.isShown() || ForumMyInformationFragment.this.myInformationView.getTop() < 0 || ForumMyInformationFragment.this.layoutManager.findFirstVisibleItemPosition() != 0) {
                    return false;
                }
                return true;
            }

            public void onRefreshBegin(PtrFrameLayout frame) {
                // Changes no local state; the fragment's views update only when the activity
                // pushes results back in.
                ForumMyInformationFragment.this.activity.reloadFeeds();
            }
        });
    }

    /**
     * Acts only when the activity's tabType is 3 and the empty panel is actually on screen;
     * otherwise it does nothing. It starts a reload first, then hides the panel.
     */
    public void hideEmptyContent() {
        if (this.activity.tabType == 3 && this.emptyContent.isShown()) {
            this.activity.reloadFeeds();
            this.emptyContent.setVisibility(View.GONE);
        }
    }

    /**
     * Also ends any running pull-to-refresh, so a pull that produced nothing does not leave the
     * spinner running.
     */
    public void showEmptyContent() {
        this.emptyContent.setVisibility(View.VISIBLE);
        this.ptrFrame.refreshComplete();
    }

    /**
     * Builds the adapter with a load-more footer, a no-more footer and the profile header, then
     * attaches it. It must run after myInformationView is inflated, because the header returns
     * that field.
     */
    private void setupAdapter() {
        this.adapter = new ForumMyInformationFragment.FeedsAdapter(this.activity);
        //加载更多
        View moreView = LayoutInflater.from(this.activity).inflate(R.layout.view_more, null);
        this.loadingProgressBar = (CircleProgressBar) moreView.findViewById(R.id.loadingImageView);
        this.loadingProgressBar.setColorSchemeResources(R.color.newblue, R.color.newred);
        this.loadingProgressBar.setVisibility(View.VISIBLE);
        // The same moreView instance goes to both the recycler view and the adapter; its
        // loadingProgressBar is the spinner that onLoadMore starts.
        this.recyclerView.setLoadingView(moreView);
        this.adapter.setMore(moreView, this);
        //没有更多
        this.noMoreView = LayoutInflater.from(this.activity).inflate(R.layout.view_nomore, null);
        // A 10 dp value is converted to pixels once and reused for all four edges.
        int dpToPx = ActivityNavigator.dpToPx(this.activity, 10.0f);
        this.noMoreView.setPadding(dpToPx, dpToPx, dpToPx, dpToPx);
        this.adapter.setNoMore(this.noMoreView);
        // The header hands back the pre-built view on every create. onBindView is empty because
        // loadMyInformation and showEmptyGuide write into that view directly.
        this.adapter.addHeader(new EasyAdapter.ItemView() {
            @Override
            public View onCreateView(ViewGroup parent) {
                return ForumMyInformationFragment.this.myInformationView;
            }

            @Override
            public void onBindView(View holder) {}
        });
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    public void onLoadMore() {
        // Starts the footer spinner first, then hands the page request to the activity.
        this.loadingProgressBar.start();
        this.activity.onLoadMore();
    }

    /**
     * Every item row is a DigestViewHolder; OnCreateViewHolder ignores viewType.
     */
    class FeedsAdapter extends EasyAdapter<Object> {
        public FeedsAdapter(Context context) {
            super(context);
        }
        @Override
        public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
            return new ForumMyInformationFragment.DigestViewHolder(parent);
        }
    }

    public void showEmptyGuide() {
        // Runs 100 ms later on the recycler view's queue and skips all work if the activity is
        // null or finishing by then. notifyDataSetChanged makes the list lay out again with the
        // header's newly visible guide block.
        this.recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ForumMyInformationFragment.this.activity == null || ForumMyInformationFragment.this.activity.isFinishing()) {
                    return;
                }else{
                    ForumMyInformationFragment.this.emptyGuideLayout.setVisibility(View.VISIBLE);
                    Glide.with(ForumMyInformationFragment.this.activity).load(R.drawable.empty_forum_my_join_information).into(ForumMyInformationFragment.this.emptyImage);
                    ForumMyInformationFragment.this.adapter.notifyDataSetChanged();
                }
            }
        }, 100);
    }

    /**
     * Applies one page of the profile response. A null object is ignored entirely, including the
     * refresh spinner. For pageIndex 0 or 1 the header is filled 100 ms later. On every page,
     * messagelist entries are appended, after the old rows are cleared when isRefresh is true. A
     * lastListSize of 0 stops further load-more. A missing messagelist throws JSONException from
     * here, because that lookup sits outside the runnable's catch.
     */
    public void loadMyInformation(JSONObject myInformation, boolean isRefresh, int pageIndex, int lastListSize) throws JSONException {
        if(myInformation != null){
            if (isRefresh) {
                this.ptrFrame.refreshComplete();
            }
            //显示我的信息
            if(pageIndex <=1) {
                // Called for first pages even if isRefresh already did it, so a first load that
                // did not come from a pull also ends the spinner.
                this.ptrFrame.refreshComplete();
                // The header is filled after a 100 ms delay. The myInformation object passed in is
                // read later inside the runnable, when the delay ends.
                this.recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Any missing key or parse error is caught and printed, and fields after
                        // the failing one stay unset. Success ratio is successcount /
                        // recommendcount * 100, truncated to int: 2 of 3 gives 66%. A
                        // recommendcount of "0" gives 0% without dividing. needsuccessratio 0.5 is
                        // shown as "/50%".
                        try {
                            if (!ForumMyInformationFragment.this.activity.isFinishing()) {
                                // Managers see one block; other members see the five level and
                                // progress blocks instead. This branch only ever makes views
                                // visible.
                                if (ForumMyInformationFragment.this.activity.isManager) {
                                    //群主和管理员显示
                                    ForumMyInformationFragment.this.myInformationView.findViewById(R.id.ll_forum_my_information_manager).setVisibility(View.VISIBLE);
                                } else {
                                    //普通成员显示
                                    ForumMyInformationFragment.this.myInformationView.findViewById(R.id.ll_forum_my_information_digest_index).setVisibility(View.VISIBLE);
                                    ForumMyInformationFragment.this.myInformationView.findViewById(R.id.rl_forum_my_information_digest_level).setVisibility(View.VISIBLE);
                                    ForumMyInformationFragment.this.myInformationView.findViewById(R.id.ll_forum_my_information_digest_level).setVisibility(View.VISIBLE);
                                    ForumMyInformationFragment.this.myInformationView.findViewById(R.id.ll_forum_my_information_digest_info).setVisibility(View.VISIBLE);
                                    ForumMyInformationFragment.this.myInformationView.findViewById(R.id.ll_forum_my_information_next_level).setVisibility(View.VISIBLE);
                                }
                                //头像
                                ImageLoader2.loadImage(myInformation.get("avatar").toString(), ForumMyInformationFragment.this.avatarView, ForumMyInformationFragment.this.activity);
                                //用户名
                                ForumMyInformationFragment.this.usernameText.setText(myInformation.get("username").toString());
                                //加精
                                ForumMyInformationFragment.this.digestsText.setText(myInformation.get("digests").toString());
                                //经典
                                ForumMyInformationFragment.this.classicText.setText(myInformation.get("classic").toString());
                                //推荐帖
                                ((TextView) ForumMyInformationFragment.this.myInformationView.findViewById(R.id.recommendcount)).setText(myInformation.get("recommendcount").toString());
                                //需要推荐数量
                                ((TextView) ForumMyInformationFragment.this.myInformationView.findViewById(R.id.needrecommendcount)).setText("/" + myInformation.get("needrecommendcount").toString());
                                //成功率
                                if (myInformation.get("recommendcount").toString().equals("0")) {
                                    ((TextView) ForumMyInformationFragment.this.myInformationView.findViewById(R.id.successratio)).setText("0" + "%");
                                } else {
                                    ((TextView) ForumMyInformationFragment.this.myInformationView.findViewById(R.id.successratio)).setText(((int) ((Float.parseFloat(myInformation.get("successcount").toString()) / Float.parseFloat(myInformation.get("recommendcount").toString())) * 100)) + "%");
                                }
                                //需要成功率
                                ((TextView) ForumMyInformationFragment.this.myInformationView.findViewById(R.id.needsuccessratio)).setText("/" + ((int) (Float.parseFloat(myInformation.get("needsuccessratio").toString()) * 100)) + "%");
                                //等级
                                String myDigestLev = myInformation.get("ustars").toString();
                                // Credit is shown as-is. The ustars string then picks the icon,
                                // the marker position and the bar segments. Only "1" and "5" get
                                // end backgrounds; every other value, including unlisted ones,
                                // gets the middle background.
                                ForumMyInformationFragment.this.digestIndexText.setText("推荐值 " + myInformation.get("credit").toString());
                                // Level 1 fills no bar segments and leaves the spacer weights as
                                // the layout defines them.
                                if (myDigestLev.equals("1")) {
                                    Glide.with(ForumMyInformationFragment.this.activity).load(R.drawable.sylv1).into(ForumMyInformationFragment.this.levelIcon);
                                    //等级图标
                                    ForumMyInformationFragment.this.digestIndexBg.setBackgroundResource(R.drawable.forum_my_infomation_level_img_left);
                                } else if (myDigestLev.equals("5")) {
                                    // Level 5 fills segments 2 to 5 and their connectors, then
                                    // replaces the next-level text and hides the progress info
                                    // block.
                                    ForumMyInformationFragment.this.myInformationView.findViewById(R.id.rl_my_information_level_bg_2).setBackgroundResource(R.drawable.forum_my_infomation_level_bg_b);
                                    ForumMyInformationFragment.this.myInformationView.findViewById(R.id.v_my_information_level_bg_2).setVisibility(View.VISIBLE);
                                    ForumMyInformationFragment.this.myInformationView.findViewById(R.id.rl_my_information_level_bg_3).setBackgroundResource(R.drawable.forum_my_infomation_level_bg_b);
                                    ForumMyInformationFragment.this.myInformationView.findViewById(R.id.v_my_information_level_bg_left_3).setVisibility(View.VISIBLE);
                                    ForumMyInformationFragment.this.myInformationView.findViewById(R.id.v_my_information_level_bg_right_3).setVisibility(View.VISIBLE);
                                    ForumMyInformationFragment.this.myInformationView.findViewById(R.id.rl_my_information_level_bg_4).setBackgroundResource(R.drawable.forum_my_infomation_level_bg_b);
                                    ForumMyInformationFragment.this.myInformationView.findViewById(R.id.v_my_information_level_bg_left_4).setVisibility(View.VISIBLE);
                                    ForumMyInformationFragment.this.myInformationView.findViewById(R.id.v_my_information_level_bg_right_4).setVisibility(View.VISIBLE);
                                    ForumMyInformationFragment.this.myInformationView.findViewById(R.id.rl_my_information_level_bg_5).setBackgroundResource(R.drawable.forum_my_infomation_level_bg_b);
                                    ForumMyInformationFragment.this.myInformationView.findViewById(R.id.v_my_information_level_bg_5).setVisibility(View.VISIBLE);
                                    // LayoutParams(0, WRAP_CONTENT, w) means zero width, wrapped height
                                    // and weight w. The two weights place the marker along the
                                    // bar. Left 1 and right 0 puts it at the far right end.
                                    ForumMyInformationFragment.this.weightLeftView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                                    ForumMyInformationFragment.this.weightRightView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
                                    Glide.with(ForumMyInformationFragment.this.activity).load(R.drawable.sylv5).into(ForumMyInformationFragment.this.levelIcon);
                                    //等级图标
                                    ForumMyInformationFragment.this.digestIndexBg.setBackgroundResource(R.drawable.forum_my_infomation_level_img_right);

                                    //下一等级
                                    ((TextView) ForumMyInformationFragment.this.myInformationView.findViewById(R.id.tv_forum_my_information_next_level)).setText("您已达到顶级");
                                    // Reverses the VISIBLE set earlier for ordinary members, since
                                    // the top level has no next target to show.
                                    ForumMyInformationFragment.this.myInformationView.findViewById(R.id.ll_forum_my_information_digest_info).setVisibility(View.GONE);
                                } else {
                                    // Each of levels 2 to 4 colors bar segments up to its own
                                    // number, plus the connectors leading into them. A value
                                    // outside 2 to 4 changes nothing here but still gets the
                                    // middle background below.
                                    if (myDigestLev.equals("2")) {
                                        ForumMyInformationFragment.this.myInformationView.findViewById(R.id.rl_my_information_level_bg_2).setBackgroundResource(R.drawable.forum_my_infomation_level_bg_b);
                                        // Weights 0.14 and 1 put the marker about 12% of the way
                                        // along the free space (0.14 / 1.14).
                                        ForumMyInformationFragment.this.weightLeftView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.14f));
                                        ForumMyInformationFragment.this.weightRightView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                                        Glide.with(ForumMyInformationFragment.this.activity).load(R.drawable.sylv2).into(ForumMyInformationFragment.this.levelIcon);
                                    } else if (myDigestLev.equals("3")) {
                                        ForumMyInformationFragment.this.myInformationView.findViewById(R.id.rl_my_information_level_bg_2).setBackgroundResource(R.drawable.forum_my_infomation_level_bg_b);
                                        ForumMyInformationFragment.this.myInformationView.findViewById(R.id.v_my_information_level_bg_2).setVisibility(View.VISIBLE);
                                        ForumMyInformationFragment.this.myInformationView.findViewById(R.id.rl_my_information_level_bg_3).setBackgroundResource(R.drawable.forum_my_infomation_level_bg_b);
                                        ForumMyInformationFragment.this.myInformationView.findViewById(R.id.v_my_information_level_bg_left_3).setVisibility(View.VISIBLE);
                                        // Equal weights of 1 and 1 put the marker at the midpoint.
                                        ForumMyInformationFragment.this.weightLeftView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                                        ForumMyInformationFragment.this.weightRightView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                                        Glide.with(ForumMyInformationFragment.this.activity).load(R.drawable.sylv3).into(ForumMyInformationFragment.this.levelIcon);
                                    } else if (myDigestLev.equals("4")) {
                                        ForumMyInformationFragment.this.myInformationView.findViewById(R.id.rl_my_information_level_bg_2).setBackgroundResource(R.drawable.forum_my_infomation_level_bg_b);
                                        ForumMyInformationFragment.this.myInformationView.findViewById(R.id.v_my_information_level_bg_2).setVisibility(View.VISIBLE);
                                        ForumMyInformationFragment.this.myInformationView.findViewById(R.id.rl_my_information_level_bg_3).setBackgroundResource(R.drawable.forum_my_infomation_level_bg_b);
                                        ForumMyInformationFragment.this.myInformationView.findViewById(R.id.v_my_information_level_bg_left_3).setVisibility(View.VISIBLE);
                                        ForumMyInformationFragment.this.myInformationView.findViewById(R.id.v_my_information_level_bg_right_3).setVisibility(View.VISIBLE);
                                        ForumMyInformationFragment.this.myInformationView.findViewById(R.id.rl_my_information_level_bg_4).setBackgroundResource(R.drawable.forum_my_infomation_level_bg_b);
                                        ForumMyInformationFragment.this.myInformationView.findViewById(R.id.v_my_information_level_bg_left_4).setVisibility(View.VISIBLE);
                                        ForumMyInformationFragment.this.weightLeftView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                                        // Weights 1 and 0.14 put the marker about 88% of the way
                                        // along (1 / 1.14), mirroring level 2.
                                        ForumMyInformationFragment.this.weightRightView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.14f));
                                        Glide.with(ForumMyInformationFragment.this.activity).load(R.drawable.sylv4).into(ForumMyInformationFragment.this.levelIcon);
                                    }
                                    //等级图标
                                    ForumMyInformationFragment.this.digestIndexBg.setBackgroundResource(R.drawable.forum_my_infomation_level_img_middle);
                                }
                            }

                            // Runs even when the activity is finishing. Once a first page arrives,
                            // it makes sure the list is visible and hides a no-more footer left
                            // from an earlier last page.
                            if (!ForumMyInformationFragment.this.recyclerView.isShown())
                                ForumMyInformationFragment.this.recyclerView.setVisibility(View.VISIBLE);
                            if (ForumMyInformationFragment.this.noMoreView.isShown())
                                ForumMyInformationFragment.this.noMoreView.setVisibility(View.GONE);
                        } catch (Exception e) {
                            // Swallows every failure from the header fill, so a bad field leaves
                            // the header partly filled without stopping the list.
                            e.printStackTrace();
                        }
                    }
                }, 100);
            }
            //显示推荐消息
            if(!myInformation.get("messagelist").toString().equals("[]")){
                // messagelist is compared as text, so only an exact "[]" skips this block; in that
                // case a refresh does not clear the old rows either.
                if (isRefresh)
                    this.adapter.clear();
                // getJSONArray throws if messagelist is not an array. Holders later bind each
                // resulting item by casting it to Map.
                this.adapter.addAll(JsonUtils.jsonArrayToList(this.activity, myInformation.getJSONArray("messagelist")));
            }
            //最后一页列表为空
            if(lastListSize ==0)
                this.adapter.stopMore();
        }
    }

    /**
     * Holds one message row and shows exactly one of two layouts: the avatar row (digestLayout)
     * for digested messages, or the compact strip (goodLayout) for all others.
     */
    class DigestViewHolder extends BaseViewHolder{
        private ImageView isNewIcon;
        private TextView typeText;
        private ImageView typeIcon;
        private TextView subjectText;
        private LinearLayout goodLayout;
        private ImageView avatar1;
        private ImageView avatar2;
        private ImageView avatar3;
        private ImageView avatar4;
        private LinearLayout digestLayout;
        private TextView digestCountText;

        /**
         * Counts the avatar slots that fit in a row, once per holder: screen width minus 128 dp,
         * divided by 55 dp, rounded down. With a 1080 px screen and dpToPx giving 384 and 165,
         * (1080 - 384) / 165 = 4 slots.
         */
        private int maxAvatarCount = (ForumMyInformationFragment.this.activity.getScreenWidth() - ActivityNavigator.dpToPx(ForumMyInformationFragment.this.activity, 128)) / ActivityNavigator.dpToPx(ForumMyInformationFragment.this.activity, 55);

        private DigestViewHolder(ViewGroup parent) {
            super(parent, R.layout.activity_new_feeds_list_item);
            this.isNewIcon = (ImageView) findView(R.id.iv_forum_my_information_isnew);
            this.typeText = (TextView) findView(R.id.tv_forum_my_information_type);
            this.typeIcon = (ImageView) findView(R.id.iv_forum_my_information_type);
            this.subjectText = (TextView) findView(R.id.tv_forum_my_information_subject);
            this.goodLayout = (LinearLayout) findView(R.id.ll_forum_my_information_good);
            this.avatar1 = (ImageView) findView(R.id.iv_forum_my_information_avatar_1);
            this.avatar2 = (ImageView) findView(R.id.iv_forum_my_information_avatar_2);
            this.avatar3 = (ImageView) findView(R.id.iv_forum_my_information_avatar_3);
            this.avatar4 = (ImageView) findView(R.id.iv_forum_my_information_avatar_4);
            this.digestLayout = (LinearLayout) findView(R.id.ll_forum_my_information_digest);
            this.digestCountText = (TextView) findView(R.id.tv_forum_my_information_digest_count);
        }

        @Override
        public void bind(Object obj) {
            // A non-Map item throws ClassCastException here, outside bindItem's catch.
            bindItem((Map) obj);
        }

        public void bindItem(Map<String, Object> map) {
            // A missing key or JSON parse error is caught and printed. The row is then left partly
            // bound, still showing whatever a recycled holder displayed before.
            try{
                JSONObject threadinfo;
                //显示未读图标
                if(map.get("isnew").toString().equals("1") && ForumMyInformationFragment.this.autoLoad){
                    this.isNewIcon.setVisibility(View.VISIBLE);
                }else{
                    this.isNewIcon.setVisibility(View.GONE);
                }
                threadinfo = new JSONObject(map.get("threadinfo").toString());
                //发布标题
                if(map.get("messagetype").toString().equals("mythreadup") || map.get("messagetype").toString().equals("digested")){
                    this.subjectText.setText(ForumMyInformationFragment.this.getString(R.string.forum_my_information_post, new Object[]{threadinfo.get("subject").toString()}));
                }else{
                    this.subjectText.setText(ForumMyInformationFragment.this.getString(R.string.forum_my_information_digest, new Object[]{threadinfo.get("subject").toString()}));
                }
                JSONObject followusers = new JSONObject(map.get("followuser").toString());
                //已加精处理
                if(map.get("messagetype").toString().equals("digested")) {
                    ImageLoader2.loadImage(R.drawable.forum_my_information_t32, this.typeIcon, ForumMyInformationFragment.this.activity);
                    this.typeText.setTextColor(android.support.v4.content.ContextCompat.getColor(ForumMyInformationFragment.this.activity, R.color.newblue));
                    this.typeText.setText(ForumMyInformationFragment.this.getString(R.string.forum_my_information_digest_count, new Object[]{followusers.get("usercount").toString()}));
                    bindDigestAvatars(threadinfo, followusers);
                }else{
                    ImageLoader2.loadImage(R.drawable.forum_my_information_j32, this.typeIcon, ForumMyInformationFragment.this.activity);
                    this.typeText.setTextColor(android.support.v4.content.ContextCompat.getColor(ForumMyInformationFragment.this.activity, R.color.newred));
                    this.typeText.setText(ForumMyInformationFragment.this.getString(R.string.forum_my_information_select));
                    bindSelectState(map, threadinfo, followusers);
                }
                //点击消息
                android.view.View.OnClickListener myInformationClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.ll_forum_my_information_good:
                                try {
                                    ActivityNavigator.openDigestAndReply(ForumMyInformationFragment.this.activity, Integer.parseInt(threadinfo.getString("fid")), Integer.parseInt(threadinfo.getString("tid")), 0, 0, "digest");
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                            case R.id.tv_forum_my_information_subject:
                                try {
                                    ActivityNavigator.openPostDetail(ForumMyInformationFragment.this.activity, Integer.parseInt(threadinfo.getString("fid")), Integer.parseInt(threadinfo.getString("tid")), false);
                                    return;
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                    return;
                                }
                            default:
                                return;
                        }
                    }
                };
                //点击标题查看详情
                this.subjectText.setOnClickListener(myInformationClickListener);
                this.goodLayout.setOnClickListener(myInformationClickListener);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        //绑定已加精的用户头像
        private void bindDigestAvatars(JSONObject threadinfo, JSONObject followusers) throws JSONException {
            // Caps the avatar row at maxAvatarCount views. When the cap is reached, the last slot
            // shows a more icon instead of a user. With a cap of 4 and 6 users, users 0 to 2 get
            // avatars and slot 3 gets the icon. With exactly 4 users, user 3 is also replaced by
            // the icon.
            this.goodLayout.setVisibility(View.GONE);
            // The row is emptied before refilling, because a recycled holder still holds the
            // previous item's avatar views.
            this.digestLayout.setVisibility(View.VISIBLE);
            //删除载入的View
            this.digestLayout.removeAllViews();
            //加精用户列表
            JSONArray userList = new JSONArray(followusers.get("userlist").toString());
            int userAvatarSum;
            //判断用户头像是否超过最大值
            if(this.maxAvatarCount <userList.length()){
                userAvatarSum = this.maxAvatarCount;
            }else{
                userAvatarSum = userList.length();
            }
            for(int i=0;i<userAvatarSum;i++){
                //获取绑定的view
                View view = LayoutInflater.from(ForumMyInformationFragment.this.activity).inflate(R.layout.activity_new_feeds_list_item_digest_item, null);
                //头像点击事件
                LinearLayout avatarLayout = (LinearLayout) view.findViewById(R.id.ll_digest);
                //用户头像
                ImageView avatar = (ImageView) view.findViewById(R.id.iv_avatar);
                //多余数量的icon
                ImageView moreImage = (ImageView) view.findViewById(R.id.iv_more);
                //用户名
                TextView usernameText = (TextView) view.findViewById(R.id.tv_username);
                // The first slot gets 10 dp of right padding. If it is also the capped last slot
                // (cap 1), the next branch replaces that with 10 dp of left padding.
                if(i == 0){
                    avatarLayout.setPadding(0,0, ActivityNavigator.dpToPx(ForumMyInformationFragment.this.activity, 10),0);
                }
                // Only a capped row turns its last slot into the more icon. The icon opens the
                // full list using the activity's forumId rather than the thread's fid.
                if(i == userAvatarSum -1 && userAvatarSum == this.maxAvatarCount){
                    avatarLayout.setPadding(ActivityNavigator.dpToPx(ForumMyInformationFragment.this.activity, 10),0,0,0);
                    moreImage.setVisibility(View.VISIBLE);
                    ImageLoader2.loadImage(R.drawable.forum_my_information_70gd, moreImage, ForumMyInformationFragment.this.activity);
                    avatar.setVisibility(View.GONE);
                    usernameText.setVisibility(View.GONE);

                    avatarLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                ActivityNavigator.openDigestAndReply(ForumMyInformationFragment.this.activity, ForumMyInformationFragment.this.activity.forumId, threadinfo.getInt("tid"), 0, 0, "digest");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }else{
                    //用户头像赋值
                    ImageLoader2.loadImage(userList.getJSONObject(i).getString("avatar"), avatar, ForumMyInformationFragment.this.activity);
                    //用户名赋值
                    usernameText.setText(userList.getJSONObject(i).getString("username"));
                }
                this.digestLayout.addView(view);
            }
        }
        //绑定未选中的头像状态
        private void bindSelectState(Map<String, Object> map, JSONObject threadinfo, JSONObject followusers) throws JSONException {
            //未选中文字信息
            if(map.get("messagetype").toString().equals("mythreadup")){
                // mythreadup picks the no_me text, and every other non-digested type the with_me
                // text; both show usercount.
                this.digestCountText.setText(ForumMyInformationFragment.this.getString(R.string.forum_my_information_digest_no_me, new Object[]{followusers.getString("usercount")}));
            }else{
                this.digestCountText.setText(ForumMyInformationFragment.this.getString(R.string.forum_my_information_digest_with_me, new Object[]{followusers.getString("usercount")}));
            }
            // Shows the compact strip and hides the avatar row, the reverse of bindDigestAvatars.
            this.goodLayout.setVisibility(View.VISIBLE);
            this.digestLayout.setVisibility(View.GONE);
            //加精用户列表
            JSONArray userlist = new JSONArray(followusers.get("userlist").toString());
            //未选中默认显示用户头像
            if(userlist.length() >1) {
                // avatar2 to avatar4 are filled only when the list reaches their index; avatar1 is
                // handled last.
                this.avatar2.setVisibility(View.VISIBLE);
                ImageLoader2.loadImage(userlist.getJSONObject(1).get("avatar").toString(), this.avatar2, ForumMyInformationFragment.this.activity);
            }
            if(userlist.length() >2) {
                this.avatar3.setVisibility(View.VISIBLE);
                ImageLoader2.loadImage(userlist.getJSONObject(2).get("avatar").toString(), this.avatar3, ForumMyInformationFragment.this.activity);
            }
            if(userlist.length() >3) {
                this.avatar4.setVisibility(View.VISIBLE);
                ImageLoader2.loadImage(userlist.getJSONObject(3).get("avatar").toString(), this.avatar4, ForumMyInformationFragment.this.activity);
            }
            if(userlist.length() <4) {
                // These checks mirror the ones above, so a recycled holder hides avatars past the
                // list's end. With 3 users, only avatar4 is hidden.
                this.avatar4.setVisibility(View.GONE);
            }
            if(userlist.length() <3) {
                this.avatar3.setVisibility(View.GONE);
            }
            if(userlist.length() <2) {
                this.avatar2.setVisibility(View.GONE);
            }
            // An empty userlist loads no avatar1, so it keeps whatever the recycled holder last
            // showed.
            if(userlist.length() >0) {
                ImageLoader2.loadImage(userlist.getJSONObject(0).get("avatar").toString(), this.avatar1, ForumMyInformationFragment.this.activity);
            }
        }
    }
    /**
     * Disabling also pauses load-more once onCreateView has created the adapter; enabling only
     * sets the flag.
     */
    public void setAutoLoad(boolean enabled) {
        this.autoLoad = enabled;
        if (!enabled && this.adapter != null)
            this.adapter.pauseMore();
    }
    /**
     * Forwards to the recycler view, so it must not be called before onCreateView.
     */
    public void setHaveNetState(boolean haveNetState) {
        this.recyclerView.setHaveNetState(haveNetState);
    }
}
