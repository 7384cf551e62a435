/*
 * Shows a team's member list in a pull-to-load list view whose header, for the user's own team,
 * also lists pending invitations and join applications. onCreateView builds the header and
 * requests page 1. Each request runs on an RxJava io thread, and its result is applied on the main
 * thread, where the members list, page counters and header views are updated. Later pages come
 * through onLoad; handling an application reloads page 1 with refreshing set so the header is left
 * as edited. Invites, applications and deletions each go through ApiClient, and every request
 * overwrites the single subscription field that onDestroy cancels.
 */
package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.adapter.TeamMemberAdapter;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.dialog.TagDialog;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.PullableListView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 团队成员列表
 */
public class MemberListFragment extends android.support.v4.app.Fragment implements ReplyActionListener, PullableListView.OnLoadListener {
    /**
     * Pull-to-load list whose header is headView; it calls onLoad on this fragment when it asks
     * for more rows.
     */
    private PullableListView listView;
    private TeamMemberAdapter adapter;
    /**
     * Header sections found in initHeader; onNext, showApplyList and showInviteList show or hide
     * them depending on the ismyteam request parameter and on whether entries exist.
     */
    private LinearLayout invitedLayout, applyLayout, myTeamLayout, applyLineLayout, invitedLineLayout, phoneWechatLayout,
            intervalLayout;
    private RelativeLayout guideLayout;
    private View headView, myTeamDivider;
    private ImageView backButton, guideImage;
    /**
     * Rows shown by the adapter. The list is changed in place (clear, addAll, remove, re-insert by
     * index) and never reassigned, so the object handed to the adapter in onNext stays the same
     * one.
     */
    private List<Map<String, Object>> members = new ArrayList<>();
    /**
     * Share data (url, coverimg, title, summary) read by shareTeam; empty until page 1 loads, then
     * replaced with the parsed sharejoin object.
     */
    private Map<String, Object> shareInfo;
    private TagDialog operateDialog;
    private MessageDialog confirmDialog;
    /**
     * Holds only the latest request: the page loader, apply, cancel and delete calls each
     * overwrite it, and onDestroy unsubscribes whatever it holds at that moment.
     */
    private Subscription subscription;
    private TeamBase team;
    private TextView titleText;
    /**
     * Number of application rows built by showApplyList; it is decremented as each handled row is
     * removed and published to requestParams as applyCount.
     */
    private int applyCount = 0;
    /**
     * Page last requested; set back to 1 by loadMembers(1) and pre-incremented by onLoad.
     */
    private int page = 1;
    /**
     * Last max_page from the server. onLoad continues only when it is 1, and clears it to 0 first,
     * so repeated scroll triggers cannot start a second request for the same page.
     */
    private int maxPage = 0;
    /**
     * firstLoad allows one automatic retry in onError and keeps onNext's exception path quiet; in
     * this code only onError sets it to false. refreshing is set before the reload that follows a
     * handled application, so onNext skips the header rebuild and the guide; any response or error
     * clears it.
     */
    private boolean firstLoad = true, refreshing = false;

    /**
     * Starts with an empty share map, so shareTeam fails on missing keys inside its try block
     * rather than on a null map.
     */
    public MemberListFragment() {
        shareInfo = new HashMap<>();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_member_list, container, false);
        // The host activity must be a TeamBase, or this cast throws ClassCastException. It
        // provides requestParams, appState and every UI helper used below.
        team = (TeamBase) getActivity();
        listView = (PullableListView) view.findViewById(R.id.lv_team_list);
        listView.setOnLoadListener(this);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        titleText = (TextView) view.findViewById(R.id.tv_title_text);
        guideLayout = (RelativeLayout) view.findViewById(R.id.rl_team_guide_y6);
        guideImage = (ImageView) view.findViewById(R.id.iv_team_guide_y6);
        // initHeader must run after listView is found, because it attaches the header to it. It
        // must also run before loadMembers, whose callback touches the header views.
        initHeader();
        loadMembers(1);
        return view;
    }

    /**
     * Requests one page of members on an io thread and applies it on the main thread. pageIndex 1
     * restarts paging and replaces members; larger values append. onCreateView, onError's retry
     * and the reload after an application use 1, and onLoad uses the next page.
     */
    private void loadMembers(final int pageIndex) {
        // Only page 1 writes page here, because onLoad has already advanced page before calling
        // with a larger index.
        if (pageIndex == 1) {
            page = pageIndex;
        }
        subscription = Observable.fromCallable(new Callable() {
            @Override
            public Object call() throws JSONException {
                return requestPage();
            }

            public JSONObject requestPage() throws JSONException {
                JSONObject object = new ApiClient(team).getTeamUserList(team.requestParams.get("teamid"), pageIndex);
                // The status is taken from this response only. The callback below reads it again
                // from the returned object, so another request does not change what it sees.
                final Mresult status = new Mresult();
                status.setError(object);
                // For a valid page 1 response once firstLoad is false, the raw response is stored
                // in appState under getTeamUserList by a separate io worker. The worker
                // unsubscribes itself in finally once the put is done.
                if (status.isRight()) {
                    if (!firstLoad && pageIndex == 1) {
                        final rx.Scheduler.Worker worker = rx.schedulers.Schedulers.io().createWorker();
                        worker.schedule(new rx.functions.Action0() {
                            @Override
                            public void call() {
                                try {
                                    team.appState.put("getTeamUserList", object);
                                } finally {
                                    worker.unsubscribe();
                                }
                            }
                        });
                    }
                }
                // The object is returned even when its status is wrong, so onNext, not this
                // callable, decides how to report it.
                return object;
            }
        })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<JSONObject>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(final Throwable error) {
                // the first failure retries once before reporting
                if (firstLoad) {
                    // Cleared before retrying, so a second failure falls to the else branch
                    // instead of looping.
                    firstLoad = false;
                    loadMembers(1);
                } else {
                    team.showLoadError("TeamMemberListFragment");
                    team.showDefaultNetworkError();
                }
                // Cleared here too, so a failed reload does not keep suppressing the header on
                // later responses.
                refreshing = false;

            }

            @Override
            public void onNext(final JSONObject object) {
                try {
                    final Mresult status = new Mresult();
                    status.setError(object);
                    if (status.isRight()) {
                        final JSONObject jsonObject = object.getJSONObject("data");
                        team.hideLoadError();
                        // Here on the main thread, where the list view reads members. Page 1
                        // replaces the list and the share data. Later pages only append to members.
                        if (pageIndex == 1) {
                            members.clear();
                            shareInfo = GsonUtils.fromJsonToMap(object.getJSONObject("data").getString("sharejoin"));
                        }
                        // userlist is compared as text with "[]", so an empty page adds nothing;
                        // any other value must parse as an array, or the catch below runs.
                        if (!object.getJSONObject("data").getString("userlist").equals("[]")) {
                            List<Map<String, Object>> list = JsonUtils.jsonArrayToList(team, object.getJSONObject("data").getJSONArray("userlist"));
                            members.addAll(list);
                        }
                        // max_page drives paging. onLoad continues only when it is 1, and here 0
                        // makes the list show its load-error footer while any other value shows
                        // the loading footer.
                        maxPage = object.getJSONObject("data").getInt("max_page");
                        // Skipped on the reload after an application is handled, so rows already
                        // removed locally are not rebuilt from this response.
                        if (!refreshing) {
                            // For the user's own team the interval gap is hidden here and shown
                            // again only if showInviteList or showApplyList finds entries; for
                            // other teams every management section is hidden. Example: usernum 12
                            // gives the title 管理团队成员(12) or 成员列表(12).
                            if (team.requestParams.get("ismyteam").equals("1")) {
                                intervalLayout.setVisibility(View.GONE);
                                if (!jsonObject.getString("invitelist").equals("[]")) {
                                    showInviteList(jsonObject.getJSONArray("invitelist"));
                                }
                                if (!jsonObject.getString("applylist").equals("[]")) {
                                    showApplyList(jsonObject.getJSONArray("applylist"));
                                }
                                titleText.setText("管理团队成员(" + jsonObject.getString("usernum") + ")");
                            } else {
                                myTeamLayout.setVisibility(View.GONE);
                                myTeamDivider.setVisibility(View.GONE);
                                applyLineLayout.setVisibility(View.GONE);
                                phoneWechatLayout.setVisibility(View.GONE);
                                intervalLayout.setVisibility(View.GONE);
                                titleText.setText("成员列表(" + jsonObject.getString("usernum") + ")");
                            }
                        }
                        // The adapter is created on the first successful response only. headView
                        // was already added in initHeader, which matters because ListView on older
                        // platform versions needs headers added before setAdapter.
                        if (adapter == null) {
                            adapter = new TeamMemberAdapter(team, members, MemberListFragment.this, false);
                            listView.setAdapter(adapter);
                        }
                        adapter.notifyDataSetChanged();
                        if (maxPage == 0) {
                            listView.showLoadError();
                        } else {
                            listView.showLoading();
                        }
                        // The guide is offered only on a fresh page 1 of the user's own team;
                        // showGuide itself keeps it to a single showing.
                        if (!refreshing && pageIndex == 1 && team.requestParams.get("ismyteam").equals("1")) {
                            showGuide();
                        }

                    } else {
                        team.showLoadError("TeamMemberListFragment");
                        team.showToast(object.getString("errstr"));
                    }
                } catch (Exception exception) {
                    // While firstLoad is still true, parse errors are only printed. After that,
                    // the error screen appears only when nothing is listed yet, so a bad later
                    // page keeps the rows already shown.
                    if (!firstLoad) {
                        if (members == null || members.size() == 0) {
                            team.showLoadError("TeamMemberListFragment");
                            team.showDefaultNetworkError();
                        }
                    }
                    exception.printStackTrace();
                }
                // Reset after every response, good or bad, which ends the refresh window that
                // handleApply opened.
                refreshing = false;
            }

        });
    }

    /**
     * Shows the team guide overlay once, remembering it in the preferences.
     */
    private void showGuide() {
        // The stored flag is 0 until the guide is shown. It is set to 1 as soon as the overlay
        // appears, so leaving without tapping it still counts as shown.
        if (BaseActivity.appPrefs.getInt("team_guide_y6", 0) == 0) {
            ImageLoader2.loadImage(R.drawable.team_guide_y6, guideImage, team);
            guideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    guideLayout.setVisibility(View.GONE);
                }
            });
            guideLayout.setVisibility(View.VISIBLE);
            BaseActivity.appPrefs.edit().putInt("team_guide_y6", 1).apply();
        }
    }

    /**
     * Rebuilds the application rows from scratch. An empty array hides the section and the
     * interval gap; otherwise one row is inflated per entry, with agree and ignore buttons wired
     * to handleApply.
     */
    private void showApplyList(final JSONArray jsonArray) throws JSONException {
        applyLayout.removeAllViews();
        if (jsonArray.length() > 0) {
            applyLayout.setVisibility(View.VISIBLE);
            intervalLayout.setVisibility(View.VISIBLE);
            // Reset and then counted in the loop, so afterwards applyCount equals
            // jsonArray.length(); for example, 3 entries give 3.
            applyCount = 0;
            for (int i = 0; i < jsonArray.length(); i++) {
                applyCount++;
                final Map<String, Object> member = JsonUtils.jsonObjectToMap(team, jsonArray.getJSONObject(i));
                final View itemView = LayoutInflater.from(team).inflate(R.layout.activity_my_team_invite, null);
                final TextView yesText = (TextView) itemView.findViewById(R.id.tv_yes);
                final ImageView yesIcon = (ImageView) itemView.findViewById(R.id.iv_yes);
                final TextView ignoreText = (TextView) itemView.findViewById(R.id.tv_ignore);
                final TextView statusText = (TextView) itemView.findViewById(R.id.tv_status);
                final ImageView ignoreIcon = (ImageView) itemView.findViewById(R.id.iv_ignore);
                final RelativeLayout yesLayout = (RelativeLayout) itemView.findViewById(R.id.rl_yes);
                final TextView nameText = (TextView) itemView.findViewById(R.id.tv_name);
                final TextView inviteText = (TextView) itemView.findViewById(R.id.tv_invite);
                nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ActivityNavigator.openPersonalOrTeam(team, member.get("uid").toString(), BaseActivity.account.getUid());
                    }
                });
                nameText.setText(member.get("username").toString());
                inviteText.setText("申请加入团队");
                yesText.setText("同意");
                // Caps the name width by screen width in pixels: below 720 gets 70dp, below 1440
                // gets 110dp, anything wider 150dp. A 1080-pixel-wide screen therefore gets 110dp.
                if (team.getScreenWidth() < 720) {
                    nameText.setMaxWidth(ActivityNavigator.dpToPx(team, 70.0F));
                } else if (team.getScreenWidth() < 1440) {
                    nameText.setMaxWidth(ActivityNavigator.dpToPx(team, 110.0F));
                } else {
                    nameText.setMaxWidth(ActivityNavigator.dpToPx(team, 150.0F));
                }
                yesText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The clicked button is passed as actionText and the other one as
                        // otherText. handleApply can then hide both on success and restore only
                        // the clicked label on failure.
                        handleApply(member.get("applyid").toString(), yesText, yesIcon, itemView, "pass", ignoreText, statusText, yesLayout);
                    }
                });
                ignoreText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Same row with the roles reversed: ignore is the acting button and agree
                        // is the other.
                        handleApply(member.get("applyid").toString(), ignoreText, ignoreIcon, itemView, "ignore", yesText, statusText, yesLayout);
                    }
                });
                applyLayout.addView(itemView);
            }
        } else {
            applyLayout.setVisibility(View.GONE);
            intervalLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a pass or ignore decision for one application. action must be exactly "pass" to
     * approve; any other value ignores. Until the reply arrives, the icon spins and the label
     * stays cleared.
     */
    public void handleApply(final String applyId, final TextView actionText, final ImageView icon, final View itemView
            , final String action, final TextView otherText, final TextView statusText, final RelativeLayout layout) {
        team.showRotatingView(icon);
        actionText.setText("");
        subscription = Observable.fromCallable(new Callable() {
            @Override
            public Object call() {
                return requestApply();
            }

            public JSONObject requestApply() {
                return action.equals("pass") ? new ApiClient(team).passToApply(applyId)
                        : new ApiClient(team).ignoreToApply(applyId);
            }
        })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(final Throwable error) {
                        // Restores the label that was cleared when the spinner started, since no
                        // status was received.
                        if (action.equals("pass")) {
                            actionText.setText("同意");
                        } else {
                            actionText.setText("忽略");
                        }
                        team.hideRotatingView(icon);
                        team.showDefaultNetworkError();
                    }

                    @Override
                    public void onNext(final JSONObject object) {
                        try {
                            team.hideRotatingView(icon);
                            // Success needs a non-empty object with errno 0. A missing errno
                            // throws and lands in the catch, which restores the label.
                            if (object.length() > 0 && object.getInt("errno") == 0) {
                                actionText.setVisibility(View.INVISIBLE);
                                otherText.setVisibility(View.INVISIBLE);
                                layout.setVisibility(View.INVISIBLE);
                                statusText.setVisibility(View.VISIBLE);
                                if (action.equals("pass")) {
                                    statusText.setText("已同意");
                                } else {
                                    statusText.setText("已忽略");
                                }
                                // The status text stays visible for 300 ms before the row goes.
                                // The applyLayout check inside the runnable guards only the
                                // removal and the count; refreshing and the reload run either way.
                                applyLayout.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (applyLayout != null) {
                                            applyLayout.removeView(itemView);
                                            if (applyLayout.getChildCount() == 0) {
                                                applyLayout.setVisibility(View.GONE);
                                            }
                                            // Publishes the remaining count to the activity's
                                            // shared params; for example, 3 applications with one
                                            // handled leaves "2".
                                            applyCount--;
                                            team.requestParams.put("applyCount", String.valueOf(applyCount));
                                        }
                                        // Set before loadMembers, so its onNext refreshes members
                                        // but leaves the header, where this row was just removed,
                                        // untouched.
                                        refreshing = true;
                                        loadMembers(1);
                                    }
                                }, 300);
                            } else {
                                if (action.equals("pass")) {
                                    actionText.setText("同意");
                                } else {
                                    actionText.setText("忽略");
                                }
                                team.showToast(object.getString("errstr"));
                            }
                        } catch (final Exception exception) {
                            if (action.equals("pass")) {
                                actionText.setText("同意");
                            } else {
                                actionText.setText("忽略");
                            }
                            team.showDefaultNetworkError();
                            exception.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onHiddenChanged(final boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);
        // Per the Fragment API the argument is true when the fragment becomes hidden, so despite
        // its name this branch runs when the fragment is shown again.
        if (!isVisibleToUser) {
            // Another screen can leave an invite list as JSON text in requestParams. It is applied
            // once and then removed, even when parsing fails.
            if (team.requestParams.containsKey("invitelist")) {
                try {
                    showInviteList(new JSONArray(team.requestParams.get("invitelist")));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                team.requestParams.remove("invitelist");
            }
        }
    }

    /**
     * Rebuilds invitation rows from scratch; an empty array hides the section and the interval
     * gap.
     */
    private void showInviteList(final JSONArray jsonArray) throws JSONException {
        invitedLayout.removeAllViews();
        if (jsonArray.length() > 0) {
            invitedLayout.setVisibility(View.VISIBLE);
            intervalLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < jsonArray.length(); i++) {
                final Map<String, Object> member = JsonUtils.jsonObjectToMap(team, jsonArray.getJSONObject(i));
                final View inviteView = LayoutInflater.from(team).inflate(R.layout.fragment_member_list_head_item, null);
                final TextView nameText = (TextView) inviteView.findViewById(R.id.name);
                final TextView cancelText = (TextView) inviteView.findViewById(R.id.cancel);
                final View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Entries without a uid do nothing when tapped.
                        if (member.containsKey("uid")) {
                            ActivityNavigator.openPersonalOrTeam(team, member.get("uid").toString(), BaseActivity.account.getUid());
                        }
                    }
                };
                // A non-empty username selects the avatar-and-name form. Otherwise only the
                // telephone value is shown, and the avatar keeps its layout default.
                if (!member.get("username").toString().equals("")) {
                    final ImageView avatarView = (ImageView) inviteView.findViewById(R.id.avatar);
                    ImageLoader2.loadImage(member.get("avatar").toString(), avatarView, team, R.drawable.ic_launcher_user_icon_y);
                    nameText.setText(member.get("username").toString());
                    nameText.setOnClickListener(clickListener);
                } else {
                    nameText.setText(member.get("telphone").toString());
                }
                nameText.setOnClickListener(clickListener);
                cancelText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Passes this row's view, so a confirmed cancel removes exactly this row.
                        showCancelInviteDialog("撤回该成员的邀请", "", "取消", "确定", member.get("inviteid").toString(), inviteView);
                    }
                });
                invitedLayout.addView(inviteView);
            }
        } else {
            invitedLayout.setVisibility(View.GONE);
            intervalLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the list header, keeps references to the sections that onNext, showApplyList and
     * showInviteList toggle, and wires the search and invite buttons.
     */
    private void initHeader() {
        headView = LayoutInflater.from(team).inflate(R.layout.fragment_member_list_head, null);
        final LinearLayout searchLayout = (LinearLayout) headView.findViewById(R.id.ll_search);
        final LinearLayout phoneInviteLayout = (LinearLayout) headView.findViewById(R.id.ll_phone_invite);
        final LinearLayout wechatInviteLayout = (LinearLayout) headView.findViewById(R.id.ll_wechat_invite);
        invitedLayout = (LinearLayout) headView.findViewById(R.id.ll_invited);
        applyLayout = (LinearLayout) headView.findViewById(R.id.ll_apply);
        myTeamDivider = headView.findViewById(R.id.v_is_my_team);
        myTeamLayout = (LinearLayout) headView.findViewById(R.id.ll_is_my_team);
        applyLineLayout = (LinearLayout) headView.findViewById(R.id.ll_apply_line);
        invitedLineLayout = (LinearLayout) headView.findViewById(R.id.ll_invited_line);
        phoneWechatLayout = (LinearLayout) headView.findViewById(R.id.ll_phone_wechat);
        intervalLayout = (LinearLayout) headView.findViewById(R.id.fl_interval);
        // Added here, before any adapter is set in onNext.
        listView.addHeaderView(headView);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                team.addFragment(new MemberSearchFragment());
            }
        });
        phoneInviteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                team.addFragment(new DefaultFragment());
            }
        });
        wechatInviteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Reads shareInfo, so before page 1 succeeds there is no share data and shareTeam
                // only prints the resulting exception.
                shareTeam(SHARE_MEDIA.WEIXIN);
            }
        });
    }

    /**
     * Builds a web link share from shareInfo with title, summary and cover image, and sends it to
     * plat. A missing key raises a NullPointerException that the catch prints, so nothing is
     * shared. The listener ignores every outcome.
     */
    private void shareTeam(final SHARE_MEDIA plat) {
        try {
            final ShareAction shareAction = new ShareAction(team);
            final String url = shareInfo.get("url").toString();
            final UMImage image = new UMImage(team, shareInfo.get("coverimg").toString());
            final UMWeb web = new UMWeb(url);
            web.setTitle(shareInfo.get("title").toString());
            web.setDescription(shareInfo.get("summary").toString());
            web.setThumb(image);
            shareAction.setPlatform(plat).setCallback(new UMShareListener() {
                @Override
                public void onStart(final SHARE_MEDIA platform) {
                }

                @Override
                public void onResult(final SHARE_MEDIA platform) {
                }

                @Override
                public void onError(final SHARE_MEDIA platform, final Throwable t) {
                }

                @Override
                public void onCancel(final SHARE_MEDIA platform) {
                }
            }).withMedia(web).share();
        } catch (final Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Back pops this fragment through the host activity.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                team.popFragment();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        team.dismissDialog(operateDialog);
        // Only the subscription last stored in the field is unsubscribed here.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void onSecondaryAction(final String userName, final Map<String, Object> user, final int position) {
        operateDialog = new TagDialog(team, new TagDialog.ButtonListener() {
            @Override
            public void onButtonClick(final View v) {
                if (v.getId() == R.id.right_click) {
                    operateDialog.submitTag(subscription, user, position);
                } else {
                    operateDialog.dismiss();
                }
            }
        }, userName, this, user.get("username").toString());
        operateDialog.show();
    }

    /**
     * Replaces the username of the row at position and redraws; removing and re-adding at the same
     * index keeps the order. position must be a valid index into members, or get throws.
     */
    @Override
    public void onAction(final String text, final int position) {
        final Map<String, Object> map = members.get(position);
        map.put("username", text);
        members.remove(position);
        members.add(position, map);
        adapter.notifyDataSetChanged();
    }

    public void showCancelInviteDialog(final String title, final String message, final String cancelText, final String yesText,
                                       final String inviteId, final View view) {
        confirmDialog = new MessageDialog(team, new MessageDialog.ButtonListener() {
            @Override
            public void onButtonClick(final View v) {
                // Only the right button cancels the invitation; every button closes the dialog.
                if (v.getId() == R.id.right) {
                    cancelInvite(inviteId, view);
                }
                confirmDialog.dismiss();
            }
        }, title, message, cancelText, yesText);
        confirmDialog.show();
    }

    /**
     * Withdraws one invitation behind a loading indicator. On success it removes that header row
     * and hides the section once it is empty.
     */
    private void cancelInvite(final String inviteId, final View view) {
        team.showLoading("正在撤回");
        subscription = Observable.fromCallable(new Callable() {
            @Override
            public Object call() {
                return requestCancel();
            }

            public JSONObject requestCancel() {
                return new ApiClient(team).backToInvite(team.requestParams.get("teamid"), inviteId);
            }
        })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(final Throwable error) {
                team.hideLoading();
                team.showDefaultNetworkError();
            }

            @Override
            public void onNext(final Object o) {
                try {
                    team.hideLoading();
                    // A null reply also enters this branch, where the cast throws and the catch
                    // shows the network error.
                    if (o == null || ((JSONObject) o).getInt("errno") != 0) {
                        team.showToast(((JSONObject) o).getString("errstr"));
                    } else {
                        invitedLayout.removeView(view);
                        invitedLayout.requestLayout();
                        if (invitedLayout.getChildCount() == 0) {
                            invitedLayout.setVisibility(View.GONE);
                        }
                    }
                } catch (final Exception exception) {
                    team.showDefaultNetworkError();
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the next page only when the last response reported max_page 1. Example: after page 1
     * with max_page 1, page becomes 2 and maxPage 0 until page 2's reply sets it again. A failed
     * reply leaves it at 0, so no further page loads until a later response sets it.
     */
    @Override
    public void onLoad() {
        if (maxPage == 1) {
            maxPage = 0;
            loadMembers(++page);
        }
    }

    @Override
    public void onActionWithData(final String title, final Map<String, Object> user, final int position) {
        confirmDialog = new MessageDialog(team, new MessageDialog.ButtonListener() {
            @Override
            public void onButtonClick(final View v) {
                // Only the right button deletes; either button closes the dialog.
                if (v.getId() == R.id.right) {
                    team.showLoading("删除中");
                    subscription = Observable.fromCallable(new Callable() {
                        @Override
                        public Object call() {
                            return requestDelete();
                        }

                        public JSONObject requestDelete() {
                            // Deletion is keyed by the member's tuid and uid together with the
                            // team id from requestParams.
                            return new ApiClient(team).deleteTeamUser(team.requestParams.get("teamid"), user.get("tuid").toString(), user.get("uid").toString());
                        }
                    })
                            .subscribeOn(rx.schedulers.Schedulers.io())
                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(final Throwable error) {
                            team.hideLoading();
                            team.showDefaultNetworkError();
                        }

                        @Override
                        public void onNext(final Object o) {
                            team.hideLoading();
                            try {
                                // A null reply shows the network error. Otherwise errno decides
                                // between dropping the member with a short toast and showing the
                                // server message.
                                if (o != null) {
                                    if (((JSONObject) o).getInt("errno") == 0) {
                                        // On success the member given when the dialog opened is
                                        // dropped locally, without reloading.
                                        members.remove(user);
                                        adapter.notifyDataSetChanged();
                                        team.showShortToast(((JSONObject) o).getString("errstr"));
                                    } else {
                                        team.showToast(((JSONObject) o).getString("errstr"));
                                    }
                                } else {
                                    team.showDefaultNetworkError();
                                }
                            } catch (final Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    });
                }
                confirmDialog.dismiss();
            }
        }, title, "", "取消", "确定");
        confirmDialog.show();
    }
}
