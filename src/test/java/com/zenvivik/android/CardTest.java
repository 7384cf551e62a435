package com.zenvivik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.zenvivik.android.activity.BusinessCardSetting;
import com.zenvivik.android.activity.BusinessCardWebView;
import com.zenvivik.android.activity.DataStatistics;
import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.activity.MyMineMore;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.server.ApiServer;
import com.zenvivik.server.CardApi;
import com.zenvivik.server.CardState;
import com.zenvivik.server.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The business-card jobs inside BusinessCardSetting. Each test logs in on the login screen and opens it from the
 * home header's card area (MyHome: ActivityNavigator.openBusinessCardSetting, extra hascard).
 */
@RunWith(RobolectricTestRunner.class)
public class CardTest extends ServerTestBase {

    /**
     * The animation library keeps the animations it runs in statics, which outlive a test, while each test's main
     * looper starts empty: one left running would keep every later screen from sliding in or out.
     */
    @Before
    public void clearAnimations() {
        ValueAnimator.clearAllAnimations();
    }

    private static Store.User user(String phone) {
        return server.store().byPhone(phone);
    }

    private static CardState cards() {
        return server.store().cards;
    }

    /** A click on the home header's card area: hascard 0 without any info set, else 1. */
    private static BusinessCardSetting openCards(MyHome home, int hascard) {
        waitFor("the home header", () -> home.findViewById(R.id.click_businesscardsetting) != null
                && home.findViewById(R.id.click_businesscardsetting).hasOnClickListeners());
        home.findViewById(R.id.click_businesscardsetting).performClick();
        Intent intent = waitForStarted(BusinessCardSetting.class);
        assertEquals(hascard, intent.getIntExtra("hascard", -1));
        return Robolectric.buildActivity(BusinessCardSetting.class, intent).setup().get();
    }

    /** The row the list shows at position (the footer after the rows); one out of sight as its adapter makes it. */
    private static View row(ListView list, int position) {
        waitFor("the list laid out", () -> !list.isLayoutRequested());
        View shown = list.getChildAt(position - list.getFirstVisiblePosition());
        return shown != null ? shown : list.getAdapter().getView(position, null, list);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void withoutACardTheInfoEditorMakesTheFirstCard() {
        MyHome home = logInToHome("13700000002", "pass6666");
        BusinessCardSetting setting = openCards(home, 0);
        View editor = setting.infoFragment.getView();
        ((EditText) editor.findViewById(R.id.et_bc_info_description)).setText("十五年教龄的数学老师");
        editor.findViewById(R.id.rl_bc_info_commit).performClick();
        // No QR picture: the app asks first; "直接提交" sends.
        dialog().findViewById(R.id.left).performClick();
        Intent next = waitForStarted(BusinessCardSetting.class);
        assertEquals(1, next.getIntExtra("hascard", 0));

        Store.User user = user("13700000002");
        assertEquals("十五年教龄的数学老师", cards().infos(user.uid).get(0).description);
        Map<String, Object> header = CardApi.cardFields(server.store(), user);
        assertEquals(1, header.get("cardcount"));
        assertEquals(0, header.get("cardstatus"));
        assertEquals(1L, header.get("inforeviewnum"));

        BusinessCardSetting mine = Robolectric.buildActivity(BusinessCardSetting.class, next).setup().get();
        ListView list = mine.myCardFragment.getView().findViewById(R.id.lv_list);
        waitFor("the new card, not usable while under review", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1
                && shows(row(list, 0), "暂不可用"));
    }

    @Test
    public void myCardsSetTheDefaultAndBuyASlotWithDiamonds() {
        MyHome home = logInToHome();
        Store.User user = user("13800000000");
        BusinessCardSetting setting = openCards(home, 1);
        ListView list = setting.myCardFragment.getView().findViewById(R.id.lv_list);
        int slots = cards().owner(user.uid).cardslots;
        double diamond = user.diamond;
        waitFor("my cards and the free slots", () -> list.getAdapter() != null && list.getAdapter().getCount() == slots + 1);
        int other = -1;
        for (int i = 0; i < setting.cardList.size(); i++) {
            if (setting.cardList.get(i).containsKey("cardid") && row(list, i).findViewById(R.id.iv_default).getVisibility() != View.VISIBLE) {
                other = i;
            }
        }
        String cardid = setting.cardList.get(other).get("cardid").toString();
        row(list, other).findViewById(R.id.longclick).performLongClick();
        dialog().findViewById(R.id.right).performClick();
        waitFor("the new default on the server", () -> cards().card(user.uid, cardid).isdefault == 1);
        assertEquals(1, cards().cards(user.uid).stream().filter(c -> c.isdefault == 1).count());

        row(list, list.getAdapter().getCount() - 1).findViewById(R.id.text).performClick();
        Dialog pay = dialog();
        assertTrue(shows(pay.findViewById(R.id.top).getRootView(), "购买1张微名片"));
        pay.findViewById(R.id.right).performClick();
        waitFor("bought", () -> dialog() != pay && shows(dialog().findViewById(R.id.top).getRootView(), "购买成功"));
        assertEquals(slots + 1, cards().owner(user.uid).cardslots);
        assertEquals(diamond - cards().cardcost.cost_diamond, user.diamond, 0.001);
    }

    @Test
    public void withNoCardMarkedDefaultTheFirstOpenMakesOne() {
        MyHome home = logInToHome();
        Store.User user = user("13800000000");
        synchronized (server.store()) {
            cards().cards(user.uid).forEach(c -> c.isdefault = 0);
        }
        int count = cards().cards(user.uid).size();
        // No card list cached yet: the screen takes the server's list.
        BusinessCardSetting setting = openCards(home, 1);
        ListView list = setting.myCardFragment.getView().findViewById(R.id.lv_list);
        waitFor("my cards", () -> list.getAdapter() != null && list.getAdapter().getCount() > count && setting.cardList.get(0).containsKey("cardid"));
        waitFor("one card made default on the server", () -> cards().cards(user.uid).stream().filter(c -> c.isdefault == 1).count() == 1);
        String cardid = String.valueOf(cards().cards(user.uid).stream().filter(c -> c.isdefault == 1).findFirst().get().cardid);
        for (int i = 0; i < count; i++) {
            boolean isDefault = cardid.equals(String.valueOf(setting.cardList.get(i).get("cardid")));
            assertEquals(isDefault, row(list, i).findViewById(R.id.iv_default).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void theDataListShowsTheInfoSetsAndBuysOneWithDiamonds() {
        MyHome home = logInToHome();
        Store.User user = user("13800000000");
        int slots = cards().owner(user.uid).infoslots;
        double diamond = user.diamond;
        BusinessCardSetting setting = openCards(home, 1);
        setting.myCardFragment.getView().findViewById(R.id.tv_title_change).performClick();
        ListView list = screen(() -> setting.dataListFragment).findViewById(R.id.lv_list);
        waitFor("the info sets and the free slots", () -> list.getAdapter().getCount() == slots + 1);
        for (int i = 0; i < cards().infos(user.uid).size(); i++) {
            assertTrue(shows(row(list, i), cards().infos(user.uid).get(i).description));
        }

        row(list, list.getAdapter().getCount() - 1).findViewById(R.id.text).performClick();
        Dialog pay = dialog();
        assertTrue(shows(pay.findViewById(R.id.top).getRootView(), "购买1套微名片资料"));
        pay.findViewById(R.id.right).performClick();
        waitFor("bought", () -> dialog() != pay && shows(dialog().findViewById(R.id.top).getRootView(), "购买成功"));
        assertEquals(slots + 1, cards().owner(user.uid).infoslots);
        assertEquals(diamond - cards().infocost.cost_diamond, user.diamond, 0.001);
        // The new set is filled in next, after its layout is picked.
        dialog().findViewById(R.id.right).performClick();
        ListView layouts = screen(() -> setting.templateFragment).findViewById(R.id.lv_list);
        waitFor("the layouts", () -> layouts.getCount() == cards().layouts.size());
    }

    @Test
    public void aNewInfoSetKeepsTheLayoutPicked() {
        MyHome home = logInToHome("13900000001", "abc12345", ServerTestBase::buyVip);
        Store.User user = user("13900000001");
        BusinessCardSetting setting = openCards(home, 1);
        setting.myCardFragment.getView().findViewById(R.id.tv_title_change).performClick();
        ListView list = screen(() -> setting.dataListFragment).findViewById(R.id.lv_list);
        waitFor("the info sets and the VIP state", () -> list.getAdapter().getCount() > 1 && ((TextView) row(list, list.getAdapter().getCount() - 1)
                .findViewById(R.id.diamond)).getText().length() > 0 && "1".equals(setting.myCardInfo.getVipstatus()));
        // A VIP adds sets up to the allowance without paying.
        row(list, list.getAdapter().getCount() - 1).findViewById(R.id.text).performClick();
        ListView layouts = screen(() -> setting.templateFragment).findViewById(R.id.lv_list);
        waitFor("the layouts", () -> layouts.getCount() == cards().layouts.size());
        row(layouts, 1).findViewById(R.id.iv_img).performClick();
        View editor = screen(() -> setting.infoFragment);
        ((EditText) editor.findViewById(R.id.et_bc_info_description)).setText("课后答疑，欢迎联系");
        ((EditText) editor.findViewById(R.id.et_bc_info_wechat)).setText("wang_teacher");
        editor.findViewById(R.id.rl_bc_info_commit).performClick();
        dialog().findViewById(R.id.left).performClick();
        Intent success = waitForStarted(com.zenvivik.android.activity.Success.class);
        assertEquals("微名片信息已提交审核", success.getBundleExtra("bundle").getString("text1"));
        CardState.Info added = cards().infos(user.uid).get(cards().infos(user.uid).size() - 1);
        assertEquals("wang_teacher", added.wechat);
        assertEquals(cards().layouts.get(1).rid, added.rid);
        assertEquals(0, added.status);
    }

    @Test
    public void editingARefusedInfoSetChecksTheFieldsAndSendsItToReview() throws Exception {
        MyHome home = logInToHome();
        Store.User user = user("13800000000");
        CardState.Info refused = cards().info(user.uid, "3");
        String seededQrcode = refused.qrcode;
        BusinessCardSetting setting = openCards(home, 1);
        setting.myCardFragment.getView().findViewById(R.id.tv_title_change).performClick();
        ListView list = screen(() -> setting.dataListFragment).findViewById(R.id.lv_list);
        int position = cards().infos(user.uid).indexOf(refused);
        waitFor("the info sets", () -> list.getAdapter().getCount() > position + 1);
        row(list, position).findViewById(R.id.shadow).performClick();
        View editor = screen(() -> setting.infoFragment);
        EditText description = editor.findViewById(R.id.et_bc_info_description);
        waitFor("the set", () -> description.getText().toString().equals(refused.description));
        assertEquals(refused.refusereason, ((TextView) editor.findViewById(R.id.tv_refuse_reason)).getText().toString());

        editor.findViewById(R.id.rl_bc_info_commit).performClick();
        assertTrue(latestToastText().contains("请修改后再提交"));
        EditText phone = editor.findViewById(R.id.et_bc_info_telephone);
        phone.setText("12345");
        editor.findViewById(R.id.rl_bc_info_commit).performClick();
        assertTrue(latestToastText().contains("电话号输入错误"));

        phone.setText("13800000000");
        description.setText("十年产品经验，欢迎交流");
        shadowOf(setting.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        editor.findViewById(R.id.iv_bc_info_qr_code).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(setting).receiveResult(pick.intent, Activity.RESULT_OK, picture("qr.png", Color.BLUE));
        waitFor("the crop frame", () -> setting.findViewById(R.id.crop_view).getWidth() > 0);
        setting.findViewById(R.id.tv_crop_view_yes).performClick();
        editor.findViewById(R.id.rl_bc_info_commit).performClick();
        Intent success = waitForStarted(com.zenvivik.android.activity.Success.class);
        assertEquals("微名片信息已提交审核", success.getBundleExtra("bundle").getString("text1"));
        assertEquals("十年产品经验，欢迎交流", refused.description);
        assertEquals(0, refused.status);
        assertNotEquals(seededQrcode, refused.qrcode);
        // The picture the app cropped, as the JPEG it sent.
        assertEquals((byte) 0xFF, server.store().image(refused.qrcode)[0]);
        assertEquals(0, CardApi.cardFields(server.store(), user).get("cardstatus"));
        waitFor("the list shows the change", () -> shows(row(list, position), "十年产品经验，欢迎交流"));
    }

    @Test
    public void aCardTakesAnotherInfoSet() {
        MyHome home = logInToHome();
        Store.User user = user("13800000000");
        CardState.Card card = cards().card(user.uid, "2");
        CardState.Info other = cards().infos(user.uid).stream().filter(i -> i.usable() && i.infoid != card.infoid).findFirst().get();
        BusinessCardSetting setting = openCards(home, 1);
        ListView cardList = setting.myCardFragment.getView().findViewById(R.id.lv_list);
        waitFor("my cards", () -> cardList.getAdapter() != null && setting.cardList.size() > 1 && setting.cardList.get(1).containsKey("cardid"));
        int position = 0;
        while (!setting.cardList.get(position).get("cardid").toString().equals("2")) {
            position++;
        }
        row(cardList, position).findViewById(R.id.tv_info).performClick();
        ListView list = screen(() -> setting.selectDataFragment).findViewById(R.id.lv_list);
        long usable = cards().infos(user.uid).stream().filter(CardState.Info::usable).count();
        waitFor("the sets a card may show", () -> list.getAdapter() != null && list.getAdapter().getCount() == usable);
        int pick = 0;
        while (!shows(row(list, pick), other.description)) {
            pick++;
        }
        row(list, pick).findViewById(R.id.ll_root).performClick();
        setting.selectDataFragment.getView().findViewById(R.id.rl_click).performClick();
        waitFor("the card's new set on the server", () -> card.infoid == other.infoid);
        int row = position;
        waitFor("the card shows it", () -> setting.cardList.get(row).get("infoid").toString().equals(String.valueOf(other.infoid))
                && shows(row(cardList, row), other.showname));
    }

    /** Where the modules list shows a background the server lists outside "我的" (it lists them as the screen does). */
    private static int moduleRow(Predicate<JSONObject> which) throws Exception {
        JSONArray list = new ApiClient(app()).getCardTemplates().getJSONObject("data").getJSONArray("cardlist");
        for (int i = 0; i < list.length(); i++) {
            if (!list.getJSONObject(i).getString("catename").equals("我的") && which.test(list.getJSONObject(i))) {
                return i;
            }
        }
        throw new AssertionError("no such background");
    }

    private static double cost(JSONObject template, String key) {
        return template.optJSONObject("costlist").optDouble(key);
    }

    /** The modules screen once its lists show the server's categories and backgrounds. */
    private static ListView modules(BusinessCardSetting setting) throws Exception {
        View screen = screen(() -> setting.optionalFragment);
        JSONObject data = new ApiClient(app()).getCardTemplates().getJSONObject("data");
        ListView categories = screen.findViewById(R.id.lv_left_list);
        ListView backgrounds = screen.findViewById(R.id.lv_right_list);
        waitFor("the backgrounds", () -> backgrounds.getAdapter() != null && backgrounds.getCount() == data.optJSONArray("cardlist").length());
        for (int i = 0; i < data.getJSONArray("category").length(); i++) {
            assertTrue(shows(row(categories, i), data.getJSONArray("category").getJSONObject(i).getString("catename")));
        }
        return backgrounds;
    }

    /** A placeholder row of my cards, then the data to show, then the modules. */
    private static ListView newCardModules(BusinessCardSetting setting, String description) throws Exception {
        ListView cardList = setting.myCardFragment.getView().findViewById(R.id.lv_list);
        waitFor("a free slot", () -> cardList.getAdapter() != null && setting.cardList.stream().anyMatch(c -> c.containsKey("unused")));
        int free = 0;
        while (!setting.cardList.get(free).containsKey("unused")) {
            free++;
        }
        row(cardList, free).findViewById(R.id.longclick).performClick();
        ListView infos = screen(() -> setting.selectDataFragment).findViewById(R.id.lv_list);
        waitFor("the sets", () -> infos.getAdapter() != null && infos.getCount() > 0);
        int pick = 0;
        while (!shows(row(infos, pick), description)) {
            pick++;
        }
        row(infos, pick).findViewById(R.id.ll_root).performClick();
        setting.selectDataFragment.getView().findViewById(R.id.rl_click).performClick();
        return modules(setting);
    }

    @Test
    public void aFreeBackgroundSavesTheNewCardAtOnce() throws Exception {
        MyHome home = logInToHome();
        Store.User user = user("13800000000");
        CardState.Info info = cards().info(user.uid, "2");
        int before = cards().cards(user.uid).size();
        BusinessCardSetting setting = openCards(home, 1);
        ListView backgrounds = newCardModules(setting, info.description);
        int free = moduleRow(t -> cost(t, "cost_kcoin") == 0 && cost(t, "cost_diamond") == 0);
        String tempid = new ApiClient(app()).getCardTemplates().getJSONObject("data").getJSONArray("cardlist").getJSONObject(free).getString("tempid");
        row(backgrounds, free).findViewById(R.id.iv_thumbnail).performClick();
        View preview = screen(() -> setting.previewFragment);
        assertEquals(info.showname, ((TextView) preview.findViewById(R.id.tv_preview_main_name)).getText().toString());
        preview.findViewById(R.id.rl_preview_yes).performClick();
        // Started last, the success page comes first out of the record of started screens.
        assertEquals("添加微名片成功", waitForStarted(com.zenvivik.android.activity.Success.class).getBundleExtra("bundle").getString("text1"));
        Intent cards = waitForStarted(BusinessCardSetting.class);
        assertEquals(before + 1, cards().cards(user.uid).size());
        CardState.Card added = cards().cards(user.uid).get(before);
        assertEquals(tempid, String.valueOf(added.tempid));
        assertEquals(info.infoid, added.infoid);
        // The picture of the card the preview drew, not an empty one: the JPEG the app sent.
        assertEquals((byte) 0xFF, server.store().image(added.coverimg)[0]);

        BusinessCardSetting again = Robolectric.buildActivity(BusinessCardSetting.class, cards).setup().get();
        waitFor("the new card in my cards", () -> again.cardList.stream().anyMatch(c -> String.valueOf(added.cardid).equals(String.valueOf(c.get("cardid")))));
    }

    @Test
    public void aPaidBackgroundIsPaidWithDiamonds() throws Exception {
        MyHome home = logInToHome();
        Store.User user = user("13800000000");
        CardState.Card card = cards().card(user.uid, "1");
        double diamond = user.diamond;
        BusinessCardSetting setting = openCards(home, 1);
        ListView cardList = setting.myCardFragment.getView().findViewById(R.id.lv_list);
        waitFor("my cards", () -> cardList.getAdapter() != null && setting.cardList.size() > 0 && setting.cardList.get(0).containsKey("cardid"));
        int position = 0;
        while (!String.valueOf(setting.cardList.get(position).get("cardid")).equals("1")) {
            position++;
        }
        row(cardList, position).findViewById(R.id.tv_change).performClick();
        ListView backgrounds = modules(setting);
        int paid = moduleRow(t -> cost(t, "cost_diamond") > 0);
        JSONObject template = new ApiClient(app()).getCardTemplates().getJSONObject("data").getJSONArray("cardlist").getJSONObject(paid);
        View item = row(backgrounds, paid);
        assertEquals(cost(template, "cost_diamond"), Double.parseDouble(((TextView) item.findViewById(R.id.cost_diamond)).getText().toString()), 0);
        item.findViewById(R.id.iv_thumbnail).performClick();
        screen(() -> setting.previewFragment).findViewById(R.id.rl_preview_yes).performClick();
        Dialog pay = dialog();
        assertTrue(shows(pay.findViewById(R.id.top).getRootView(), "购买1张背景"));
        pay.findViewById(R.id.right).performClick();
        waitFor("paid", () -> dialog() != pay && shows(dialog().findViewById(R.id.top).getRootView(), "购买成功"));
        assertEquals(diamond - cost(template, "cost_diamond"), user.diamond, 0.001);
        assertEquals(template.getInt("tempid"), card.tempid);
        dialog().findViewById(R.id.right).performClick();
        assertEquals("修改微名片成功", waitForStarted(com.zenvivik.android.activity.Success.class).getBundleExtra("bundle").getString("text1"));
        // Bought once, it is the user's own and free from then on.
        JSONArray list = new ApiClient(app()).getCardTemplates().getJSONObject("data").getJSONArray("cardlist");
        assertEquals(0, cost(list.getJSONObject(moduleRow(t -> t.optInt("tempid") == card.tempid)), "cost_diamond"), 0);
    }

    @Test
    public void aVipAddsACardFreeButAShortBalanceOffersTheRecharge() throws Exception {
        MyHome home = logInToHome("13900000001", "abc12345", ServerTestBase::buyVip);
        Store.User user = user("13900000001");
        int before = cards().cards(user.uid).size();
        BusinessCardSetting setting = openCards(home, 1);
        ListView cardList = setting.myCardFragment.getView().findViewById(R.id.lv_list);
        waitFor("my cards", () -> cardList.getAdapter() != null && setting.cardList.size() > 0 && setting.cardList.get(0).containsKey("cardid")
                && ((TextView) row(cardList, cardList.getAdapter().getCount() - 1).findViewById(R.id.diamond)).getText().length() > 0);
        Dialog shown = dialog();
        row(cardList, cardList.getAdapter().getCount() - 1).findViewById(R.id.text).performClick();
        // No payment for the card itself: the data to show comes next.
        View select = screen(() -> setting.selectDataFragment);
        assertEquals(shown, dialog());
        ListView infos = select.findViewById(R.id.lv_list);
        waitFor("the sets", () -> infos.getAdapter() != null && infos.getCount() > 0);
        select.findViewById(R.id.rl_click).performClick();
        ListView backgrounds = modules(setting);
        row(backgrounds, moduleRow(t -> cost(t, "cost_diamond") > user.diamond)).findViewById(R.id.iv_thumbnail).performClick();
        screen(() -> setting.previewFragment).findViewById(R.id.rl_preview_yes).performClick();
        Dialog pay = dialog();
        pay.findViewById(R.id.right).performClick();
        TextView error = pay.findViewById(R.id.error);
        waitFor("the balance checked on the server", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("余额不足，立即充值 >>", error.getText().toString());
        error.performClick();
        assertEquals("recharge", waitForStarted(MyMineMore.class).getBundleExtra("bundle").getString("type"));
        assertEquals(before, cards().cards(user.uid).size());
    }

    @Test
    public void statisticsShowTheViewsOfTheDayPicked() {
        logInToHome();
        // As the home header's statistics area opens it.
        DataStatistics statistics = Robolectric.buildActivity(DataStatistics.class, new Intent(app(), DataStatistics.class)).setup().get();
        TextView total = statistics.findViewById(R.id.tv_card_show_count);
        ViewGroup threads = statistics.findViewById(R.id.ll_thread_show_list);
        // Seeded: the user's cards were shown 7 times yesterday, 4 of them with one article; twice the day before.
        waitFor("yesterday's views", () -> total.getText().toString().equals("7"));
        assertEquals(2, threads.getChildCount());
        assertEquals("如何做好产品需求评审", ((TextView) threads.getChildAt(0).findViewById(R.id.subject)).getText().toString());
        assertEquals("4", ((TextView) threads.getChildAt(0).findViewById(R.id.shownum)).getText().toString());
        ViewGroup slots = statistics.findViewById(R.id.ll_time_show_list);
        assertEquals("8:00-10:00", ((TextView) slots.getChildAt(0).findViewById(R.id.tv_time)).getText().toString());
        assertEquals("2", ((TextView) slots.getChildAt(0).findViewById(R.id.tv_show_num)).getText().toString());

        statistics.findViewById(R.id.tv_before_yesterday).performClick();
        waitFor("the day before's views", () -> total.getText().toString().equals("2"));
    }

    /** What the page's call native.name(args) sends through the bridge's prompt, answered as the page would be. */
    private static void pageCalls(WebView web, String call) {
        JsPromptResult answer = new JsPromptResult(result -> { });
        assertTrue(shadowOf(web).getWebChromeClient().onJsPrompt(web, shadowOf(web).getLastLoadedUrl(), call, "native", answer));
    }

    /** The page's pick of a picture: the gallery's result, then the upload, then the page's callback. */
    private static String pickFor(BusinessCardWebView editor, WebView web, String call, Intent picture) {
        String before = shadowOf(web).getLastLoadedUrl();
        pageCalls(web, call);
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, picture);
        waitFor("the page called back", () -> !shadowOf(web).getLastLoadedUrl().equals(before));
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void theWebEditorUploadsTheAvatarAndPictureItsPageAsksFor() throws Exception {
        logInToHome();
        Store.User user = user("13800000000");
        // MyHomePage, a home nothing starts, opens the editor at the address the server gives.
        String url = new ApiClient(app()).getVerifyInfoStatus().getJSONObject("data").getString("url");
        Intent intent = new Intent(app(), BusinessCardWebView.class).putExtra("url", url);
        BusinessCardWebView editor = Robolectric.buildActivity(BusinessCardWebView.class, intent).setup().get();
        WebView web = editor.findViewById(R.id.webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page.contains("native.uploadAvatar('avatar',0,0)"));
        assertTrue(page.contains("function callbackforuploadavatar"));

        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String avatar = user.avatar;
        String callback = pickFor(editor, web, "{\"method\":\"uploadAvatar\",\"args\":[\"avatar\",0,0]}", picture("avatar.png", Color.RED));
        assertNotEquals(avatar, user.avatar);
        assertEquals("javascript:callbackforuploadavatar(\"avatar\",\"" + url.substring(0, url.indexOf("/card/")) + "/img/" + user.avatar + "\")", callback);

        callback = pickFor(editor, web, "{\"method\":\"uploadImage\",\"args\":[\"picture\",\"1\",0,0]}", picture("picture.png", Color.GREEN));
        String name = callback.substring(callback.lastIndexOf("/img/") + 5, callback.length() - 2);
        assertTrue(callback.startsWith("javascript:callbackforuploadimg(\"picture\","));
        assertEquals((byte) 0xFF, server.store().image(name)[0]);

        // An https address, as a server behind TLS gives it, is loaded as given.
        String secure = url.replaceFirst("^http:", "https:");
        BusinessCardWebView secureEditor = Robolectric.buildActivity(BusinessCardWebView.class,
                new Intent(app(), BusinessCardWebView.class).putExtra("url", secure)).setup().get();
        assertEquals(secure, shadowOf((WebView) secureEditor.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
