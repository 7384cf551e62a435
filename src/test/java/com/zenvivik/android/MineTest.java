package com.zenvivik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.activity.MyMineMore;
import com.zenvivik.android.activity.MyPersonalInformation;
import com.zenvivik.android.activitys.CollectActivity;
import com.zenvivik.android.activitys.FeedbackTemporarilyActivity;
import com.zenvivik.android.activitys.MyShareActivity;
import com.zenvivik.android.activitys.UserHomeSettingActivity;
import com.zenvivik.android.view.PullableListView;
import com.zenvivik.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The "mine" tab and what it opens: profiles, follows, favourites, forwards, recommendations, settings, feedback.
 * A tall screen keeps the lists' rows in sight below their headers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class MineTest extends ServerTestBase {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Store.User user(int uid) {
        return server.store().users.stream().filter(u -> u.uid == uid).findFirst().get();
    }

    /** Whether a view or one of its children shows that text. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The row of a list in sight that shows that text, or null. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The rows of a list's own adapter (without its headers and footers). */
    private static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** The mine tab of a home, once the home's data reached it. */
    private static ViewPager mineTab(MyHome home) {
        home.findViewById(R.id.ll_my_foot).performClick();
        ViewPager pager = home.findViewById(R.id.vp_view_pager);
        waitFor("mine tab", () -> tabPage(pager, R.id.medal) != null && ((LinearLayout) tabPage(pager, R.id.medal)).getChildCount() > 0);
        return pager;
    }

    /** Clicks the mine menu's row with that label. */
    private static void menu(ViewPager mine, String label) {
        ListView list = tabPage(mine, R.id.list);
        ListAdapter menu = rows(list);
        for (int i = 0; i < menu.getCount(); i++) {
            if (label.equals(menu.getItem(i))) {
                menu.getView(i, null, list).performClick();
                return;
            }
        }
        throw new AssertionError("no menu row " + label);
    }

    /** Logs in and opens the mine menu's row: the screen it started. */
    private static <T extends Activity> T fromMenu(String phone, String password, String label, Class<T> type) {
        menu(mineTab(logInToHome(phone, password)), label);
        return Robolectric.buildActivity(type, waitForStarted(type)).setup().get();
    }

    @Test
    public void theMineTabShowsTheVipEndAndMedalsAndEachRowOpensItsScreen() {
        ViewPager mine = mineTab(logInToHome("13900000001", "abc12345"));
        assertEquals("会员到期：2027-12-31", ((TextView) tabPage(mine, R.id.endtime)).getText().toString());
        assertEquals("我的荣誉(1个)", ((TextView) tabPage(mine, R.id.text)).getText().toString());
        assertEquals(1, ((LinearLayout) tabPage(mine, R.id.medal)).getChildCount());

        menu(mine, "个人资料");
        assertFalse(waitForStarted(MyPersonalInformation.class).getBooleanExtra("isNewFans", true));
        menu(mine, "我的转发");
        waitForStarted(MyShareActivity.class);
        menu(mine, "我的收藏");
        waitForStarted(CollectActivity.class);
        String[][] more = {{"充值中心", "recharge"}, {"账户明细", "detail"}, {"邀请好友送钻石", "invite"}};
        for (String[] row : more) {
            menu(mine, row[0]);
            assertEquals(row[1], waitForStarted(MyMineMore.class).getBundleExtra("bundle").getString("type"));
        }
        menu(mine, "举报");
        waitForStarted(FeedbackTemporarilyActivity.class);
        menu(mine, "设置");
        waitForStarted(UserHomeSettingActivity.class);
    }

    @Test
    public void theProfileListsFollowsAndFansAndFollowsBackAndUnfollows() {
        Store.User me = user(1);
        List<Integer> follows = new ArrayList<>(me.follows);
        try {
            MyPersonalInformation profile = fromMenu("13800000000", "123456", "个人资料", MyPersonalInformation.class);
            PullableListView list = profile.findViewById(R.id.xlv_his_personal_center_list);
            TextView followCount = profile.findViewById(R.id.tv_my_personal_information_head_follow_num);
            TextView fansCount = profile.findViewById(R.id.tv_my_personal_information_head_fans_num);
            waitFor("follows", () -> list.getAdapter() != null && rows(list).getCount() == 4 && row(list, "赵敏") != null && "5".contentEquals(followCount.getText()));
            assertEquals("5", fansCount.getText().toString());
            assertEquals("测试用户", text(profile.getWindow().getDecorView(), R.id.tv_my_personal_information_head_name));
            assertEquals("互相关注", text(row(list, "小王"), R.id.tv_my_personal_information_list_item_mutual));
            assertEquals("已关注", text(row(list, "赵敏"), R.id.tv_my_personal_information_list_item_mutual));
            profile.onLoad();
            waitFor("second page", () -> rows(list).getCount() == 5);

            profile.findViewById(R.id.ll_my_personal_information_head_fans_num).performClick();
            waitFor("fans", () -> row(list, "吴桐") != null);
            assertEquals(4, rows(list).getCount());
            View wu = row(list, "吴桐");
            assertEquals("关注", text(wu, R.id.tv_my_personal_information_list_item_mutual));
            wu.findViewById(R.id.iv_my_personal_information_list_item_mutual).performClick();
            waitFor("followed back", () -> "互相关注".equals(text(row(list, "吴桐"), R.id.tv_my_personal_information_list_item_mutual)));
            assertEquals("6", followCount.getText().toString());
            assertTrue(me.follows.contains(8) && user(8).newfans.contains(1));

            row(list, "小王").findViewById(R.id.iv_my_personal_information_list_item_mutual).performClick();
            waitFor("unfollowed", () -> "关注".equals(text(row(list, "小王"), R.id.tv_my_personal_information_list_item_mutual)));
            assertEquals("5", followCount.getText().toString());
            assertFalse(me.follows.contains(2));
            assertEquals(0, server.store().fans(2));
        } finally {
            me.follows = follows;
            user(8).newfans.clear();
        }
    }
}
