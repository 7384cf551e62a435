package com.zenvivik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.activity.Poster;
import com.zenvivik.android.activitys.FragmentStackActivity;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.server.Store;
import com.zenvivik.server.WalletState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The posters (activity.Poster and its fragments), reached from the home's tools. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PosterTest extends ServerTestBase {

    @Before
    public void clearAnimations() {
        ValueAnimator.clearAllAnimations();
    }

    static Store.User user(int uid) {
        return server.store().users.stream().filter(u -> u.uid == uid).findFirst().get();
    }

    static WalletState wallet() {
        return server.store().wallet;
    }

    /** Clicks a tool of the home header and starts the screen the app asked for. */
    static <T extends Activity> T openTool(MyHome home, int id, Class<T> type) {
        waitFor("the home header", () -> home.findViewById(id) != null && home.findViewById(id).hasOnClickListeners());
        home.findViewById(id).performClick();
        return Robolectric.buildActivity(type, waitForStarted(type)).setup().get();
    }

    /** The view of the screen (a BaseFragment; Glide adds fragments of its own) stacked last, once made and slid in. */
    static View top(FragmentStackActivity host) {
        return screen(() -> last(host));
    }

    private static Fragment last(FragmentStackActivity host) {
        Fragment last = null;
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseFragment) {
                last = f;
            }
        }
        return last;
    }

    /** The row at position, scrolled into sight. */
    static View row(ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor("row " + position, () -> {
            if (!list.isLayoutRequested() && position > list.getLastVisiblePosition()) {
                // a list inside a sticky-header list keeps its place on setSelection: scroll as a finger does
                list.scrollListBy(list.getHeight() / 2);
            }
            return !list.isLayoutRequested() && list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition();
        });
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The text of that view under root, null without one. */
    static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aMorningPosterIsMadeWithKcoinSavedListedAndShared() throws Exception {
        Store.User me = user(1);
        double kcoin = me.kcoin;
        int made = wallet().posters.size();
        Poster poster = openTool(logInToHome(), R.id.ll_my_home_morning, Poster.class);
        View style = top(poster);
        waitFor("the morning info", () -> "测试用户".equals(text(style, R.id.small_username)));
        assertEquals("13800000000", text(style, R.id.small_telphone));
        // the big preview, which a tap hides, shows the same
        assertEquals("测试用户", text(style, R.id.big_username));
        assertEquals("13800000000", text(style, R.id.big_telphone));
        assertEquals("2.0", text(style, R.id.kcoin));

        // another style
        RecyclerView styles = style.findViewById(R.id.style_recycler);
        waitFor("the styles", () -> styles.getChildCount() > 3);
        styles.getChildAt(3).findViewById(R.id.img).performClick();
        assertEquals(3, poster.newYearStyle);

        // another greeting and name
        style.findViewById(R.id.change_text).performClick();
        View text = top(poster);
        assertEquals("励志", text(text, R.id.catename));
        text.findViewById(R.id.open).performClick();
        ListView cates = text.findViewById(R.id.list);
        waitFor("the categories", () -> cates.getAdapter() != null && cates.getChildCount() == 3);
        cates.getChildAt(2).findViewById(R.id.root).performClick();
        waitFor("the category ticked", () -> cates.getChildAt(2).findViewById(R.id.select).isShown());
        text.findViewById(R.id.right).performClick();
        assertEquals("今天的努力是明天的业绩", text(text, R.id.description));
        ((EditText) text.findViewById(R.id.username)).setText("王经理");
        text.findViewById(R.id.iv_yes).performClick();
        WalletState.Info info = wallet().infos.stream().filter(i -> i.uid == 1 && i.kind.equals("morning")).findFirst().get();
        waitFor("saved", () -> info.username.equals("王经理"));
        assertEquals(3, info.cateid);
        waitFor("the new name", () -> "王经理".equals(text(style, R.id.small_username)));

        // another background: the groups page in, two a page, after the user's own pictures
        style.findViewById(R.id.change_bg).performClick();
        ListView groups = ((StickyListHeadersListView) top(poster).findViewById(R.id.list_view)).getWrappedList();
        waitFor("the background groups", () -> groups.getAdapter() != null && groups.getAdapter().getCount() == 1 + wallet().tags.size());
        GridView nature = row(groups, 2).findViewById(R.id.grid);
        waitFor("the pictures", () -> nature.getChildCount() == 2);
        nature.getChildAt(1).findViewById(R.id.img).performClick();
        assertEquals("6", poster.qrCodeUrl);
        assertTrue(poster.shareUrl.endsWith("/img/morningbg_6.png"));

        // make it: K-coin
        waitFor("back at the style", () -> top(poster).findViewById(R.id.style_recycler) != null);
        style.findViewById(R.id.next).performClick();
        waitFor("the payment", () -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.pay_kcoin) != null);
        Dialog pay = dialog();
        assertEquals("购买早安海报", ((TextView) pay.findViewById(R.id.top)).getText().toString());
        pay.findViewById(R.id.left).performClick();
        waitFor("bought", () -> dialog() instanceof MessageDialog && dialog().isShowing());
        assertEquals("使用：2.0K币", ((TextView) dialog().findViewById(R.id.down)).getText().toString());
        assertEquals(kcoin - 2, me.kcoin, 0);
        assertEquals(made + 1, wallet().posters.size());
        WalletState.Poster made1 = wallet().posters.get(made);
        assertEquals("今天的努力是明天的业绩", made1.message);
        assertTrue(made1.bgimg.endsWith("/img/morningbg_6.png"));
        assertEquals((byte) 0xFF, server.store().image(made1.image)[0]);
        Store.Detail paid = server.store().details.get(server.store().details.size() - 1);
        assertEquals("制作早安海报", paid.description);
        dialog().findViewById(R.id.right).performClick();

        // save and share
        View share = top(poster);
        assertEquals("今日早安海报", text(share, R.id.tv_title_text));
        shadowOf(poster.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        share.findViewById(R.id.download).performClick();
        waitFor("saved", () -> latestToastText().contains("已保存到手机"));
        Intent scan = shadowOf(poster.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).reduce((a, b) -> b).get();
        assertTrue(new File(scan.getData().getPath()).length() > 0);
        share.findViewById(R.id.share).performClick();
        Dialog menu = dialog();
        assertTrue(menu.isShowing());
        menu.findViewById(R.id.wechat).performClick();
        assertTrue(!menu.isShowing());

        // my posters: the new one first
        share.findViewById(R.id.close).performClick();
        waitFor("back at the style", () -> top(poster).findViewById(R.id.style_recycler) != null);
        style.findViewById(R.id.my).performClick();
        View mine = top(poster);
        GridView grid = mine.findViewById(R.id.grid);
        waitFor("my posters", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertTrue(((java.util.Map<?, ?>) grid.getAdapter().getItem(0)).get("orgimg").toString().endsWith("/img/" + made1.image));
    }

    @Test
    public void aVipMakesAMorningPosterFreeOfCharge() {
        Store.User wang = user(2);
        int made = wallet().posters.size();
        int records = server.store().details.size();
        Poster poster = openTool(logInToHome("13900000001", "abc12345", ServerTestBase::buyVip), R.id.ll_my_home_morning, Poster.class);
        View style = top(poster);
        waitFor("the morning info", () -> "小王".equals(text(style, R.id.small_username)));
        style.findViewById(R.id.next).performClick();
        waitFor("made", () -> wallet().posters.size() == made + 1);
        assertEquals(2, wallet().posters.get(made).uid);
        assertEquals(0, wang.kcoin, 0);
        assertEquals(0, wang.diamond, 0);
        assertEquals(records, server.store().details.size());
        waitFor("the share screen", () -> "今日早安海报".equals(text(top(poster), R.id.tv_title_text)));
    }

    @Test
    public void aMorningPosterIsPaidWithDiamonds() {
        Store.User me = user(1);
        double diamond = me.diamond;
        double kcoin = me.kcoin;
        int made = wallet().posters.size();
        Poster poster = openTool(logInToHome(), R.id.ll_my_home_morning, Poster.class);
        View style = top(poster);
        waitFor("the morning info", () -> "20.0".equals(text(style, R.id.diamond)));
        style.findViewById(R.id.next).performClick();
        waitFor("the payment", () -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.pay_kcoin) != null);
        dialog().findViewById(R.id.right).performClick();
        waitFor("bought", () -> dialog() instanceof MessageDialog && dialog().isShowing());
        assertEquals("使用：20.0钻石", ((TextView) dialog().findViewById(R.id.down)).getText().toString());
        assertEquals(diamond - 20, me.diamond, 0);
        assertEquals(kcoin, me.kcoin, 0);
        assertEquals(made + 1, wallet().posters.size());
        Store.Detail paid = server.store().details.get(server.store().details.size() - 1);
        assertEquals(2, paid.usetype);
        assertEquals(20, paid.usenum, 0);
    }

    @Test
    public void theNewYearEntryIsHiddenOutsideItsWindow() {
        MyHome home = logInToHome();
        waitFor("the home header", () -> home.findViewById(R.id.ll_my_home_new_year) != null && home.findViewById(R.id.ll_my_home_new_year).hasOnClickListeners());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.ll_my_home_new_year).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ll_my_home_line2_tool).getVisibility());
    }

    /** Behind its date window: started with the bundle the home's entry builds. */
    @Test
    public void aNewYearPosterTakesAGreetingAndABackgroundAndIsListed() {
        logInToHome();
        Bundle bundle = new Bundle();
        bundle.putString("type", "morning");
        bundle.putInt("newyear", 1);
        bundle.putDouble("kcoin", 2);
        bundle.putDouble("diamond", 20);
        Poster poster = Robolectric.buildActivity(Poster.class, new Intent(app(), Poster.class).putExtra("bundle", bundle)).setup().get();
        View style = top(poster);
        waitFor("the New-Year info", () -> "测试用户".equals(text(style, R.id.small_username)));
        assertEquals("新春快乐，万事如意", poster.messageContent);

        // a listed greeting, another phone
        style.findViewById(R.id.change_text).performClick();
        View text = top(poster);
        assertEquals("新春快乐，万事如意", text(text, R.id.description));
        text.findViewById(R.id.open).performClick();
        ListView greetings = top(poster).findViewById(R.id.list_view);
        waitFor("the greetings", () -> greetings.getAdapter() != null && greetings.getChildCount() >= 3);
        greetings.getChildAt(2).findViewById(R.id.message).performClick();
        top(poster).findViewById(R.id.yes).performClick();
        waitFor("back at the text", () -> top(poster) == text);
        assertEquals("新年新气象，生意更兴旺", text(text, R.id.description));
        ((EditText) text.findViewById(R.id.telphone)).setText("13912345678");
        text.findViewById(R.id.yes).performClick();
        WalletState.Info info = wallet().infos.stream().filter(i -> i.uid == 1 && i.kind.equals("newyear")).findFirst().get();
        waitFor("saved", () -> info.telphone.equals("13912345678"));
        assertEquals("新年新气象，生意更兴旺", info.message);
        waitFor("the poster shows it", () -> "13912345678".equals(text(style, R.id.small_telphone)));

        // a New-Year background
        style.findViewById(R.id.change_bg).performClick();
        ListView groups = ((StickyListHeadersListView) top(poster).findViewById(R.id.list_view)).getWrappedList();
        waitFor("the backgrounds", () -> groups.getAdapter() != null && groups.getAdapter().getCount() == 2);
        GridView newYear = row(groups, 1).findViewById(R.id.grid);
        waitFor("the pictures", () -> newYear.getChildCount() == 3);
        newYear.getChildAt(2).findViewById(R.id.img).performClick();
        assertEquals("103", poster.qrCodeUrl);

        // made free of charge, then listed
        int made = wallet().posters.size();
        double kcoin = user(1).kcoin;
        waitFor("back at the style", () -> top(poster).findViewById(R.id.style_recycler) != null);
        style.findViewById(R.id.next).performClick();
        waitFor("made", () -> wallet().posters.size() == made + 1);
        WalletState.Poster p = wallet().posters.get(made);
        assertEquals("newyear", p.kind);
        assertEquals("新年新气象，生意更兴旺", p.message);
        assertTrue(p.bgimg.endsWith("/img/newyearbg_3.png"));
        assertEquals(kcoin, user(1).kcoin, 0);
        waitFor("the share screen", () -> "今日春节海报".equals(text(top(poster), R.id.tv_title_text)));
        top(poster).findViewById(R.id.iv_back).performClick();
        waitFor("back at the style", () -> top(poster).findViewById(R.id.style_recycler) != null);
        style.findViewById(R.id.my).performClick();
        View mine = top(poster);
        assertEquals("我的春节海报", text(mine, R.id.tv_title_text));
        GridView grid = mine.findViewById(R.id.grid);
        waitFor("my New-Year posters", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
    }

    /** The first view under root showing exactly that text. */
    static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void anEventPosterChecksItsFieldsAndIsPaidWithKcoinWhenDiamondsAreShort() {
        Store.User me = user(1);
        Poster poster = openTool(logInToHome(), R.id.ll_my_home_event, Poster.class);
        View edit = top(poster);
        edit.findViewById(R.id.tv_preview).performClick();
        assertTrue(latestToastText().contains("请添加活动名称"));
        ((EditText) edit.findViewById(R.id.et_title)).setText("春季新品发布会暨客户答谢晚宴活动");
        edit.findViewById(R.id.tv_preview).performClick();
        assertTrue(latestToastText().contains("请选择日期"));

        // the day from the calendar, the time from the wheels
        edit.findViewById(R.id.et_date).performClick();
        View month = dialog().findViewById(R.id.month_date_view);
        waitFor("the calendar", () -> month.getWidth() > 0);
        // the calendar sizes its cells when drawn, which the host does and Robolectric does not
        month.draw(new Canvas(Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888)));
        tap(month, month.getWidth() * 3.5f / 7, month.getHeight() * 2.5f / 6);
        String day = text(edit, R.id.et_date);
        assertTrue(day.matches("\\d{4}-\\d{2}-\\d{2}"));
        edit.findViewById(R.id.et_time).performClick();
        find(dialog().getWindow().getDecorView(), "确定").performClick();
        assertTrue(text(edit, R.id.et_time).matches("\\d{2}:\\d{2}"));
        ((EditText) edit.findViewById(R.id.et_location)).setText("国际会展中心");
        ((EditText) edit.findViewById(R.id.et_name)).setText("王经理");
        ((EditText) edit.findViewById(R.id.et_phone)).setText("13800000000");
        ((EditText) edit.findViewById(R.id.et_detail)).setText("新品体验与抽奖");
        edit.findViewById(R.id.tv_preview).performClick();
        assertTrue(latestToastText().contains("活动名称不能超过15个字"));
        ((EditText) edit.findViewById(R.id.et_title)).setText("春季新品发布会");
        edit.findViewById(R.id.tv_preview).performClick();

        // the preview, then 50 diamonds are more than the balance: the server's balance is asked, then K-coin
        waitFor("the preview", () -> "5.0".equals(text(top(poster), R.id.kcoin)));
        top(poster).findViewById(R.id.next).performClick();
        Dialog pay = dialog();
        assertEquals("购买活动海报", ((TextView) pay.findViewById(R.id.top)).getText().toString());
        pay.findViewById(R.id.right).performClick();
        waitFor("short of diamonds", () -> pay.findViewById(R.id.error).isShown());
        assertEquals("余额不足，立即充值 >>", ((TextView) pay.findViewById(R.id.error)).getText().toString());
        int made = wallet().posters.size();
        double kcoin = me.kcoin;
        double diamond = me.diamond;
        pay.findViewById(R.id.left).performClick();
        waitFor("bought", () -> dialog() instanceof MessageDialog && dialog().isShowing());
        assertEquals(kcoin - 5, me.kcoin, 0);
        assertEquals(diamond, me.diamond, 0);
        WalletState.Poster event = wallet().posters.get(made);
        assertEquals("event", event.kind);
        assertEquals("春季新品发布会", event.name);
        assertEquals("国际会展中心", event.place);
        assertEquals("1", event.bgimg);
        dialog().findViewById(R.id.right).performClick();
        waitFor("the event poster", () -> "活动海报".equals(text(top(poster), R.id.tv_title_text)));

        // closed: back at an empty form, and the poster is in my event posters
        top(poster).findViewById(R.id.close).performClick();
        waitFor("the form", () -> top(poster) == edit);
        assertEquals("", text(edit, R.id.et_title));
        edit.findViewById(R.id.my).performClick();
        View mine = top(poster);
        assertEquals("我的活动海报", text(mine, R.id.tv_title_text));
        GridView grid = mine.findViewById(R.id.grid);
        waitFor("my event posters", () -> grid.getChildCount() == 2);
        assertEquals("春季新品发布会", text(grid.getChildAt(0), R.id.text));
        assertEquals("新品发布会", text(grid.getChildAt(1), R.id.text));
    }
}
