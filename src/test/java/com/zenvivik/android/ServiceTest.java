package com.zenvivik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvivik.android.activity.BusinessCardSetting;
import com.zenvivik.android.activity.LoginOrRegister;
import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.activity.MyMessages;
import com.zenvivik.android.activitys.ForumDetailActivity;
import com.zenvivik.android.activitys.MessageNoticeActivity;
import com.zenvivik.android.activitys.PostDetailActivity;
import com.zenvivik.android.activitys.SplashActivity;
import com.zenvivik.android.activitys.UserHomeSettingActivity;
import com.zenvivik.android.dialog.RewardTipDialog;
import com.zenvivik.android.service.ClipboardService;
import com.zenvivik.android.service.LoopService;
import com.zenvivik.android.service.MipushService;
import com.zenvivik.android.service.MyCardInfoService;
import com.zenvivik.server.CardState;
import com.zenvivik.server.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/**
 * The parts that run without a screen: the card sync services, push, boot and the clipboard watcher (the
 * network receiver hands its result only to a listener nothing sets, so nothing of it can be seen). Android's
 * side (a broadcast from the system or the push service, a started service run, the tasks in front) is played
 * by the test; the rest is the app's own code.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends ServerTestBase {

    @After
    public void realTime() {
        RxJavaHooks.reset();
    }

    /** Android's side of the app: started and stopped services, broadcasts sent, receivers. */
    private static ShadowApplication system() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static Intent startedService(Class<?> type) {
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            Intent intent = system().getNextStartedService();
            while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
                intent = system().getNextStartedService();
            }
            started[0] = intent;
            return intent != null;
        });
        return started[0];
    }

    private static List<String> broadcasts() {
        return system().getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    private static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static CardState cards() {
        return server.store().cards;
    }

    /** What the push service broadcasts to the app: a notification the user clicked, or a pass-through message. */
    private static void push(String content, boolean clicked) {
        app().sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app().getPackageName())
                .putExtra("content", content).putExtra("isNotified", clicked));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The task in front, as the system reports it. */
    private static void onTop(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        task.baseActivity = top;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    @Test
    public void afterAnEditTheLoopWaitsForTheReviewThenRefreshesTheCards() {
        logInToHome("13900000001", "abc12345");
        Store.User user = server.store().byPhone("13900000001");
        CardState.Info info = cards().info(user.uid, "4");
        BusinessCardSetting setting = Robolectric.buildActivity(BusinessCardSetting.class,
                new Intent(app(), BusinessCardSetting.class).putExtra("hascard", 1)).setup().get();
        TextView hint = setting.myCardFragment.getView().findViewById(R.id.tv_hint);
        setting.myCardFragment.getView().findViewById(R.id.tv_title_change).performClick();
        ListView list = screen(() -> setting.dataListFragment).findViewById(R.id.lv_list);
        waitFor("the info sets", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.shadow).performClick();
        View editor = screen(() -> setting.infoFragment);
        EditText description = editor.findViewById(R.id.et_bc_info_description);
        waitFor("the set", () -> description.getText().toString().equals(info.description));
        description.setText("英语老师，十年教龄");
        editor.findViewById(R.id.rl_bc_info_commit).performClick();
        // No QR picture: "直接提交".
        ShadowDialog.getLatestDialog().findViewById(R.id.left).performClick();
        waitForStarted(com.zenvivik.android.activity.Success.class);
        assertEquals(4, info.status);
        waitFor("the review hint", () -> hint.getVisibility() == View.VISIBLE && hint.getText().toString().equals("资料修改审核中，点击查看"));

        // The loop's minutes pass on a clock of the test's.
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(s -> clock);
        RxJavaHooks.setOnIOScheduler(s -> clock);
        ServiceController<LoopService> loop = Robolectric.buildService(LoopService.class, startedService(LoopService.class)).create();
        loop.startCommand(0, 1);
        system().clearBroadcastIntents();
        clock.triggerActions();
        assertNull(system().getNextStoppedService());
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        assertNull(system().getNextStoppedService());

        info.status = 1;
        cards().touch(user.uid);
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        assertEquals(LoopService.class.getName(), system().getNextStoppedService().getComponent().getClassName());
        assertTrue(broadcasts().containsAll(List.of("action.updateUI", "myhome.action.updateUI", "vipexpires")));
        assertEquals(1, prefs("zenvivik").getInt("cardstatus", -1));
        assertEquals(0, prefs("zenvivik").getInt("inforeviewnum", -1));
        assertEquals(String.valueOf(cards().owner(user.uid).cardlastuptime), prefs("card").getString("cardlastuptime" + user.uid, ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, hint.getVisibility());

        // Killed and recreated by the system, the loop gets no intent; it still stops after its refresh.
        loop.destroy();
        Robolectric.buildService(LoopService.class).create().get().onStartCommand(null, 0, 2);
        cards().touch(user.uid);
        clock.triggerActions();
        assertEquals(LoopService.class.getName(), system().getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void comingBackToTheAppRefreshesTheCardsAndTemplates() {
        ActivityController<LoginOrRegister> login = Robolectric.buildActivity(LoginOrRegister.class).setup();
        ((EditText) login.get().findViewById(R.id.tv_login_phone_num)).setText("13800000000");
        ((EditText) login.get().findViewById(R.id.tv_login_pwd)).setText("123456");
        login.get().findViewById(R.id.rl_login_enter).performClick();
        waitForStarted(MyHome.class);
        Store.User user = server.store().byPhone("13800000000");
        // As the home header's card area opens it; the login screen, which the app finished, goes.
        ActivityController<BusinessCardSetting> setting = Robolectric.buildActivity(BusinessCardSetting.class,
                new Intent(app(), BusinessCardSetting.class).putExtra("hascard", 1)).setup();
        login.pause().stop().destroy();
        TextView hint = setting.get().myCardFragment.getView().findViewById(R.id.tv_hint);
        waitFor("the refused set's hint", () -> hint.getVisibility() == View.VISIBLE && hint.getText().toString().equals("审核未通过，点击查看原因"));

        // The user leaves the app; meanwhile the refused set passes and the backgrounds change.
        setting.pause().stop();
        // Neither the cold start nor going from screen to screen refreshed.
        assertTrue(system().getAllStartedServices().isEmpty());
        cards().info(user.uid, "3").status = 1;
        cards().owner(user.uid).templastuptime = cards().touch(user.uid);
        setting.restart().resume();
        Intent intent = startedService(MyCardInfoService.class);
        assertNull(system().getNextStartedService());
        Robolectric.buildService(MyCardInfoService.class, intent).create().startCommand(0, 1);
        waitFor("the refresh", () -> system().getNextStoppedService() != null);
        assertTrue(broadcasts().containsAll(List.of("action.updateUI", "myhome.action.updateUI", "set.updateUI")));
        assertEquals(String.valueOf(cards().owner(user.uid).templastuptime), prefs("card").getString("oldtemplastuptime" + user.uid, ""));
        assertTrue(prefs("card").getString("modulecardlist" + user.uid, "").contains("\"tempid\":" + cards().templates.get(0).tempid));
        assertEquals(0, prefs("zenvivik").getInt("inforefusenum", -1));
        waitFor("the screen without the hint", () -> hint.getVisibility() == View.GONE);

        // Back on a new home: its load finds the templates current. Leaving the app from the home and coming back
        // refreshes them again.
        ActivityController<MyHome> home = Robolectric.buildActivity(MyHome.class).setup();
        setting.pause().stop().destroy();
        waitFor("the home's card info", () -> !prefs("card").getString("newtemplastuptime" + user.uid, "").isEmpty());
        for (Intent started; (started = system().getNextStartedService()) != null; ) {
            assertFalse(MyCardInfoService.class.getName().equals(started.getComponent().getClassName()));
        }
        home.pause().stop();
        home.restart().resume();
        startedService(MyCardInfoService.class);
        home.pause().stop().destroy();
    }

    @Test
    public void aPassThroughMessageShowsItsRewardOnTheHome() {
        logInToHome();
        // The home's guide was gone through in an earlier session.
        prefs("zenvivik").edit().putBoolean("my_home_guide_over", true).apply();
        push("[{\"messageid\":\"31\",\"type\":\"accomplishtasks\",\"para\":{\"tasktitle\":\"完善个人资料\"},\"rewardsinfo\":{\"diamond\":\"5\"}}]", false);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RewardTipDialog);
        assertEquals("完善个人资料", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tasktitle)).getText().toString());
        assertEquals("+5", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.diamond)).getText().toString());
    }

    @Test
    public void aClickedNotificationOpensItsScreenWhenTheAppIsInFront() {
        logInToHome();
        Store.User me = server.store().byPhone("13800000000");
        Store.User from = server.store().byPhone("13900000001");
        onTop(new ComponentName(app(), MyHome.class));
        push("{\"type\":\"thread\",\"fid\":\"2\",\"tid\":\"15\"}", true);
        Intent thread = waitForStarted(PostDetailActivity.class);
        assertEquals(2, thread.getIntExtra("fid", 0));
        assertEquals(15, thread.getIntExtra("tid", 0));
        assertEquals(MyHome.class.getName(), thread.getStringExtra("topActivity"));

        push("{\"type\":\"pm\",\"pmid\":\"8\",\"fromuid\":\"" + from.uid + "\",\"fromusername\":\"" + from.username + "\"}", true);
        Intent pm = waitForStarted(MyMessages.class);
        assertEquals(1, pm.getIntExtra("tabNum", 0));
        assertEquals("MessagePrivateActivity", pm.getStringExtra("from"));
        Map<String, String> item = Map.of("pmid", "8", "fromuid", String.valueOf(from.uid), "username", from.username, "uid", String.valueOf(me.uid));
        assertEquals(item, pm.getSerializableExtra("fromItem"));
        assertArrayEquals(new boolean[4], pm.getBooleanArrayExtra("msgType"));

        push("{\"type\":\"reply\"}", true);
        assertEquals(0, waitForStarted(MyMessages.class).getIntExtra("tabNum", 0));
        push("{\"type\":\"notice\"}", true);
        assertEquals(2, waitForStarted(MyMessages.class).getIntExtra("tabNum", 0));
        push("{\"type\":\"forumnotice\",\"fid\":\"3\"}", true);
        assertEquals(3, waitForStarted(ForumDetailActivity.class).getIntExtra("fid", 0));
    }

    @Test
    public void aClickedNotificationGoesThroughTheSplashWhenTheAppIsNotInFront() {
        logInToHome();
        onTop(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
        push("{\"type\":\"thread\",\"fid\":\"2\",\"tid\":\"15\"}", true);
        Intent splash = waitForStarted(SplashActivity.class);
        assertEquals("thread", splash.getStringExtra("push_type"));
        assertEquals("push", splash.getStringExtra("forum_name"));
        assertEquals(15, splash.getIntExtra("tid", 0));
        assertEquals(2, splash.getIntExtra("fid", 0));
    }

    @Test
    public void messagesFromANotificationOpenOnItsTabAndGoBackPastTheOneBelow() {
        logInToHome();
        onTop(new ComponentName(app(), MyHome.class));
        push("{\"type\":\"notice\"}", true);
        ActivityController<MyMessages> below = Robolectric.buildActivity(MyMessages.class, waitForStarted(MyMessages.class)).setup();
        assertTrue(below.get().getLocalActivityManager().getActivity("tab3") instanceof MessageNoticeActivity);

        // A second notification while the messages are in front: the new screen goes back past the old one.
        onTop(new ComponentName(app(), MyMessages.class));
        push("{\"type\":\"reply\"}", true);
        below.pause().stop();
        ActivityController<MyMessages> top = Robolectric.buildActivity(MyMessages.class, waitForStarted(MyMessages.class)).setup();
        top.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(top.get().isFinishing());
        top.pause();
        below.restart();
        assertTrue(below.get().isFinishing());
        assertEquals("", prefs("zenvivik").getString("topActivity", null));
    }

    @Test
    public void afterBootThePushServiceRegistersAndSetsTheUsersAlias() {
        logInToHome();
        Store.User user = server.store().byPhone("13800000000");
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = startedService(MipushService.class);
        system().clearBroadcastIntents();
        Robolectric.buildService(MipushService.class, intent).create();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> commands = new ArrayList<>();
        for (Intent result : system().getBroadcastIntents()) {
            if ("com.xiaomi.mipush.RECEIVE_MESSAGE".equals(result.getAction())) {
                commands.add(result.getStringExtra("command") + " " + result.getStringArrayListExtra("commandArguments").get(0));
            }
        }
        assertEquals(List.of("register " + prefs("mipush").getString("regId", null), "set-alias " + user.uid), commands);
    }

    @Test
    public void theWechatCopySwitchRunsTheClipboardWatcher() {
        MyHome home = logInToHome();
        ViewPager pager = home.findViewById(R.id.vp_view_pager);
        home.findViewById(R.id.ll_my_foot).performClick();
        waitFor("my page", () -> tabPage(pager, R.id.list) != null);
        ListView menu = tabPage(pager, R.id.list);
        int row = 0;
        while (!"设置".equals(menu.getAdapter().getItem(row))) {
            row++;
        }
        menu.getAdapter().getView(row, null, menu).performClick();
        UserHomeSettingActivity settings = Robolectric.buildActivity(UserHomeSettingActivity.class,
                waitForStarted(UserHomeSettingActivity.class)).setup().get();
        settings.findViewById(R.id.iv_setting_wechatcopy_change).performClick();
        Intent intent = startedService(ClipboardService.class);
        assertEquals(prefs("zenvivik").getString("kaoder_auth", null), intent.getStringExtra("cookie"));
        Robolectric.buildService(ClipboardService.class, intent).create();

        // A link copied in WeChat is seen.
        onTop(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
        ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", "http://mp.example/s/1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("MonitorClipboardService").stream().anyMatch(l -> l.msg.equals("发现网络连接...http://mp.example/s/1")));

        settings.findViewById(R.id.iv_setting_wechatcopy_change).performClick();
        assertEquals(ClipboardService.class.getName(), system().getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs("zenvivik").getBoolean("iv_setting_wechatcopy_change", true));
    }
}
