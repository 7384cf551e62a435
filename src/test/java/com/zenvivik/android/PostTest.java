package com.zenvivik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsPromptResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvivik.android.activity.Advertisement;
import com.zenvivik.android.activity.CommentsList;
import com.zenvivik.android.activity.DigestAndReply;
import com.zenvivik.android.activity.DigestDetail;
import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.activity.MyMineMore;
import com.zenvivik.android.activity.NewThread;
import com.zenvivik.android.activity.PostReplyOne;
import com.zenvivik.android.activity.ReplyToComment;
import com.zenvivik.android.activity.ShowWebImage;
import com.zenvivik.android.activitys.DraftsActivity;
import com.zenvivik.android.activitys.EditDraftsActivity3;
import com.zenvivik.android.activitys.ForumDetailActivity;
import com.zenvivik.android.activitys.PostDetailActivity;
import com.zenvivik.android.activitys.SearchActivity;
import com.zenvivik.android.activitys.StopicListActivity;
import com.zenvivik.android.dialog.LevelToastDialog;
import com.zenvivik.android.dialog.PaymentDialog;
import com.zenvivik.android.dialog.ShareCardDialog;
import com.zenvivik.android.fragment.GoodListFragment;
import com.zenvivik.server.ForumState;
import com.zenvivik.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** The post screen, what it offers and what it opens: replies, reply threads, comments, new threads, web pages, the image viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PostTest extends ServerTestBase {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** The innermost clickable view in sight that shows that text, or null. */
    private static View clickableWith(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickableWith(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        if (view.hasOnClickListeners() && hasText(view, text)) {
            return view;
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Scrolls a list (or recycler) until a row showing that text can be clicked, and clicks it. */
    private static void clickRow(ViewGroup list, String text) {
        int[] next = {0};
        waitFor("row " + text, () -> {
            View row = clickableWith(list, text);
            if (row != null) {
                row.performClick();
                return true;
            }
            if (list instanceof RecyclerView) {
                // swiped to its end, where it stays a while for the next page, then again from its top: a list reloaded meanwhile
                if (list.canScrollVertically(1)) {
                    list.scrollBy(0, list.getHeight() / 2);
                } else if (next[0]++ % 20 == 19) {
                    list.scrollBy(0, -1 << 24);
                }
            } else if (list instanceof AbsListView) {
                ((AbsListView) list).scrollListBy(list.getHeight() / 2);
            }
            return false;
        });
    }

    /** A forum the user has joined, from its tile on the home grid, on its feed tab. */
    private static ForumDetailActivity openForumFeed(MyHome home, int fid) {
        ForumTest.tile(home, fid).performClick();
        return feedTab(Robolectric.buildActivity(ForumDetailActivity.class, waitForStarted(ForumDetailActivity.class)).setup().get());
    }

    /** The featured tab the forum opens on, once it shows its list or its empty view. */
    private static GoodListFragment featured(ForumDetailActivity forum) {
        GoodListFragment featured = (GoodListFragment) forum.getSupportFragmentManager().findFragmentById(R.id.fl_forum_detail_good_list);
        waitFor("featured", () -> featured.listView.getAdapter() != null
                && ((android.widget.HeaderViewListAdapter) featured.listView.getAdapter()).getWrappedAdapter().getCount() > 0 || IntStream.of(R.id.empty_good, R.id.empty_good2, R.id.empty_good3)
                .anyMatch(id -> featured.getView().findViewById(id).isShown()));
        return featured;
    }

    /** The feed tab, once the featured tab the forum opens on shows its list or its empty view (the screen answers the tab in sight). */
    static ForumDetailActivity feedTab(ForumDetailActivity forum) {
        waitFor("forum head", () -> forum.findViewById(R.id.tv_forum_detail_head_forumname) != null
                && !text(forum, R.id.tv_forum_detail_head_forumname).isEmpty());
        featured(forum);
        forum.findViewById(R.id.ll_forum_detail_foot_left_feed).performClick();
        waitFor("feed tab", () -> forum.recyclerView.isShown());
        return forum;
    }

    /** A thread's post screen, opened from its row in its forum's feed; the web view's page has loaded. */
    private static PostDetailActivity openPost(int tid) {
        return openPost(logInToHome(), tid);
    }

    private static PostDetailActivity openPost(MyHome home, int tid) {
        ForumState.Thread thread = server.store().forum.thread(tid);
        if (thread.isgood == 1) {
            // a featured thread from the featured tab the forum opens on
            ForumTest.tile(home, thread.fid).performClick();
            ForumDetailActivity forum = Robolectric.buildActivity(ForumDetailActivity.class, waitForStarted(ForumDetailActivity.class)).setup().get();
            clickRow(featured(forum).listView, thread.subject);
            return startPost();
        }
        ForumDetailActivity forum = openForumFeed(home, thread.fid);
        clickRow(forum.recyclerView.getRecyclerView(), thread.subject);
        return startPost();
    }

    /** The post screen the app started, once its head has come. */
    private static PostDetailActivity startPost() {
        PostDetailActivity post = Robolectric.buildActivity(PostDetailActivity.class, waitForStarted(PostDetailActivity.class)).setup().get();
        waitFor("post head", () -> post.findViewById(R.id.rl_post_detail_head_view) != null && post.findViewById(R.id.rl_post_detail_head_view).isShown());
        return post;
    }

    private static WebView web(PostDetailActivity post) {
        return post.findViewById(R.id.wv_post_detail_articlecontent);
    }

    /** What the server serves at a URL. */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Opens the post's menu and clicks one of its items; a featured post first shows its forward guide once, which a tap closes. */
    private static void menu(PostDetailActivity post, int item) {
        post.findViewById(R.id.ib_post_detail_menu).performClick();
        View guide = ((ViewGroup) post.findViewById(R.id.fl_micro_card)).findViewById(R.id.root);
        if (guide != null) {
            guide.performClick();
            post.findViewById(R.id.ib_post_detail_menu).performClick();
        }
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
    }

    @Test
    public void thePostShowsItsPageAndHeadAndTheMenuSetsTheTextSizeAndReloads() throws Exception {
        PostDetailActivity post = openPost(7);
        WebView web = web(post);
        String url = shadowOf(web).getLastLoadedUrl();
        String page = fetch(url);
        assertTrue(page.contains("话术二：异议处理") && page.contains("/img/thread_7.png"));
        // the author, two recommenders (the user one of them), the reply
        assertEquals("小王", text(post, R.id.tv_top_blue_name));
        assertEquals("2人已推荐", text(post, R.id.tv_post_detail_digest_left));
        assertTrue(post.findViewById(R.id.iv_post_detail_top_avatar_3).isShown());
        assertEquals("已推荐", text(post, R.id.bt_post_detail_foot_text));
        assertEquals("1", text(post, R.id.tv_post_detail_foot_comment_count));
        pageLoaded(post);

        menu(post, R.id.ll_titile_popup_item3);
        ShadowDialog.getLatestDialog().findViewById(R.id.id_forum_detail_inform).performClick();
        assertEquals(WebSettings.TextSize.LARGER, web.getSettings().getTextSize());
        menu(post, R.id.ll_titile_popup_item6);
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    private static ForumState forums() {
        return server.store().forum;
    }

    @Test
    public void theMenuStoresAndUnstoresThePost() {
        PostDetailActivity post = openPost(8);
        menu(post, R.id.ll_titile_popup_item1);
        Store.User me = server.store().users.get(0);
        waitFor("stored", () -> me.favourites.contains(8));
        waitFor("toast", () -> latestToastText().contains("收藏成功"));
        post.findViewById(R.id.ib_post_detail_menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals("取消收藏", text(menu, R.id.tv_titile_popup_item1));
        menu.findViewById(R.id.ll_titile_popup_item1).performClick();
        waitFor("unstored", () -> !me.favourites.contains(8));
        waitFor("toast", () -> latestToastText().contains("取消成功"));
    }

    @Test
    public void aReportNeedsAReasonAndIsStored() {
        PostDetailActivity post = openPost(6);
        menu(post, R.id.ll_titile_popup_item2);
        Dialog inform = ShadowDialog.getLatestDialog();
        // the written reason is checked, and without one the report is not sent
        inform.findViewById(R.id.bt_inform_dialog_commit).performClick();
        assertTrue(latestToastText().contains("请简要说明举报理由!"));
        ((EditText) inform.findViewById(R.id.et_inform_dialog_content)).setText("与本社无关的广告");
        inform.findViewById(R.id.bt_inform_dialog_commit).performClick();
        waitFor("reported", () -> forums().reports.stream().anyMatch(r -> r.tid == 6 && r.uid == 1 && r.type.equals("0")
                && r.message.equals("与本社无关的广告")));
        waitFor("dismissed", () -> !inform.isShowing());
        assertTrue(latestToastText().contains("举报成功"));
    }

    /** What the host tells the web view's clients when its page has loaded. */
    private static void pageLoaded(WebView web) {
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    /** The page has loaded, which lets the foot's recommend button work. */
    private static void pageLoaded(PostDetailActivity post) {
        pageLoaded(web(post));
    }

    /** Opens the foot's recommend (or select) panel, writes the reason and sends it. */
    private static void recommend(PostDetailActivity post, String reason) {
        pageLoaded(post);
        post.findViewById(R.id.rl_post_detail_foot_text).performClick();
        ((EditText) post.findViewById(R.id.et_commit_reason)).setText(reason);
        post.findViewById(R.id.tv_new_thread_next).performClick();
    }

    @Test
    public void aMemberRecommendsThePostWithAReason() {
        PostDetailActivity post = openPost(8);
        assertEquals("1人已推荐", text(post, R.id.tv_post_detail_digest_left));
        recommend(post, "促成的时机讲得透");
        ForumState.Thread thread = forums().thread(8);
        waitFor("recommended with the reason", () -> thread.digests.contains(1)
                && forums().replies.stream().anyMatch(r -> r.tid == 8 && r.uid == 1 && r.fordigest && r.message.equals("促成的时机讲得透")));
        waitFor("foot", () -> text(post, R.id.bt_post_detail_foot_text).equals("已推荐"));
        assertEquals("2人已推荐", text(post, R.id.tv_post_detail_digest_left));
        assertEquals("1", text(post, R.id.tv_post_detail_foot_comment_count));
    }

    /** A thread found by the home's search, opened from its row among the results. */
    private static PostDetailActivity openFoundPost(MyHome home, String keyword, String subject) {
        home.findViewById(R.id.iv_my_home_page_search).performClick();
        Activity search = Robolectric.buildActivity(SearchActivity.class, waitForStarted(SearchActivity.class)).setup().get();
        EditText input = search.findViewById(R.id.et_search_content);
        input.setText(keyword);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        clickRow(search.findViewById(R.id.xlv_forum_search_detail), subject);
        return startPost();
    }

    @Test
    public void aNonMemberIsAskedToJoinBeforeRecommending() {
        PostDetailActivity post = openFoundPost(logInToHome(), "上级", "和上级沟通的销售思维");
        pageLoaded(post);
        post.findViewById(R.id.rl_post_detail_foot_text).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("加入职场心理", text(prompt, R.id.tv_title));
        assertEquals("即可参与推荐", text(prompt, R.id.tv_content));
        prompt.findViewById(R.id.bt_right).performClick();
        waitFor("joined", () -> forums().forum(8).members.contains(1));
        waitFor("level toast", () -> ShadowDialog.getLatestDialog() instanceof LevelToastDialog);
        // now a member, the panel opens and the recommendation goes through
        post.findViewById(R.id.rl_post_detail_foot_text).performClick();
        post.findViewById(R.id.tv_new_thread_next).performClick();
        waitFor("recommended", () -> forums().thread(17).digests.contains(1));
    }

    @Test
    public void aManagerSelectsAPostIntoFeaturedWithAReason() {
        PostDetailActivity post = openPost(10);
        assertEquals("选入本社精选", text(post, R.id.bt_post_detail_foot_text));
        recommend(post, "新人第一周的安排很具体");
        ForumState.Thread thread = forums().thread(10);
        waitFor("selected", () -> thread.isgood == 1);
        assertEquals("新人第一周的安排很具体", thread.reason);
        assertEquals(1, thread.gooduid);
        waitFor("featured", () -> text(post, R.id.tv_post_detail_title_text).equals("本社精选"));
        assertEquals("本社精选", text(post, R.id.bt_post_detail_foot_text));
        assertEquals("选入理由：", text(post, R.id.tv_forum_detail_digest_reason_type));
        assertEquals("新人第一周的安排很具体", text(post, R.id.tv_forum_detail_digest_reason));
    }

    @Test
    public void aManagerTakesAPostDownAndItShowsAsRemoved() {
        ForumDetailActivity forum = openForumFeed(logInToHome(), 2);
        clickRow(forum.recyclerView.getRecyclerView(), "周会怎么开");
        PostDetailActivity post = startPost();
        menu(post, R.id.ll_titile_popup_item2);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("是否下架此文章", text(confirm, R.id.top));
        confirm.findViewById(R.id.right).performClick();
        waitFor("closed", post::isFinishing);
        assertTrue(server.store().forum.threads.stream().anyMatch(t -> t.tid == 9 && t.removed));
        assertTrue(latestToastText().contains("下架成功"));
        // the forum's feed still lists it until it reloads: opened again, the post is gone
        clickRow(forum.recyclerView.getRecyclerView(), "周会怎么开");
        PostDetailActivity again = Robolectric.buildActivity(PostDetailActivity.class, waitForStarted(PostDetailActivity.class)).setup().get();
        waitFor("removed", () -> again.findViewById(R.id.empty_text1) != null);
        assertEquals("此文章已被流放", text(again, R.id.empty_text1));
        assertFalse(again.findViewById(R.id.rl_post_detail_foot_view).isShown());
    }

    @Test
    public void sharingWithMyCardIsPaidFromTheCachedBalanceAndRecorded() {
        Store.User me = server.store().users.get(0);
        List<Integer> forwards = new java.util.ArrayList<>(me.forwards);
        PostDetailActivity post = openPost(1);
        menu(post, R.id.ll_titile_popup_item4);
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(pay instanceof PaymentDialog);
        assertEquals("购买文章转发", text(pay, R.id.top));
        assertEquals("60", text(pay, R.id.pay_kcoin));
        assertEquals("6", text(pay, R.id.pay_diamond));
        assertEquals("账户余额：50(K币)", text(pay, R.id.my_kcoin));
        // 60 K-coin is more than the 50 the user has: the code's message and its recharge link
        pay.findViewById(R.id.left).performClick();
        assertEquals("余额不足，立即充值 >>", text(pay, R.id.error));
        assertTrue(pay.findViewById(R.id.error).isShown());
        pay.findViewById(R.id.error).performClick();
        assertEquals("recharge", waitForStarted(MyMineMore.class).getBundleExtra("bundle").getString("type"));

        // 6 diamonds of 20: the share dialog, where a refused card cannot go with the share
        pay.findViewById(R.id.right).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof ShareCardDialog && share.isShowing());
        assertTrue(share.findViewById(R.id.tv_check).isShown());
        // WeChat is not installed here: the share is recorded and taken back, the balance is as it was
        share.findViewById(R.id.weixin).performClick();
        assertFalse(share.isShowing());
        waitFor("balances from the share record", () -> app().getSharedPreferences("share", 0).getBoolean("need_update_k_d", false));
        waitFor("taken back", () -> me.forwards.equals(forwards) && me.diamond == 20 && me.kcoin == 50);
    }

    @Test
    public void aFeaturedPostIsSharedToMyTeams() {
        MyHome home = logInToHome();
        // the team tab keeps the user's teams for sharing
        home.findViewById(R.id.ll_team_foot).performClick();
        waitFor("my teams", () -> !app().getSharedPreferences("zenvivik", 0).getString("share_team_list", "").isEmpty());
        PostDetailActivity post = openPost(home, 1);
        waitFor("share to team", () -> post.findViewById(R.id.share_to_team).isShown());
        post.findViewById(R.id.share_to_team).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView teams = dialog.findViewById(R.id.list);
        // the first team is chosen, the second one is added
        assertEquals(2, teams.getAdapter().getCount());
        teams.performItemClick(teams.getChildAt(1), 1, 1);
        ((EditText) dialog.findViewById(R.id.edit)).setText("大家看看开场白");
        dialog.findViewById(R.id.share).performClick();
        waitFor("shared", () -> !dialog.isShowing());
        for (Object team : List.of(teams.getAdapter().getItem(0), teams.getAdapter().getItem(1))) {
            int teamid = Integer.parseInt(String.valueOf(((Map<?, ?>) team).get("teamid")));
            assertTrue(server.store().team.feeds.stream().anyMatch(f -> f.teamid == teamid && f.uid == 1 && f.feedtype.equals("transpondthread")
                    && f.description.equals("大家看看开场白") && f.threads.size() == 1 && f.threads.get(0).tid == 1));
        }
    }

    @Test
    public void aVipSharesForFreeWithTheCardsFromTheServer() {
        PostDetailActivity post = openPost(logInToHome("13900000001", "abc12345", ServerTestBase::buyVip), 1);
        menu(post, R.id.ll_titile_popup_item4);
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof ShareCardDialog && share.isShowing());
        RecyclerView cards = share.findViewById(R.id.recycler_view);
        waitFor("cards", () -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 1);
        share.findViewById(R.id.pengyouquan).performClick();
        assertFalse(share.isShowing());
    }

    /** One value of each data row of a list (headers and footers left out). */
    private static List<String> rows(AbsListView list, String key) {
        List<String> values = new java.util.ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Map) {
                values.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get(key)));
            }
        }
        return values;
    }

    /** Scrolls a paged list to its end until it holds that many rows. */
    private static void pageTo(AbsListView list, String key, int size) {
        waitFor(size + " rows", () -> {
            list.scrollListBy(list.getHeight());
            return rows(list, key).size() == size;
        });
    }

    /** The replies of thread 2, from its post's foot. */
    private static DigestAndReply openReplies() {
        PostDetailActivity post = openPost(2);
        post.findViewById(R.id.rl_post_detail_foot_comment).performClick();
        Intent intent = waitForStarted(DigestAndReply.class);
        assertEquals("reply", intent.getStringExtra("type"));
        return Robolectric.buildActivity(DigestAndReply.class, intent).setup().get();
    }

    @Test
    public void theRepliesPageAndAReplySentIsListedAndCounted() {
        DigestAndReply replies = openReplies();
        AbsListView list = replies.findViewById(R.id.lv_reply_list);
        waitFor("replies", () -> rows(list, "message").size() == 5);
        assertEquals("收藏了", rows(list, "message").get(0));
        int count = forums().replyCount(2);
        assertEquals(String.valueOf(count), text(replies, R.id.tv_reply_count));
        pageTo(list, "message", 6);
        assertEquals("回访要有记录", rows(list, "message").get(5));

        // an empty reply: the server refuses it and the code shows why
        replies.findViewById(R.id.bt_user_speak_send).performClick();
        waitFor("refused", () -> latestToastText().contains("回应内容不能为空"));
        ((EditText) replies.findViewById(R.id.et_user_speak_content)).setText("电话回访也算");
        replies.findViewById(R.id.bt_user_speak_send).performClick();
        waitFor("sent", () -> rows(list, "message").get(0).equals("电话回访也算"));
        assertTrue(forums().replies.stream().anyMatch(r -> r.tid == 2 && r.uid == 1 && r.message.equals("电话回访也算") && !r.fordigest));
        assertEquals(String.valueOf(count + 1), text(replies, R.id.tv_reply_count));
        assertEquals(count + 1, forums().replyCount(2));

        // the recommendations tab lists the recommenders
        replies.findViewById(R.id.ll_digest_count).performClick();
        AbsListView digests = replies.findViewById(R.id.lv_digest_list);
        waitFor("recommenders", () -> rows(digests, "username").equals(List.of("测试用户", "小王")));
    }

    @Test
    public void aThreadNobodyRecommendedOpensItsEmptyListAgainAfterAFailedTry() {
        // the thread's title opens its recommenders; the first try fails on the network
        clickRow(newThreadsFeed(logInToHome(), 1), "话术四：跟进");
        PostDetailActivity post = startPost();
        String serverUrl = System.getProperty("zenvivik.server");
        DigestAndReply empty;
        System.setProperty("zenvivik.server", "http://127.0.0.1:1/");
        try {
            post.findViewById(R.id.ll_post_detail_title_text).performClick();
            empty = Robolectric.buildActivity(DigestAndReply.class, waitForStarted(DigestAndReply.class)).setup().get();
            waitFor("failed", () -> empty.findViewById(R.id.empty_view_failed_to_load).isShown());
        } finally {
            System.setProperty("zenvivik.server", serverUrl);
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        empty.findViewById(R.id.empty_view_failed_to_load).performClick();
        waitFor("thread header", () -> text(empty, R.id.tv_digest_reply_title).equals("话术四：跟进") && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0", text(empty, R.id.tv_digest_count));
        assertFalse(empty.findViewById(R.id.empty_view_failed_to_load).isShown());
    }

    @Test
    public void aReplyToAReplyIsStoredAndListedInItsThread() {
        DigestAndReply replies = openReplies();
        AbsListView list = replies.findViewById(R.id.lv_reply_list);
        waitFor("replies", () -> rows(list, "message").contains("先解决售后问题"));
        clickRow(list, "先解决售后问题");
        Intent intent = waitForStarted(ReplyToComment.class);
        assertEquals(16, intent.getIntExtra("replyid", 0));
        ReplyToComment thread = Robolectric.buildActivity(ReplyToComment.class, intent).setup().get();
        waitFor("reply thread", () -> thread.findViewById(R.id.tv_reply_detail_content) != null
                && !text(thread, R.id.tv_reply_detail_content).isEmpty());
        assertEquals("先解决售后问题", text(thread, R.id.tv_reply_detail_content));
        assertEquals("0条回复", text(thread, R.id.tv_reply_detail_comment_num));
        ((EditText) thread.findViewById(R.id.et_user_speak_content)).setText("同意，先处理投诉");
        thread.findViewById(R.id.bt_user_speak_send).performClick();
        waitFor("listed", () -> text(thread, R.id.tv_reply_detail_comment_num).equals("1条回复"));
        assertTrue(forums().replies.stream().anyMatch(r -> r.tid == 2 && r.toreplyid == 16 && r.uid == 1 && r.message.equals("同意，先处理投诉")));
        assertEquals(List.of("同意，先处理投诉"), rows(thread.findViewById(R.id.xlv_reply_detail_list), "message"));
    }

    @Test
    public void aReplySentOnATopicReplyEndsLikeAFailedSend() {
        logInToHome();
        // a reply to a topic reply, opened with the extras the comments list gives it (this server has no topics)
        Intent intent = new Intent(app(), ReplyToComment.class).putExtra("fid", 10).putExtra("tid", 0).putExtra("replyid", 1)
                .putExtra("username", "李老师").putExtra("toreplyid", 2).putExtra("type", "topicreply").putExtra("uid", 3);
        ReplyToComment thread = Robolectric.buildActivity(ReplyToComment.class, intent).setup().get();
        View send = thread.findViewById(R.id.bt_user_speak_send);
        // the user joins the forum from the prompt the send button brings, then sends
        send.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_right).performClick();
        waitFor("level toast", () -> ShadowDialog.getLatestDialog() instanceof LevelToastDialog);
        ((EditText) thread.findViewById(R.id.et_user_speak_content)).setText("同意");
        send.performClick();
        waitFor("send ended", send::isClickable);
        assertEquals("同意", text(thread, R.id.et_user_speak_content));
    }

    @Test
    public void theSpecialTopicsCommentsTakeACommentAndAReplyToOne() {
        ForumDetailActivity forum = openForumFeed(logInToHome(), 1);
        waitFor("special topic card", () -> forum.findViewById(R.id.ll_detail_candidate) != null && forum.findViewById(R.id.ll_detail_candidate).isShown());
        forum.findViewById(R.id.ll_detail_candidate).performClick();
        Activity topic = Robolectric.buildActivity(StopicListActivity.class, waitForStarted(StopicListActivity.class)).setup().get();
        // the foot comments on the special topic the server named
        waitFor("special topic", () -> topic.findViewById(R.id.tv_stopic_list_description) != null && topic.findViewById(R.id.tv_stopic_list_description).isShown());
        topic.findViewById(R.id.rl_post_detail_foot_comment).performClick();
        CommentsList comments = Robolectric.buildActivity(CommentsList.class, waitForStarted(CommentsList.class)).setup().get();
        AbsListView list = comments.findViewById(R.id.lv_user_speak_list);
        waitFor("comments", () -> rows(list, "message").equals(List.of("专题很系统")));
        assertEquals("专题 : 销售话术专题", text(comments, R.id.tv_comments_list_head_view));
        assertEquals("1条回应", text(comments, R.id.tv_comments_list_num));

        // an empty comment is the code's own mistake to catch
        comments.findViewById(R.id.bt_user_speak_send).performClick();
        assertTrue(latestToastText().contains("内容不能为空!"));
        ((EditText) comments.findViewById(R.id.et_user_speak_content)).setText("话术很实用");
        comments.findViewById(R.id.bt_user_speak_send).performClick();
        waitFor("commented", () -> rows(list, "message").get(0).equals("话术很实用"));
        assertEquals("2条回应", text(comments, R.id.tv_comments_list_num));
        assertTrue(forums().replies.stream().anyMatch(r -> r.stopicid == 1 && r.tid == 0 && r.uid == 1 && r.message.equals("话术很实用")));

        // a comment's own replies
        clickRow(list, "专题很系统");
        ReplyToComment thread = Robolectric.buildActivity(ReplyToComment.class, waitForStarted(ReplyToComment.class)).setup().get();
        waitFor("reply thread", () -> thread.findViewById(R.id.tv_reply_detail_content) != null
                && !text(thread, R.id.tv_reply_detail_subject).isEmpty());
        assertEquals("专题: 销售话术专题", text(thread, R.id.tv_reply_detail_subject));
        ((EditText) thread.findViewById(R.id.et_user_speak_content)).setText("同感");
        thread.findViewById(R.id.bt_user_speak_send).performClick();
        waitFor("listed", () -> text(thread, R.id.tv_reply_detail_comment_num).equals("1条回复"));
        assertTrue(forums().replies.stream().anyMatch(r -> r.stopicid == 1 && r.toreplyid == 11 && r.uid == 1 && r.message.equals("同感")));
    }

    @Test
    public void theOlderListsShowTheRepliesAndRecommendersAndFollowOne() throws Exception {
        logInToHome();
        // the older reply list, and the comment list's thread mode: nothing starts them, they take fid and tid
        Activity older = Robolectric.buildActivity(PostReplyOne.class, new Intent(app(), PostReplyOne.class).putExtra("fid", 1).putExtra("tid", 2))
                .setup().get();
        AbsListView olderList = older.findViewById(R.id.lv_list);
        waitFor("older replies", () -> rows(olderList, "message").size() == 5);
        // the newest reply first (other tests may have added one)
        String newest = forums().replies.stream().filter(r -> r.tid == 2 && r.toreplyid == 0)
                .max(java.util.Comparator.comparingLong(r -> ForumState.time(r.dateline))).get().message;
        assertEquals(newest, rows(olderList, "message").get(0));
        Intent threadComments = new Intent(app(), CommentsList.class).putExtra("fid", 1).putExtra("tid", 2).putExtra("isJoin", true);
        CommentsList comments = Robolectric.buildActivity(CommentsList.class, threadComments).setup().get();
        AbsListView commentList = comments.findViewById(R.id.lv_user_speak_list);
        waitFor("thread comments", () -> rows(commentList, "message").size() == 5);
        assertEquals(forums().replyCount(2) + "条回应", text(comments, R.id.tv_comments_list_num));

        // the older recommenders list: what the post screen knows of the thread, and the recommenders from the server
        ForumState.Thread thread = forums().thread(7);
        String about = new org.json.JSONObject().put("isgoods", "0").put("digests", "2").put("username", "小王").put("dateline", "2025-01-08")
                .put("avatar", "").put("ismanage", "1").put("ustars", "6").put("isfollowpostuser", "1").toString();
        Activity digests = Robolectric.buildActivity(DigestDetail.class, new Intent(app(), DigestDetail.class).putExtra("fid", 1).putExtra("tid", 7)
                .putExtra("mAboutDigest", about)).setup().get();
        AbsListView list = digests.findViewById(R.id.lv_user_speak_list);
        waitFor("recommenders", () -> rows(list, "username").equals(List.of("测试用户", "李老师")));
        assertEquals(thread.digests, List.of(1, 3));
        String follow = ((TextView) rowView(list, "李老师", R.id.bt_follow)).getText().toString();
        rowView(list, "李老师", R.id.bt_follow).performClick();
        waitFor("followed", () -> server.store().users.get(0).follows.contains(3)
                && !((TextView) rowView(list, "李老师", R.id.bt_follow)).getText().toString().matches("|" + follow));
        rowView(list, "李老师", R.id.bt_follow).performClick();
        waitFor("unfollowed", () -> !server.store().users.get(0).follows.contains(3));
    }

    /** A view of the list row that shows that text, scrolling to it. */
    private static View rowView(AbsListView list, String text, int id) {
        View[] found = new View[1];
        waitFor(text + "'s row", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (hasText(list.getChildAt(i), text) && list.getChildAt(i).findViewById(id) != null) {
                    found[0] = list.getChildAt(i).findViewById(id);
                }
            }
            list.scrollListBy(list.getHeight() / 2);
            return found[0] != null;
        });
        return found[0];
    }

    /** The forum's feed sorted by new threads, from its sort menu. */
    private static RecyclerView newThreadsFeed(MyHome home, int fid) {
        ForumDetailActivity forum = openForumFeed(home, fid);
        RecyclerView feed = forum.recyclerView.getRecyclerView();
        waitFor("sort menu", () -> {
            feed.scrollToPosition(1);
            return feed.findViewById(R.id.iv_forum_detail_title_menu_text) != null;
        });
        feed.findViewById(R.id.iv_forum_detail_title_menu_text).performClick();
        shadowOf(forum.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_feed_list_title_item2).performClick();
        return feed;
    }

    /** The drafts screen, started as nothing in the app starts it; its "next" picks a forum for a new thread there. */
    private static NewThread newThreadIn(ActivityController<DraftsActivity> drafts, int fid) {
        drafts.get().findViewById(R.id.test_next).performClick();
        EditDraftsActivity3 forums = Robolectric.buildActivity(EditDraftsActivity3.class, waitForStarted(EditDraftsActivity3.class)).setup().get();
        clickRow(forums.findViewById(R.id.lv_edit_drafts3_list), forums().forum(fid).name);
        forums.findViewById(R.id.tv_edit_drafts_next).performClick();
        drafts.pause().stop();
        return Robolectric.buildActivity(NewThread.class, waitForStarted(NewThread.class)).setup().get();
    }

    private static View page(NewThread thread) {
        return thread.getSupportFragmentManager().findFragmentById(R.id.fg_new_thread_link_1).getView();
    }

    @Test
    public void aNewThreadWithAPictureFromTheGalleryIsPostedIntoTheForumPicked() throws Exception {
        MyHome home = logInToHome();
        ActivityController<DraftsActivity> drafts = Robolectric.buildActivity(DraftsActivity.class).setup();
        NewThread thread = newThreadIn(drafts, 1);
        clickableWith(page(thread), "写原创文章").performClick();
        waitFor("editor", () -> ((ViewGroup) page(thread)).getChildAt(1) instanceof EditText);
        LinearLayout editor = (LinearLayout) page(thread);
        ((EditText) editor.getChildAt(0)).setText("新人第一周的工作清单");
        ((EditText) editor.getChildAt(1)).getText().append("先熟悉产品。");
        shadowOf(thread.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // two pictures, the second picked while the first still uploads
        for (int color : new int[] {Color.RED, Color.BLUE}) {
            clickableWith(editor, "相册").performClick();
            Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            File file = new File(app().getCacheDir(), "week" + color + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            shadowOf(thread).receiveResult(shadowOf(thread).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(file)));
        }
        EditText text = (EditText) editor.getChildAt(1);
        waitFor("pictures uploaded", () -> text.getText().getSpans(0, text.length(), ImageSpan.class).length == 2);
        Set<String> shown = Arrays.stream(text.getText().getSpans(0, text.length(), ImageSpan.class)).map(ImageSpan::getSource).collect(Collectors.toSet());
        assertEquals(shown, new HashSet<>(thread.getUrlMap().keySet()));
        Set<String> urls = new HashSet<>(thread.getUrlMap().values());
        assertEquals(2, urls.size());
        thread.findViewById(R.id.tv_new_thread_next).performClick();
        waitFor("cover step", () -> "提交".equals(text(thread, R.id.tv_new_thread_next)) && thread.getUrlMap().containsValue(thread.getThreadParams().get("coversrc")));
        String img = thread.getThreadParams().get("coversrc").toString();
        thread.findViewById(R.id.tv_new_thread_next).performClick();
        waitFor("posted", thread::isFinishing);

        ForumState.Thread posted = forums().threads(1).get(0);
        assertEquals("新人第一周的工作清单", posted.subject);
        assertTrue(Html.fromHtml(posted.message).toString().contains("先熟悉产品。"));
        for (String url : urls) {
            assertTrue(posted.message.contains("<img src=\"" + url + "\">"));
        }
        assertEquals(img.substring(img.lastIndexOf('/') + 1), posted.cover);
        drafts.restart().resume();
        assertTrue(latestToastText().contains("发布成功"));
        clickRow(newThreadsFeed(home, 1), "新人第一周的工作清单");
        assertEquals(posted.tid, waitForStarted(PostDetailActivity.class).getIntExtra("tid", 0));
    }

    @Test
    public void anArticleReadFromALinkStaysADraftThatOpensForEditingAndIsDeleted() throws Exception {
        logInToHome();
        ActivityController<DraftsActivity> drafts = Robolectric.buildActivity(DraftsActivity.class).setup();
        NewThread thread = newThreadIn(drafts, 6);
        ((EditText) ((ViewGroup) page(thread)).getChildAt(0)).setText("http://127.0.0.1:" + server.port() + "/thread?tid=7&fid=1");
        clickableWith(page(thread), "读取链接").performClick();
        waitFor("link read", () -> "提交".equals(text(thread, R.id.tv_new_thread_next)));
        assertEquals(forums().thread(7).subject, ((TextView) ((ViewGroup) page(thread)).getChildAt(0)).getText().toString());
        thread.findViewById(R.id.tv_new_thread_exit).performClick();
        ForumState.Thread draft = forums().drafts.get(forums().drafts.size() - 1);
        assertEquals(6, draft.fid);
        assertEquals(forums().thread(7).subject, draft.subject);

        drafts.restart().resume();
        ListView list = drafts.get().findViewById(R.id.xlv_drafts_list);
        waitFor("drafts", () -> list.getChildCount() > 0 && text(list.getChildAt(0), android.R.id.text1).equals(draft.subject));
        list.performItemClick(list.getChildAt(0), 0, 0);
        NewThread edit = Robolectric.buildActivity(NewThread.class, waitForStarted(NewThread.class)).setup().get();
        waitFor("draft loaded", () -> ((LinearLayout) page(edit)).getChildCount() == 3
                && ((EditText) ((LinearLayout) page(edit)).getChildAt(0)).getText().toString().equals(draft.subject)
                && ((EditText) ((LinearLayout) page(edit)).getChildAt(1)).getText().toString().contains("异议处理"));

        DraftsActivity again = Robolectric.buildActivity(DraftsActivity.class).setup().get();
        ListView rows = again.findViewById(R.id.xlv_drafts_list);
        waitFor("drafts again", () -> rows.getChildCount() > 0 && text(rows.getChildAt(0), android.R.id.text1).equals(draft.subject));
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> !forums().drafts.contains(draft) && !text(rows.getChildAt(0), android.R.id.text1).equals(draft.subject));
    }

    /** What a page's script calls on the web view's "imagelistner" object. */
    private static void script(WebView web, String method, String url) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("imagelistner");
        Method call = bridge.getClass().getMethod(method, String.class);
        call.setAccessible(true);
        call.invoke(bridge, url);
    }

    @Test
    public void anAdvertsPageLoadsRunsThePagesBridgeCallsCopiesItsLinkAndOpensItsImages() throws Exception {
        ForumTest.tile(logInToHome(), 1).performClick();
        ForumDetailActivity forum = Robolectric.buildActivity(ForumDetailActivity.class, waitForStarted(ForumDetailActivity.class)).setup().get();
        GoodListFragment featured = featured(forum);
        // the featured list's advert row: the advert's picture and author
        waitFor("advert", () -> {
            featured.listView.scrollListBy(featured.listView.getHeight() / 2);
            return featured.listView.findViewById(R.id.ll_click) != null;
        });
        featured.listView.findViewById(R.id.ll_click).performClick();
        Advertisement page = Robolectric.buildActivity(Advertisement.class, waitForStarted(Advertisement.class)).setup().get();
        WebView web = page.findViewById(R.id.webView);
        String url = forums().adverts.get(0).url;
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        pageLoaded(web);

        // the page's native.share(...) runs HostJsScope.share: the share dialog
        String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        shadowOf(web).getWebChromeClient().onJsPrompt(web, url, "{\"method\":\"share\",\"args\":[\"训练营\",\"报名\",\"\",\"\"]}", "native", result);
        assertTrue(answer[0].contains("\"code\":200"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareCardDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        page.findViewById(R.id.top_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_titile_popup_item1).performClick();
        assertEquals(url, ((ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(latestToastText().contains("复制成功"));

        String first = "http://127.0.0.1:" + server.port() + "/img/advert_1.png";
        String second = "http://127.0.0.1:" + server.port() + "/img/advert_2.png";
        for (String img : new String[] {first, second, first}) {
            script(web, "readImageUrl", img);
        }
        script(web, "openImage", second);
        Bundle viewer = waitForStarted(ShowWebImage.class).getBundleExtra("bundle");
        assertEquals(List.of(first, second), viewer.getStringArrayList("list_image"));
        assertEquals(1, viewer.getInt("index"));
    }

    @Test
    public void theViewerSwipesThePostsPicturesAndSavesOneFromTheServersBytes() throws Exception {
        PostDetailActivity post = openPost(7);
        WebView web = web(post);
        String page = fetch(shadowOf(web).getLastLoadedUrl());
        pageLoaded(post);
        List<String> images = new ArrayList<>();
        Matcher img = Pattern.compile("<img src=\"([^\"]*)\"").matcher(page);
        while (img.find()) {
            images.add(img.group(1));
            script(web, "readImageUrl", img.group(1));
        }
        script(web, "openImage", images.get(0));
        ShowWebImage viewer = Robolectric.buildActivity(ShowWebImage.class, waitForStarted(ShowWebImage.class)).setup().get();
        assertEquals("1", text(viewer, R.id.select_matrix));
        assertEquals("2", text(viewer, R.id.all_matrix));
        ((ViewPager) viewer.findViewById(R.id.view_pager)).setCurrentItem(1);
        assertEquals("2", text(viewer, R.id.select_matrix));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "appweimingpian");
        viewer.findViewById(R.id.download).performClick();
        waitFor("saved", () -> latestToastText().contains("已保存到手机"));
        File saved = dir.listFiles()[0];
        Bitmap file = BitmapFactory.decodeFile(saved.getPath());
        byte[] bytes = server.store().image(images.get(1).substring(images.get(1).lastIndexOf('/') + 1));
        Bitmap served = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(served.getWidth(), file.getWidth());
        assertEquals(served.getHeight(), file.getHeight());
        int a = served.getPixel(100, 100), b = file.getPixel(100, 100);
        assertTrue(Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 24);
        assertTrue(shadowOf(viewer.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(saved).equals(i.getData())));
    }
}
