package com.zenvivik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvivik.android.activity.Advertisement;
import com.zenvivik.android.activity.ForumCategory;
import com.zenvivik.android.activity.HomeBase;
import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.activity.MyHomePage;
import com.zenvivik.android.activitys.ForumDetailActivity;
import com.zenvivik.android.activitys.SearchActivity;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.RewardTipDialog;
import com.zenvivik.server.ForumState;
import com.zenvivik.server.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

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
        // the messages tab shows its first data: the latest conversation, with 小王
        home.findViewById(R.id.ll_message_foot).performClick();
        ListView news = tabPage(pager, R.id.lv_news_list);
        waitFor("conversations", () -> news.getAdapter() != null && news.getAdapter().getCount() > 2);
        assertEquals("小王", ((Map<?, ?>) news.getItemAtPosition(1)).get("username"));
    }

    @Test
    public void theDashboardShowsTheUsersDataForumsAndFeed() {
        MyHome home = logInToHome();
        waitFor("header", () -> home.findViewById(R.id.tv_my_home_mine) != null);
        View page = home.getWindow().getDecorView();
        assertEquals("Hi，测试用户", text(page, R.id.tv_my_home_mine));
        assertEquals("2", text(page, R.id.tv_my_home_bc_count));
        assertEquals("2", text(page, R.id.tv_my_home_bc_show_count));
        assertEquals("排名1>", text(page, R.id.tv_ranking_my_home));
        assertEquals("积分：260/500", text(page, R.id.tv_level));
        assertEquals("未完成任务12", text(page, R.id.tv_my_home_unfinished));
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
        // four replies to the user's threads and replies, six to his team items and three private messages, unread
        waitFor("unread badge", () -> badge.isShown() && badge.getText().toString().equals("13"));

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

    private static Store.User user(int uid) {
        return server.store().users.stream().filter(u -> u.uid == uid).findFirst().get();
    }

    /** Whether a page the pager has made (in sight or not) holds that view. */
    private static boolean madePage(ViewPager pager, int id) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(id) != null) {
                return true;
            }
        }
        return false;
    }

    /** The colour in the middle of what an image view shows. */
    private static int shownColour(ImageView view) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        view.getDrawable().setBounds(0, 0, 8, 8);
        view.getDrawable().draw(new Canvas(bitmap));
        return bitmap.getPixel(4, 4);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theChosenBackgroundIsKeptAndShown() {
        MyHome home = logInToHome();
        home.findViewById(R.id.ll_my_home_change_bg).performClick();
        waitFor("backgrounds", () -> home.findViewById(R.id.gv_grid) != null && ((GridView) home.findViewById(R.id.gv_grid)).getChildCount() > 2);
        ((GridView) home.findViewById(R.id.gv_grid)).getChildAt(2).findViewById(R.id.iv_bg).performClick();
        home.findViewById(R.id.tv_yes).performClick();
        assertEquals(R.raw.b3, app().getSharedPreferences("zenvivik", Context.MODE_PRIVATE).getInt("my_home_bg_id1", 0));

        int b3 = BitmapFactory.decodeResource(home.getResources(), R.raw.b3).getPixel(10, 10);
        MyHome next = home(null);
        ImageView background = next.findViewById(R.id.iv_my_home_bg);
        waitFor("background", () -> background.getDrawable() != null && shownColour(background) == b3);
    }

    @Test
    public void theRankingListsTheWeeksCardViews() {
        MyHome home = logInToHome();
        waitFor("header", () -> home.findViewById(R.id.tv_ranking_my_home) != null);
        home.findViewById(R.id.tv_ranking_my_home).performClick();
        waitFor("ranking", () -> home.findViewById(R.id.ll_ranking_content) != null
                && ((ViewGroup) home.findViewById(R.id.ll_ranking_content)).getChildCount() == 2);
        ViewGroup rows = home.findViewById(R.id.ll_ranking_content);
        // the users with cards, by the showings of their cards in the seed's last days
        String[][] expected = {{"测试用户", "11"}, {"小王", "1"}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], text(rows.getChildAt(i), R.id.tv_username));
            assertEquals(expected[i][1], text(rows.getChildAt(i), R.id.tv_show_num));
        }
    }

    @Test
    public void theMemberLevelShowsThePointsStillNeededAndItsHelp() {
        MyHome home = logInToHome();
        waitFor("header", () -> home.findViewById(R.id.ll_level) != null);
        home.findViewById(R.id.ll_level).performClick();
        waitFor("member level", () -> home.findViewById(R.id.need) != null);
        assertEquals("当前等级：银牌", text(home.getWindow().getDecorView(), R.id.level));
        assertEquals("升级还需240积分", text(home.getWindow().getDecorView(), R.id.need));
        home.findViewById(R.id.url).performClick();
        assertEquals("http://article.studyforum.example/help/index.html#getscore", waitForStarted(Advertisement.class).getStringExtra("url"));
    }

    @Test
    public void theHomeKeepsTheSplashPictureForTheNextStart() {
        SharedPreferences prefs = app().getSharedPreferences("zenvivik", Context.MODE_PRIVATE);
        prefs.edit().remove("SplashImgJSON").commit();
        logInToHome();
        waitFor("splash picture kept", () -> prefs.getString("SplashImgJSON", "").contains("splash.png"));
    }

    @Test
    public void theOlderHomesOpenWithTheirTabsAndData() {
        logInToHome();
        Activity base = Robolectric.buildActivity(HomeBase.class).setup().get();
        ViewPager pager = base.findViewById(R.id.vp_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // the host hands its lifecycle on to the pages it holds
        LocalActivityManager pages = ReflectionHelpers.getField(base, "activityManager");
        assertTrue(pages.getCurrentActivity().isResumed());
        waitFor("home page", () -> tabPage(pager, R.id.tv_my_home_mine) != null);
        assertEquals("Hi，测试用户", ((TextView) tabPage(pager, R.id.tv_my_home_mine)).getText().toString());
        // this host turns its pages with a smooth scroll, which needs drawing: the page chosen and made is what counts
        base.findViewById(R.id.ll_message_foot).performClick();
        waitFor("messages page", () -> pager.getCurrentItem() == 2 && madePage(pager, R.id.lv_news_list));

        // the push a splash screen hands on opens the thread's forum; the page shows the user and card state
        Intent push = new Intent(app(), MyHomePage.class).putExtra("is_from_splash", true).putExtra("forum_name", "push")
                .putExtra("push_type", "thread").putExtra("tid", 2).putExtra("fid", 1);
        Activity page = Robolectric.buildActivity(MyHomePage.class, push).setup().get();
        Intent forum = waitForStarted(ForumDetailActivity.class);
        assertEquals(2, forum.getIntExtra("tid", 0));
        assertEquals(1, forum.getIntExtra("fid", 0));
        waitFor("user", () -> text(page.getWindow().getDecorView(), R.id.tv_my_home_page_to_personal_information_name).equals("测试用户"));
        waitFor("card state", () -> page.findViewById(R.id.tv_bc_title) != null && text(page.getWindow().getDecorView(), R.id.tv_bc_pass).equals("已通过 2 张"));
        assertTrue(((ListView) page.findViewById(R.id.iv_my_home_page_sliding_menu_list)).getAdapter() != null);
        // its forum grid goes on past the head to every forum joined, each with its members
        View grid = page.findViewById(R.id.container);
        waitFor("forum tiles", () -> TeamTest.text(grid, "美食天地") != null);
        assertNotNull(TeamTest.text(TeamTest.rowOf(TeamTest.text(grid, "美食天地"), R.id.tv_my_home_page_new_message), "2人已加入"));
    }

    @Test
    public void theOlderHomeHeadsTheForumItsUserCreated() {
        // 李老师 created 团队管理; since his last visit a member joined it
        ForumState.Forum forum = server.store().forum.forum(2);
        synchronized (server.store()) {
            forum.members.add(13);
            forum.joined.put(13, System.currentTimeMillis() / 1000);
        }
        logInToHome("13700000002", "pass6666");
        Activity page = Robolectric.buildActivity(MyHomePage.class).setup().get();
        View grid = page.findViewById(R.id.container);
        waitFor("the head", () -> grid.findViewById(R.id.tv_my_home_page_manager_head_add_editor) != null);
        View head = TeamTest.rowOf(grid.findViewById(R.id.tv_my_home_page_manager_head_add_editor), R.id.forum_name);
        assertEquals("团队管理", text(head, R.id.forum_name));
        assertEquals("+1", text(head, R.id.tv_my_home_page_manager_head_add_editor));
        assertEquals("+0", text(head, R.id.tv_my_home_page_manager_head_add_thread));
        // the forums he joined follow it
        waitFor("forum tiles", () -> TeamTest.text(grid, "烘焙") != null);
    }

    @Test
    public void searchFindsForumsUsersAndThreadsAndFollowsAUser() {
        MyHome home = logInToHome();
        home.findViewById(R.id.iv_my_home_page_search).performClick();
        Activity search = Robolectric.buildActivity(SearchActivity.class, waitForStarted(SearchActivity.class)).setup().get();
        GridView hot = search.findViewById(R.id.gv_forum_search_hot);
        waitFor("hot forums", () -> hot.getAdapter() != null && hot.getAdapter().getCount() == 3);

        EditText input = search.findViewById(R.id.et_search_content);
        input.setText("销售");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("results", () -> text(search.getWindow().getDecorView(), R.id.tv_search_forum_all_num).equals("精选社(2)"));
        assertEquals("成员(0)", text(search.getWindow().getDecorView(), R.id.tv_search_member_all_num));
        assertEquals("文章(4)", text(search.getWindow().getDecorView(), R.id.tv_search_thread_all_num));
        ViewGroup forums = search.findViewById(R.id.ll_search_all_forum);
        forums.getChildAt(0).findViewById(R.id.rl_search_all_forum).performClick();
        assertEquals(1, waitForStarted(ForumDetailActivity.class).getIntExtra("fid", 0));

        input.setText("李");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("user found", () -> text(search.getWindow().getDecorView(), R.id.tv_search_member_all_num).equals("成员(1)"));
        View user = ((ViewGroup) search.findViewById(R.id.ll_search_all_member)).getChildAt(0);
        assertEquals("关注", text(user, R.id.tv_search_all_member_mutual));
        user.findViewById(R.id.iv_search_all_member_mutual).performClick();
        waitFor("followed", () -> text(user, R.id.tv_search_all_member_mutual).equals("已关注"));
        assertTrue(user(1).follows.contains(3));
        assertTrue(user(3).newfans.contains(1));
        user.findViewById(R.id.iv_search_all_member_mutual).performClick();
        waitFor("unfollowed", () -> text(user, R.id.tv_search_all_member_mutual).equals("关注"));
        assertFalse(user(1).follows.contains(3));
        assertFalse(user(3).newfans.contains(1));

        // a keyword with "&" is searched whole: nothing holds "销售&管理", though much holds "销售"
        input.setText("销售&管理");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("results", () -> text(search.getWindow().getDecorView(), R.id.tv_search_member_all_num).equals("成员(0)"));
        assertEquals("精选社(0)", text(search.getWindow().getDecorView(), R.id.tv_search_forum_all_num));
        assertEquals("文章(0)", text(search.getWindow().getDecorView(), R.id.tv_search_thread_all_num));
    }

    @Test
    public void anEmptySearchGetsTheCodesMessage() {
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText input = search.findViewById(R.id.et_search_content);
        input.setText("  ");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(latestToastText().contains("请输入搜索内容"));
    }
}
