package com.zenvivik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.activity.Success;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.calendarview.MonthDateView;
import com.zenvivik.android.dialog.CalendarDialog;
import com.zenvivik.android.dialog.InvitationCodeDialog;
import com.zenvivik.android.view.wheel.WheelView;
import com.zenvivik.server.TeamState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** The team jobs: the team tab, invitations, codes, founding a team, finding teams, the team home, members. */
@RunWith(RobolectricTestRunner.class)
public class TeamTest extends ServerTestBase {

    private static TeamState state() {
        return server.store().team;
    }

    /** The team tab of the user's home, once its list has come from the server. */
    static View teamTab(String phone, String password) {
        MyHome home = logInToHome(phone, password);
        ViewPager pager = home.findViewById(R.id.vp_view_pager);
        home.findViewById(R.id.ll_team_foot).performClick();
        waitFor("team tab", () -> tabPage(pager, R.id.lv_team_list) != null);
        View list = tabPage(pager, R.id.lv_team_list);
        while (list.getParent() != pager) {
            list = (View) list.getParent();
        }
        View page = list;
        // The invitations' label is set once a page has come (a fresh app has no cached one).
        waitFor("team page", () -> ((TextView) page.findViewById(R.id.tv_team_invite)).getText().length() > 0);
        return page;
    }

    /** The TeamBase the app started, started. */
    static TeamBase startedTeamBase() {
        Intent intent = waitForStarted(TeamBase.class);
        return Robolectric.buildActivity(TeamBase.class, intent).setup().get();
    }

    /** The first shown TextView under root whose text contains text, or null. */
    static TextView text(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static TextView waitForText(View root, String text) {
        waitFor("\"" + text + "\"", () -> text(root, text) != null);
        return text(root, text);
    }

    /**
     * Scrolls the list down from its top row by row, as a user does, until a row shows text; past the last row
     * it scrolls on to the footer, where the list asks for its next page.
     */
    static TextView inList(View root, int listId, String text) {
        AbsListView list = root.findViewById(listId);
        int[] position = {-1};
        waitFor("\"" + text + "\" in the list", () -> {
            if (text(list, text) != null) {
                return true;
            }
            if (position[0] < list.getCount() - 2) {
                list.setSelection(++position[0]);
            } else {
                list.scrollListBy(list.getHeight() / 3);
            }
            return false;
        });
        return text(list, text);
    }

    /** The closest ancestor of view that holds a view with the id (a row and its button). */
    static View rowOf(View view, int id) {
        while (view.findViewById(id) == null || view.findViewById(id) == view) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Clicks the list row that shows text. */
    static void clickRow(View root, int listId, String text) {
        AbsListView list = root.findViewById(listId);
        View row = inList(root, listId, text);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The home of a team the user belongs to, opened from the team tab. */
    static TeamBase teamHome(String phone, String password, String team) {
        clickRow(teamTab(phone, password), R.id.lv_team_list, team);
        TeamBase home = startedTeamBase();
        waitFor("team home", () -> text(home.findViewById(R.id.tv_team_name), team) != null);
        return home;
    }

    /** The view of the page on top of a TeamBase (its pages are fragments stacked in one container). */
    static View top(TeamBase base) {
        List<Fragment> pages = base.getSupportFragmentManager().getFragments();
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (pages.get(i).getView() != null && !pages.get(i).isHidden()) {
                return pages.get(i).getView();
            }
        }
        return null;
    }

    /** Picks province, city and district by hand in the area picker that is showing. */
    private static void pickArea(int province, int city, int district) {
        List<WheelView> wheels = new ArrayList<>();
        collect(latestDialog().getWindow().getDecorView(), WheelView.class, wheels);
        wheels.get(0).setCurrentItem(province);
        wheels.get(1).setCurrentItem(city);
        wheels.get(2).setCurrentItem(district);
        text(latestDialog().getWindow().getDecorView(), "确定").performClick();
    }

    private static <T> void collect(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collect(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
    }

    /** The Success screen the app started shows the text. */
    private static void successShows(String text) {
        Activity success = Robolectric.buildActivity(Success.class, waitForStarted(Success.class)).setup().get();
        assertEquals(text, ((TextView) success.findViewById(R.id.text1)).getText().toString());
    }

    /** Whether a toast the app showed (the latest or an earlier one) says text. */
    static boolean toastSays(String text) {
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (toastText(toast.getView()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static String toastText(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) {
            all.append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(toastText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void teamTabListsMyTeamsAndAnswersInvitations() {
        View tab = teamTab("13800000000", "123456");
        inList(tab, R.id.lv_team_list, "星火销售一部");
        inList(tab, R.id.lv_team_list, "飞鹰团队");
        long waiting = state().invites.stream().filter(i -> i.telphone.equals("13800000000") && i.status == 0).count();
        waitFor("the invitations' count", () -> (waiting + "个新邀请").equals(((TextView) tab.findViewById(R.id.tv_team_invite)).getText().toString()));

        View invitations = tab.findViewById(R.id.ll_team_invite_list);
        // The team is full: the server refuses and the button gets its label back; a place frees up and the user joins.
        TextView join = rowOf(waitForText(invitations, "长风营销团队"), R.id.tv_yes).findViewById(R.id.tv_yes);
        state().team(3).allowusernum = state().team(3).members.size();
        join.performClick();
        waitFor("refused", () -> latestToastText().contains("该团队成员已满") && "加入".equals(join.getText().toString()));
        state().team(3).allowusernum = 50;
        join.performClick();
        waitFor("joined", () -> state().member(state().team(3), 1) != null);
        rowOf(waitForText(invitations, "蓝海精英会"), R.id.tv_ignore).findViewById(R.id.tv_ignore).performClick();
        waitFor("ignored", () -> state().invites.stream().anyMatch(i -> i.inviteid == 302 && i.status == 2));
        // The page reloads: the answered invitations are gone, the new team is listed.
        waitFor("invitations answered", () -> text(invitations, "蓝海精英会") == null && text(invitations, "长风营销团队") == null);
        inList(tab, R.id.lv_team_list, "长风营销团队");
        // Each answer's own response and the reloads may arrive in either order: the count settles with the last reload.
        waitFor("the count", () -> ((waiting - 2) + "个新邀请").equals(((TextView) tab.findViewById(R.id.tv_team_invite)).getText().toString()));
    }

    @Test
    public void receivedInvitationsPageAndAreAnswered() {
        teamTab("13800000000", "123456").findViewById(R.id.ll_team_invite).performClick();
        TeamBase received = startedTeamBase();
        waitFor("invitations", () -> text(top(received), "我收到的邀请") != null);
        View page = top(received);
        // The oldest (accepted) invitation is on the second page.
        View old = rowOf(inList(page, R.id.lv_list, "飞鹰团队"), R.id.tv_status);
        assertEquals("已加入", ((TextView) old.findViewById(R.id.tv_status)).getText().toString());
        rowOf(inList(page, R.id.lv_list, "晨曦读书会"), R.id.tv_yes).findViewById(R.id.tv_yes).performClick();
        waitFor("joined", () -> state().member(state().team(5), 1) != null);
        rowOf(inList(page, R.id.lv_list, "启航创业营"), R.id.tv_ignore).findViewById(R.id.tv_ignore).performClick();
        waitFor("ignored", () -> state().invites.stream().anyMatch(i -> i.inviteid == 304 && i.status == 2));
        waitFor("answered rows", () -> text(rowOf(inList(page, R.id.lv_list, "启航创业营"), R.id.tv_status), "已忽略") != null
                && text(rowOf(inList(page, R.id.lv_list, "晨曦读书会"), R.id.tv_status), "已加入") != null);
    }

    /**
     * Taps the create entry of the user's team tab once the page holds the team status the server gives the user: the
     * page may be filled (the poll's invitation count, an earlier user's cached page) before its own status comes.
     * The status and what goes with it (the refusal) are read on a worker thread; the list's adapter is set once they
     * are handled (a fresh app has no cached page).
     */
    static void tapCreate(String phone, String password) {
        TeamState.Team led = state().ledBy(server.store().byPhone(phone).uid);
        int status = led == null ? 0 : led.status;
        View tab = teamTab(phone, password);
        View create = tab.findViewById(R.id.ll_my_team_head_top_left);
        waitFor("the team status", () -> (int) ReflectionHelpers.getField(create.getContext(), "teamStatus") == status
                && ((AbsListView) tab.findViewById(R.id.lv_team_list)).getAdapter() != null);
        create.performClick();
    }

    static boolean dialogShows(String text) {
        return latestDialog() != null && latestDialog().isShowing() && text(latestDialog().getWindow().getDecorView(), text) != null;
    }

    static boolean codeDialogShows() {
        return latestDialog() instanceof InvitationCodeDialog && latestDialog().isShowing();
    }

    @Test
    public void createEntryFollowsTheTeamStatus() {
        // 4: the founding is under review. (0, no team led, asks for the invitation code: see the next test.)
        tapCreate("13500000006", "sun12345");
        assertTrue(dialogShows("创建团队审核中，请耐心等待"));
        // 1: the user leads a team already.
        tapCreate("13800000000", "123456");
        assertTrue(toastSays("无法创建，您只能创建1个团队"));
    }

    @Test
    public void invitationCodeIsCheckedByTheServerAndOpensCreateTeam() {
        tapCreate("13700000002", "pass6666");
        assertTrue(codeDialogShows());
        Dialog dialog = latestDialog();
        EditText code = dialog.findViewById(R.id.code);
        TextView error = dialog.findViewById(R.id.error);
        dialog.findViewById(R.id.left).performClick();
        assertEquals("请添加邀请码", error.getText().toString());
        code.setText("WRONG123");
        dialog.findViewById(R.id.left).performClick();
        waitFor("server's message", () -> error.isShown() && error.getText().toString().equals("邀请码无效或已被使用"));
        code.setText("TEAM2026");
        dialog.findViewById(R.id.left).performClick();
        Intent intent = waitForStarted(TeamBase.class);
        Bundle bundle = intent.getBundleExtra("bundle");
        assertEquals(3, bundle.getInt("open_type"));
        assertEquals("TEAM2026", bundle.getString("invitecode"));
        TeamBase create = Robolectric.buildActivity(TeamBase.class, intent).setup().get();
        View page = create.findViewById(R.id.fl_fragment_view);
        waitFor("create team", () -> page.findViewById(R.id.tv_add_superior) != null);
        assertEquals("星火销售一部", ((TextView) page.findViewById(R.id.tv_add_superior)).getText().toString());
    }

    @Test
    public void applyForAnInvitationCode() {
        logInToHome();
        Bundle bundle = new Bundle();
        bundle.putInt("open_type", 2);
        // Nothing in the app opens this page (open_type 2): it is started as the others are.
        TeamBase page = Robolectric.buildActivity(TeamBase.class, new Intent(app(), TeamBase.class).putExtra("bundle", bundle)).setup().get();
        waitFor("form", () -> page.findViewById(R.id.et_name) != null);
        ((EditText) page.findViewById(R.id.et_phonenum)).setText("13800000000");
        ((EditText) page.findViewById(R.id.et_wechat)).setText("wx_test");
        page.findViewById(R.id.rl_submit).performClick();
        assertTrue(toastSays("请添加团队名称"));
        ((EditText) page.findViewById(R.id.et_name)).setText("我的新团队");
        ((EditText) page.findViewById(R.id.et_phonenum)).setText("");
        page.findViewById(R.id.rl_submit).performClick();
        assertTrue(toastSays("请添加手机号"));
        ((EditText) page.findViewById(R.id.et_phonenum)).setText("13800000000");
        page.findViewById(R.id.rl_submit).performClick();
        waitFor("request kept", () -> state().coderequests.stream().anyMatch(r -> r.uid == 1 && r.name.equals("我的新团队")
                && r.telphone.equals("13800000000") && r.wechat.equals("wx_test")));
        waitFor("server's answer", () -> toastSays("申请已提交"));
    }

    /** The geocoder, answering any location with the places the test sets. */
    @Implements(Geocoder.class)
    public static class LocatingGeocoder {
        static List<Address> places = List.of();

        @Implementation
        protected void __constructor__(Context context, Locale locale) {
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return places;
        }
    }

    @Test
    @Config(shadows = LocatingGeocoder.class)
    public void createATeamWithAnInvitationCode() {
        tapCreate("13500000004", "zhao1234");
        assertTrue(codeDialogShows());
        ((EditText) latestDialog().findViewById(R.id.code)).setText("JOIN8888");
        latestDialog().findViewById(R.id.left).performClick();
        TeamBase create = startedTeamBase();
        waitFor("create team", () -> create.findViewById(R.id.et_create_name) != null);
        ((EditText) create.findViewById(R.id.et_create_name)).setText("东方之星");
        ((EditText) create.findViewById(R.id.et_create_description)).setText("新人成长的团队");
        // The device knows where it is: the picker opens at the located province and city.
        Address place = new Address(Locale.CHINA);
        place.setAdminArea("浙江省");
        place.setLocality("杭州市");
        locate(create, place);
        text(latestDialog().getWindow().getDecorView(), "确定").performClick();
        assertEquals("浙江省-杭州市", ((TextView) create.findViewById(R.id.tv_select_location)).getText().toString());
        create.findViewById(R.id.iv_yes).performClick();
        successShows("创建团队成功");
        TeamState.Team team = state().ledBy(4);
        assertEquals("东方之星", team.name);
        assertEquals(1, team.status);
        assertEquals(2, team.pid);
        assertEquals(List.of("11", "1101", "0"), List.of(team.provinceid, team.cityid, team.areaid));
    }

    @Test
    @Config(shadows = LocatingGeocoder.class)
    public void locatingToAProvinceWithoutACityOpensTheAreaPicker() {
        tapCreate("13700000002", "pass6666");
        ((EditText) latestDialog().findViewById(R.id.code)).setText("TEAM2026");
        latestDialog().findViewById(R.id.left).performClick();
        TeamBase create = startedTeamBase();
        waitFor("create team", () -> create.findViewById(R.id.rl_select_location) != null);
        // The geocoder knows the province only: the address has no locality.
        Address place = new Address(Locale.CHINA);
        place.setAdminArea("浙江省");
        locate(create, place);
    }

    /** Gives the device a network fix that the geocoder turns into that place, then taps the location row. */
    static void locate(TeamBase create, Address place) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app().getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(30.25);
        here.setLongitude(120.15);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        LocatingGeocoder.places = List.of(place);
        create.findViewById(R.id.rl_select_location).performClick();
        waitFor("area picker", () -> latestDialog() != null && text(latestDialog().getWindow().getDecorView(), "选择地区") != null);
    }

    @Test
    public void reapplyARefusedTeam() {
        tapCreate("13500000005", "qian1234");
        assertTrue(dialogShows("失败原因：团队介绍过于简单"));
        latestDialog().findViewById(R.id.right).performClick();
        TeamBase create = startedTeamBase();
        waitFor("the refused team", () -> create.findViewById(R.id.et_create_name) != null);
        assertEquals("钱氏财富", ((EditText) create.findViewById(R.id.et_create_name)).getText().toString());
        assertEquals("四川省-成都市", ((TextView) create.findViewById(R.id.tv_select_location)).getText().toString());
        create.findViewById(R.id.iv_yes).performClick();
        assertTrue(toastSays("请修改内容"));
        ((EditText) create.findViewById(R.id.et_create_description)).setText("家庭理财规划与保险配置");
        create.findViewById(R.id.iv_yes).performClick();
        successShows("团队信息已提交审核");
        assertEquals(4, state().team(9).status);
        assertEquals("家庭理财规划与保险配置", state().team(9).description);
    }

    @Test
    public void leaderEditsTheTeamAndPicksTheAreaByHand() {
        TeamBase home = teamHome("13800000000", "123456", "星火销售一部");
        home.findViewById(R.id.rl_edit_click).performClick();
        waitFor("edit team", () -> text(top(home), "修改团队信息") != null && top(home).findViewById(R.id.et_create_description) != null);
        View edit = top(home);
        EditText description = edit.findViewById(R.id.et_create_description);
        assertEquals(state().team(1).description, description.getText().toString());
        description.setText("保险销售团队，新人带教");
        edit.findViewById(R.id.rl_select_location).performClick();
        waitFor("area picker", () -> latestDialog() != null && text(latestDialog().getWindow().getDecorView(), "选择地区") != null);
        pickArea(19, 1, 2);
        edit.findViewById(R.id.iv_yes).performClick();
        waitFor("saved", () -> state().team(1).description.equals("保险销售团队，新人带教"));
        assertEquals(List.of("19", "1901", "190102"), List.of(state().team(1).provinceid, state().team(1).cityid, state().team(1).areaid));
        waitFor("home shows the area", () -> text(home.findViewById(R.id.tv_location), "广东省-广州市-天河区") != null);
    }

    @Test
    public void findTeamsSearchAndApplyToJoin() {
        teamTab("13800000000", "123456").findViewById(R.id.ll_my_team_head_top_right).performClick();
        TeamBase find = startedTeamBase();
        View page = top(find);
        ViewPager banners = find.findViewById(R.id.is_img_slide).findViewById(R.id.vp_image_title);
        waitFor("banners", () -> banners.getAdapter() != null && banners.getAdapter().getCount() == state().banners.size() + 2);
        // The second page comes as the list scrolls.
        View farTeam = rowOf(inList(page, R.id.lv_join_team_list, "远山健康管理"), R.id.tv_type);
        assertEquals("申请加入", ((TextView) farTeam.findViewById(R.id.tv_type)).getText().toString());
        assertEquals("广东省-广州市-天河区", ((TextView) farTeam.findViewById(R.id.tv_location)).getText().toString());
        View closedTeam = rowOf(inList(page, R.id.lv_join_team_list, "蓝海精英会"), R.id.tv_type);
        assertEquals("不允许加入", ((TextView) closedTeam.findViewById(R.id.tv_type)).getText().toString());

        find.findViewById(R.id.ll_search).performClick();
        waitFor("search", () -> top(find) != null && top(find).findViewById(R.id.et_search) != null);
        View search = top(find);
        EditText keyword = search.findViewById(R.id.et_search);
        keyword.setText("远山");
        keyword.onEditorAction(EditorInfo.IME_ACTION_DONE);
        clickRow(search, R.id.lv_search_team_list, "远山健康管理");
        waitFor("team home", () -> text(top(find), "申请加入") != null && top(find).findViewById(R.id.rl_yes) != null);
        top(find).findViewById(R.id.rl_yes).performClick();
        waitFor("application", () -> state().waitingApply(7, 1) != null);
        waitForText(top(find), "申请中");
    }

    @Test
    public void aTapOnTheFindTeamsHeaderOpensNoTeam() {
        teamTab("13800000000", "123456").findViewById(R.id.ll_my_team_head_top_right).performClick();
        TeamBase find = startedTeamBase();
        View page = top(find);
        AbsListView list = page.findViewById(R.id.lv_join_team_list);
        waitFor("teams", () -> text(list, "星火销售一部") != null);
        // Row 0 is the banners' header, above the first team.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, top(find));
    }

    @Test
    public void aClosedTeamShowsNeitherMembersNorFeedToStrangers() {
        teamTab("13800000000", "123456").findViewById(R.id.ll_my_team_head_top_right).performClick();
        TeamBase find = startedTeamBase();
        clickRow(top(find), R.id.lv_join_team_list, "蓝海精英会");
        waitFor("team home", () -> top(find).findViewById(R.id.ll_no_permission) != null
                && text(top(find).findViewById(R.id.tv_yes), "不允许加入") != null);
        View home = top(find);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_no_permission).getVisibility());
        // The server keeps the feed to members (errno 2): the home shows its empty state.
        waitFor("empty feed", () -> text(home, "暂无内容") != null);
        assertEquals(0, ((AbsListView) home.findViewById(R.id.lv_team_list)).getAdapter().getCount() - 2);
    }

    @Test
    public void teamHomeShowsEveryKindOfFeedItemAndCountsNewOnes() {
        // The home polls for new items every minute on the computation scheduler: the test moves its clock.
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        try {
            TeamBase home = teamHome("13800000000", "123456", "星火销售一部");
            View page = top(home);
            assertEquals(state().team(1).notices, ((TextView) page.findViewById(R.id.tv_notice)).getText().toString());
            assertEquals("(" + state().team(1).members.size() + ")", ((TextView) page.findViewById(R.id.tv_manage_member)).getText().toString());
            for (String shown : new String[] {"高效沟通的五个技巧", "课后讨论：沟通技巧怎么用", "春季培训精选", "新品发布会报名",
                    "昨日名片浏览排行，恭喜前三名！", "团队成立一周年，全员聚餐庆祝", "客户需求分析", "本月业绩冲刺，大家加油！",
                    "客户说“再考虑一下”该怎么回应？", "如何在三个月内提升客户转化率"}) {
                inList(page, R.id.lv_team_list, shown);
            }
            // The ranking is computed from yesterday's card views: the most viewed member first.
            View rank = rowOf(inList(page, R.id.lv_team_list, "昨日名片浏览排行"), R.id.rank);
            assertEquals("杰哥", ((TextView) rank.findViewById(R.id.username)).getText().toString());
            assertEquals("200", ((TextView) rank.findViewById(R.id.num)).getText().toString());

            TeamState.Feed shared = new TeamState.Feed();
            shared.feedid = state().nextId();
            shared.teamid = 1;
            shared.feedtype = "transpondthread";
            shared.uid = 2;
            shared.dateline = System.currentTimeMillis() / 1000;
            TeamState.Thread thread = new TeamState.Thread();
            thread.fid = 1;
            thread.tid = 103;
            thread.subject = "一次成功的回访";
            shared.threads.add(thread);
            synchronized (server.store()) {
                state().feeds.add(shared);
            }
            clock.advanceTimeBy(60, TimeUnit.SECONDS);
            TextView count = page.findViewById(R.id.tv_new_count);
            waitFor("new items", () -> count.getText().toString().equals("1条新动态"));
            count.performClick();
            // Tapping the count reloads the feed, which then holds the new item.
            waitFor("reloaded", () -> !count.isShown() && page.findViewById(R.id.tv_content).isShown());
            inList(page, R.id.lv_team_list, "一次成功的回访");

        } finally {
            RxJavaHooks.reset();
        }
    }

    @Test
    public void leadersHomeCountsTheTeamRecordsNotSeenYet() {
        // The leader has seen none of the feed: its team records are new (opening the home marks them seen again).
        synchronized (server.store()) {
            state().member(state().team(1), 1).lastfeed = 0;
        }
        long records = state().feeds.stream().filter(f -> f.teamid == 1 && f.feedtype.equals("teamrecord")).count();
        TeamBase home = teamHome("13800000000", "123456", "星火销售一部");
        TextView count = home.findViewById(R.id.level_news);
        waitFor("the records' count", () -> count.isShown() && count.getText().toString().equals(String.valueOf(records)));
    }

    @Test
    public void memberReadsAMessageAndTheTeamDescription() {
        TeamBase home = teamHome("13800000000", "123456", "飞鹰团队");
        inList(top(home), R.id.lv_team_list, "周末团建活动报名");
        waitFor("read", () -> state().messages.stream().anyMatch(m -> m.messageid == 701 && m.readers.contains(1)));
        home.findViewById(R.id.iv_menu).performClick();
        waitFor("menu", () -> latestDialog() != null && latestDialog().isShowing());
        latestDialog().findViewById(R.id.ll_titile_popup_item1).performClick();
        waitFor("description", () -> text(top(home), "团队介绍") != null && top(home).findViewById(R.id.teamleader) != null);
        View page = top(home);
        assertEquals("小王", ((TextView) page.findViewById(R.id.teamleader)).getText().toString());
        assertEquals("共" + state().team(2).members.size() + "人", ((TextView) page.findViewById(R.id.teamcount)).getText().toString());
        assertEquals("教育行业的销售精英。", ((TextView) page.findViewById(R.id.description)).getText().toString());
        assertEquals("上海市-浦东新区", ((TextView) page.findViewById(R.id.location)).getText().toString());
        assertNotNull(text(page.findViewById(R.id.tag), "教育"));
    }

    @Test
    public void memberQuitsTheTeam() {
        TeamBase home = teamHome("13700000002", "pass6666", "飞鹰团队");
        home.findViewById(R.id.iv_menu).performClick();
        waitFor("menu", () -> latestDialog() != null && latestDialog().isShowing());
        latestDialog().findViewById(R.id.ll_titile_popup_item3).performClick();
        waitFor("confirm", () -> text(latestDialog().getWindow().getDecorView(), "退出该团队") != null);
        latestDialog().findViewById(R.id.right).performClick();
        waitFor("quit", () -> state().member(state().team(2), 3) == null);
        // The home reloads as a stranger sees it.
        waitFor("join button", () -> text(top(home).findViewById(R.id.tv_yes), "申请加入") != null);
    }

    @Test
    public void leaderDeletesASharedThread() {
        TeamBase home = teamHome("13800000000", "123456", "星火销售一部");
        View row = rowOf(inList(top(home), R.id.lv_team_list, "销售新人必读的十条建议"), R.id.del);
        row.findViewById(R.id.del).performClick();
        waitFor("confirm", () -> latestDialog() != null && text(latestDialog().getWindow().getDecorView(), "删除该文章") != null);
        latestDialog().findViewById(R.id.right).performClick();
        waitFor("deleted", () -> state().feeds.stream().filter(f -> f.feedid == 500).allMatch(f -> f.threads.size() == 1
                && f.threads.get(0).tid == 101));
        waitFor("gone from the feed", () -> text(top(home), "销售新人必读的十条建议") == null);
        assertNotNull(text(top(home), "如何在三个月内提升客户转化率"));
    }

    /** The leader's member list of team 1, from its home. */
    private static TeamBase memberList() {
        TeamBase home = teamHome("13800000000", "123456", "星火销售一部");
        home.findViewById(R.id.ll_manage_member).performClick();
        waitFor("member list", () -> text(top(home), "管理团队成员(") != null);
        return home;
    }

    static void confirm(String question) {
        waitFor(question, () -> latestDialog() != null && latestDialog().isShowing()
                && text(latestDialog().getWindow().getDecorView(), question) != null);
        latestDialog().findViewById(R.id.right).performClick();
    }

    @Test
    public void leaderAnswersApplicationsWithdrawsAnInvitationAndRemovesAMember() {
        TeamBase team = memberList();
        View page = top(team);
        assertEquals("管理团队成员(" + state().team(1).members.size() + ")", ((TextView) page.findViewById(R.id.tv_title_text)).getText().toString());
        rowOf(waitForText(page.findViewById(R.id.ll_apply), "郑好"), R.id.tv_yes).findViewById(R.id.tv_yes).performClick();
        waitFor("passed", () -> state().member(state().team(1), 9) != null);
        rowOf(waitForText(page.findViewById(R.id.ll_apply), "陈晨"), R.id.tv_ignore).findViewById(R.id.tv_ignore).performClick();
        waitFor("ignored", () -> state().applies.stream().anyMatch(a -> a.applyid == 202 && a.status == 2));
        waitFor("applications answered", () -> text(page.findViewById(R.id.ll_apply), "郑好") == null
                && text(page.findViewById(R.id.ll_apply), "陈晨") == null);
        inList(page, R.id.lv_team_list, "郑好");

        ((AbsListView) page.findViewById(R.id.lv_team_list)).setSelection(0);
        rowOf(waitForText(page.findViewById(R.id.ll_invited), "13500000099"), R.id.cancel).findViewById(R.id.cancel).performClick();
        confirm("撤回该成员的邀请");
        waitFor("withdrawn", () -> state().invites.stream().noneMatch(i -> i.telphone.equals("13500000099")));
        waitFor("invitation row gone", () -> text(page.findViewById(R.id.ll_invited), "13500000099") == null);

        rowOf(inList(page, R.id.lv_team_list, "王芳"), R.id.delete).findViewById(R.id.delete).performClick();
        confirm("删除该成员");
        waitFor("removed", () -> state().member(state().team(1), 10) == null);
        waitFor("row gone", () -> text(page.findViewById(R.id.lv_team_list), "王芳") == null);
    }

    @Test
    public void searchAMemberAndGiveARemark() {
        TeamBase team = memberList();
        top(team).findViewById(R.id.ll_search).performClick();
        waitFor("search", () -> top(team).findViewById(R.id.et_search) != null);
        View search = top(team);
        EditText keyword = search.findViewById(R.id.et_search);
        keyword.setText("吴");
        keyword.onEditorAction(EditorInfo.IME_ACTION_DONE);
        rowOf(inList(search, R.id.lv_search_team_list, "吴桐"), R.id.change).findViewById(R.id.change).performClick();
        waitFor("remark dialog", () -> latestDialog() != null && latestDialog().findViewById(R.id.edit) != null);
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText("");
        dialog.findViewById(R.id.right_click).performClick();
        waitFor("server's message", () -> text(dialog.findViewById(R.id.error), "昵称不能为空") != null);
        ((EditText) dialog.findViewById(R.id.edit)).setText("小吴");
        dialog.findViewById(R.id.right_click).performClick();
        waitFor("kept", () -> state().member(state().team(1), 8).name.equals("小吴"));
        inList(search, R.id.lv_search_team_list, "小吴");
    }

    /** The device's address book: contacts and their phone rows, as the contacts provider answers. */
    public static class AddressBook extends ContentProvider {
        static final String[][] PEOPLE = {{"1", "老同学", "13500000088"}, {"2", "李老师", "13700000002"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPath().startsWith("/contacts")) {
                MatrixCursor contacts = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                for (String[] person : PEOPLE) {
                    contacts.addRow(new Object[] {person[0], person[1]});
                }
                return contacts;
            }
            MatrixCursor phones = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] person : PEOPLE) {
                if (selection.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + person[0])) {
                    phones.addRow(new Object[] {person[2]});
                }
            }
            return phones;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void inviteByPhoneAndFromContactsAndTheInviteeSeesIt() {
        TeamBase team = memberList();
        top(team).findViewById(R.id.ll_phone_invite).performClick();
        waitFor("invite page", () -> text(top(team), "手机号添加") != null);
        View page = top(team);
        RecyclerView rows = page.findViewById(R.id.rv_recycler);
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        waitFor("phone row", () -> rows.findViewById(R.id.edit) != null);
        ((EditText) rows.findViewById(R.id.edit)).setText("12345");
        rows.findViewById(R.id.yes).performClick();
        assertTrue(toastSays("手机号格式错误"));
        ((EditText) rows.findViewById(R.id.edit)).setText("13500000077");
        rows.findViewById(R.id.yes).performClick();
        waitForText(rows, "13500000077");

        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        rows.getChildAt(0).performClick();
        waitFor("address book", () -> text(top(team), "我的通讯录") != null && text(top(team), "李老师") != null);
        rowOf(text(top(team), "李老师"), R.id.click).findViewById(R.id.click).performClick();
        top(team).findViewById(R.id.tv_foot).performClick();
        waitFor("back with the contact", () -> text(top(team), "手机号添加") != null);
        waitForText(rows, "李老师");
        page.findViewById(R.id.rl_foot).performClick();
        waitFor("invited", () -> state().invites.stream().filter(i -> i.teamid == 1 && i.status == 0)
                .map(i -> i.telphone).collect(Collectors.toSet()).containsAll(List.of("13500000077", "13700000002")));
        waitFor("server's answer", () -> toastSays("邀请已发送"));
        // Back on the member list the invitations are listed.
        team.popFragment();
        waitFor("invited listed", () -> text(top(team), "管理团队成员(") != null);
        ((AbsListView) top(team).findViewById(R.id.lv_team_list)).setSelection(0);
        waitForText(top(team).findViewById(R.id.ll_invited), "李老师");
        waitForText(top(team).findViewById(R.id.ll_invited), "13500000077");

        View tab = teamTab("13700000002", "pass6666");
        waitForText(tab.findViewById(R.id.ll_team_invite_list), "星火销售一部");
    }

    /** The address book with a nickname whose first character (乄) has no pinyin reading. */
    public static class NicknameBook extends AddressBook {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Cursor answer = super.query(uri, projection, selection, args, order);
            if (!uri.getPath().startsWith("/contacts")) {
                return answer;
            }
            MatrixCursor contacts = new MatrixCursor(answer.getColumnNames());
            contacts.addRow(new Object[] {"1", "乄老同学"});
            contacts.addRow(new Object[] {"2", "李老师"});
            return contacts;
        }
    }

    @Test
    public void theAddressBookListsANicknameWithoutAPinyinReading() {
        TeamBase team = memberList();
        top(team).findViewById(R.id.ll_phone_invite).performClick();
        waitFor("invite page", () -> text(top(team), "手机号添加") != null);
        RecyclerView rows = top(team).findViewById(R.id.rv_recycler);
        Robolectric.setupContentProvider(NicknameBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        rows.getChildAt(0).performClick();
        waitFor("address book", () -> text(top(team), "我的通讯录") != null
                && text(top(team), "乄老同学") != null && text(top(team), "李老师") != null);
    }

    @Test
    public void leaderEditsTheNotice() {
        TeamBase home = teamHome("13800000000", "123456", "星火销售一部");
        home.findViewById(R.id.ll_edit_notice).performClick();
        waitFor("notice editor", () -> text(top(home), "编辑公告") != null && top(home).findViewById(R.id.edit) != null);
        View page = top(home);
        EditText notice = page.findViewById(R.id.edit);
        assertEquals(state().team(1).notices, notice.getText().toString());
        notice.setText("长".repeat(151));
        page.findViewById(R.id.iv_yes).performClick();
        assertTrue(toastSays("公告不能超过150个字"));
        notice.setText("下周三全员培训，地点三楼会议室。");
        page.findViewById(R.id.iv_yes).performClick();
        waitFor("kept", () -> state().team(1).notices.equals("下周三全员培训，地点三楼会议室。"));
        waitFor("home shows it", () -> text(home.findViewById(R.id.tv_notice), "下周三全员培训，地点三楼会议室。") != null);
    }

    /** The figures a statistics row shows for a member: "shown/shared". */
    private static String figures(View page, int listId, String member) {
        View row = rowOf(inList(page, listId, member), R.id.showcount);
        return ((TextView) row.findViewById(R.id.showcount)).getText() + "/" + ((TextView) row.findViewById(R.id.sharecount)).getText();
    }

    /** Taps a day (a date in GMT+8, as the app counts days) in the calendar dialog that is showing. */
    private static void tapDay(LocalDate day) {
        Dialog dialog = latestDialog();
        MonthDateView month = dialog.findViewById(R.id.month_date_view);
        waitFor("calendar laid out", () -> month.getWidth() > 0 && month.getHeight() > 0);
        if (month.getmSelMonth() != day.getMonthValue()) {
            dialog.findViewById(R.id.v_left).performClick();
        }
        // The grid of days exists once the month is drawn.
        month.draw(new Canvas(Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888)));
        int[][] days = ReflectionHelpers.getField(month, "mDays");
        int width = ReflectionHelpers.getField(month, "mCellWidth");
        int height = ReflectionHelpers.getField(month, "mCellHeight");
        for (int row = 0; row < days.length; row++) {
            for (int col = 0; col < days[row].length; col++) {
                if (days[row][col] == day.getDayOfMonth()) {
                    float x = col * width + width / 2f;
                    float y = row * height + height / 2f;
                    month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                    month.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
                    return;
                }
            }
        }
        throw new AssertionError("no " + day + " in the calendar");
    }

    @Test
    public void teamStatisticsOfADayFromTheSeededCardViews() {
        TeamBase home = teamHome("13800000000", "123456", "星火销售一部");
        home.findViewById(R.id.ll_view_statistics).performClick();
        waitFor("statistics", () -> text(top(home), "团队数据统计") != null);
        View page = top(home);
        // Yesterday, the most shown first.
        assertEquals("200/12", figures(page, R.id.lv_list_view, "杰哥"));
        assertEquals("120/8", figures(page, R.id.lv_list_view, "测试用户"));
        TextView first = rowOf(inList(page, R.id.lv_list_view, "杰哥"), R.id.showcount).findViewById(R.id.username);
        assertEquals(1, ((AbsListView) page.findViewById(R.id.lv_list_view)).getPositionForView(first));
        page.findViewById(R.id.tv_before_yesterday).performClick();
        waitFor("the day before", () -> figures(page, R.id.lv_list_view, "小王").equals("150/9"));
        assertEquals("95/5", figures(page, R.id.lv_list_view, "测试用户"));
        // A day from the calendar.
        page.findViewById(R.id.ll_select_date).performClick();
        waitFor("calendar", () -> latestDialog() instanceof CalendarDialog && latestDialog().isShowing());
        tapDay(LocalDate.now(ZoneOffset.ofHours(8)).minusDays(5));
        waitFor("five days ago", () -> figures(page, R.id.lv_list_view, "测试用户").equals("40/2"));
        assertEquals("0/0", figures(page, R.id.lv_list_view, "杰哥"));

        page.findViewById(R.id.ll_search).performClick();
        waitFor("search", () -> top(home).findViewById(R.id.et_search) != null);
        View search = top(home);
        EditText keyword = search.findViewById(R.id.et_search);
        keyword.setText("杰");
        keyword.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("200/12", figures(search, R.id.lv_search_team_list, "杰哥"));
        assertNull(text(search.findViewById(R.id.lv_search_team_list), "测试用户"));
    }

    @Test
    public void aMembersStatisticsFromTheMemberList() {
        TeamBase team = memberList();
        rowOf(inList(top(team), R.id.lv_team_list, "测试用户"), R.id.statistics).findViewById(R.id.statistics).performClick();
        waitFor("member's figures", () -> top(team).findViewById(R.id.lv_search_team_list) != null);
        View page = top(team);
        assertEquals("120/8", figures(page, R.id.lv_search_team_list, "测试用户"));
    }
}
