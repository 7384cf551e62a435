package com.zenvivik.android;

import static com.zenvivik.android.TeamTest.inList;
import static com.zenvivik.android.TeamTest.latestDialog;
import static com.zenvivik.android.TeamTest.rowOf;
import static com.zenvivik.android.TeamTest.teamHome;
import static com.zenvivik.android.TeamTest.text;
import static com.zenvivik.android.TeamTest.toastSays;
import static com.zenvivik.android.TeamTest.top;
import static com.zenvivik.android.TeamTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.dialog.InformDialog;
import com.zenvivik.server.TeamState;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The team jobs of posting: messages, topics and their answers, replies, lessons, memorabilia, read and forward lists. */
@RunWith(RobolectricTestRunner.class)
public class TeamMoreTest extends ServerTestBase {

    private static TeamState state() {
        return server.store().team;
    }

    /**
     * The leader's home of team 1 from his team tab. The tab first shows the page it cached for the last user
     * of the app: the leader's own page has come when it counts his invitations.
     */
    private static TeamBase leaderHome() {
        View tab = TeamTest.teamTab("13800000000", "123456");
        long waiting = state().invites.stream().filter(i -> i.telphone.equals("13800000000") && i.status == 0).count();
        waitFor("the leader's own page", () -> shownText(tab, R.id.tv_team_invite).equals(waiting + "个新邀请"));
        TeamTest.clickRow(tab, R.id.lv_team_list, "星火销售一部");
        TeamBase home = TeamTest.startedTeamBase();
        waitFor("team home", () -> text(home.findViewById(R.id.tv_team_name), "星火销售一部") != null);
        return home;
    }

    /** The leader's home of team 1 with its send menu's item clicked. */
    private static TeamBase sendFromHome(int item) {
        TeamBase home = leaderHome();
        home.findViewById(R.id.rl_yes).performClick();
        top(home).findViewById(item).performClick();
        return home;
    }

    private static TeamState.Message message(String text) {
        return state().messages.stream().filter(m -> m.message.equals(text)).findFirst().orElse(null);
    }

    @Test
    public void leaderSendsAndEditsAMessage() {
        TeamBase home = sendFromHome(R.id.send_message);
        waitFor("message editor", () -> text(top(home), "发留言") != null && top(home).findViewById(R.id.tv_send) != null);
        View editor = top(home);
        int before = state().messages.size();
        // An empty message is not sent; a blank one gets the server's answer.
        editor.findViewById(R.id.tv_send).performClick();
        ((EditText) editor.findViewById(R.id.message)).setText("   ");
        editor.findViewById(R.id.tv_send).performClick();
        waitFor("server's message", () -> toastSays("请输入留言内容"));
        assertEquals(before, state().messages.size());
        ((EditText) editor.findViewById(R.id.message)).setText("周五下午三点开月度总结会");
        editor.findViewById(R.id.tv_send).performClick();
        waitFor("sent", () -> message("周五下午三点开月度总结会") != null);
        TeamState.Message sent = message("周五下午三点开月度总结会");
        assertEquals(1, sent.uid);
        assertEquals(1, sent.teamid);
        waitFor("home", () -> top(home).findViewById(R.id.lv_team_list) != null);
        TextView row = fromTop(top(home), R.id.lv_team_list, "周五下午三点开月度总结会");

        rowOf(row, R.id.noreadnum).findViewById(R.id.click).performClick();
        waitFor("message detail", () -> top(home).findViewById(R.id.reply_list) != null
                && text(top(home), "周五下午三点开月度总结会") != null);
        top(home).findViewById(R.id.iv_menu).performClick();
        waitFor("menu", () -> latestDialog() != null && latestDialog().isShowing());
        latestDialog().findViewById(R.id.ll_titile_popup_item1).performClick();
        waitFor("edit", () -> text(top(home), "编辑留言") != null);
        EditText edit = top(home).findViewById(R.id.message);
        assertEquals("周五下午三点开月度总结会", edit.getText().toString());
        edit.setText("周五下午四点开月度总结会");
        top(home).findViewById(R.id.tv_send).performClick();
        waitFor("edited", () -> sent.message.equals("周五下午四点开月度总结会"));
        waitFor("detail shows it", () -> text(top(home), "周五下午四点开月度总结会") != null && text(top(home), "编辑留言") == null);
        home.popFragment();
        waitFor("home", () -> top(home).findViewById(R.id.lv_team_list) != null);
        fromTop(top(home), R.id.lv_team_list, "周五下午四点开月度总结会");
        assertNull(text(top(home), "周五下午三点开月度总结会"));
    }

    /** A picture made by the test, as the gallery returns it: its media store address, which reads the file. */
    private static Intent galleryPicture(String name, int color) throws Exception {
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        return new Intent().setData(gallery.add(new File(picture(name, color).getData().getPath())));
    }

    /** Answers the gallery the page opened with a picture. */
    private static void pick(TeamBase team, Intent picture) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult pick = shadowOf(team).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(team).receiveResult(pick.intent, Activity.RESULT_OK, picture);
    }

    private static void type(EditText edit, String text) {
        edit.getText().insert(edit.getSelectionStart(), text);
    }

    private static TeamState.Topic topic(String title) {
        return state().topics.stream().filter(t -> t.title.equals(title)).findFirst().orElse(null);
    }

    @Test
    public void postATopicInRichTextWithAPictureAndEditIt() throws Exception {
        TeamBase home = sendFromHome(R.id.send_topic);
        waitFor("topic editor", () -> text(top(home), "发问答") != null && top(home).findViewById(R.id.title) != null);
        View editor = top(home);
        ((EditText) editor.findViewById(R.id.title)).setText("怎样开好晨会？");
        EditText body = editor.findViewById(R.id.message);
        type(body, "先说");
        editor.findViewById(R.id.ib_drafts_bold).performClick();
        type(body, "目标");
        editor.findViewById(R.id.ib_drafts_bold).performClick();
        editor.findViewById(R.id.ib_drafts_italic).performClick();
        type(body, "再分工");
        editor.findViewById(R.id.ib_drafts_italic).performClick();
        editor.findViewById(R.id.ib_drafts_underline).performClick();
        type(body, "最后鼓劲");
        editor.findViewById(R.id.ib_drafts_underline).performClick();
        editor.findViewById(R.id.ib_drafts_image).performClick();
        pick(home, galleryPicture("board.png", Color.BLUE));
        waitFor("picture in the text", () -> body.getText().getSpans(0, body.length(), ImageSpan.class).length == 1);
        editor.findViewById(R.id.tv_send).performClick();
        waitFor("posted", () -> topic("怎样开好晨会？") != null);
        TeamState.Topic topic = topic("怎样开好晨会？");
        assertTrue(topic.message, topic.message.contains("先说<b>目标</b><i>再分工</i><u>最后鼓劲</u>"));
        Matcher img = Pattern.compile("<img src=\"[^\"]*/img/([^\"]*)\"").matcher(topic.message);
        assertTrue(topic.message, img.find());
        assertNotNull(server.store().image(img.group(1)));

        // The feed lists it; its page shows the HTML as written.
        waitFor("home", () -> top(home).findViewById(R.id.lv_team_list) != null);
        tap(fromTop(top(home), R.id.lv_team_list, "怎样开好晨会？"));
        waitFor("topic page", () -> top(home).findViewById(R.id.reply_count) != null && text(top(home), "最后鼓劲") != null);
        TextView message = top(home).findViewById(R.id.message);
        Spanned shown = (Spanned) message.getText();
        int at = shown.toString().indexOf("目标");
        assertTrue(Arrays.stream(shown.getSpans(at, at + 2, StyleSpan.class)).anyMatch(span -> span.getStyle() == Typeface.BOLD));
        assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
        top(home).findViewById(R.id.iv_menu).performClick();
        waitFor("menu", () -> latestDialog() != null && latestDialog().isShowing());
        latestDialog().findViewById(R.id.ll_titile_popup_item1).performClick();
        waitFor("edit", () -> text(top(home), "编辑问答") != null);
        EditText title = top(home).findViewById(R.id.title);
        assertEquals("怎样开好晨会？", title.getText().toString());
        title.setText("怎样开好每天的晨会？");
        top(home).findViewById(R.id.tv_send).performClick();
        waitFor("edited", () -> topic.title.equals("怎样开好每天的晨会？"));
        assertTrue(topic.message.contains("<b>目标</b>"));
        waitFor("page shows it", () -> text(top(home), "编辑问答") == null && text(top(home), "怎样开好每天的晨会？") != null);
    }

    @Test
    public void aCancelledPhotoLeavesTheTopicEditorAsItWas() {
        TeamBase home = sendFromHome(R.id.send_topic);
        waitFor("topic editor", () -> text(top(home), "发问答") != null && top(home).findViewById(R.id.title) != null);
        View editor = top(home);
        editor.findViewById(R.id.ib_drafts_comera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_CANCELED, new Intent());
        assertTrue(latestDialog() == null || !latestDialog().isShowing());
        ((EditText) editor.findViewById(R.id.title)).setText("拍照取消后还能发吗？");
        type(editor.findViewById(R.id.message), "能");
        editor.findViewById(R.id.tv_send).performClick();
        waitFor("posted", () -> topic("拍照取消后还能发吗？") != null);
    }

    private static long answers(int topicid) {
        return state().replies.stream().filter(r -> r.objecttype == 1 && r.objectid == topicid && r.parentid == 0).count();
    }

    /** Topic 600's page, opened from team 1's feed by a member (null: the leader). */
    private static TeamBase topicPage(String phone, String password) {
        TeamBase home = phone == null ? leaderHome() : teamHome(phone, password, "星火销售一部");
        tap(fromTop(top(home), R.id.lv_team_list, "客户说“再考虑一下”该怎么回应？"));
        waitFor("topic page", () -> top(home).findViewById(R.id.reply_count) != null
                && text(top(home).findViewById(R.id.reply_count), "条回答") != null);
        return home;
    }

    /** Scrolls the topic page to its bottom, where the next page of answers comes, until all are listed. */
    private static void allAnswers(View page) {
        ListView list = page.findViewById(R.id.reply_list);
        ScrollView scroll = page.findViewById(R.id.sv_topic_detail);
        long all = answers(600);
        waitFor("all answers", () -> {
            scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
            return list.getAdapter() != null && list.getAdapter().getCount() == all;
        });
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void topicAnswersPageAndAnAnswerCitesALesson() {
        TeamBase home = topicPage(null, null);
        View page = top(home);
        assertEquals("客户说“再考虑一下”该怎么回应？", ((TextView) page.findViewById(R.id.title)).getText().toString());
        long answers = answers(600);
        assertEquals(answers + "条回答", ((TextView) page.findViewById(R.id.reply_count)).getText().toString());
        ListView list = page.findViewById(R.id.reply_list);
        waitFor("first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // The next page comes when the page is scrolled to its bottom.
        allAnswers(page);
        View cited = rowOf(inList(page, R.id.reply_list, "课程里讲过"), R.id.course_down);
        assertEquals("异议处理六步法123", ((TextView) cited.findViewById(R.id.course_down)).getText().toString());

        page.findViewById(R.id.bottom).performClick();
        waitFor("answer editor", () -> top(home).findViewById(R.id.add_class) != null);
        View editor = top(home);
        type(editor.findViewById(R.id.message), "先认同，再追问顾虑");
        editor.findViewById(R.id.add_class).performClick();
        waitFor("lessons", () -> text(top(home), "选择引用的课程") != null && text(top(home), "电话邀约话术") != null);
        View lessons = top(home);
        // the fifth lesson of the course list is listed too
        View course = text(lessons, "电话邀约话术");
        while (!(course instanceof AbsListView)) {
            course = (View) course.getParent();
        }
        fromTop((AbsListView) course, "老客户转介绍");
        top(home).findViewById(R.id.rl_yes).performClick();
        assertTrue(toastSays("请选择课程"));
        pickRow(fromTop((AbsListView) course, "电话邀约话术"));
        lessons.findViewById(R.id.rl_yes).performClick();
        waitFor("lesson cited", () -> top(home) == editor && text(editor.findViewById(R.id.tv_class), "电话邀约话术") != null);
        editor.findViewById(R.id.tv_send).performClick();
        waitFor("answered", () -> answers(600) == answers + 1);
        TeamState.Reply answer = state().replies.get(state().replies.size() - 1);
        assertEquals(802, answer.classid);
        assertTrue(answer.message, answer.message.contains("先认同，再追问顾虑"));
        waitFor("listed", () -> top(home) == page && text(page.findViewById(R.id.reply_count), (answers + 1) + "条回答") != null);
        inList(page, R.id.reply_list, "先认同，再追问顾虑");
    }

    /** The detail page of a feed item of team 1, opened from the feed by its leader. */
    private static TeamBase detailFromFeed(String shown) {
        TeamBase home = leaderHome();
        tap(fromTop(top(home), R.id.lv_team_list, shown));
        waitFor("detail", () -> top(home).findViewById(R.id.reply_list) != null && top(home).findViewById(R.id.edit) != null);
        return home;
    }

    private static TeamState.Reply reply(String message) {
        return state().replies.stream().filter(r -> r.message.equals(message)).findFirst().orElse(null);
    }

    private static String shownText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aMessageShowsItsRepliesTakesAReplyAndAnAnswerToAReply() {
        TeamBase home = detailFromFeed("本月业绩冲刺，大家加油！");
        View page = top(home);
        waitForText(page, "本月业绩冲刺，大家加油！");
        // The newest first; the oldest on the next page.
        inList(page, R.id.reply_list, "没问题");
        assertEquals("回复小王", shownText(rowOf(inList(page, R.id.reply_list, "一起加油"), R.id.tousername), R.id.tousername));
        inList(page, R.id.reply_list, "收到");
        EditText box = page.findViewById(R.id.edit);
        page.findViewById(R.id.send).performClick();
        assertTrue(toastSays("请输入回复内容"));
        box.setText("本周我负责三个新客户");
        page.findViewById(R.id.send).performClick();
        waitFor("replied", () -> reply("本周我负责三个新客户") != null);
        TeamState.Reply mine = reply("本周我负责三个新客户");
        assertEquals(List.of(2, 700, 0, 1), List.of(mine.objecttype, mine.objectid, mine.toreplyid, mine.uid));
        fromTop(page, R.id.reply_list, "本周我负责三个新客户");

        rowOf(inList(page, R.id.reply_list, "目标已定"), R.id.reply).findViewById(R.id.reply).performClick();
        assertEquals("回复吴桐", box.getHint().toString());
        box.setText("好样的");
        page.findViewById(R.id.send).performClick();
        waitFor("answered", () -> reply("好样的") != null);
        assertEquals(reply("目标已定").replyid, reply("好样的").toreplyid);
        assertEquals("回复吴桐", shownText(rowOf(fromTop(page, R.id.reply_list, "好样的"), R.id.tousername), R.id.tousername));
    }

    /** Back from a page of a TeamBase to the one under it, the team home. */
    private static View backHome(TeamBase home) {
        home.popFragment();
        waitFor("home", () -> top(home).findViewById(R.id.lv_team_list) != null);
        return top(home);
    }

    @Test
    public void aRecordSharedPostsAndARankShowWithTheirReplies() {
        TeamBase home = detailFromFeed("团队成立一周年，全员聚餐庆祝");
        View page = top(home);
        assertEquals("大事记", shownText(page, R.id.tv_title_text));
        fromTop(page, R.id.reply_list, "生日快乐！");
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.nineimg)).getChildCount());
        ((EditText) page.findViewById(R.id.edit)).setText("明年继续");
        page.findViewById(R.id.send).performClick();
        waitFor("replied", () -> reply("明年继续") != null);
        assertEquals(List.of(16, 900), List.of(reply("明年继续").objecttype, reply("明年继续").objectid));
        fromTop(page, R.id.reply_list, "明年继续");

        tap(fromTop(backHome(home), R.id.lv_team_list, "这两篇值得一读"));
        waitFor("shared posts", () -> text(top(home), "分享文章") != null && top(home).findViewById(R.id.reply_list) != null);
        View shared = top(home);
        waitForText(shared.findViewById(R.id.more), "销售新人必读的十条建议");
        fromTop(shared, R.id.reply_list, "受益匪浅");

        tap(fromTop(backHome(home), R.id.lv_team_list, "昨日名片浏览排行，恭喜前三名！"));
        waitFor("rank", () -> text(top(home), "排行榜") != null && top(home).findViewById(R.id.reply_list) != null);
        View rank = top(home);
        View first = rowOf(waitForText(rank.findViewById(R.id.more), "杰哥"), R.id.num);
        assertEquals("200", shownText(first, R.id.num));
        fromTop(rank, R.id.reply_list, "继续努力");
    }

    /** A TeamBase as the messages tab opens it for a reply notice, with the bundle the notice's click builds. */
    private static View fromReplyNotice(Bundle notice) {
        logInToHome();
        TeamBase base = Robolectric.buildActivity(TeamBase.class, new Intent(app(), TeamBase.class).putExtra("bundle", notice)).setup().get();
        waitFor("reply page", () -> top(base) != null && top(base).findViewById(R.id.reply_list) != null);
        return top(base);
    }

    @Test
    public void replyNoticesOpenTheRecordAndTheAnswerToReplyTo() {
        // 小王's reply to the user's record (open_type 8); the messages tab's notice does not name the team.
        Bundle notice = new Bundle();
        notice.putInt("open_type", 8);
        notice.putString("type", "teamrecord");
        notice.putString("objectid", "900");
        notice.putString("objecttype", "16");
        notice.putString("username", "小王");
        notice.putString("uid", "2");
        notice.putString("replyid", "5");
        notice.putString("fromNews", "");
        View record = fromReplyNotice(notice);
        waitForText(record, "团队成立一周年，全员聚餐庆祝");
        fromTop(record, R.id.reply_list, "生日快乐！");
        EditText box = record.findViewById(R.id.edit);
        assertEquals("回复小王", box.getHint().toString());
        box.setText("谢谢祝福");
        record.findViewById(R.id.send).performClick();
        waitFor("replied", () -> reply("谢谢祝福") != null);
        assertEquals(5, reply("谢谢祝福").toreplyid);
        assertEquals("回复小王", shownText(rowOf(fromTop(record, R.id.reply_list, "谢谢祝福"), R.id.tousername), R.id.tousername));

        // 杰哥's comment on the user's comment under an answer (open_type 9): the answer and its comments.
        Bundle comment = new Bundle();
        comment.putInt("open_type", 9);
        comment.putString("parentid", "2");
        comment.putString("username", "杰哥");
        comment.putString("uid", "7");
        comment.putString("replyid", "11");
        comment.putString("fromNews", "");
        View answer = fromReplyNotice(comment);
        waitForText(answer, "先问清客户的顾虑");
        fromTop(answer, R.id.reply_list, "说得对");
        assertEquals("回复测试用户", shownText(rowOf(fromTop(answer, R.id.reply_list, "谢谢队长"), R.id.tousername), R.id.tousername));
        box = answer.findViewById(R.id.edit);
        assertEquals("回复杰哥", box.getHint().toString());
        box.setText("一起进步");
        answer.findViewById(R.id.send).performClick();
        waitFor("commented", () -> reply("一起进步") != null);
        assertEquals(List.of(1, 600, 2, 11), List.of(reply("一起进步").objecttype, reply("一起进步").objectid,
                reply("一起进步").parentid, reply("一起进步").toreplyid));
        fromTop(answer, R.id.reply_list, "一起进步");
    }

    @Test
    public void anAnswersCommentsOpenFromTheTopicPage() {
        TeamBase home = topicPage(null, null);
        View page = top(home);
        View row = rowOf(inList(page, R.id.reply_list, "给客户一个期限"), R.id.reply);
        row.findViewById(R.id.reply).performClick();
        waitFor("comments", () -> text(top(home), "评论") != null && top(home).findViewById(R.id.edit) != null);
        View comments = top(home);
        waitForText(comments, "给客户一个期限");
        comments.findViewById(R.id.send).performClick();
        assertTrue(toastSays("请输入评论内容"));
        ((EditText) comments.findViewById(R.id.edit)).setText("期限怎么定？");
        comments.findViewById(R.id.send).performClick();
        waitFor("commented", () -> reply("期限怎么定？") != null);
        assertEquals(3, reply("期限怎么定？").parentid);
        assertEquals(3, reply("期限怎么定？").toreplyid);
        fromTop(comments, R.id.reply_list, "期限怎么定？");
    }

    /** Opens the reply menu of the row that shows text, in the list, and returns the menu. */
    private static View replyMenu(View page, int listId, String text) {
        rowOf(fromTop(page, listId, text), R.id.arrow).findViewById(R.id.arrow).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu.getContentView();
    }

    private static void report(int radio) {
        waitFor("report dialog", () -> latestDialog() instanceof InformDialog && latestDialog().isShowing());
        Dialog dialog = latestDialog();
        dialog.findViewById(radio).performClick();
        dialog.findViewById(R.id.bt_inform_dialog_commit).performClick();
    }

    @Test
    public void theLeaderReportsAndDeletesAReplyFromItsMenu() {
        TeamBase home = detailFromFeed("本月业绩冲刺，大家加油！");
        View page = top(home);
        int replyid = reply("没问题").replyid;
        View menu = replyMenu(page, R.id.reply_list, "没问题");
        assertTrue(menu.findViewById(R.id.remove).isShown());
        menu.findViewById(R.id.report).performClick();
        // "Other" needs a reason.
        report(R.id.rb_inform_dialog_radio6);
        assertTrue(toastSays("请简要说明举报理由!"));
        report(R.id.rb_inform_dialog_radio2);
        waitFor("reported", () -> state().reports.stream().anyMatch(r -> r.replyid == replyid && r.uid == 1 && r.type.equals("2")));
        waitFor("server's answer", () -> toastSays("举报成功"));

        replyMenu(page, R.id.reply_list, "没问题").findViewById(R.id.remove).performClick();
        TeamTest.confirm("删除回复");
        waitFor("deleted", () -> reply("没问题") == null);
        waitFor("row gone", () -> text(page.findViewById(R.id.reply_list), "没问题") == null);
    }

    @Test
    public void aMemberOnlyReportsOthersAnswersTheLeaderDeletesThem() {
        TeamBase member = topicPage("13900000001", "abc12345");
        View menu = replyMenu(top(member), R.id.reply_list, "先问清客户的顾虑");
        assertEquals(View.GONE, menu.findViewById(R.id.remove).getVisibility());
        menu.findViewById(R.id.report).performClick();
        report(R.id.rb_inform_dialog_radio1);
        waitFor("reported", () -> state().reports.stream().anyMatch(r -> r.replyid == 2 && r.uid == 2 && r.type.equals("1")));

        TeamBase leader = topicPage(null, null);
        View page = top(leader);
        long answers = answers(600);
        allAnswers(page);
        replyMenu(page, R.id.reply_list, "约下次见面的时间").findViewById(R.id.remove).performClick();
        TeamTest.confirm("删除回复");
        waitFor("deleted", () -> reply("约下次见面的时间") == null);
        waitFor("count", () -> text(page.findViewById(R.id.reply_count), (answers - 1) + "条回答") != null);
        assertNull(text(page.findViewById(R.id.reply_list), "约下次见面的时间"));
    }

    /** Puts an object of the leader's into team 1 with its feed item, as his posting it would. */
    private static void post(String feedtype, Object object, int objectid) {
        TeamState.Feed feed = new TeamState.Feed();
        feed.feedid = state().nextId();
        feed.teamid = 1;
        feed.feedtype = feedtype;
        feed.uid = 1;
        feed.dateline = System.currentTimeMillis() / 1000;
        feed.objectid = objectid;
        synchronized (server.store()) {
            if (object instanceof TeamState.Message) {
                state().messages.add((TeamState.Message) object);
            } else if (object instanceof TeamState.Topic) {
                state().topics.add((TeamState.Topic) object);
            } else {
                state().records.add((TeamState.Record) object);
            }
            state().feeds.add(feed);
        }
    }

    /** Opens the detail of a feed item, deletes it from its menu (item) and sees it leave the feed. */
    private static void deleteFromDetail(TeamBase home, String shown, int item, String question) {
        tap(fromTop(top(home), R.id.lv_team_list, shown));
        waitFor("detail", () -> top(home).findViewById(R.id.lv_team_list) == null && text(top(home), shown) != null
                && top(home).findViewById(R.id.iv_menu).isShown());
        top(home).findViewById(R.id.iv_menu).performClick();
        waitFor("menu", () -> latestDialog() != null && latestDialog().isShowing() && latestDialog().findViewById(item) != null);
        latestDialog().findViewById(item).performClick();
        TeamTest.confirm(question);
        waitFor("back home", () -> top(home).findViewById(R.id.lv_team_list) != null);
        waitFor("gone from the feed", () -> text(top(home), shown) == null);
    }

    @Test
    public void theLeaderDeletesAMessageATopicAndARecord() {
        TeamState.Message message = new TeamState.Message();
        message.messageid = state().nextId();
        message.teamid = 1;
        message.uid = 1;
        message.message = "这条留言发错了";
        post("teammessage", message, message.messageid);
        TeamState.Topic topic = new TeamState.Topic();
        topic.topicid = state().nextId();
        topic.teamid = 1;
        topic.uid = 2;
        topic.title = "这个问答重复了";
        post("teamtopic", topic, topic.topicid);
        TeamState.Record record = new TeamState.Record();
        record.recordid = state().nextId();
        record.teamid = 1;
        record.uid = 1;
        record.message = "这条大事记写错了";
        record.dateline = System.currentTimeMillis() / 1000;
        post("teamrecord", record, record.recordid);

        TeamBase home = leaderHome();
        deleteFromDetail(home, "这条留言发错了", R.id.ll_titile_popup_item2, "删除该留言");
        assertNull(message("这条留言发错了"));
        deleteFromDetail(home, "这个问答重复了", R.id.ll_titile_popup_item2, "删除该问答");
        assertNull(topic("这个问答重复了"));
        deleteFromDetail(home, "这条大事记写错了", R.id.ll_titile_popup_item3, "删除团队大事记");
        assertTrue(state().records.stream().noneMatch(r -> r.recordid == record.recordid));
        assertTrue(state().feeds.stream().noneMatch(f -> f.objectid == message.messageid || f.objectid == topic.topicid
                || f.objectid == record.recordid));
    }

    @Test
    public void aStrangerAppliesToJoinFromATopic() {
        TeamTest.teamTab("13700000002", "pass6666").findViewById(R.id.ll_my_team_head_top_right).performClick();
        TeamBase find = TeamTest.startedTeamBase();
        TeamTest.clickRow(top(find), R.id.lv_join_team_list, "星火销售一部");
        waitFor("team home", () -> top(find).findViewById(R.id.lv_team_list) != null && text(top(find), "申请加入") != null);
        tap(inList(top(find), R.id.lv_team_list, "客户说“再考虑一下”该怎么回应？"));
        waitFor("topic page", () -> top(find).findViewById(R.id.reply_count) != null && text(top(find), "条回答") != null);
        View page = top(find);
        page.findViewById(R.id.bottom).performClick();
        TeamTest.confirm("加入之后，才能参与问答");
        waitFor("applied", () -> state().waitingApply(1, 3) != null);
        waitFor("server's answer", () -> toastSays("申请已提交，请等待团队长通过"));
        page.findViewById(R.id.bottom).performClick();
        waitFor("pending", () -> latestDialog().isShowing() && text(latestDialog().getWindow().getDecorView(), "申请已提交，团队长通过后才能参与问答") != null);
    }

    /** A lesson's page from its feed item: its "more" button (views 0) or the item itself. */
    private static View lessonPage(TeamBase home, String lesson, int button) {
        View row = rowOf(fromTop(top(home), R.id.lv_team_list, lesson), button);
        row.findViewById(button).performClick();
        waitFor("lesson page", () -> text(top(home), "微营销课堂") != null && text(top(home), lesson) != null);
        return top(home);
    }

    @Test
    public void aLessonsQuestionsPageAndAQuestionIsAskedOnIt() {
        TeamBase home = leaderHome();
        View page = lessonPage(home, "高效沟通的五个技巧", R.id.more);
        assertEquals("分享了课程", shownText(page, R.id.typestr));
        assertEquals("测试用户", shownText(page, R.id.username));
        // Newest first; the oldest come on the next page as the list scrolls.
        assertEquals("2人参与问答>>", shownText(rowOf(inList(page, R.id.lv_team_list, "倾听时怎样回应客户？"), R.id.usernum), R.id.usernum));
        inList(page, R.id.lv_team_list, "课后讨论：沟通技巧怎么用");

        page.findViewById(R.id.topic).performClick();
        waitFor("question editor", () -> text(top(home), "向小雅老师提问") != null);
        ((EditText) top(home).findViewById(R.id.title)).setText("沟通时先听还是先说？");
        top(home).findViewById(R.id.tv_send).performClick();
        waitFor("asked", () -> topic("沟通时先听还是先说？") != null);
        assertEquals(800, topic("沟通时先听还是先说？").classid);
        assertTrue(state().feeds.stream().noneMatch(f -> f.objectid == topic("沟通时先听还是先说？").topicid));
        waitFor("lesson page", () -> top(home) == page);
        page.findViewById(R.id.iv_back).performClick();
        waitFor("home", () -> top(home).findViewById(R.id.tv_team_name) != null);
        View again = lessonPage(home, "高效沟通的五个技巧", R.id.more);
        inList(again, R.id.lv_team_list, "沟通时先听还是先说？");

        // A video lesson opens from its item; nobody has asked on it yet.
        again.findViewById(R.id.iv_back).performClick();
        waitFor("home", () -> top(home).findViewById(R.id.tv_team_name) != null);
        View video = lessonPage(home, "客户需求分析", R.id.click);
        assertEquals("推荐复习课程", shownText(video, R.id.typestr));
        assertEquals(View.VISIBLE, video.findViewById(R.id.jcplayer).getVisibility());
        waitFor("no questions", () -> video.findViewById(R.id.replyempty).isShown());
    }

    /** The memorabilia page under it whose title shows, once its rows have come. */
    private static View memorabilia(TeamBase home, View under) {
        waitFor("memorabilia", () -> top(home) != under && text(top(home), "团队大事记") != null
                && ((AbsListView) top(home).findViewById(R.id.lv_team_list)).getCount() > 2);
        return top(home);
    }

    private static long records2025() {
        return state().records.stream().filter(r -> r.teamid == 1 && r.dateline >= 1735660800L && r.dateline < 1767196800L).count();
    }

    @Test
    public void memorabiliaByYearMonthAndOneByOne() {
        TeamBase home = leaderHome();
        View feed = top(home);
        long year = records2025();
        home.findViewById(R.id.iv_menu).performClick();
        waitFor("menu", () -> latestDialog() != null && latestDialog().isShowing());
        latestDialog().findViewById(R.id.ll_titile_popup_item2).performClick();
        View all = memorabilia(home, feed);
        View summary = rowOf(inList(all, R.id.lv_team_list, "2025年"), R.id.type);
        assertEquals(year + "条团队大事记", shownText(summary, R.id.message));
        assertEquals("等3人发布", shownText(summary, R.id.type));
        summary.findViewById(R.id.click).performClick();
        View months = memorabilia(home, all);
        View june = rowOf(inList(months, R.id.lv_team_list, "2025年06月"), R.id.type);
        assertEquals("2条团队大事记", shownText(june, R.id.message));
        inList(months, R.id.lv_team_list, "2025年10月");
        june.findViewById(R.id.click).performClick();
        View records = memorabilia(home, months);
        View first = rowOf(inList(records, R.id.lv_team_list, "新人培训结业"), R.id.remove);
        assertEquals(0, ((AbsListView) records.findViewById(R.id.lv_team_list)).getPositionForView(first));
        View picture = rowOf(inList(records, R.id.lv_team_list, "团队业绩首次突破百万"), R.id.nineimg);
        assertEquals(1, ((ViewGroup) picture.findViewById(R.id.nineimg)).getChildCount());

        first.findViewById(R.id.remove).performClick();
        TeamTest.confirm("删除团队大事记");
        waitFor("deleted", () -> records2025() == year - 1);
        waitFor("row gone", () -> text(records.findViewById(R.id.lv_team_list), "新人培训结业") == null);
    }

    @Test
    public void theLeaderDeletesTwoRecordsOneAfterTheOther() {
        List<TeamState.Record> two = new java.util.ArrayList<>();
        for (String message : new String[] {"第一条多余的大事记", "第二条多余的大事记"}) {
            TeamState.Record record = new TeamState.Record();
            record.recordid = state().nextId();
            record.teamid = 1;
            record.uid = 1;
            record.message = message;
            record.dateline = System.currentTimeMillis() / 1000 - two.size();
            post("teamrecord", record, record.recordid);
            two.add(record);
        }
        TeamBase home = leaderHome();
        View feed = top(home);
        home.findViewById(R.id.iv_menu).performClick();
        waitFor("menu", () -> latestDialog() != null && latestDialog().isShowing());
        latestDialog().findViewById(R.id.ll_titile_popup_item2).performClick();
        View all = memorabilia(home, feed);
        for (TeamState.Record record : two) {
            rowOf(inList(all, R.id.lv_team_list, record.message), R.id.remove).findViewById(R.id.remove).performClick();
            TeamTest.confirm("删除团队大事记");
            waitFor(record.message + " deleted", () -> !state().records.contains(record));
            waitFor("row gone", () -> text(all.findViewById(R.id.lv_team_list), record.message) == null);
        }
    }

    @Test
    public void recordAMemorableDayWithAPictureAndEditIt() throws Exception {
        TeamBase home = sendFromHome(R.id.team_memorabilia);
        waitFor("record editor", () -> text(top(home), "编辑团队大事记") != null && top(home).findViewById(R.id.grid) != null);
        View editor = top(home);
        assertEquals(LocalDate.now().toString(), shownText(editor, R.id.dateline));
        ((EditText) editor.findViewById(R.id.message)).setText("签下本年度最大的一单");
        RecyclerView grid = editor.findViewById(R.id.grid);
        waitFor("add tile", () -> grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.img).performClick();
        waitFor("picture source", () -> latestDialog() != null && latestDialog().isShowing() && latestDialog().findViewById(R.id.up) != null);
        latestDialog().findViewById(R.id.up).performClick();
        pick(home, galleryPicture("contract.png", Color.RED));
        waitFor("picture added", () -> grid.getAdapter().getItemCount() == 2);
        editor.findViewById(R.id.tv_send).performClick();
        waitFor("recorded", () -> state().records.stream().anyMatch(r -> r.message.equals("签下本年度最大的一单")));
        TeamState.Record record = state().records.stream().filter(r -> r.message.equals("签下本年度最大的一单")).findFirst().get();
        assertEquals(1, record.images.size());
        assertNotNull(server.store().image(record.images.get(0)));
        waitFor("home", () -> top(home).findViewById(R.id.lv_team_list) != null);

        tap(fromTop(top(home), R.id.lv_team_list, "签下本年度最大的一单"));
        waitFor("record page", () -> text(top(home), "大事记") != null && top(home).findViewById(R.id.reply_list) != null);
        View page = top(home);
        waitFor("picture shown", () -> ((ViewGroup) page.findViewById(R.id.nineimg)).getChildCount() == 1);
        page.findViewById(R.id.iv_menu).performClick();
        waitFor("menu", () -> latestDialog() != null && latestDialog().isShowing());
        latestDialog().findViewById(R.id.ll_titile_popup_item2).performClick();
        waitFor("edit", () -> top(home) != page && text(top(home), "签下本年度最大的一单") != null);
        EditText message = top(home).findViewById(R.id.message);
        message.setText("签下本年度最大的一单，全队庆祝");
        top(home).findViewById(R.id.tv_send).performClick();
        waitFor("edited", () -> record.message.equals("签下本年度最大的一单，全队庆祝"));
        assertEquals(1, record.images.size());
        waitFor("page shows it", () -> top(home) == page && text(page, "签下本年度最大的一单，全队庆祝") != null);
    }

    /** The members' names (as the team shows them) of team 1 besides the author, split by whether they did it. */
    private static List<List<String>> members(int author, List<Integer> done) {
        List<List<String>> split = List.of(new java.util.ArrayList<>(), new java.util.ArrayList<>());
        for (TeamState.Member m : state().team(1).members) {
            if (m.uid != author) {
                String name = m.name.isEmpty() ? server.store().users.stream().filter(u -> u.uid == m.uid).findFirst().get().username : m.name;
                split.get(done.contains(m.uid) ? 1 : 0).add(name);
            }
        }
        return split;
    }

    /** The status page's tabs: each shows its count and lists its members. */
    private static void tabsShow(View page, String left, String right, List<List<String>> split) {
        waitFor("counts", () -> text(page.findViewById(R.id.right_text), right + "(" + split.get(1).size() + ")") != null);
        assertEquals(left + "(" + split.get(0).size() + ")", shownText(page, R.id.left_text));
        ViewPager pager = page.findViewById(R.id.vp_view_pager);
        for (int tab : new int[] {1, 0}) {
            page.findViewById(tab == 1 ? R.id.right_view : R.id.left_view).performClick();
            for (String name : split.get(tab)) {
                // The pager slides to the tab as its frames are drawn.
                waitFor(name + " in tab " + tab, () -> {
                    pager.computeScroll();
                    return tabPage(pager, R.id.listview) != null && text(tabPage(pager, R.id.listview), name) != null;
                });
            }
            for (String name : split.get(1 - tab)) {
                assertNull(text(tabPage(pager, R.id.listview), name));
            }
        }
    }

    @Test
    public void whoReadAMessageAndWhoForwardedSharedPosts() {
        // 杰哥 reads the message as his feed shows it.
        inList(top(teamHome("13500000007", "zhou1234", "星火销售一部")), R.id.lv_team_list, "本月业绩冲刺，大家加油！");
        TeamState.Message message = state().messages.stream().filter(m -> m.messageid == 700).findFirst().get();
        waitFor("read", () -> message.readers.contains(7));

        TeamBase home = leaderHome();
        List<List<String>> read = members(message.uid, message.readers);
        View row = rowOf(fromTop(top(home), R.id.lv_team_list, "本月业绩冲刺，大家加油！"), R.id.noreadnum);
        assertEquals(read.get(1).size() + "人已读", shownText(row, R.id.noreadnum));
        row.findViewById(R.id.noreadnum).performClick();
        waitFor("read status", () -> text(top(home), "查看留言列表") != null);
        tabsShow(top(home), "未读", "已读", read);

        home.popFragment();
        waitFor("home", () -> top(home).findViewById(R.id.lv_team_list) != null);
        TeamState.Feed shared = state().feeds.stream().filter(f -> f.feedid == 500).findFirst().get();
        List<List<String>> forwarded = members(shared.uid, shared.readers);
        View thread = rowOf(fromTop(top(home), R.id.lv_team_list, "如何在三个月内提升客户转化率"), R.id.usernum);
        assertEquals(forwarded.get(1).size() + "人已转发", shownText(thread, R.id.usernum));
        thread.findViewById(R.id.usernum).performClick();
        waitFor("forward status", () -> text(top(home), "转发人列表") != null);
        tabsShow(top(home), "未转发", "已转发", forwarded);
    }

    /** The list on the pager's page in sight, once the pager has slid there (it slides as its frames are drawn). */
    private static View shownTab(ViewPager pager, int tab) {
        waitFor("tab " + tab, () -> {
            pager.computeScroll();
            return pager.getCurrentItem() == tab && pager.getScrollX() == tab * pager.getWidth() && tabPage(pager, R.id.listview) != null;
        });
        return tabPage(pager, R.id.listview);
    }

    /** The newest feed item of team 1, which holds the posts shared last. */
    private static TeamState.Feed newestShared() {
        return state().feeds.stream().filter(f -> f.teamid == 1 && f.feedtype.equals("transpondthread"))
                .max(java.util.Comparator.comparingInt(f -> f.feedid)).get();
    }

    private static void shareWith(String description) {
        waitFor("share dialog", () -> latestDialog() != null && latestDialog().isShowing() && latestDialog().findViewById(R.id.right_click) != null);
        ((EditText) latestDialog().findViewById(R.id.edit)).setText(description);
        latestDialog().findViewById(R.id.right_click).performClick();
    }

    @Test
    public void shareForwardedAndFavouritePostsToTheTeam() {
        TeamBase home = sendFromHome(R.id.share_thread);
        waitFor("share page", () -> text(top(home), "分享文章") != null && top(home).findViewById(R.id.vp_view_pager) != null);
        View page = top(home);
        ViewPager pager = page.findViewById(R.id.vp_view_pager);
        page.findViewById(R.id.rl_yes).performClick();
        assertTrue(toastSays("请选择文章"));
        // The user's forwards, the newest first; the oldest on the next page.
        View forwards = shownTab(pager, 0);
        pickRow(fromTop(forwards, R.id.listview, "职场压力自测"));
        pickRow(fromTop(forwards, R.id.listview, "销售目标拆解"));
        // The featured favourites only.
        page.findViewById(R.id.right).performClick();
        View favourites = shownTab(pager, 1);
        pickRow(fromTop(favourites, R.id.listview, "徒步三日记"));
        fromTop(favourites, R.id.listview, "周会怎么开");
        assertNull(text(favourites, "街角的面馆"));
        pickRow(fromTop(favourites, R.id.listview, "周会怎么开"));
        assertTrue(toastSays("只能选择3篇文章"));
        assertEquals("已选 (3)", shownText(page, R.id.select_text));
        assertTrue(page.findViewById(R.id.select_text).isShown());

        int before = newestShared().feedid;
        page.findViewById(R.id.rl_yes).performClick();
        shareWith("三篇好文，周末读完");
        waitFor("shared", () -> newestShared().feedid != before);
        TeamState.Feed shared = newestShared();
        assertEquals(1, shared.uid);
        assertEquals("三篇好文，周末读完", shared.description);
        assertEquals(java.util.Set.of(16, 3, 13), shared.threads.stream().map(t -> t.tid).collect(java.util.stream.Collectors.toSet()));
        waitFor("home", () -> top(home).findViewById(R.id.lv_team_list) != null);
        View item = rowOf(fromTop(top(home), R.id.lv_team_list, "三篇好文，周末读完"), R.id.more);
        for (String subject : new String[] {"职场压力自测", "销售目标拆解", "徒步三日记"}) {
            assertNotNull(subject, text(item, subject));
        }
    }

    @Test
    public void searchFeaturedPostsAndShareOne() {
        TeamBase home = sendFromHome(R.id.share_thread);
        waitFor("share page", () -> text(top(home), "分享文章") != null && top(home).findViewById(R.id.ll_search) != null);
        top(home).findViewById(R.id.ll_search).performClick();
        waitFor("search", () -> top(home).findViewById(R.id.et_search) != null);
        View search = top(home);
        EditText keyword = search.findViewById(R.id.et_search);
        keyword.setText("开场白");
        keyword.onEditorAction(EditorInfo.IME_ACTION_DONE);
        pickRow(fromTop(search, R.id.lv_search_team_list, "销售开场白的五个技巧"));
        int before = newestShared().feedid;
        search.findViewById(R.id.rl_yes).performClick();
        shareWith("");
        waitFor("shared", () -> newestShared().feedid != before);
        assertEquals(List.of(1), newestShared().threads.stream().map(t -> t.tid).collect(java.util.stream.Collectors.toList()));
        // Both the search and the share page close on the home, which shows the post.
        waitFor("home", () -> top(home).findViewById(R.id.lv_team_list) != null);
        fromTop(top(home), R.id.lv_team_list, "销售开场白的五个技巧");
    }

    @Test
    public void someonesProfileShowsHisMedalsTeamsAndForwards() {
        TeamBase home = topicPage(null, null);
        rowOf(inList(top(home), R.id.reply_list, "先问清客户的顾虑"), R.id.username).findViewById(R.id.username).performClick();
        Intent intent = waitForStarted(TeamBase.class);
        assertEquals(10, intent.getBundleExtra("bundle").getInt("open_type"));
        assertEquals("7", intent.getBundleExtra("bundle").getString("uid"));
        TeamBase profile = Robolectric.buildActivity(TeamBase.class, intent).setup().get();
        waitFor("profile", () -> top(profile) != null && text(top(profile), "每天进步一点点") != null);
        View page = top(profile);
        assertEquals("周杰", shownText(page, R.id.tv_title_text));
        assertEquals("广东/保险", shownText(page, R.id.down));
        assertEquals("保密", shownText(page, R.id.sex));
        AbsListView list = ((StickyListHeadersListView) page.findViewById(R.id.list_view)).getWrappedList();
        fromTop(list, "TA的荣誉(1)");
        // Five teams at first, the sixth after "more".
        View teams = rowOf(fromTop(list, "TA的团队(6)"), R.id.list).findViewById(R.id.list);
        waitForText(teams, "长风营销团队");
        assertNull(text(teams, "远山健康管理"));
        teams.findViewById(R.id.more).performClick();
        waitForText(teams, "远山健康管理");
        // His forwards, the newest first; the next page as the list scrolls.
        fromTop(list, "新人带教计划");
        fromTop(list, "销售开场白的五个技巧");
    }

    /**
     * A row of the list that shows the text, sought as a user scrolls down from the top (the next page comes at
     * the bottom); when the list is reloaded (a new adapter, fewer rows, or its data comes to hold the text) the
     * search starts again at the top.
     */
    private static TextView fromTop(View page, int listId, String shown) {
        return fromTop((AbsListView) page.findViewById(listId), shown);
    }

    private static TextView fromTop(AbsListView list, String shown) {
        Object[] adapter = {null};
        // The row looked at last, the rows counted last, whether the data held the text then.
        int[] position = {-1, 0, 0};
        waitFor("\"" + shown + "\" in the list", () -> {
            boolean held = false;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                held |= String.valueOf(list.getAdapter().getItem(i)).contains(shown);
            }
            if (list.getAdapter() != adapter[0] || list.getCount() < position[1] || (held && position[2] == 0)) {
                adapter[0] = list.getAdapter();
                position[0] = -1;
                list.setSelection(0);
            }
            position[1] = list.getCount();
            position[2] = held ? 1 : 0;
            if (text(list, shown) != null) {
                return true;
            }
            if (position[0] < list.getCount() - 2) {
                list.setSelection(++position[0]);
            } else {
                list.scrollListBy(list.getHeight() / 3);
            }
            return false;
        });
        return text(list, shown);
    }

    /** Clicks, as a list does, the list row a shown text is in. */
    static void pickRow(View shown) {
        View row = shown;
        while (!(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Clicks the row's clickable area (R.id.click) a shown text is in. */
    static void tap(View shown) {
        rowOf(shown, R.id.click).findViewById(R.id.click).performClick();
    }
}
