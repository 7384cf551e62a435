package com.zenvivik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.zenvivik.android.activity.HisPersonalInformation;
import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.activity.MyMineMore;
import com.zenvivik.android.activity.MyPersonalInformation;
import com.zenvivik.android.activity.PushSetting;
import com.zenvivik.android.activitys.AboutKaoderActivity;
import com.zenvivik.android.activitys.CollectActivity;
import com.zenvivik.android.activitys.EditDatumActivity;
import com.zenvivik.android.activitys.FeedbackTemporarilyActivity;
import com.zenvivik.android.activitys.HisPersonalCenterActivity;
import com.zenvivik.android.activitys.ModifySignatureActivity;
import com.zenvivik.android.activitys.MyDigestActivity;
import com.zenvivik.android.activitys.MyForumActivity;
import com.zenvivik.android.activitys.MyPersonalCenterActivity;
import com.zenvivik.android.activitys.MyShareActivity;
import com.zenvivik.android.activitys.PostDetailActivity;
import com.zenvivik.android.activitys.SplashActivity;
import com.zenvivik.android.activitys.UpdateActivity;
import com.zenvivik.android.activitys.UserHomeSettingActivity;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.StoragePaths;
import com.zenvivik.android.dialog.UpdateDialog;
import com.zenvivik.android.dialog.UpdateDialog2;
import com.zenvivik.android.imagelib.PicSelectActivity;
import com.zenvivik.android.materialloadingprogressbar.CircleProgressBar;
import com.zenvivik.android.view.PullableListView;
import com.zenvivik.android.view.wheel.WheelView;
import com.zenvivik.server.MineState;
import com.zenvivik.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

    /** The mine tab of a home. */
    private static ViewPager mineTab(MyHome home) {
        home.findViewById(R.id.ll_my_foot).performClick();
        ViewPager pager = home.findViewById(R.id.vp_view_pager);
        waitFor("mine tab", () -> tabPage(pager, R.id.list) != null);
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
        MyHome home = logInToHome("13900000001", "abc12345", ServerTestBase::buyVip);
        ViewPager mine = mineTab(home);
        waitFor("the home's data", () -> ((LinearLayout) tabPage(mine, R.id.medal)).getChildCount() > 0);
        assertEquals("会员到期：" + user(2).vip_end, ((TextView) tabPage(mine, R.id.endtime)).getText().toString());
        // a follow and threads of his own earn him two medals; no poster, no third
        assertEquals("我的荣誉(2个)", ((TextView) tabPage(mine, R.id.text)).getText().toString());
        assertEquals(2, ((LinearLayout) tabPage(mine, R.id.medal)).getChildCount());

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
        // the home's tabs close with it, and the tab's receiver goes with them
        LocalActivityManager tabs = ReflectionHelpers.getField(home, "activityManager");
        tabs.dispatchDestroy(true);
        assertTrue(shadowOf(home.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.broadcastReceiver.getClass().getName().endsWith("MyMine$UpdateReceiver")));
    }

    @Test
    public void theProfileListsFollowsAndFansAndFollowsBackAndUnfollows() {
        Store.User me = user(1);
        List<Integer> follows = new ArrayList<>(me.follows);
        try {
            MyPersonalInformation profile = fromMenu("13800000000", "123456", "个人资料", MyPersonalInformation.class);
            // its loading dialog turns while it shows
            profile.showDefaultLoadingDialog();
            assertTrue(((CircleProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.loadingImageView)).getProgressDrawable().isRunning());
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

    /** The profile editor of a user, reached from the profile's edit button. */
    private static EditDatumActivity editor(String phone, String password) {
        MyPersonalInformation profile = fromMenu(phone, password, "个人资料", MyPersonalInformation.class);
        profile.findViewById(R.id.iv_my_personal_information_head_edit).performClick();
        return Robolectric.buildActivity(EditDatumActivity.class, waitForStarted(EditDatumActivity.class)).setup().get();
    }

    /** Opens a picker of the editor, turns its wheel to that item and confirms it. */
    private static void pick(EditDatumActivity edit, int row, int item) {
        Dialog before = ShadowDialog.getLatestDialog();
        edit.findViewById(row).performClick();
        waitFor("picker", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.province)).setCurrentItem(item);
        picker.findViewById(R.id.sel_area).performClick();
    }

    @Test
    public void theProfileEditorSendsEachChangeAndANewStartShowsThem() {
        EditDatumActivity edit = editor("13700000002", "pass6666");
        View page = edit.getWindow().getDecorView();
        Store.User teacher = user(3);

        edit.findViewById(R.id.ll_edit_datum_nickname).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        EditText nickname = name.findViewById(R.id.et_inform_dialog_content);
        nickname.setText(" ");
        name.findViewById(R.id.bt_inform_dialog_commit).performClick();
        waitFor("refused", () -> latestToastText().contains("昵称不能为空"));
        assertTrue(name.isShowing());
        nickname.setText("李明老师");
        name.findViewById(R.id.bt_inform_dialog_commit).performClick();
        waitFor("renamed", () -> !name.isShowing());
        assertEquals("李明老师", teacher.username);
        assertEquals("李明老师", text(page, R.id.tv_edit_datum_nickname));

        edit.findViewById(R.id.ll_edit_datum_gender).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_edit_datum_item1).performClick();
        waitFor("gender", () -> "男".equals(text(page, R.id.tv_edit_datum_gender)));
        assertEquals(1, teacher.gender);
        pick(edit, R.id.ll_edit_datum_address, 18);
        waitFor("province", () -> "广东省".equals(text(page, R.id.tv_edit_datum_address)));
        pick(edit, R.id.ll_edit_datum_industry, 2);
        waitFor("industry", () -> "金融".equals(text(page, R.id.tv_edit_datum_industry)));
        pick(edit, R.id.ll_edit_datum_age, 4);
        waitFor("stage", () -> "90后".equals(text(page, R.id.tv_edit_datum_age)));
        assertEquals(19, teacher.province_id);
        assertEquals("金融", teacher.industry);
        assertEquals("90后", teacher.stage);

        edit.findViewById(R.id.ll_edit_datum_introduce).performClick();
        ShadowActivity.IntentForResult open = shadowOf(edit).getNextStartedActivityForResult();
        ModifySignatureActivity signature = Robolectric.buildActivity(ModifySignatureActivity.class, open.intent).setup().get();
        ((EditText) signature.findViewById(R.id.et_modify_signature_content)).setText("每天进步一点");
        signature.findViewById(R.id.tv_messages_write_private).performClick();
        waitFor("signature saved", signature::isFinishing);
        shadowOf(edit).receiveResult(open.intent, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
        assertEquals("每天进步一点", text(page, R.id.tv_edit_datum_introduce));
        assertEquals("每天进步一点", teacher.signature);

        // a new start on a device that kept only the login: the profile comes from the server
        SharedPreferences prefs = app().getSharedPreferences("zenvivik", Context.MODE_PRIVATE);
        String token = prefs.getString("kaoder_auth", null);
        prefs.edit().clear().putString("kaoder_auth", token).commit();
        app().getSharedPreferences("isFirstStart", Context.MODE_PRIVATE).edit().putInt("isFirst2.3.5", 1).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        MyHome home = home(waitForStarted(MyHome.class));
        menu(mineTab(home), "个人资料");
        View profile = Robolectric.buildActivity(MyPersonalInformation.class, waitForStarted(MyPersonalInformation.class)).setup().get()
                .getWindow().getDecorView();
        assertEquals("李明老师", text(profile, R.id.tv_my_personal_information_head_name));
        assertEquals("男", text(profile, R.id.tv_my_personal_information_head_sex));
        assertEquals("广东省", text(profile, R.id.tv_my_personal_information_head_position));
        assertEquals("金融", text(profile, R.id.tv_my_personal_information_head_industry));
        assertEquals("90后", text(profile, R.id.tv_my_personal_information_head_age));
        waitFor("the profile's summary", () -> "每天进步一点".equals(text(profile, R.id.tv_my_personal_information_head_summary)));
    }

    /** A picture written into an output stream (a camera's output). */
    private static void picture(OutputStream out, int size, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream stream = out) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
        }
    }

    /** A picture the test writes where an app asked for it (a camera's or a crop's output). */
    private static void picture(File file, int size, int color) throws Exception {
        file.getParentFile().mkdirs();
        picture(new FileOutputStream(file), size, color);
    }

    /** Answers the editor's crop with the system's crop of the picture it names, written where it asks. */
    private static void crop(EditDatumActivity edit, File source) throws Exception {
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.fromFile(source), crop.intent.getData());
        Bitmap picture = BitmapFactory.decodeFile(source.getPath());
        Bitmap cropped = Bitmap.createScaledBitmap(picture, crop.intent.getIntExtra("outputX", 0), crop.intent.getIntExtra("outputY", 0), true);
        try (FileOutputStream out = new FileOutputStream(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    /** Waits for the server to keep a 250-pixel avatar of about that colour (a JPEG's) for the user. */
    private static void waitForAvatar(Store.User u, int colour) {
        waitFor("avatar", () -> {
            byte[] bytes = server.store().image(u.avatar);
            Bitmap avatar = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            int pixel = avatar == null || avatar.getWidth() != 250 ? 0 : avatar.getPixel(125, 125);
            return Math.abs(Color.red(pixel) - Color.red(colour)) + Math.abs(Color.green(pixel) - Color.green(colour))
                    + Math.abs(Color.blue(pixel) - Color.blue(colour)) < 12;
        });
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewAvatarComesFromTheGalleryOrTheCameraThroughTheCrop() throws Exception {
        EditDatumActivity edit = editor("13500000004", "zhao1234");
        Store.User zhao = user(4);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        edit.findViewById(R.id.ll_edit_datum_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_edit_datum_item1).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.intent.getAction());
        File chosen = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "beach.png");
        picture(chosen, 400, Color.RED);
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        crop(edit, chosen);
        waitForAvatar(zhao, Color.RED);

        edit.findViewById(R.id.ll_edit_datum_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_edit_datum_item2).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(edit.getContentResolver().openOutputStream(output), 300, Color.BLUE);
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Cursor scanned = edit.getContentResolver().query(output, null, null, null, null);
        assertTrue(scanned.moveToFirst());
        crop(edit, new File(scanned.getString(scanned.getColumnIndex(MediaStore.Images.Media.DATA))));
        scanned.close();
        waitForAvatar(zhao, Color.BLUE);
    }

    /** Clicks a list's row as a tap on it does. */
    private static void tap(ListView list, View row) {
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    /** Picks an entry of the title's filter pop-up (item1, item2, item3). */
    private static void filter(View title, int item) {
        title.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    @Test
    public void favouritesListAllOrFeaturedAndAreTakenBackAndOpenTheirPost() {
        Store.User me = user(1);
        List<Integer> favourites = new ArrayList<>(me.favourites);
        try {
            CollectActivity collect = fromMenu("13800000000", "123456", "我的收藏", CollectActivity.class);
            ListView list = collect.findViewById(R.id.lv_collect_list);
            waitFor("favourites", () -> list.getAdapter() != null && rows(list).getCount() == 6 && row(list, "周会怎么开") != null);
            assertEquals("本社精选", text(row(list, "周会怎么开"), R.id.tv_collect_status));
            assertEquals("推荐中", text(row(list, "话术一：破冰"), R.id.tv_collect_status));
            assertEquals("团队管理", text(row(list, "周会怎么开"), R.id.tv_collect_name));
            collect.onLoad();
            waitFor("second page", () -> rows(list).getCount() == 8);
            assertEquals("一月书单", ((Map<?, ?>) rows(list).getItem(7)).get("subject"));

            filter(collect.findViewById(R.id.tv_collect_title_right), R.id.tv_feed_list_title_item2);
            waitFor("featured", () -> rows(list).getCount() == 3 && row(list, "徒步三日记") != null);
            assertNull(row(list, "话术一：破冰"));

            row(list, "如何跟进老客户").findViewById(R.id.tv_collect_cancel).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.right).performClick();
            waitFor("taken back", () -> !me.favourites.contains(2) && rows(list).getCount() == 2);
            assertNull(row(list, "如何跟进老客户"));

            tap(list, row(list, "徒步三日记"));
            Intent post = waitForStarted(PostDetailActivity.class);
            assertEquals(4, post.getIntExtra("fid", 0));
            assertEquals(13, post.getIntExtra("tid", 0));
        } finally {
            me.favourites = favourites;
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void myForwardsPageAndOpenTheirPost() {
        MyShareActivity share = fromMenu("13800000000", "123456", "我的转发", MyShareActivity.class);
        ListView list = share.findViewById(R.id.list_view);
        waitFor("forwards", () -> list.getAdapter() != null && rows(list).getCount() == 10 && row(list, "销售开场白的五个技巧") != null);
        assertTrue(text(row(list, "话术一：破冰"), R.id.dateline).startsWith("首次转发  "));
        // the next page comes as the list is scrolled to its end
        waitFor("second page", () -> {
            list.scrollListBy(list.getHeight());
            return rows(list).getCount() == 11 && row(list, "职场压力自测") != null;
        });
        tap(list, row(list, "职场压力自测"));
        Intent post = waitForStarted(PostDetailActivity.class);
        assertEquals(8, post.getIntExtra("fid", 0));
        assertEquals(16, post.getIntExtra("tid", 0));
    }

    @Test
    public void myRecommendedPostsPageFilterByFeaturedAndByForumAndShowTheEmptyList() {
        logInToHome();
        // nothing in the app calls ActivityNavigator.openMyDigest: started with the extras it would give
        MyDigestActivity digest = Robolectric.buildActivity(MyDigestActivity.class, new Intent(app(), MyDigestActivity.class)
                .putExtra("forumName", "").putExtra("fid", 0).putExtra("isGood", 0)).setup().get();
        ListView list = digest.findViewById(R.id.xlv_my_thread_list);
        waitFor("recommended", () -> list.getAdapter() != null && rows(list).getCount() == 2);
        digest.onLoad();
        waitFor("second page", () -> rows(list).getCount() == 3);
        for (String subject : new String[] {"如何跟进老客户", "话术二：异议处理", "新人带教计划"}) {
            assertNotNull(subject, row(list, subject));
        }
        TextView title = digest.findViewById(R.id.tv_my_thread_title_right);
        filter(title, R.id.tv_feed_list_title_item3);
        waitFor("featured", () -> rows(list).getCount() == 1 && row(list, "如何跟进老客户") != null);
        filter(title, R.id.tv_feed_list_title_item1);
        waitFor("all", () -> rows(list).getCount() == 2);

        digest.findViewById(R.id.rl_mythread_unlogin_foot_view).performClick();
        ShadowActivity.IntentForResult open = shadowOf(digest).getNextStartedActivityForResult();
        assertEquals("digest", open.intent.getStringExtra("type"));
        MyForumActivity forums = Robolectric.buildActivity(MyForumActivity.class, open.intent).setup().get();
        ListView forumList = forums.findViewById(R.id.xlv_my_forum_list);
        waitFor("forums", () -> forumList.getAdapter() != null && rows(forumList).getCount() == 2 && row(forumList, "团队管理") != null);
        assertNotNull(row(forumList, "销售精英社"));
        tap(forumList, row(forumList, "团队管理"));
        assertTrue(forums.isFinishing());
        shadowOf(digest).receiveResult(open.intent, shadowOf(forums).getResultCode(), shadowOf(forums).getResultIntent());
        waitFor("one forum's", () -> rows(list).getCount() == 1 && row(list, "新人带教计划") != null);
        assertEquals("团队管理", text(digest.getWindow().getDecorView(), R.id.tv_my_thread_foot_forum));

        // none of them featured: the server's errno 102, the empty list
        filter(title, R.id.tv_feed_list_title_item3);
        waitFor("empty", () -> digest.findViewById(R.id.empty_view).isShown());
        assertEquals("你的推荐还没有被选入精选", text(digest.getWindow().getDecorView(), R.id.title));
    }

    /** Waits for the app to open the package installer and returns what it hands it. */
    private static Intent waitForInstaller() {
        Intent[] started = new Intent[1];
        waitFor("installer", () -> {
            for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null && started[0] == null;
                    i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
                started[0] = Intent.ACTION_VIEW.equals(i.getAction()) ? i : null;
            }
            return started[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        return started[0];
    }

    /** What the server serves at the app's download address. */
    private static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void settingsCheckForUpdatesDownloadTheNewVersionClearTheCacheAndShowAbout() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UserHomeSettingActivity settings = fromMenu("13800000000", "123456", "设置", UserHomeSettingActivity.class);
        View page = settings.getWindow().getDecorView();

        settings.findViewById(R.id.ll_setting_checknew).performClick();
        waitFor("up to date", () -> latestToastText().contains("当前已是最新版本"));
        Store.Version version = server.store().version;
        String current = version.vname;
        version.vname = "2.4.0";
        try {
            settings.findViewById(R.id.ll_setting_checknew).performClick();
            waitFor("update offer", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog2);
            Dialog offer = ShadowDialog.getLatestDialog();
            assertEquals("最新版本：2.4.0", text(offer.getWindow().getDecorView(), R.id.vname));
            offer.findViewById(R.id.bt_update_download).performClick();
            Dialog download = ShadowDialog.getLatestDialog();
            assertTrue(download instanceof UpdateDialog && download.isShowing());
            Intent install = waitForInstaller();
            assertFalse(download.isShowing());
            File apk = new File(install.getData().getPath());
            assertEquals(new File(StoragePaths.getDownloadDir(settings), "app-2.3.5").getPath(), apk.getPath());
            assertArrayEquals(served("http://127.0.0.1:" + server.port() + version.downurl), Files.readAllBytes(apk.toPath()));
        } finally {
            version.vname = current;
        }

        // the screens' data reach the cache on worker threads; a screen opened after that counts them
        waitFor("the app's cache", () -> new File(app().getCacheDir(), "data_cache").list() != null
                && new File(app().getCacheDir(), "data_cache").list().length > 0);
        View before = Robolectric.buildActivity(UserHomeSettingActivity.class).setup().get().getWindow().getDecorView();
        waitFor("the cache's size", () -> text(before, R.id.tv_setting_cache_size) != null && text(before, R.id.tv_setting_cache_size).startsWith("当前共有缓存"));
        assertNotEquals("当前共有缓存0B", text(before, R.id.tv_setting_cache_size));
        TextView size = page.findViewById(R.id.tv_setting_cache_size);
        settings.findViewById(R.id.ll_setting_clearcache).performClick();
        waitFor("cleared", () -> "当前共有缓存0kb".contentEquals(size.getText()));
        assertTrue(latestToastText().contains("清理成功"));
        View again = Robolectric.buildActivity(UserHomeSettingActivity.class).setup().get().getWindow().getDecorView();
        waitFor("size again", () -> text(again, R.id.tv_setting_cache_size).startsWith("当前共有缓存0"));
        assertEquals("当前共有缓存0B", text(again, R.id.tv_setting_cache_size));

        settings.findViewById(R.id.ll_setting_aboutkaoder).performClick();
        Activity about = Robolectric.buildActivity(AboutKaoderActivity.class, waitForStarted(AboutKaoderActivity.class)).setup().get();
        assertEquals("版本 2.3.5", text(about.getWindow().getDecorView(), R.id.tv_about_version));
    }

    /** The drawable an image view was last given. */
    private static int shownResource(PushSetting push, int id) {
        return shadowOf(((ImageView) push.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The server's push rule of user 1 for fid (0: site-wide), once it says all on or off. */
    private static MineState.Push rule(int fid, boolean all) {
        MineState.Push[] rule = new MineState.Push[1];
        waitFor("push rule", () -> {
            rule[0] = server.store().mine.pushes.stream().filter(p -> p.uid == 1 && p.fid == fid).findFirst().orElse(null);
            return rule[0] != null && rule[0].all == all;
        });
        return rule[0];
    }

    @Test
    public void pushSettingsSendTheRulesKeepThemAndSubscribeTheForumsTopic() {
        UserHomeSettingActivity settings = fromMenu("13800000000", "123456", "设置", UserHomeSettingActivity.class);
        settings.findViewById(R.id.ll_setting_push).performClick();
        Intent site = waitForStarted(PushSetting.class);
        ActivityController<PushSetting> push = Robolectric.buildActivity(PushSetting.class, site).setup();
        push.get().findViewById(R.id.rl_push_setting_relative2).performClick();
        push.pause().stop().destroy();
        MineState.Push global = rule(0, true);
        waitFor("system off", () -> !global.classic);
        assertTrue(global.notice);
        SharedPreferences prefs = app().getSharedPreferences("push_setting10", Context.MODE_PRIVATE);
        assertEquals(0, prefs.getInt("push_setting_system10", 1));

        PushSetting again = Robolectric.buildActivity(PushSetting.class, site).setup().get();
        assertEquals(R.drawable.push_setting_xuanzeniu_hui, shownResource(again, R.id.iv_push_setting_down_img2));
        again.findViewById(R.id.rl_push_setting_relative4).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_right).performClick();
        waitFor("all forums closed", () -> prefs.getBoolean("iscloseallforumpush", false) && latestToastText().contains("已全部关闭"));

        // a forum's own screen, with the extras its menu gives a member
        Intent forum = new Intent(app(), PushSetting.class).putExtra("isFromForum", true).putExtra("isForumManage", false).putExtra("fid", 1);
        push = Robolectric.buildActivity(PushSetting.class, forum).setup();
        assertFalse(push.get().findViewById(R.id.ll_push_setting_down).isShown());
        push.get().findViewById(R.id.rl_push_setting_relative1).performClick();
        assertEquals(R.drawable.push_setting_xuanzeniu_lan, shownResource(push.get(), R.id.iv_push_setting_down_img1));
        push.pause().stop().destroy();
        MineState.Push sales = rule(1, true);
        assertTrue(sales.classic && sales.notice);
        waitFor("site-wide on again", () -> global.all && global.classic);
        // the save's thread subscribes, then keeps the forum in the prefs
        waitFor("topic", () -> MiPushClient.getAllTopic(app()).contains("forumclassic1") && prefs.getString("1forumpush", "").equals("[1]"));

        push = Robolectric.buildActivity(PushSetting.class, forum).setup();
        assertTrue(push.get().findViewById(R.id.ll_push_setting_down).isShown());
        push.get().findViewById(R.id.rl_push_setting_relative1).performClick();
        push.pause().stop().destroy();
        rule(1, false);
        waitFor("no topic", () -> !MiPushClient.getAllTopic(app()).contains("forumclassic1") && prefs.getString("1forumpush", "").equals("[]"));
    }

    @Test
    public void feedbackSendsItsTextAndUpToThreePicturesFromTheDevice() throws Exception {
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < colours.length; i++) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/p" + i + ".jpg");
            picture(file, 120, colours[i]);
            gallery.add(file);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        UserHomeSettingActivity settings = fromMenu("13800000000", "123456", "设置", UserHomeSettingActivity.class);
        settings.findViewById(R.id.ll_setting_feedback).performClick();
        FeedbackTemporarilyActivity feedback = Robolectric.buildActivity(FeedbackTemporarilyActivity.class,
                waitForStarted(FeedbackTemporarilyActivity.class)).setup().get();

        // nothing written: the hint stays and nothing is sent
        feedback.findViewById(R.id.bt_feedback_submit).performClick();
        assertTrue(feedback.findViewById(R.id.messages_write_private_foggy).isShown());
        assertFalse(feedback.findViewById(R.id.iv_feedback_submit_loading).isShown());

        ((EditText) feedback.findViewById(R.id.tv_feedback_content)).setText("转发后名片不显示");
        feedback.findViewById(R.id.rl_feedback_temporarily_icon).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
        PicSelectActivity picker = Robolectric.buildActivity(PicSelectActivity.class, pick.intent).setup().get();
        GridView grid = picker.findViewById(R.id.gv_pic_select);
        waitFor("the device's pictures", () -> grid.getChildCount() == 5);
        for (int i = 1; i <= 4; i++) {
            ((CheckBox) grid.getChildAt(i).findViewById(R.id.child_checkbox)).setChecked(true);
        }
        assertEquals("最多只能选3张图片", ShadowToast.getTextOfLatestToast());
        assertEquals("完成(3/3)", text(picker.getWindow().getDecorView(), R.id.tv_pic_select_done));
        picker.findViewById(R.id.tv_pic_select_done).performClick();
        shadowOf(feedback).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(4, ((LinearLayout) feedback.findViewById(R.id.ll_feedback_pic)).getChildCount());
        assertFalse(feedback.findViewById(R.id.rl_feedback_temporarily_icon).isShown());

        feedback.findViewById(R.id.bt_feedback_submit).performClick();
        waitFor("sent", feedback::isFinishing);
        assertTrue(latestToastText().contains("举报成功"));
        MineState.Feedback sent = server.store().mine.feedbacks.get(server.store().mine.feedbacks.size() - 1);
        assertEquals(1, sent.uid);
        assertEquals("转发后名片不显示", sent.content);
        assertEquals(3, sent.pics.size());
        for (String pic : sent.pics) {
            byte[] bytes = served(pic);
            assertNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        }
    }

    @Test
    public void theOldUpdateScreenInstallsTheDownloadOnlyWhenItIsThisAppSignedAlike() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = new ApiClient(app()).checkVersion("2.3.5").getString("downurl");
        File apk = new File(StoragePaths.getDownloadDir(app()), "app-2.3.5");
        // the system's reading of the archive and of the installed app: this app's package, one signing key
        PackageManager pm = app().getPackageManager();
        Signature key = new Signature("3082010a0282010100c0ffee");
        shadowOf(pm).getInternalMutablePackageInfo(app().getPackageName()).signatures = new Signature[] {key};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app().getPackageName();
        archive.signatures = new Signature[] {key};
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

        // nothing in the app starts it: started with the extra it reads
        Intent start = new Intent(app(), UpdateActivity.class).putExtra("newVersionUrl", url);
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, start).setup().get();
        assertEquals(Uri.fromFile(apk), waitForInstaller().getData());
        assertArrayEquals(served(url), Files.readAllBytes(apk.toPath()));
        assertTrue(update.isFinishing());

        archive.signatures = new Signature[] {new Signature("3082010a0282010100badbad")};
        UpdateActivity forged = Robolectric.buildActivity(UpdateActivity.class, start).setup().get();
        waitFor("refused", forged::isFinishing);
        assertTrue(latestToastText().contains("下载失败!"));
        assertFalse(apk.exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anotherUsersOldProfileScreensShowTheirProfileForwardsAndForums() {
        Store.User me = user(1);
        List<Integer> follows = new ArrayList<>(me.follows);
        try {
            logInToHome();
            // nothing in the app starts it: started with the extras it reads
            HisPersonalCenterActivity center = Robolectric.buildActivity(HisPersonalCenterActivity.class,
                    new Intent(app(), HisPersonalCenterActivity.class).putExtra("uid", "2").putExtra("fid", 0)).setup().get();
            ListView list = center.findViewById(R.id.xlv_his_personal_center_list);
            waitFor("forwards", () -> list.getAdapter() != null && rows(list).getCount() == 4 && row(list, "销售目标拆解") != null);
            View head = list.getChildAt(0);
            assertEquals("小王", text(head, R.id.tv_center_head_username));
            assertEquals("互相关注", text(head, R.id.bt_center_head_relation));
            // the list's footer: more to load after the first page, none after the second
            assertEquals(View.VISIBLE, list.findViewById(R.id.loading).getVisibility());
            center.onLoad();
            waitFor("second page", () -> rows(list).getCount() == 5);
            assertEquals(View.GONE, list.findViewById(R.id.loading).getVisibility());

            center.findViewById(R.id.rl_his_personal_center_foot_view).performClick();
            ShadowActivity.IntentForResult choose = shadowOf(center).getNextStartedActivityForResult();
            MyForumActivity forums = Robolectric.buildActivity(MyForumActivity.class, choose.intent).setup().get();
            ListView forumList = forums.findViewById(R.id.xlv_my_forum_list);
            waitFor("their forums", () -> forumList.getAdapter() != null && rows(forumList).getCount() == 5 && row(forumList, "职场心理") != null);
            tap(forumList, row(forumList, "销售精英社"));
            shadowOf(center).receiveResult(choose.intent, shadowOf(forums).getResultCode(), shadowOf(forums).getResultIntent());
            waitFor("one forum's forwards", () -> rows(list).getCount() == 2 && row(list, "销售开场白的五个技巧") != null);
            assertEquals("销售精英社", text(center.getWindow().getDecorView(), R.id.tv_his_personal_center_footview_text));

            head.findViewById(R.id.iv_center_head_avatar).performClick();
            HisPersonalInformation info = Robolectric.buildActivity(HisPersonalInformation.class,
                    waitForStarted(HisPersonalInformation.class)).setup().get();
            View page = info.getWindow().getDecorView();
            waitFor("profile", () -> "小王".equals(text(page, R.id.tv_his_personal_information_name)));
            assertEquals("女", text(page, R.id.tv_his_personal_information_sex));
            assertEquals("上海市", text(page, R.id.tv_his_personal_information_province));
            assertEquals("教育", text(page, R.id.tv_his_personal_information_industry));
            assertEquals("销售精英社", text(page, R.id.tv_his_personal_information_forum));
            assertEquals("互相关注", text(page, R.id.tv_his_personal_information_relation));
            info.findViewById(R.id.tv_his_personal_information_relation).performClick();
            waitFor("unfollowed", () -> "关注".equals(text(page, R.id.tv_his_personal_information_relation)));
            assertFalse(me.follows.contains(2));
        } finally {
            me.follows = follows;
        }
    }

    @Test
    public void myOldProfileScreenShowsMyCounts() {
        logInToHome();
        // nothing in the app starts it
        View page = Robolectric.buildActivity(MyPersonalCenterActivity.class).setup().get().getWindow().getDecorView();
        waitFor("profile", () -> page.findViewById(R.id.tv_center_head_forums_num) != null
                && "7".equals(text(page, R.id.tv_center_head_forums_num)));
        assertEquals("测试用户", text(page, R.id.tv_center_head_username));
        assertEquals("地域:北京市", text(page, R.id.tv_center_head_provice));
        assertEquals("3", text(page, R.id.tv_center_head_threads_num));
        assertEquals("5", text(page, R.id.tv_center_head_follows_num));
        assertEquals("5", text(page, R.id.tv_center_head_fans_num));
    }
}
