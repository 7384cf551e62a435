package com.zenvivik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.activity.MyMessages;
import com.zenvivik.android.activity.ReplyToComment;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.activitys.ContactListActivity;
import com.zenvivik.android.activitys.ForumDetailActivity;
import com.zenvivik.android.activitys.PostDetailActivity;
import com.zenvivik.android.activitys.PrivateLetterActivity;
import com.zenvivik.android.appwidget.DataCache;
import com.zenvivik.server.ForumState;
import com.zenvivik.server.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The messages tab, conversations, contacts, the messages centre and the replies to the user. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest extends ServerTestBase {

    /** The home's messages tab once all its conversations are in (they come page after page). */
    private static ListView newsTab(MyHome home) {
        home.findViewById(R.id.ll_message_foot).performClick();
        ViewPager pager = home.findViewById(R.id.vp_view_pager);
        waitFor("messages tab", () -> tabPage(pager, R.id.lv_news_list) != null);
        ListView list = tabPage(pager, R.id.lv_news_list);
        waitFor("both pages of conversations", () -> values(list, "username").contains("孙悟"));
        return list;
    }

    /** A key's values over the rows (maps) of a list's adapter. */
    private static List<String> values(ListView list, String key) {
        List<String> values = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Map) {
                values.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get(key)));
            }
        }
        return values;
    }

    /** The text view under root that shows text, or null. */
    private static TextView textView(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of a list whose view with that id shows text, scrolling down to it. */
    private static View row(ListView list, int id, String text) {
        View[] row = new View[1];
        waitFor("row " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View shown = list.getChildAt(i).findViewById(id);
                if (shown instanceof TextView && text.contentEquals(((TextView) shown).getText())) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            list.scrollListBy(list.getHeight() / 2);
            return false;
        });
        return row[0];
    }

    /** Scrolls a paged list down until a row of the next page holds that value. */
    private static void nextPage(ListView list, String key, String value) {
        waitFor("next page", () -> {
            list.scrollListBy(list.getHeight());
            return values(list, key).contains(value);
        });
    }

    private static Store.User user(int uid) {
        return server.store().users.stream().filter(u -> u.uid == uid).findFirst().get();
    }

    /** What the server answers another user, signed in with a token of his own: a GET, or a POST of form. */
    private static JSONObject as(int uid, String query, String form) throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.port() + "/?" + query + "&cookie=" + server.store().newToken(user(uid)));
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        if (form != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = http.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static ForumState.Reply reply(int replyid) {
        return server.store().forum.replies.stream().filter(r -> r.replyid == replyid).findFirst().get();
    }

    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type, waitForStarted(type)).setup().get();
    }

    @Test
    public void theMessagesTabShowsTheNewRepliesAndTheConversationsAndOpensWhatARowNames() throws Exception {
        MyHome home = logInToHome();
        ListView list = newsTab(home);
        // the header holds the unread replies to the user: a forum reply opens its comments and is read on the server
        View head = list.findViewById(R.id.ll_news_head_list);
        waitFor("new replies", () -> textView(head, "周会控制在半小时内") != null);
        textView(head, "周会控制在半小时内").performClick();
        Intent comments = waitForStarted(ReplyToComment.class);
        assertEquals(2, comments.getIntExtra("fid", 0));
        assertEquals(9, comments.getIntExtra("tid", 0));
        assertEquals(2, comments.getIntExtra("replyidViewId", 0));
        waitFor("forum reply read", () -> reply(2).read);

        // a reply to the user's team message opens the message in the team screens and is read
        View teamRow = textView(head, "收到");
        while (teamRow.getId() != R.id.root) {
            teamRow = (View) teamRow.getParent();
        }
        teamRow.performClick();
        Bundle bundle = waitForStarted(TeamBase.class).getBundleExtra("bundle");
        assertEquals(8, bundle.getInt("open_type"));
        assertEquals("teammessage", bundle.getString("type"));
        assertEquals("700", bundle.getString("messageid"));
        assertEquals("1", bundle.getString("teamid"));
        assertEquals("4", bundle.getString("replyid"));
        waitFor("team reply read", () -> server.store().messages.readteam.contains(4));

        list.findViewById(R.id.ll_news_head_all).performClick();
        assertEquals(6, waitForStarted(TeamBase.class).getBundleExtra("bundle").getInt("open_type"));

        // while the tab shows, its poll brings a new conversation to the top
        as(8, "m=pm&a=sendpm", "touid=1&message=" + URLEncoder.encode("周五的会议改到下午", "UTF-8"));
        // the home goes to the background and comes back, as when the user switches apps: it restarts the tab's poll
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        waitFor("polled conversation", () -> "吴桐".equals(values(list, "username").get(0)));
        assertEquals("周五的会议改到下午", values(list, "message").get(0));
    }

    @Test
    public void swipingAConversationAwayDeletesItHereInTheCacheAndOnTheServer() {
        ListView list = newsTab(logInToHome());
        View row = row(list, R.id.tv_my_news_item_message, "下周一起见客户");
        int width = row.getWidth(), y = row.getHeight() / 2;
        long start = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, width - 5, y, 0));
        for (int x = width - 25; x > 5; x -= 20) {
            row.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, 5, y, 0));

        waitFor("row gone", () -> !values(list, "username").contains("周杰"));
        waitFor("deleted on the server", () -> server.store().forum.pms.stream().filter(p -> p.fromuid == 7 || p.touid == 7)
                .allMatch(p -> p.deleted.contains(1)));
        waitFor("cache without it", () -> {
            JSONArray cached = DataCache.getInstance(app()).getJsonArray("MyNewsMessage");
            return cached != null && cached.toString().contains("孙悟") && !cached.toString().contains("周杰");
        });
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aContactFromTheTabOpensTheConversationWithHim() {
        MyHome home = logInToHome();
        ViewPager pager = home.findViewById(R.id.vp_view_pager);
        newsTab(home);
        tabPage(pager, R.id.tv_top_right_text).performClick();
        Activity contacts = start(ContactListActivity.class);
        ListView list = contacts.findViewById(R.id.lv_contact_list);
        // the official account first, then the people he knows, page after page
        waitFor("contacts", () -> values(list, "username").size() >= 5);
        assertEquals("官方小秘书", values(list, "username").get(0));
        nextPage(list, "username", "冯雪");

        list.setSelection(0);
        View li = row(list, R.id.tv_contact_list_item_username, "李老师");
        list.performItemClick(li, list.getPositionForView(li), 0);
        Intent intent = waitForStarted(PrivateLetterActivity.class);
        assertEquals("3", String.valueOf(((Map<?, ?>) intent.getSerializableExtra("fromItem")).get("uid")));
        PrivateLetterActivity letter = Robolectric.buildActivity(PrivateLetterActivity.class, intent).setup().get();
        ListView chat = letter.findViewById(R.id.lv_private_letter_list);
        waitFor("conversation", () -> values(chat, "message").containsAll(List.of("李老师，周会的资料发您了", "收到，谢谢")));
    }

    /** The conversation with a user, opened from his row on the messages tab. */
    private static PrivateLetterActivity conversation(ListView news, String username) {
        View row = row(news, R.id.tv_my_news_item_username, username);
        row.findViewById(R.id.rl_my_news_list_item).performClick();
        return start(PrivateLetterActivity.class);
    }

    /** Types a text into a conversation and sends it. */
    private static void send(PrivateLetterActivity letter, String text) {
        ((EditText) letter.findViewById(R.id.et_user_speak_content)).setText(text);
        letter.findViewById(R.id.bt_user_speak_send).performClick();
    }

    /** The send state of the last message of a conversation: "0" pending, "1" sent, "2" failed. */
    private static String lastState(ListView chat) {
        List<String> states = values(chat, "issuccess");
        return states.isEmpty() ? "" : states.get(states.size() - 1);
    }

    @Test
    public void aConversationShowsItsEarlierPageAndSendsAText() throws Exception {
        PrivateLetterActivity letter = conversation(newsTab(logInToHome()), "小王");
        ListView chat = letter.findViewById(R.id.lv_private_letter_list);
        waitFor("latest page", () -> values(chat, "message").size() >= 10);
        assertEquals("周末一起拜访客户？", values(chat, "message").get(values(chat, "message").size() - 1));
        waitFor("earlier page", () -> {
            chat.setSelection(0);
            return values(chat, "message").contains("好的");
        });

        send(letter, "好啊");
        assertTrue(latestToastText().contains("私信内容不能少于4个字"));
        send(letter, "明天上午十点见");
        waitFor("sent", () -> lastState(chat).equals("1"));
        assertEquals("明天上午十点见", values(chat, "message").get(values(chat, "message").size() - 1));
        assertTrue(server.store().forum.pms.stream().anyMatch(p -> p.fromuid == 1 && p.touid == 2 && p.message.equals("明天上午十点见")));
        JSONObject theirs = as(2, "m=pm&a=chats&fromuid=1&page=1", null).getJSONArray("data").getJSONObject(0);
        assertEquals("明天上午十点见", theirs.getString("message"));
        assertEquals(0, theirs.getInt("direction"));
    }

    @Test
    public void aMessageTheServerRefusesIsSentAgainFromItsRow() {
        PrivateLetterActivity letter = conversation(newsTab(logInToHome()), "李老师");
        ListView chat = letter.findViewById(R.id.lv_private_letter_list);
        waitFor("conversation", () -> values(chat, "message").contains("收到，谢谢"));
        // the staff mutes the user: the server refuses, the row shows the failure
        server.store().messages.muted.add(1);
        send(letter, "下午三点方便吗");
        waitFor("refused", () -> lastState(chat).equals("2"));
        assertFalse(server.store().forum.pms.stream().anyMatch(p -> p.message.equals("下午三点方便吗")));

        server.store().messages.muted.remove(Integer.valueOf(1));
        // a later message goes through first, so the refused one is no longer the newest when it is sent again
        send(letter, "资料我晚点发您");
        waitFor("later one sent", () -> lastState(chat).equals("1"));
        row(chat, R.id.tv_content, "下午三点方便吗").findViewById(R.id.iv_status).performClick();
        waitFor("sent again", () -> server.store().forum.pms.stream().anyMatch(p -> p.fromuid == 1 && p.touid == 3 && p.message.equals("下午三点方便吗"))
                && !values(chat, "issuccess").contains("0"));
        // each message shows once, both sent, the later one still the newest
        List<String> messages = values(chat, "message");
        assertEquals(1, Collections.frequency(messages, "下午三点方便吗"));
        assertEquals(1, Collections.frequency(messages, "资料我晚点发您"));
        assertEquals("资料我晚点发您", messages.get(messages.size() - 1));
        assertEquals("1", values(chat, "issuccess").get(messages.indexOf("下午三点方便吗")));
        assertEquals("1", lastState(chat));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureFromTheGalleryGoesToTheServerAndShowsInTheConversation() throws Exception {
        ListView news = newsTab(logInToHome());
        PrivateLetterActivity letter = conversation(news, "官方小秘书");
        ListView chat = letter.findViewById(R.id.lv_private_letter_list);
        waitFor("conversation", () -> values(chat, "message").contains("欢迎使用私信，有问题可以直接发给我"));
        letter.findViewById(R.id.btn_pic).performClick();
        Intent picker = shadowOf(letter).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        File picture = new File(app().getCacheDir(), "letter.png");
        Bitmap green = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(letter).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor("sent", () -> lastState(chat).equals("1"));

        ForumState.Pm sent = server.store().forum.pms.stream().filter(p -> p.fromuid == 1 && p.touid == 90 && p.type == 1).findFirst().get();
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/img/" + sent.img).openConnection();
        Bitmap served;
        try (InputStream in = http.getInputStream()) {
            served = BitmapFactory.decodeStream(in);
        }
        assertEquals(300, served.getWidth());
        assertTrue(Color.green(served.getPixel(150, 100)) > 200 && Color.red(served.getPixel(150, 100)) < 60);

        // opened again, the conversation shows the picture the server keeps
        PrivateLetterActivity again = Robolectric.buildActivity(PrivateLetterActivity.class, letter.getIntent()).setup().get();
        ListView shown = again.findViewById(R.id.lv_private_letter_list);
        waitFor("picture in the conversation", () -> {
            List<String> messages = values(shown, "message");
            return !messages.isEmpty() && messages.get(messages.size() - 1).contains("/img/" + sent.img);
        });
        shown.setSelection(shown.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View last = shown.getChildAt(shown.getChildCount() - 1);
        assertEquals(View.VISIBLE, last.findViewById(R.id.iv_img).getVisibility());
    }

    /** The push service's broadcast of a notification the user clicked while the home is in front. */
    private static void pushClicked(String content) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), MyHome.class);
        task.baseActivity = task.topActivity;
        shadowOf((ActivityManager) app().getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        app().sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app().getPackageName())
                .putExtra("content", content).putExtra("isNotified", true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMessagesCentreShowsRepliesPrivateMessagesAndNoticesEachOpeningItsPlace() {
        logInToHome();
        pushClicked("{\"type\":\"reply\"}");
        MyMessages centre = start(MyMessages.class);

        ListView replies = centre.getLocalActivityManager().getActivity("tab1").findViewById(R.id.message_comment_listview);
        waitFor("replies", () -> values(replies, "message").contains("周会控制在半小时内"));
        nextPage(replies, "message", "好主意，我整理一份");
        replies.setSelection(0);
        row(replies, R.id.tv_messages_comment_subject, "我的首推：周会怎么开").findViewById(R.id.tv_messages_comment_subject).performClick();
        Intent post = waitForStarted(PostDetailActivity.class);
        assertEquals(9, post.getIntExtra("tid", 0));

        centre.findViewById(R.id.tab2).performClick();
        ListView inbox = centre.getLocalActivityManager().getActivity("tab2").findViewById(R.id.message_privatemeage_listview);
        waitFor("private messages", () -> values(inbox, "username").contains("小王"));
        nextPage(inbox, "username", "孙悟");
        inbox.setSelection(0);
        row(inbox, R.id.tv_message_private_username, "李老师").findViewById(R.id.tv_message_private_click).performClick();
        Intent letter = waitForStarted(PrivateLetterActivity.class);
        assertEquals("3", String.valueOf(((Map<?, ?>) letter.getSerializableExtra("fromItem")).get("fromuid")));

        centre.findViewById(R.id.tab3).performClick();
        ListView notices = centre.getLocalActivityManager().getActivity("tab3").findViewById(R.id.message_notice_listview);
        waitFor("notices", () -> values(notices, "subject").contains("街角的面馆"));
        nextPage(notices, "pmtype", "9");
        notices.setSelection(0);
        row(notices, R.id.tv_message_notice_from, "美食天地").findViewById(R.id.tv_message_notice_from).performClick();
        assertEquals(3, waitForStarted(ForumDetailActivity.class).getIntExtra("fid", 0));

        centre.findViewById(R.id.tv_messages_write_private).performClick();
        waitForStarted(ContactListActivity.class);
    }

    @Test
    public void theRepliesToMeListTheTeamRepliesPageByPageAndOpenTheirItem() {
        ListView news = newsTab(logInToHome());
        news.findViewById(R.id.ll_news_head_all).performClick();
        TeamBase base = Robolectric.buildActivity(TeamBase.class, waitForStarted(TeamBase.class)).setup().get();
        ListView list = base.findViewById(R.id.lv_replys_list);
        waitFor("replies", () -> values(list, "message").size() >= 5);
        nextPage(list, "message", "生日快乐！");
        row(list, R.id.message, "生日快乐！").findViewById(R.id.root).performClick();
        Bundle bundle = waitForStarted(TeamBase.class).getBundleExtra("bundle");
        assertEquals(8, bundle.getInt("open_type"));
        assertEquals("teamrecord", bundle.getString("type"));
        assertEquals("16", bundle.getString("objecttype"));
        assertEquals("900", bundle.getString("objectid"));
        waitFor("read on the server", () -> server.store().messages.readteam.contains(5));
    }
}
