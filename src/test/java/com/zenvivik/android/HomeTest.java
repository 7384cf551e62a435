package com.zenvivik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvivik.android.activity.ForumCategory;
import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.activitys.ForumDetailActivity;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.RewardTipDialog;
import com.zenvivik.server.ForumState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** The home host and what its home page offers. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ServerTestBase {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first page of the home's forum grid (it starts with the "more" tile) or the second. */
    private static GridView gridPage(MyHome home, boolean first) {
        ViewPager forums = home.findViewById(R.id.gv_forum);
        for (int i = 0; i < forums.getChildCount(); i++) {
            GridView grid = forums.getChildAt(i).findViewById(R.id.grid);
            if (((Map<?, ?>) grid.getAdapter().getItem(0)).containsKey("ismore") == first) {
                return grid;
            }
        }
        throw new AssertionError("no such grid page");
    }

    @Test
    public void eachTabShowsItsActivity() {
        MyHome home = logInToHome();
        ViewPager pager = home.findViewById(R.id.vp_view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        int[][] tabs = {{R.id.ll_team_foot, R.id.lv_team_list}, {R.id.ll_message_foot, R.id.lv_news_list}, {R.id.ll_my_foot, R.id.list}};
        for (int[] tab : tabs) {
            home.findViewById(tab[0]).performClick();
            waitFor("tab page", () -> tabPage(pager, tab[1]) != null);
        }
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void theDashboardShowsTheUsersDataForumsAndFeed() {
        MyHome home = logInToHome();
        waitFor("header", () -> home.findViewById(R.id.tv_my_home_mine) != null);
        View page = home.getWindow().getDecorView();
        assertEquals("Hi，测试用户", text(page, R.id.tv_my_home_mine));
        assertEquals("0", text(page, R.id.tv_my_home_bc_count));
        assertEquals("2", text(page, R.id.tv_my_home_bc_show_count));
        assertEquals("排名2>", text(page, R.id.tv_ranking_my_home));
        assertEquals("积分：260/500", text(page, R.id.tv_level));
        assertEquals("未完成任务2", text(page, R.id.tv_my_home_unfinished));
        assertEquals("转发文章赚K币", text(page, R.id.transthread));

        // seven joined forums and the "more" tile: two pages of six
        ViewPager forums = home.findViewById(R.id.gv_forum);
        assertEquals(2, forums.getAdapter().getCount());
        GridView first = gridPage(home, true);
        assertEquals(6, first.getAdapter().getCount());
        View tile = first.getChildAt(1);
        assertEquals("销售精英社", text(tile, R.id.name));
        assertEquals("4", text(tile, R.id.newmsgtext));
        tile.findViewById(R.id.root).performClick();
        assertEquals(1, waitForStarted(ForumDetailActivity.class).getIntExtra("fid", 0));
        first.getChildAt(0).findViewById(R.id.root).performClick();
        waitForStarted(ForumCategory.class);

        // the feed: the featured threads of the joined forums, six a page, then the next page
        ListView feed = home.findViewById(R.id.lv_collect_list);
        waitFor("feed", () -> feed.getAdapter() != null && feed.getAdapter().getCount() > 6);
        int rows = feed.getAdapter().getCount();
        waitFor("next page", () -> {
            feed.scrollListBy(feed.getHeight());
            return feed.getAdapter().getCount() == rows + 2;
        });

        // balances and medals reach the "mine" tab
        home.findViewById(R.id.ll_my_foot).performClick();
        ViewPager pager = home.findViewById(R.id.vp_view_pager);
        waitFor("mine tab", () -> tabPage(pager, R.id.kcoin) != null);
        assertEquals("50", ((TextView) tabPage(pager, R.id.kcoin)).getText().toString());
        assertEquals("20", ((TextView) tabPage(pager, R.id.diamond)).getText().toString());
        assertEquals("我的荣誉(2个)", ((TextView) tabPage(pager, R.id.text)).getText().toString());
    }

    @Test
    public void quittingAForumTakesItOutOfTheGridAndTheServer() {
        MyHome home = logInToHome();
        waitFor("grid", () -> home.findViewById(R.id.gv_forum) != null);
        GridView second = gridPage(home, false);
        View tile = second.getChildAt(1);
        assertEquals("营销学院", text(tile, R.id.name));
        tile.findViewById(R.id.root).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_right).performClick();
        waitFor("grid without it", () -> gridPage(home, false).getAdapter().getCount() == 1);
        assertEquals("读书会", ((Map<?, ?>) gridPage(home, false).getAdapter().getItem(0)).get("name"));
        ForumState.Forum forum = server.store().forum.forum(7);
        assertFalse(forum.members.contains(1));
        assertTrue(forum.members.contains(2));
    }

    @Test
    public void theUnreadPollShowsTheCountsAndEachNoticeOnce() throws Exception {
        app().getSharedPreferences("zenvivik", Context.MODE_PRIVATE).edit().putBoolean("my_home_guide_over", true).commit();
        MyHome home = logInToHome();
        TextView badge = home.findViewById(R.id.tv_message_new);
        // two replies to the user's threads and one private message, unread
        waitFor("unread badge", () -> badge.isShown() && badge.getText().toString().equals("3"));

        waitFor("task notice", () -> ShadowDialog.getLatestDialog() instanceof RewardTipDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog task = ShadowDialog.getLatestDialog();
        assertEquals("完善个人资料", text(task.getWindow().getDecorView(), R.id.tasktitle));
        assertEquals("+5", text(task.getWindow().getDecorView(), R.id.diamond));
        task.findViewById(R.id.close).performClick();
        Dialog level = ShadowDialog.getLatestDialog();
        assertEquals("恭喜你，升级为银牌", text(level.getWindow().getDecorView(), R.id.text1));
        level.findViewById(R.id.close).performClick();

        ForumState forum = server.store().forum;
        waitFor("notices read", () -> forum.notes.stream().filter(n -> n.uid == 1).allMatch(n -> n.read));
        assertFalse(forum.notes.stream().filter(n -> n.uid == 2).anyMatch(n -> n.read));
        JSONObject poll = new ApiClient(app()).getNewMessageCount().getJSONObject("data");
        assertEquals(0, poll.getInt("newumsgnum"));
        assertEquals(0, poll.getJSONArray("messagelist").length());
    }
}
