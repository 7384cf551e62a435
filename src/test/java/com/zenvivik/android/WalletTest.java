package com.zenvivik.android;

import static com.zenvivik.android.PosterTest.dialog;
import static com.zenvivik.android.PosterTest.openTool;
import static com.zenvivik.android.PosterTest.row;
import static com.zenvivik.android.PosterTest.text;
import static com.zenvivik.android.PosterTest.top;
import static com.zenvivik.android.PosterTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.zenvivik.android.activity.Achievement;
import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.activity.MyMineMore;
import com.zenvivik.android.activity.OnlinePayment;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.bean.UnfinishedTask;
import com.zenvivik.android.course.detail.RechargeCentreFragment;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.service.MyCardInfoService;
import com.zenvivik.server.ForumState;
import com.zenvivik.server.Store;
import com.zenvivik.server.WalletState;

import fm.jiecao.jcvideoplayer_lib.JCMediaManager;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/** Recharge, the account's records, invitations, micro-courses, VIP, tasks and medals. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest extends ServerTestBase {

    @Before
    public void clearAnimations() {
        ValueAnimator.clearAllAnimations();
    }

    static WalletState wallet() {
        return server.store().wallet;
    }

    /** The "mine" tab's list: its info header, its honour header, then the menu. */
    static ListView mineTab(MyHome home) {
        waitFor("the home header", () -> home.findViewById(R.id.tv_my_home_mine) != null);
        home.findViewById(R.id.ll_my_foot).performClick();
        ViewPager pager = home.findViewById(R.id.vp_view_pager);
        waitFor("the mine tab", () -> tabPage(pager, R.id.recharge) != null);
        return tabPage(pager, R.id.list);
    }

    /** The screen that click started, built; its controller to leave and come back. */
    static ActivityController<MyMineMore> started() {
        return Robolectric.buildActivity(MyMineMore.class, waitForStarted(MyMineMore.class)).setup();
    }

    /** The user goes to WeChat Pay and comes back (restart starts the screen again). */
    static void payAndReturn(ActivityController<? extends Activity> screen) {
        screen.pause().stop().restart().resume();
    }

    @Test
    public void aRechargeStaysUnpaidUntilPaidThenShowsTheNewBalance() {
        MyHome home = logInToHome();
        Store.User me = user(1);
        mineTab(home);
        ViewPager pager = home.findViewById(R.id.vp_view_pager);
        tabPage(pager, R.id.recharge).performClick();
        ActivityController<MyMineMore> screen = started();
        View recharge = top(screen.get());
        assertEquals(String.valueOf((long) me.kcoin), text(recharge, R.id.kcoin));
        GridView grid = recharge.findViewById(R.id.grid);
        waitFor("the packages", () -> grid.getChildCount() == 3);
        assertEquals("确认充值 6元", text(recharge, R.id.recharge));
        assertEquals("300", text(grid.getChildAt(1), R.id.right));
        grid.getChildAt(1).findViewById(R.id.bg).performClick();
        assertEquals("确认充值 30元", text(recharge, R.id.recharge));

        int orders = wallet().orders.size();
        recharge.findViewById(R.id.recharge).performClick();
        waitFor("the order", () -> wallet().orders.size() == orders + 1);
        WalletState.Order order = wallet().orders.get(orders);
        assertEquals("2", order.type);
        // the app has handed the order to WeChat Pay
        waitFor("sent", () -> screen.get().getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof RechargeCentreFragment && ((RechargeCentreFragment) f).paySent));
        double kcoin = me.kcoin;

        // back from WeChat, nothing paid: the result is pending and the balance stays
        payAndReturn(screen);
        waitFor("asked", () -> order.queries == 1);
        waitFor("answered", () -> !dialog().isShowing());
        assertFalse(dialog() instanceof MessageDialog && dialog().isShowing());
        assertEquals(kcoin, me.kcoin, 0);

        // paid (what WeChat Pay tells the server): the next return shows the new balance
        wallet().pay(server.store(), order.paymentno);
        payAndReturn(screen);
        waitFor("the new balance", () -> String.valueOf((long) kcoin + 300).equals(text(recharge, R.id.kcoin)));
        assertEquals(kcoin + 300, me.kcoin, 0);
        assertEquals("账户余额：" + ((long) kcoin + 300) + "(K币)", ((TextView) dialog().findViewById(R.id.down)).getText().toString());
        Store.Detail credit = server.store().details.get(server.store().details.size() - 1);
        assertEquals("充值300K币", credit.description);
        assertEquals(2, credit.accounttype);
    }

    /** A user's records of one balance, newest first, as the server keeps them. */
    static List<Store.Detail> records(int uid, int usetype) {
        return server.store().details.stream().filter(d -> d.uid == uid && d.usetype == usetype)
                .sorted(Comparator.comparingLong((Store.Detail d) -> ForumState.time(d.dateline)).reversed()).collect(Collectors.toList());
    }

    /** The list of the account detail's page whose empty view says that. */
    static ListView list(ViewPager pages, String empty) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (empty.equals(text(pages.getChildAt(i), R.id.empty_text1))) {
                return pages.getChildAt(i).findViewById(R.id.listview);
            }
        }
        throw new AssertionError("no page " + empty);
    }

    /** The rows of a list that pages in (without its header and footer). */
    static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** Scrolls to the end until the next page is in. */
    static void nextPage(ListView list, int rows) {
        waitFor("the next page", () -> {
            list.scrollListBy(list.getHeight());
            return rows(list) == rows;
        });
    }

    @Test
    public void theAccountDetailShowsTheServersRecordsOfEachBalancePageByPage() {
        ListView menu = mineTab(logInToHome());
        assertEquals("账户明细", text(row(menu, 6), R.id.iv_my_home_page_sliding_menu_text));
        row(menu, 6).performClick();
        View detail = top(started().get());
        ViewPager pages = detail.findViewById(R.id.view_pager);
        ListView kcoin = list(pages, "暂无K币明细");
        List<Store.Detail> records = records(1, 1);
        waitFor("the K-coin records", () -> rows(kcoin) == 10);
        Store.Detail newest = records.get(0);
        assertEquals(newest.description, text(row(kcoin, 0), R.id.left));
        assertEquals((newest.accounttype == 1 ? "-" : "+") + (long) newest.usenum + "K币", text(row(kcoin, 0), R.id.right));
        nextPage(kcoin, records.size());
        assertEquals(records.get(records.size() - 1).description, text(row(kcoin, records.size() - 1), R.id.left));

        detail.findViewById(R.id.ll_right).performClick();
        ListView diamond = list(pages, "暂无钻石明细");
        List<Store.Detail> diamonds = records(1, 2);
        waitFor("the diamond records", () -> rows(diamond) == diamonds.size());
        assertEquals(diamonds.get(0).description, text(row(diamond, 0), R.id.left));
        assertTrue(text(row(diamond, 0), R.id.right).endsWith("钻石"));
    }

    @Test
    public void inviteFriendsShowsTheInvitationsAndShares() {
        MyHome home = logInToHome();
        waitFor("the home", () -> home.findViewById(R.id.iv_my_home_suspension) != null && home.findViewById(R.id.tv_my_home_mine) != null);
        home.findViewById(R.id.iv_my_home_suspension).performClick();
        View invite = top(started().get());
        long invited = server.store().users.stream().filter(u -> u.inviter == 1).count();
        assertEquals(String.valueOf(invited), text(invite, R.id.invite));
        assertEquals(String.valueOf(invited * 500), text(invite, R.id.diamond));
        assertTrue(text(invite, R.id.text).startsWith("1.每邀请一个新用户成功注册，获得500钻石。"));
        invite.findViewById(R.id.share).performClick();
        android.app.Dialog menu = dialog();
        assertTrue(menu.isShowing());
        menu.findViewById(R.id.wechat).performClick();
        assertFalse(menu.isShowing());
    }

    static void clickRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    @Test
    public void aCourseIsSubscribedWithKcoinItsLessonPlaysAndItsProgressIsKept() {
        Store.User me = user(1);
        MyMineMore host = openTool(logInToHome(), R.id.ll_my_home_class, MyMineMore.class);
        ListView courses = top(host).findViewById(R.id.list);
        waitFor("the courses", () -> rows(courses) == 3);
        View subscribed = row(courses, 1);
        assertEquals("朋友圈营销入门", text(subscribed, R.id.name));
        assertEquals("1新课", text(subscribed, R.id.rank));
        assertEquals("已完成1课，共3课", text(subscribed, R.id.message));
        View offered = row(courses, 0);
        assertEquals("讲师：李老师   3课", text(offered, R.id.message));
        assertEquals("20.0", text(offered, R.id.kcoin));

        // subscribed with K-coin: the lessons open
        double kcoin = me.kcoin;
        offered.findViewById(R.id.subscribe).performClick();
        android.app.Dialog pay = dialog();
        assertEquals("购买整套课程", ((TextView) pay.findViewById(R.id.top)).getText().toString());
        pay.findViewById(R.id.left).performClick();
        waitFor("bought", () -> dialog() instanceof MessageDialog && dialog().isShowing());
        assertTrue(wallet().subscribed(1, 1));
        assertEquals(kcoin - 20, me.kcoin, 0);
        assertEquals("使用：20.0K币", ((TextView) dialog().findViewById(R.id.down)).getText().toString());
        dialog().findViewById(R.id.right).performClick();
        View lessons = top(host);
        assertEquals("开始学习：第1课", text(lessons, R.id.foot_text));
        ListView lessonList = lessons.findViewById(R.id.list);
        waitFor("the lessons", () -> rows(lessonList) == 3);

        // the first lesson plays (the recording lasts its 5 minutes); leaving it sends how far it got
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.classList.get(0).getVideourl()), new ShadowMediaPlayer.MediaInfo(300000, 0));
        lessons.findViewById(R.id.foot).performClick();
        View player = top(host);
        assertEquals("第一讲 开场白", text(player, R.id.name));
        assertEquals("课程列表(3)", text(player, R.id.classnum));
        // on mobile data the app asks first
        assertEquals("当前网络处于2G/3G/4G，继续播放将产生流量费用，是否继续播放", ((TextView) dialog().findViewById(R.id.top)).getText().toString());
        dialog().findViewById(R.id.right).performClick();
        // the system gives the player its surface: the lesson plays; 90 seconds on the user leaves it
        JCMediaManager.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        waitFor("playing", () -> host.childFragment.videoPlayer.currentState == JCVideoPlayer.CURRENT_STATE_PLAYING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        player.findViewById(R.id.iv_back).performClick();
        waitFor("the progress", () -> wallet().progress(1, 1) != null);
        assertFalse(wallet().progress(1, 1).finished);
        assertEquals(90, wallet().progress(1, 1).time, 1);
        waitFor("back at the lessons", () -> top(host) == lessons);
        assertTrue(text(row(lessonList, 1), R.id.subject).endsWith("第一讲 开场白"));

        // another course, not subscribed: its lessons stay shut, the payment asks first
        lessons.findViewById(R.id.iv_back).performClick();
        waitFor("back at the courses", () -> top(host).findViewById(R.id.list) == courses);
        clickRow(courses, 2);
        ListView shut = top(host).findViewById(R.id.list);
        waitFor("its lessons", () -> rows(shut) == 1);
        assertEquals("订阅", text(top(host), R.id.foot_text));
        clickRow(shut, 1);
        pay = dialog();
        assertEquals("购买整套课程", ((TextView) pay.findViewById(R.id.top)).getText().toString());
        pay.findViewById(R.id.right).performClick();
        android.app.Dialog shortPay = pay;
        waitFor("short of diamonds", () -> shortPay.findViewById(R.id.error).isShown());
        assertEquals("余额不足，立即充值 >>", ((TextView) pay.findViewById(R.id.error)).getText().toString());
        assertFalse(wallet().subscribed(1, 3));
        assertTrue(host.childFragment == null || !host.childFragment.isAdded());
    }

    @Test
    public void aVipSubscribesToACourseFreeOfCharge() {
        Store.User wang = user(2);
        MyMineMore host = openTool(logInToHome("13900000001", "abc12345", ServerTestBase::buyVip), R.id.ll_my_home_class, MyMineMore.class);
        ListView courses = top(host).findViewById(R.id.list);
        waitFor("the courses", () -> rows(courses) == 3);
        assertFalse(wallet().subscribed(2, 1));
        row(courses, 0).findViewById(R.id.subscribe).performClick();
        waitFor("subscribed", () -> wallet().subscribed(2, 1));
        assertEquals(0, wang.kcoin, 0);
        assertEquals(0, wang.diamond, 0);
        // its lessons open at once
        waitFor("the lessons", () -> "开始学习：第1课".equals(text(top(host), R.id.foot_text)));
        ListView lessons = top(host).findViewById(R.id.list);
        waitFor("the lessons", () -> rows(lessons) == 3);
    }

    @Test
    public void aVipPurchaseStaysPendingThenUnpaidUntilPaidThenShowsTheNewEnd() {
        // 孙悟 bought a month once and it has run out: the server ends it (a change of his card info), the home tells the app so
        Store.User sun = user(6);
        long[] paid = new long[1];
        logInToHome("13500000006", "sun12345", () -> {
            buyVip();
            synchronized (server.store()) {
                paid[0] = server.store().cards.owner(6).cardlastuptime;
                sun.vip_end = java.time.LocalDate.parse(sun.vip_start).minusDays(1).toString();
            }
        });
        SharedPreferences card = app().getSharedPreferences("card", Context.MODE_PRIVATE);
        waitFor("the home's VIP state", () -> card.getBoolean("is_vip_expired6", false));
        assertEquals("2", sun.vipstatus);
        assertTrue(server.store().cards.owner(6).cardlastuptime > paid[0]);

        // nothing in the app starts the purchase
        ActivityController<OnlinePayment> screen = Robolectric.buildActivity(OnlinePayment.class).setup();
        OnlinePayment pay = screen.get();
        RecyclerView packages = pay.findViewById(R.id.rv_pay_recycler);
        waitFor("the packages", () -> packages.getAdapter() != null && packages.getChildCount() == 3);
        assertEquals("您的会员已到期", text(pay.getWindow().getDecorView(), R.id.tv_pay_stauts));
        assertEquals("立即支付 19.9元", text(pay.getWindow().getDecorView(), R.id.tv_pay_yes));
        assertEquals("季度会员", text(packages.getChildAt(1), R.id.tv_pay_type));
        packages.getChildAt(1).findViewById(R.id.rl_pay_option).performClick();
        assertEquals("立即支付 49元", text(pay.getWindow().getDecorView(), R.id.tv_pay_yes));

        int orders = wallet().orders.size();
        pay.findViewById(R.id.rl_pay_yes).performClick();
        waitFor("the order", () -> wallet().orders.size() == orders + 1);
        WalletState.Order order = wallet().orders.get(orders);
        assertEquals("2", order.type);
        waitFor("sent to WeChat Pay", () -> pay.findViewById(R.id.iv_pay_yes).getVisibility() == View.GONE);

        // back from WeChat with no answer each time: pending three times, then unpaid; nothing changes
        for (int i = 1; i <= 4; i++) {
            int queries = i;
            payAndReturn(screen);
            waitFor("asked", () -> order.queries == queries);
            waitFor("answered", () -> !dialog().isShowing());
        }
        assertFalse(pay.findViewById(R.id.rl_pay_success).isShown());
        assertEquals("2", sun.vipstatus);

        // paid: the next return shows the new end and the app forgets the membership ran out
        wallet().pay(server.store(), order.paymentno);
        payAndReturn(screen);
        waitFor("paid", () -> pay.findViewById(R.id.rl_pay_success).isShown());
        assertEquals("1", sun.vipstatus);
        assertEquals("会员有效期至 " + sun.vip_end, text(pay.getWindow().getDecorView(), R.id.tv_pay_end));
        assertEquals("金额 49元", text(pay.getWindow().getDecorView(), R.id.tv_pay_money));
        assertFalse(card.getBoolean("is_vip_expired6", true));
        assertEquals(0, card.getInt("errCode", 1));
        // and has the card data read again
        Intent refresh = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            refresh = MyCardInfoService.class.getName().equals(i.getComponent().getClassName()) ? i : refresh;
        }
        assertEquals("00", refresh.getStringExtra("cardlastuptime"));
        // the payment changed the card info the server reports, so the service reads it again
        Robolectric.buildService(MyCardInfoService.class, refresh).create().startCommand(0, 1);
        waitFor("the card info read again", () -> card.getString("vipinfo6", "").contains(sun.vip_end));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theUnfinishedTasksAreListedPageByPage() {
        Achievement host = openTool(logInToHome(), R.id.tv_my_home_unfinished, Achievement.class);
        View tasks = top(host);
        ListView list = tasks.findViewById(R.id.list);
        waitFor("the first page", () -> rows(list) == 10);
        // done by the counts (five follows of five): 关注五位好友 is no longer listed
        for (int i = 0; i < rows(list); i++) {
            assertFalse("关注五位好友".equals(((UnfinishedTask) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(i)).getName()));
        }
        View follow = row(list, 4);
        assertEquals("关注二十位好友", text(follow, R.id.up));
        assertEquals("关注二十位感兴趣的用户", text(follow, R.id.down));
        assertEquals("+15", text(follow, R.id.right));
        assertEquals("(" + user(1).follows.size() + "/20)", text(follow, R.id.left));
        nextPage(list, 12);
        assertEquals("发布两百篇文章", text(row(list, 12), R.id.up));
        assertEquals("+200", text(row(list, 12), R.id.right));
    }

    @Test
    public void theMedalsOfTheMineTabOpenTheHonoursAndAMedalsStages() {
        ListView mine = mineTab(logInToHome());
        View honours = row(mine, 1);
        waitFor("the medal count", () -> "我的荣誉(2个)".equals(text(honours, R.id.text)));
        honours.performClick();
        Achievement host = Robolectric.buildActivity(Achievement.class, waitForStarted(Achievement.class)).setup().get();
        ViewGroup sections = top(host).findViewById(R.id.main);
        waitFor("the medals", () -> sections.getChildCount() == 3);
        assertEquals("已获得荣誉", text(sections.getChildAt(0), R.id.title));
        assertEquals("(2)", text(sections.getChildAt(0), R.id.num));
        assertEquals("(1)", text(sections.getChildAt(2), R.id.num));
        GridView earned = sections.getChildAt(0).findViewById(R.id.grid);
        assertEquals("新人报到", text(earned.getChildAt(0), R.id.text));
        assertFalse(earned.getChildAt(0).findViewById(R.id.foggy).isShown());
        GridView unearned = sections.getChildAt(2).findViewById(R.id.grid);
        assertEquals("名片之星", text(unearned.getChildAt(0), R.id.text));
        assertTrue(unearned.getChildAt(0).findViewById(R.id.foggy).isShown());

        // 新人报到 counts follows: with five of them its stage is silver (3 to 9)
        earned.getChildAt(0).findViewById(R.id.img).performClick();
        View detail = top(host);
        assertEquals("新人报到", text(detail, R.id.tv_title_text));
        ViewPager stages = detail.findViewById(R.id.view_pager);
        waitFor("the stages", () -> stages.getAdapter() != null && stages.getAdapter().getCount() == 3);
        assertEquals(1, stages.getCurrentItem());
        assertTrue(PosterTest.shows(stages, "当前荣誉：银牌"));
        assertTrue(PosterTest.shows(stages, "关注3位好友"));
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.silver_foggy).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.gold_foggy).getVisibility());
    }

    @Test
    public void aMedalOnSomeonesProfileOpensItsStages() {
        logInToHome();
        // the profile a click on 周杰's name opens
        Bundle his = new Bundle();
        his.putInt("open_type", 10);
        his.putString("uid", "7");
        TeamBase profile = Robolectric.buildActivity(TeamBase.class, new Intent(app(), TeamBase.class).putExtra("bundle", his)).setup().get();
        waitFor("his medals", () -> TeamTest.top(profile) != null && PosterTest.find(TeamTest.top(profile), "新人报到") != null);
        PosterTest.find(TeamTest.top(profile), "新人报到").performClick();
        Intent opened = waitForStarted(Achievement.class);
        assertEquals("honor_detail", opened.getBundleExtra("bundle").getString("type"));
        Achievement host = Robolectric.buildActivity(Achievement.class, opened).setup().get();
        View detail = top(host);
        assertEquals("新人报到", text(detail, R.id.tv_title_text));
        ViewPager stages = detail.findViewById(R.id.view_pager);
        waitFor("the stages", () -> stages.getAdapter() != null && stages.getAdapter().getCount() == 3);
        // he follows nobody: the first stage
        assertEquals(0, stages.getCurrentItem());
        assertTrue(PosterTest.shows(stages, "当前荣誉：铜牌"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.silver_foggy).getVisibility());
    }
}
