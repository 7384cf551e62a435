package com.zenvivik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvivik.android.activity.CropForumTopImage;
import com.zenvivik.android.activity.EditorList;
import com.zenvivik.android.activity.ForumCategory;
import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.activity.PushSetting;
import com.zenvivik.android.activitys.ForumDetailActivity;
import com.zenvivik.android.activitys.PostDetailActivity;
import com.zenvivik.android.activitys.SplashActivity;
import com.zenvivik.android.activitys.StopicListActivity;
import com.zenvivik.android.dialog.DataQuotaDialog;
import com.zenvivik.android.dialog.LevelToastDialog;
import com.zenvivik.android.dialog.ShareCardDialog;
import com.zenvivik.android.fragment.ForumMyInformationFragment;
import com.zenvivik.android.fragment.GoodListFragment;
import com.zenvivik.server.ForumState;
import com.zenvivik.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The forums: categories, a forum's home and what it opens. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest extends ServerTestBase {

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row of a list that shows that text. */
    private static View rowWith(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text);
    }

    /** The colour in the middle of what an image view shows. */
    private static int shownColour(ImageView view) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        view.getDrawable().setBounds(0, 0, 8, 8);
        view.getDrawable().draw(new Canvas(bitmap));
        return bitmap.getPixel(4, 4);
    }

    /** The names of the data rows of a list (header and footer left out). */
    private static List<String> names(ListView list, String key) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Map) {
                names.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get(key)));
            }
        }
        return names;
    }

    /** One value of each row of the forum's feed. */
    private static List<String> feed(ForumDetailActivity forum, String key) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < forum.feedAdapter.getItemCount(); i++) {
            try {
                values.add(String.valueOf(((Map<?, ?>) forum.feedAdapter.getItem(i)).get(key)));
            } catch (IndexOutOfBoundsException e) {
                break;
            }
        }
        return values;
    }

    private static boolean hasText(View view, String text) {
        return find(view, text, false);
    }

    private static boolean shown(View view, String text) {
        return find(view, text, true);
    }

    private static boolean find(View view, String text, boolean shown) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return !shown || view.isShown() && view.getHeight() > 0 && ((View) view.getParent()).getHeight() > 0;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text, shown)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The home grid's tile that opens a forum (fid 0: the "more" tile), or null. */
    static View tile(MyHome home, int fid) {
        waitFor("grid", () -> home.findViewById(R.id.gv_forum) != null && ((ViewPager) home.findViewById(R.id.gv_forum)).getChildCount() > 0);
        ViewPager forums = home.findViewById(R.id.gv_forum);
        for (int i = 0; i < forums.getChildCount(); i++) {
            GridView grid = forums.getChildAt(i).findViewById(R.id.grid);
            for (int j = 0; j < grid.getAdapter().getCount(); j++) {
                Map<?, ?> item = (Map<?, ?>) grid.getAdapter().getItem(j);
                if (fid == 0 ? j == 0 && item.containsKey("ismore") : String.valueOf(fid).equals(String.valueOf(item.get("fid")))) {
                    // the grid makes the rows in sight; a tile below them is the same view its adapter makes
                    View view = j < grid.getChildCount() ? grid.getChildAt(j) : grid.getAdapter().getView(j, null, grid);
                    return view.findViewById(R.id.root);
                }
            }
        }
        return null;
    }

    /** The "more" tile of the home grid opens the category page. */
    private static ForumCategory openCategories(MyHome home) {
        tile(home, 0).performClick();
        return Robolectric.buildActivity(ForumCategory.class, waitForStarted(ForumCategory.class)).setup().get();
    }

    /** A forum's home as the user opens it: its tile on the home grid, or (not joined) its row among the featured forums. */
    private static ForumDetailActivity openForum(int fid) {
        MyHome home = logInToHome();
        View tile = tile(home, fid);
        if (tile != null) {
            tile.performClick();
        } else {
            ListView right = openCategories(home).findViewById(R.id.lv_forum_category_right_list);
            waitFor("featured forum", () -> {
                for (int i = 0; right.getAdapter() != null && i < right.getChildCount(); i++) {
                    Object item = right.getAdapter().getItem(right.getFirstVisiblePosition() + i);
                    if (item instanceof Map && String.valueOf(fid).equals(String.valueOf(((Map<?, ?>) item).get("fid")))) {
                        right.getChildAt(i).performClick();
                        return true;
                    }
                }
                right.scrollListBy(right.getHeight() / 2);
                return false;
            });
        }
        ForumDetailActivity forum = Robolectric.buildActivity(ForumDetailActivity.class, waitForStarted(ForumDetailActivity.class)).setup().get();
        waitFor("forum head", () -> forum.findViewById(R.id.tv_forum_detail_head_forumname) != null
                && !text(forum, R.id.tv_forum_detail_head_forumname).isEmpty());
        return forum;
    }

    /** The forum opens on its featured tab; the feed tab shows the head and the feed. */
    private static ForumDetailActivity feedTab(ForumDetailActivity forum) {
        return PostTest.feedTab(forum);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCategoriesListTheirForumsAndOpenOne() {
        ForumCategory page = openCategories(logInToHome());
        ListView left = page.findViewById(R.id.lv_forum_category_left_list);
        ListView right = page.findViewById(R.id.lv_forum_category_right_list);
        waitFor("categories", () -> left.getAdapter() != null && left.getAdapter().getCount() == 5);
        // the featured forums, a page that fills the screen, then the next page
        waitFor("featured", () -> right.getAdapter() != null && names(right, "name").size() == 8);
        assertEquals(List.of("销售精英社", "团队管理", "美食天地", "旅行日记", "英语角", "读书会", "营销学院", "职场心理"), names(right, "name"));
        waitFor("next page", () -> {
            right.scrollListBy(right.getHeight());
            return names(right, "name").size() == 9;
        });
        assertEquals("烘焙", names(right, "name").get(8));
        // the newest forums
        left.getChildAt(1).findViewById(R.id.tv_forum_category_left_item_name).performClick();
        waitFor("latest", () -> names(right, "name").equals(List.of("烘焙", "摄影", "职场心理", "营销学院", "读书会", "英语角", "旅行日记", "美食天地")));

        // a category: its sub-categories on the left, its forums on the right
        left.getChildAt(2).findViewById(R.id.tv_forum_category_left_item_name).performClick();
        waitFor("sub-categories", () -> left.getAdapter().getCount() == 2 && names(right, "fid").size() == 4);
        assertFalse(left.getChildAt(0).findViewById(R.id.tv_forum_category_left_item_cateid).isShown());
        left.performItemClick(left.getChildAt(0), 0, 0);
        waitFor("forums of 销售", () -> names(right, "name").equals(List.of("销售精英社", "营销学院")));
        View row = null;
        for (int i = 0; i < right.getChildCount(); i++) {
            if (right.getChildAt(i).findViewById(R.id.tv_forum_category_right_name) != null
                    && "营销学院".contentEquals(((TextView) right.getChildAt(i).findViewById(R.id.tv_forum_category_right_name)).getText())) {
                row = right.getChildAt(i);
            }
        }
        row.performClick();
        Intent opened = waitForStarted(ForumDetailActivity.class);
        assertEquals(7, opened.getIntExtra("fid", 0));
        // a forum with nothing in its feed yet: its home has the head and the feed's sort control
        ForumDetailActivity forum = feedTab(Robolectric.buildActivity(ForumDetailActivity.class, opened).setup().get());
        assertEquals(List.of("title"), feed(forum, "type"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aCategoryWithoutSubCategoriesListsItsForums() {
        ForumCategory page = openCategories(logInToHome());
        ListView left = page.findViewById(R.id.lv_forum_category_left_list);
        ListView right = page.findViewById(R.id.lv_forum_category_right_list);
        waitFor("featured", () -> left.getAdapter() != null && left.getAdapter().getCount() == 5
                && right.getAdapter() != null && names(right, "name").size() == 8);
        // 学习 has no sub-categories: its empty list of them comes while its forums load
        left.getChildAt(4).findViewById(R.id.tv_forum_category_left_item_name).performClick();
        waitFor("forums of 学习", () -> left.getAdapter().getCount() == 0 && names(right, "name").equals(List.of("英语角", "读书会")));
        long settled = System.currentTimeMillis() + 1000;
        waitFor("loads done", () -> System.currentTimeMillis() > settled);
        assertEquals(List.of("英语角", "读书会"), names(right, "name"));
    }

    @Test
    public void theForumHomeShowsItsHeadAndFeeds() {
        ForumDetailActivity forum = openForum(1);
        assertEquals("销售精英社", text(forum, R.id.tv_forum_detail_head_forumname));
        assertEquals("成员 3", text(forum, R.id.tv_forum_detail_head_goodcount));
        assertEquals("版主：小王", text(forum, R.id.tv_forum_detail_head_manager_name));
        // featured threads on top, then recommendations and special topics, newest first
        feedTab(forum);
        waitFor("feed", () -> feed(forum, "type").size() == 9);
        assertEquals(List.of("title", "threadgrade", "updatestopic", "digest_one", "digest_more", "digest_one", "stopic", "digest_one", "digest_more"),
                feed(forum, "type"));
        assertEquals("2", feed(forum, "morecount").get(1));
        RecyclerView rows = forum.recyclerView.getRecyclerView();
        waitFor("next page", () -> {
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            return feed(forum, "type").size() == 12;
        });
        // the advert inside its time window shows, the ended one does not
        waitFor("adverts", () -> {
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            return shown(rows, "销售训练营报名") && !shown(rows, "已结束的活动") && hasText(rows, "已结束的活动");
        });
    }

    @Test
    public void theFeaturedAndMyTabsShowTheirLists() {
        ForumDetailActivity forum = openForum(1);
        // the forum opens on its featured tab: featured threads and the special topic, the current advert
        GoodListFragment good = (GoodListFragment) forum.getSupportFragmentManager().findFragmentById(R.id.fl_forum_detail_good_list);
        waitFor("featured", () -> good.listView.getAdapter() != null && names(good.listView, "type").size() == 6);
        assertEquals(List.of("stopic", "threadupgrade", "threadupgrade", "threadupgrade", "threadupgrade", "advert"), names(good.listView, "type"));
        assertEquals("销售训练营报名", names(good.listView, "advert_title").get(5));

        forum.findViewById(R.id.ll_forum_detail_foot_left_more).performClick();
        waitFor("my tab", () -> forum.findViewById(R.id.tv_forum_my_information_username) != null
                && text(forum, R.id.tv_forum_my_information_username).equals("测试用户"));
        // two recommended threads, one of them featured since
        assertEquals("2", text(forum, R.id.recommendcount));
        assertEquals("50%", text(forum, R.id.successratio));
    }

    @Test
    public void myFeaturedThreadThatNobodyRecommendedOpensFromTheMyTab() {
        ForumDetailActivity forum = openForum(2);
        forum.findViewById(R.id.ll_forum_detail_foot_left_more).performClick();
        waitFor("my tab", () -> forum.findViewById(R.id.tv_forum_my_information_username) != null);
        ForumMyInformationFragment mine = (ForumMyInformationFragment) forum.getSupportFragmentManager().findFragmentById(R.id.fl_forum_detail_my_information);
        // 周会怎么开 is mine and featured, with no recommenders yet; its row is below the head
        waitFor("my message", () -> {
            mine.recyclerView.getRecyclerView().scrollToPosition(1);
            return forum.findViewById(R.id.tv_forum_my_information_subject) != null
                    && text(forum, R.id.tv_forum_my_information_subject).equals("发布：周会怎么开");
        });
        forum.findViewById(R.id.tv_forum_my_information_subject).performClick();
        Intent opened = waitForStarted(PostDetailActivity.class);
        assertEquals(9, opened.getIntExtra("tid", 0));
        assertEquals(2, opened.getIntExtra("fid", 0));
    }

    @Test
    public void theNewCountTimerShowsMyUnreadRepliesHere() {
        ForumDetailActivity forum = openForum(1);
        // one reply to the user's thread here is unread
        waitFor("new count", () -> forum.findViewById(R.id.rl_forum_detail_foot_left_feed_more).isShown()
                && text(forum, R.id.iv_forum_detail_foot_left_feed_more).equals("1"));
    }

    private static Store.User user(int uid) {
        return server.store().users.stream().filter(u -> u.uid == uid).findFirst().get();
    }

    /** Opens the forum menu and clicks one of its items. */
    private static void menu(ForumDetailActivity forum, int item) {
        forum.findViewById(R.id.iv_forum_detail_thread).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
    }

    @Test
    public void joiningAndLeavingChangeTheMembershipAndAWriteActionBringsTheJoinPrompt() {
        ForumState.Forum psychology = server.store().forum.forum(8);
        ForumDetailActivity forum = feedTab(openForum(8));
        View join = forum.findViewById(R.id.bt_forum_detail_join);
        waitFor("join button", join::isShown);
        join.performClick();
        waitFor("level toast", () -> ShadowDialog.getLatestDialog() instanceof LevelToastDialog);
        assertEquals("推荐值为 0", text(ShadowDialog.getLatestDialog(), R.id.text));
        assertTrue(psychology.members.contains(1));
        waitFor("joined", () -> join.getVisibility() == View.GONE);

        menu(forum, R.id.ll_titile_popup_item3);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_right).performClick();
        waitFor("left", () -> !psychology.members.contains(1) && join.getVisibility() == View.VISIBLE);

        // a non-member's push settings: the join prompt first
        menu(forum, R.id.ll_titile_popup_item1);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("加入职场心理", text(prompt, R.id.tv_title));
        assertEquals("即可设置推送", text(prompt, R.id.tv_content));
        prompt.findViewById(R.id.bt_right).performClick();
        waitFor("joined from the prompt", () -> psychology.members.contains(1) && join.getVisibility() == View.GONE);
    }

    @Test
    public void theMenuSharesAddsAShortcutAndOpensPushSettings() {
        ForumDetailActivity forum = feedTab(openForum(1));
        menu(forum, R.id.ll_titile_popup_item4);
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof ShareCardDialog && share.isShowing());
        share.findViewById(R.id.weixin).performClick();
        assertFalse(share.isShowing());

        menu(forum, R.id.ll_titile_popup_item2);
        Intent[] shortcut = new Intent[1];
        waitFor("shortcut", () -> {
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                    shortcut[0] = sent;
                }
            }
            return shortcut[0] != null;
        });
        assertEquals("销售精英社", shortcut[0].getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent launch = shortcut[0].getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(app().getPackageName(), launch.getComponent().getPackageName());
        app().getSharedPreferences("isFirstStart", Context.MODE_PRIVATE).edit().putInt("isFirst2.3.5", 1).commit();
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Intent home = waitForStarted(MyHome.class);
        assertEquals(1, home.getIntExtra("fid", 0));
        assertEquals("销售精英社", home.getStringExtra("forum_name"));

        menu(forum, R.id.ll_titile_popup_item1);
        Intent push = waitForStarted(PushSetting.class);
        assertEquals(1, push.getIntExtra("fid", 0));
        assertTrue(push.getBooleanExtra("isFromForum", false));
    }

    @Test
    public void searchingTheForumFindsOnlyItsThreads() {
        ForumDetailActivity forum = feedTab(openForum(1));
        menu(forum, R.id.ll_titile_popup_item5);
        waitFor("search panel", () -> forum.findViewById(R.id.keyword) != null);
        EditText keyword = forum.findViewById(R.id.keyword);
        keyword.setText("销售");
        keyword.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // three of the four threads about it are in this forum
        waitFor("results", () -> hasText(forum.getWindow().getDecorView(), "文章(3)"));
        assertTrue(hasText(forum.getWindow().getDecorView(), "电话销售的节奏"));
        assertFalse(hasText(forum.getWindow().getDecorView(), "和上级沟通的销售思维"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aManagerChangesTheCoverWithAPictureFromTheGallery() throws Exception {
        ForumDetailActivity forum = feedTab(openForum(2));
        View add = forum.findViewById(R.id.ll_forum_detail_head_forumicon_add);
        waitFor("cover button", add::isShown);
        add.performClick();
        Intent cropIntent = shadowOf(forum).getNextStartedActivityForResult().intent;
        CropForumTopImage crop = Robolectric.buildActivity(CropForumTopImage.class, cropIntent).setup().get();
        Intent picker = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        File picture = new File(app().getCacheDir(), "cover.png");
        Bitmap red = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(crop).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // the crop screen waits for its picture to be drawn, which the host does and Robolectric does not
        crop.findViewById(R.id.iv_crop_forum_top_img).draw(new Canvas(Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888)));
        ImageView preview = crop.findViewById(R.id.iv_crop_forum_top_bottom_left);
        waitFor("cropped", () -> preview.getDrawable() != null);
        crop.findViewById(R.id.bt_crop_forum_top_commit).performClick();
        waitFor("uploaded", () -> shadowOf(crop).getResultCode() == 1002);
        ForumState.Forum team = server.store().forum.forum(2);
        assertTrue(team.banner.startsWith("forum_2_banner_"));
        Intent result = shadowOf(crop).getResultIntent();
        assertTrue(result.getStringExtra("banner").endsWith("/img/" + team.banner));

        shadowOf(forum).receiveResult(cropIntent, 1002, result);
        ImageView cover = forum.findViewById(R.id.tv_forum_detail_head_forumicon_big);
        waitFor("new cover", () -> cover.getDrawable() != null && Color.red(shownColour(cover)) > 200 && Color.green(shownColour(cover)) < 60);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCoverFileThatIsNoPictureIsRefusedWhenUploaded() throws Exception {
        ForumDetailActivity forum = feedTab(openForum(2));
        View add = forum.findViewById(R.id.ll_forum_detail_head_forumicon_add);
        View change = forum.findViewById(R.id.ll_forum_detail_head_forumicon_chanage);
        // the change button when an earlier test gave the forum its cover
        waitFor("cover button", () -> add.isShown() || change.isShown());
        (add.isShown() ? add : change).performClick();
        Intent cropIntent = shadowOf(forum).getNextStartedActivityForResult().intent;
        CropForumTopImage crop = Robolectric.buildActivity(CropForumTopImage.class, cropIntent).setup().get();
        Intent picker = shadowOf(crop).getNextStartedActivityForResult().intent;

        File notes = new File(app().getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("周会记录".getBytes("UTF-8"));
        }
        shadowOf(crop).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        String banner = server.store().forum.forum(2).banner;
        crop.findViewById(R.id.bt_crop_forum_top_commit).performClick();
        waitFor("refused", () -> latestToastText().contains("不是图片"));
        assertEquals(banner, server.store().forum.forum(2).banner);
    }

    @Test
    public void theMemberListFollowsAMember() {
        ForumDetailActivity forum = feedTab(openForum(1));
        forum.findViewById(R.id.tv_forum_detail_head_goodcount).performClick();
        Activity members = Robolectric.buildActivity(EditorList.class, waitForStarted(EditorList.class)).setup().get();
        ListView list = members.findViewById(R.id.lv_digests_list);
        // the head first (小王), then the members
        waitFor("members", () -> list.getAdapter() != null && names(list, "username").equals(List.of("测试用户", "李老师")));
        assertTrue(hasText(members.getWindow().getDecorView(), "小王"));
        waitFor("李老师's row", () -> {
            list.scrollListBy(list.getHeight());
            return hasText(list, "李老师");
        });
        View row = rowWith(list, "李老师");
        Button follow = row.findViewById(R.id.iv_digests_relation);
        assertEquals("关注", follow.getText().toString());
        follow.performClick();
        waitFor("followed", () -> "已关注".contentEquals(follow.getText()));
        assertTrue(user(1).follows.contains(3) && user(3).newfans.contains(1));
        follow.performClick();
        waitFor("unfollowed", () -> "关注".contentEquals(follow.getText()));
        assertFalse(user(1).follows.contains(3) || user(3).newfans.contains(1));
    }

    /** The visits of forum 2 on a day, from the server's state. */
    private static List<ForumState.Visit> visits(LocalDate day) {
        List<ForumState.Visit> visits = new ArrayList<>();
        for (ForumState.Visit v : server.store().forum.visits) {
            if (v.fid == 2 && LocalDate.ofInstant(Instant.ofEpochSecond(ForumState.time(v.dateline)), ZoneId.systemDefault()).equals(day)) {
                visits.add(v);
            }
        }
        return visits;
    }

    @Test
    public void theTrafficDialogShowsTheDaysViews() {
        ForumDetailActivity forum = feedTab(openForum(2));
        waitFor("traffic", () -> forum.findViewById(R.id.rl_forum_detail_head_uvpv).isShown());
        // opening the forum is itself a visit of today
        List<ForumState.Visit> today = visits(LocalDate.now());
        long uv = today.stream().map(v -> v.uid).distinct().count();
        assertEquals("今日访客 " + uv + " 浏览 " + today.size(), text(forum, R.id.tv_forum_detail_head_uvpv));
        forum.findViewById(R.id.bt_forum_detail_head_uvpv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DataQuotaDialog);
        ViewGroup days = dialog.findViewById(R.id.ll_data_quota_list);
        // a header row, then the last seven days
        assertEquals(8, days.getChildCount());
        assertEquals(LocalDate.now().toString(), text(days.getChildAt(1), R.id.tv_upgrade_progress_manager_time));
        assertEquals(String.valueOf(today.size()), text(days.getChildAt(1), R.id.tv_upgrade_progress_manager_pv));
        assertEquals(String.valueOf(uv), text(days.getChildAt(1), R.id.tv_upgrade_progress_manager_uv));
        List<ForumState.Visit> yesterday = visits(LocalDate.now().minusDays(1));
        assertEquals(String.valueOf(yesterday.size()), text(days.getChildAt(2), R.id.tv_upgrade_progress_manager_pv));
    }

    @Test
    public void theSpecialTopicListsItsArticlesPageByPageAndShares() {
        ForumDetailActivity forum = feedTab(openForum(1));
        waitFor("special topic card", () -> forum.findViewById(R.id.ll_detail_candidate) != null
                && forum.findViewById(R.id.ll_detail_candidate).isShown());
        assertEquals("销售话术专题", text(forum, R.id.tv_forum_detail_stopic_subject));
        forum.findViewById(R.id.ll_detail_candidate).performClick();
        Activity topic = Robolectric.buildActivity(StopicListActivity.class, waitForStarted(StopicListActivity.class)).setup().get();
        ListView list = topic.findViewById(R.id.xlv_stopic_list);
        waitFor("articles", () -> list.getAdapter() != null && names(list, "subject").size() == 4);
        assertEquals("专题：销售话术专题", text(topic, R.id.tv_stopic_list_topicname));
        assertEquals(List.of("话术一：破冰", "话术二：异议处理", "话术三：促成", "话术四：跟进"), names(list, "subject"));
        waitFor("next page", () -> {
            list.scrollListBy(list.getHeight());
            return names(list, "subject").size() == 5;
        });
        assertEquals("话术五：复盘", names(list, "subject").get(4));

        topic.findViewById(R.id.ib_topic_list_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_titile_popup_item1).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof ShareCardDialog && share.isShowing());
        share.findViewById(R.id.weixin).performClick();
        assertFalse(share.isShowing());
    }
}
