// Stand-in server for the app's API: what is posted in a team (messages, topics and their answers and comments,
// forum posts shared to it, replies to feed objects and reports of replies, lessons, memorabilia records, who read a
// message or forwarded shared threads). The state is TeamState's; TeamApi's helpers page and name.
package com.zenvivik.server;

import static com.zenvivik.server.ApiServer.map;
import static com.zenvivik.server.ApiServer.ok;
import static com.zenvivik.server.TeamApi.TIME;
import static com.zenvivik.server.TeamApi.live;
import static com.zenvivik.server.TeamApi.number;
import static com.zenvivik.server.TeamApi.paged;
import static com.zenvivik.server.TeamApi.shown;
import static com.zenvivik.server.TeamApi.user;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zenvivik.server.ApiServer.Call;
import com.zenvivik.server.ApiServer.Fail;
import com.zenvivik.server.Store.User;
import com.zenvivik.server.TeamState.Feed;
import com.zenvivik.server.TeamState.Reply;
import com.zenvivik.server.TeamState.Team;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Object replies and comments list newest first; a topic's answers oldest first (the app appends its own at the end). */
class TeamPostApi {

    static void routes(ApiServer server) {
        server.route("topic", "sendmessage", TeamPostApi::sendMessage);
        server.route("topic", "updatemessage", TeamPostApi::updateMessage);
        server.route("topic", "delmessage", TeamPostApi::deleteMessage);
        server.route("topic", "messageview", TeamPostApi::messageView);
        server.route("topic", "message_reply_list", c -> replies(c, 2, number(c.get("messageid"))));
        server.route("topic", "message_replyone", c -> reply(c, 2, number(c.get("messageid"))));
        server.route("topic", "getreadlist", TeamPostApi::readList);
        server.route("topic", "sendtopic", TeamPostApi::sendTopic);
        server.route("topic", "updatetopic", TeamPostApi::updateTopic);
        server.route("topic", "deltopic", TeamPostApi::deleteTopic);
        server.route("topic", "upload_topicimg", c -> upload(c, "topic"));
        server.route("topic", "topicview", TeamPostApi::topicView);
        server.route("topic", "topic_replylist_new", TeamPostApi::answers);
        server.route("topic", "topic_replyone_new", TeamPostApi::answer);
        server.route("topic", "get_comment_list", TeamPostApi::comments);
        server.route("topic", "topic_replytwo", TeamPostApi::comment);
        server.route("topic", "report_topicreply", c -> report(c, true));
        server.route("topic", "del_topicreply", c -> deleteReply(c, true));
        server.route("team", "recordview", TeamPostApi::recordView);
        server.route("team", "sharethread_view", TeamPostApi::sharedView);
        server.route("team", "cardrank_view", TeamPostApi::rankView);
        server.route("team", "get_reply_list", c -> replies(c, number(c.get("objecttype")), number(c.get("objectid"))));
        server.route("team", "reply_object", c -> reply(c, number(c.get("objecttype")), number(c.get("objectid"))));
        server.route("team", "report_object_reply", c -> report(c, false));
        server.route("team", "del_object_reply", c -> deleteReply(c, false));
        server.route("team", "classlist", TeamPostApi::lessons);
        server.route("team", "shareclass_view", TeamPostApi::lessonView);
        server.route("team", "get_lesson_topiclist", TeamPostApi::lessonTopics);
        server.route("team", "addrecord", TeamPostApi::addRecord);
        server.route("team", "updaterecord", TeamPostApi::updateRecord);
        server.route("team", "delrecord", TeamPostApi::deleteRecord);
        server.route("team", "upload_recordimg", c -> upload(c, "record"));
        server.route("team", "get_recordlist_all", c -> records(c, null));
        server.route("team", "get_recordlist_year", c -> records(c, c.get("gettime").trim()));
        server.route("team", "get_recordlist_month", c -> records(c, c.get("gettime").trim()));
        server.route("team", "getforwardlist", TeamPostApi::forwardList);
        server.route("team", "sharethreadtoteam", TeamPostApi::shareThreads);
    }

    // ---- messages

    /** Only the leader leaves messages to the whole team (the app offers it only to him). */
    static Map<String, Object> sendMessage(Call c) {
        User me = c.me();
        TeamState s = c.store.team;
        Team t = TeamApi.led(c, live(c, number(c.get("teamid"))));
        TeamState.Message message = new TeamState.Message();
        message.messageid = s.nextId();
        message.teamid = t.teamid;
        message.uid = me.uid;
        message.message = text(c, "message", "请输入留言内容");
        message.dateline = TeamState.now();
        s.messages.add(message);
        feed(s, t, "teammessage", me, message.messageid);
        return ok("留言已发布", List.of());
    }

    static Map<String, Object> updateMessage(Call c) {
        TeamState.Message message = message(c);
        author(c, message.uid);
        message.message = text(c, "message", "请输入留言内容");
        return ok("留言已修改", List.of());
    }

    static Map<String, Object> deleteMessage(Call c) {
        TeamState s = c.store.team;
        TeamState.Message message = message(c);
        authorOrLeader(c, s.team(message.teamid), message.uid);
        s.messages.remove(message);
        forget(s, "teammessage", 2, message.messageid);
        return ok("留言已删除", List.of());
    }

    static Map<String, Object> messageView(Call c) {
        TeamState.Message message = message(c);
        Map<String, Object> data = head(c, seen(c, message.teamid), message.uid, message.dateline);
        data.put("messageid", message.messageid);
        data.put("message", message.message);
        return ok("", data);
    }

    private static TeamState.Message message(Call c) {
        return c.store.team.messages.stream().filter(m -> m.messageid == number(c.get("messageid"))).findFirst()
                .orElseThrow(() -> new Fail(1, "该留言不存在"));
    }

    /** type 1: the members besides the author who have not read it, 2: those who have. */
    static Map<String, Object> readList(Call c) {
        TeamState.Message message = message(c);
        Team t = member(c, message.teamid);
        return ok("", split(c, t, message.uid, message.readers, "noreadnum", "hasreadnum"));
    }

    /** type 1: the members besides the sharer who have not forwarded the shared threads (obid, holding tid), 2: those who have. */
    static Map<String, Object> forwardList(Call c) {
        Team t = member(c, number(c.get("teamid")));
        Feed feed = c.store.team.feeds.stream().filter(f -> f.feedid == number(c.get("obid")) && f.teamid == t.teamid
                && f.threads.stream().anyMatch(th -> th.tid == number(c.get("tid")))).findFirst()
                .orElseThrow(() -> new Fail(1, "该文章不存在"));
        return ok("", split(c, t, feed.uid, feed.readers, "noforwardnum", "hasforwardnum"));
    }

    private static Map<String, Object> split(Call c, Team t, int author, List<Integer> done, String notKey, String doneKey) {
        List<TeamState.Member> others = t.members.stream().filter(m -> m.uid != author).collect(Collectors.toList());
        List<TeamState.Member> yes = others.stream().filter(m -> done.contains(m.uid)).collect(Collectors.toList());
        List<TeamState.Member> no = others.stream().filter(m -> !done.contains(m.uid)).collect(Collectors.toList());
        Map<String, Object> data = paged(c, "userlist", number(c.get("type")) == 2 ? yes : no, 10, m -> map("uid", m.uid,
                "username", shown(c, t, m.uid), "avatar", c.img(user(c, m.uid).avatar)));
        data.put(notKey, no.size());
        data.put(doneKey, yes.size());
        return data;
    }

    /**
     * teamid: "a,b", teams the user belongs to; threadlist: [{"fid":…,"tid":…}], up to three forum posts. Each team's
     * feed gains one item with the posts and the description.
     */
    static Map<String, Object> shareThreads(Call c) {
        User me = c.me();
        TeamState s = c.store.team;
        List<ForumState.Thread> threads = new ArrayList<>();
        for (JsonElement item : JsonParser.parseString(c.get("threadlist")).getAsJsonArray()) {
            ForumState.Thread t = c.store.forum.thread(item.getAsJsonObject().get("tid").getAsInt());
            if (t == null) {
                throw new Fail(1, "该文章不存在");
            }
            threads.add(t);
        }
        if (threads.isEmpty() || threads.size() > 3) {
            throw new Fail(1, threads.isEmpty() ? "请选择文章" : "只能选择3篇文章");
        }
        List<Team> teams = Arrays.stream(c.get("teamid").split(",")).map(String::trim).filter(id -> !id.isEmpty())
                .map(id -> member(c, number(id))).collect(Collectors.toList());
        if (teams.isEmpty()) {
            throw new Fail(1, "请选择团队");
        }
        for (Team t : teams) {
            feed(s, t, "transpondthread", me, 0);
            Feed feed = s.feeds.get(s.feeds.size() - 1);
            feed.description = c.get("description").trim();
            for (ForumState.Thread thread : threads) {
                TeamState.Thread shared = new TeamState.Thread();
                shared.fid = thread.fid;
                shared.tid = thread.tid;
                shared.subject = thread.subject;
                shared.imgsrc = thread.cover.isEmpty() ? null : thread.cover;
                feed.threads.add(shared);
            }
        }
        return ok("分享成功", List.of());
    }

    // ---- topics, answers, comments

    /** A topic citing a lesson (classid) is listed under the lesson's feed item instead of one of its own. */
    static Map<String, Object> sendTopic(Call c) {
        User me = c.me();
        TeamState s = c.store.team;
        Team t = member(c, number(c.get("teamid")));
        TeamState.Topic topic = new TeamState.Topic();
        topic.topicid = s.nextId();
        topic.teamid = t.teamid;
        topic.uid = me.uid;
        topic.classid = number(c.get("classid"));
        if (topic.classid != 0 && lesson(c, topic.classid) == null) {
            throw new Fail(1, "该课程不存在");
        }
        topic.title = text(c, "title", "请输入问答标题");
        topic.message = c.get("message");
        topic.dateline = TeamState.now();
        s.topics.add(topic);
        if (topic.classid == 0) {
            feed(s, t, "teamtopic", me, topic.topicid);
        }
        return ok("问答已发布", List.of());
    }

    static Map<String, Object> updateTopic(Call c) {
        TeamState.Topic topic = topic(c, number(c.get("topicid")));
        author(c, topic.uid);
        topic.title = text(c, "title", "请输入问答标题");
        topic.message = c.get("message");
        return ok("问答已修改", List.of());
    }

    static Map<String, Object> deleteTopic(Call c) {
        TeamState s = c.store.team;
        TeamState.Topic topic = topic(c, number(c.get("topicid")));
        authorOrLeader(c, s.team(topic.teamid), topic.uid);
        s.topics.remove(topic);
        forget(s, "teamtopic", 1, topic.topicid);
        return ok("问答已删除", List.of());
    }

    static Map<String, Object> topicView(Call c) {
        User me = c.me();
        TeamState.Topic topic = topic(c, number(c.get("topicid")));
        Team t = seen(c, topic.teamid);
        Map<String, Object> data = head(c, t, topic.uid, topic.dateline);
        data.put("topicid", topic.topicid);
        data.put("title", topic.title);
        data.put("message", topic.message);
        data.put("teamusername", shown(c, t, me.uid));
        data.put("replycount", answers(c.store.team, topic).size());
        return ok("", data);
    }

    private static TeamState.Topic topic(Call c, int topicid) {
        return c.store.team.topics.stream().filter(x -> x.topicid == topicid).findFirst().orElseThrow(() -> new Fail(1, "该问答不存在"));
    }

    private static List<Reply> answers(TeamState s, TeamState.Topic topic) {
        return s.replies.stream().filter(r -> r.objecttype == 1 && r.objectid == topic.topicid && r.parentid == 0)
                .sorted(Comparator.comparingInt(r -> r.replyid)).collect(Collectors.toList());
    }

    static Map<String, Object> answers(Call c) {
        TeamState.Topic topic = topic(c, number(c.get("topicid")));
        Team t = seen(c, topic.teamid);
        return ok("", paged(c, "replylist", answers(c.store.team, topic), r -> answerRow(c, t, r)));
    }

    private static Map<String, Object> answerRow(Call c, Team t, Reply r) {
        Map<String, Object> row = replyRow(c, t, r);
        TeamState.Lesson lesson = lesson(c, r.classid);
        row.put("replynum", c.store.team.replies.stream().filter(x -> x.parentid == r.replyid).count());
        row.put("classname", lesson == null ? "" : lesson.title);
        row.put("classurl", lesson == null ? "" : lesson.url);
        return row;
    }

    /** An answer says something, cites a lesson, or both. data.replyid: the new answer. */
    static Map<String, Object> answer(Call c) {
        TeamState.Topic topic = topic(c, number(c.get("topicid")));
        member(c, topic.teamid);
        Reply r = newReply(c, 1, topic.topicid);
        r.classid = number(c.get("classid"));
        if (r.classid != 0 && lesson(c, r.classid) == null) {
            throw new Fail(1, "该课程不存在");
        }
        if (r.message.trim().isEmpty() && r.classid == 0) {
            throw new Fail(1, "请输入回答内容");
        }
        c.store.team.replies.add(r);
        return ok("回答成功", map("replyid", r.replyid));
    }

    /** replyid: an answer; its comments, and (for an app that has not the topic open) the answer and the viewer's rights. */
    static Map<String, Object> comments(Call c) {
        User me = c.me();
        Reply answer = answer(c, number(c.get("replyid")));
        Team t = seen(c, topic(c, answer.objectid).teamid);
        List<Reply> comments = c.store.team.replies.stream().filter(r -> r.parentid == answer.replyid)
                .sorted(Comparator.comparingInt((Reply r) -> r.replyid).reversed()).collect(Collectors.toList());
        Map<String, Object> data = paged(c, "replylist", comments, r -> replyRow(c, t, r));
        data.put("replyinfo", answerRow(c, t, answer));
        data.put("isleader", t.leader == me.uid ? 1 : 0);
        data.put("canadd", TeamApi.canadd(c.store.team, t, me.uid));
        return ok("", data);
    }

    /** parentid: the answer; toreplyid: the answer or one of its comments. */
    static Map<String, Object> comment(Call c) {
        Reply answer = answer(c, number(c.get("parentid")));
        member(c, topic(c, answer.objectid).teamid);
        Reply r = newReply(c, 1, answer.objectid);
        if (r.toreplyid != answer.replyid && c.store.team.replies.stream().noneMatch(x -> x.replyid == r.toreplyid && x.parentid == answer.replyid)) {
            throw new Fail(1, "该评论不存在");
        }
        r.parentid = answer.replyid;
        if (r.message.trim().isEmpty()) {
            throw new Fail(1, "请输入评论内容");
        }
        c.store.team.replies.add(r);
        return ok("评论成功", map("replyid", r.replyid));
    }

    private static Reply answer(Call c, int replyid) {
        return c.store.team.replies.stream().filter(r -> r.replyid == replyid && r.objecttype == 1 && r.parentid == 0).findFirst()
                .orElseThrow(() -> new Fail(1, "该回答不存在"));
    }

    // ---- records, shared threads and ranks as feed objects

    static Map<String, Object> recordView(Call c) {
        TeamState.Record record = record(c, number(c.get("recordid")));
        Team t = seen(c, record.teamid);
        Map<String, Object> data = head(c, t, record.uid, record.dateline);
        data.put("recordid", record.recordid);
        data.put("message", record.message);
        data.put("imglist", images(c, record));
        data.put("sendtime", day(record.dateline));
        data.put("starttime", day(t.dateline));
        data.put("shareinfo", shareInfo(c, t));
        return ok("", data);
    }

    /** transpondid: the feed item of the shared threads. */
    static Map<String, Object> sharedView(Call c) {
        Feed feed = c.store.team.feeds.stream().filter(f -> f.feedid == number(c.get("transpondid")) && f.feedtype.equals("transpondthread"))
                .findFirst().orElseThrow(() -> new Fail(1, "该文章不存在"));
        Map<String, Object> data = head(c, seen(c, feed.teamid), feed.uid, feed.dateline);
        data.put("message", feed.description);
        data.put("threadinfo", feed.threads.stream().map(th -> map("fid", th.fid, "tid", th.tid, "subject", th.subject,
                "imgsrc", th.imgsrc == null ? "" : c.img(th.imgsrc))).collect(Collectors.toList()));
        return ok("", data);
    }

    static Map<String, Object> rankView(Call c) {
        TeamState s = c.store.team;
        TeamState.Rank rank = s.ranks.stream().filter(r -> r.rankid == number(c.get("rankid"))).findFirst()
                .orElseThrow(() -> new Fail(1, "该排行榜不存在"));
        Feed feed = s.feeds.stream().filter(f -> f.feedtype.equals("cardrank") && f.objectid == rank.rankid).findFirst().orElse(null);
        Team t = seen(c, rank.teamid);
        Map<String, Object> data = head(c, t, feed == null ? t.leader : feed.uid, feed == null ? t.dateline : feed.dateline);
        data.put("message", rank.message);
        data.put("userlist", TeamApi.rankRows(c, t, rank));
        return ok("", data);
    }

    // ---- replies to messages, records, shared threads and ranks; reports; deleting replies

    static Map<String, Object> replies(Call c, int objecttype, int objectid) {
        Team t = seen(c, teamOf(c, objecttype, objectid).teamid);
        List<Reply> replies = c.store.team.replies.stream().filter(r -> r.objecttype == objecttype && r.objectid == objectid)
                .sorted(Comparator.comparingInt((Reply r) -> r.replyid).reversed()).collect(Collectors.toList());
        return ok("", paged(c, "replylist", replies, r -> replyRow(c, t, r)));
    }

    /** toreplyid: a reply to the same object, or 0 for the object itself. */
    static Map<String, Object> reply(Call c, int objecttype, int objectid) {
        if (objecttype == 1) {
            throw new Fail(1, "该内容不存在");
        }
        member(c, teamOf(c, objecttype, objectid).teamid);
        Reply r = newReply(c, objecttype, objectid);
        if (r.toreplyid != 0 && c.store.team.replies.stream().noneMatch(x -> x.replyid == r.toreplyid && x.objecttype == objecttype
                && x.objectid == objectid)) {
            throw new Fail(1, "该回复不存在");
        }
        if (r.message.trim().isEmpty()) {
            throw new Fail(1, "请输入回复内容");
        }
        c.store.team.replies.add(r);
        return ok("回复成功", map("replyid", r.replyid));
    }

    /** A reply of the user's to an object; the caller checks it and adds it. */
    private static Reply newReply(Call c, int objecttype, int objectid) {
        Reply r = new Reply();
        r.replyid = c.store.team.nextId();
        r.objecttype = objecttype;
        r.objectid = objectid;
        r.uid = c.me().uid;
        r.message = c.get("message");
        r.toreplyid = number(c.get("toreplyid"));
        r.dateline = TeamState.now();
        return r;
    }

    private static Map<String, Object> replyRow(Call c, Team t, Reply r) {
        Reply to = c.store.team.replies.stream().filter(x -> x.replyid == r.toreplyid).findFirst().orElse(null);
        return map("replyid", r.replyid, "uid", r.uid, "username", shown(c, t, r.uid), "avatar", c.img(user(c, r.uid).avatar),
                "isleader", r.uid == t.leader ? 1 : 0, "dateline", TIME.format(Instant.ofEpochSecond(r.dateline)), "message", r.message,
                "toreplyid", String.valueOf(r.toreplyid), "tousername", to == null ? "" : shown(c, t, to.uid));
    }

    /** The topic endpoint reports answers and comments, the object one the other replies. */
    static Map<String, Object> report(Call c, boolean topic) {
        TeamState.Report report = new TeamState.Report();
        report.replyid = reply(c, topic).replyid;
        report.uid = c.me().uid;
        report.type = c.get("type");
        report.message = c.get("message").trim();
        report.dateline = TeamState.now();
        c.store.team.reports.add(report);
        return ok("举报成功，我们会尽快处理", List.of());
    }

    /** Its author or the team's leader deletes a reply; an answer goes with its comments. */
    static Map<String, Object> deleteReply(Call c, boolean topic) {
        TeamState s = c.store.team;
        Reply r = reply(c, topic);
        authorOrLeader(c, teamOf(c, r.objecttype, r.objectid), r.uid);
        s.replies.removeIf(x -> x == r || (r.objecttype == 1 && r.parentid == 0 && x.parentid == r.replyid));
        return ok("回复已删除", List.of());
    }

    private static Reply reply(Call c, boolean topic) {
        return c.store.team.replies.stream().filter(r -> r.replyid == number(c.get("replyid")) && (r.objecttype == 1) == topic)
                .findFirst().orElseThrow(() -> new Fail(1, "该回复不存在"));
    }

    /** The team an object (by the replies' objecttype) is in. */
    private static Team teamOf(Call c, int objecttype, int objectid) {
        TeamState s = c.store.team;
        Integer teamid = null;
        if (objecttype == 1) {
            teamid = topic(c, objectid).teamid;
        } else if (objecttype == 2) {
            teamid = s.messages.stream().filter(m -> m.messageid == objectid).map(m -> m.teamid).findFirst().orElse(null);
        } else if (objecttype == 16) {
            teamid = s.records.stream().filter(r -> r.recordid == objectid).map(r -> r.teamid).findFirst().orElse(null);
        } else if (objecttype == 17) {
            teamid = s.feeds.stream().filter(f -> f.feedid == objectid && f.feedtype.equals("transpondthread")).map(f -> f.teamid).findFirst().orElse(null);
        } else if (objecttype == 18) {
            teamid = s.ranks.stream().filter(r -> r.rankid == objectid).map(r -> r.teamid).findFirst().orElse(null);
        }
        if (teamid == null) {
            throw new Fail(1, "该内容不存在");
        }
        return live(c, teamid);
    }

    // ---- lessons

    /** type: the course list (1-4). */
    static Map<String, Object> lessons(Call c) {
        c.me();
        List<TeamState.Lesson> lessons = c.store.team.lessons.stream().filter(l -> l.type == number(c.get("type"))).collect(Collectors.toList());
        return ok("", paged(c, "classlist", lessons, 10, l -> map("classid", String.valueOf(l.classid), "classname", l.title,
                "classurl", l.url, "title", l.title, "url", l.url, "coverimg", c.img(l.image))));
    }

    /** The lesson as a feed item of the team shares it (the newest such item). */
    static Map<String, Object> lessonView(Call c) {
        Team t = seen(c, number(c.get("teamid")));
        TeamState.Lesson lesson = lesson(c, number(c.get("classid")));
        Feed feed = c.store.team.feeds.stream().filter(f -> f.teamid == t.teamid && lesson != null && f.objectid == lesson.classid
                && (f.feedtype.equals("shareclass") || f.feedtype.equals("reviewlesson")))
                .max(Comparator.comparingInt(f -> f.feedid)).orElseThrow(() -> new Fail(1, "该课程不存在"));
        return ok("", map("classid", lesson.classid, "uid", feed.uid, "avatar", c.img(user(c, feed.uid).avatar),
                "username", shown(c, t, feed.uid), "title", lesson.title, "dateline", TIME.format(Instant.ofEpochSecond(feed.dateline)),
                "typestr", feed.feedtype.equals("shareclass") ? "分享了课程" : "推荐复习课程", "playtype", lesson.playtype,
                "realurl", lesson.realurl, "coverimg", c.img(lesson.image), "url", lesson.url));
    }

    /** The team's topics on the lesson, newest first; usernum: how many answered. */
    static Map<String, Object> lessonTopics(Call c) {
        Team t = seen(c, number(c.get("teamid")));
        int classid = number(c.get("classid"));
        List<TeamState.Topic> topics = c.store.team.topics.stream().filter(x -> x.teamid == t.teamid && x.classid == classid)
                .sorted(Comparator.comparingInt((TeamState.Topic x) -> x.topicid).reversed()).collect(Collectors.toList());
        return ok("", paged(c, "topiclist", topics, x -> map("topicid", String.valueOf(x.topicid), "title", x.title,
                "usernum", String.valueOf(answers(c.store.team, x).stream().map(r -> r.uid).distinct().count()))));
    }

    private static TeamState.Lesson lesson(Call c, int classid) {
        return c.store.team.lessons.stream().filter(l -> l.classid == classid).findFirst().orElse(null);
    }

    // ---- memorabilia

    /** Members record; imglist: the uploaded pictures' addresses, "a,b,"; time: the day it happened (yyyy-MM-dd). */
    static Map<String, Object> addRecord(Call c) {
        User me = c.me();
        TeamState s = c.store.team;
        Team t = member(c, number(c.get("teamid")));
        TeamState.Record record = new TeamState.Record();
        record.recordid = s.nextId();
        record.teamid = t.teamid;
        record.uid = me.uid;
        recordInfo(c, record);
        s.records.add(record);
        feed(s, t, "teamrecord", me, record.recordid);
        return ok("大事记已发布", List.of());
    }

    static Map<String, Object> updateRecord(Call c) {
        TeamState.Record record = record(c, number(c.get("recordid")));
        author(c, record.uid);
        recordInfo(c, record);
        return ok("大事记已修改", List.of());
    }

    private static void recordInfo(Call c, TeamState.Record record) {
        List<String> images = Arrays.stream(c.get("imglist").split(",")).map(String::trim).filter(u -> !u.isEmpty())
                .map(u -> u.substring(u.lastIndexOf('/') + 1)).collect(Collectors.toList());
        if (c.get("message").trim().isEmpty() && images.isEmpty()) {
            throw new Fail(1, "请填写大事记内容或添加图片");
        }
        try {
            record.dateline = LocalDate.parse(c.get("time").trim()).atStartOfDay(ZoneOffset.ofHours(8)).toEpochSecond();
        } catch (DateTimeParseException e) {
            throw new Fail(1, "请选择日期");
        }
        record.message = c.get("message").trim();
        record.images = images;
    }

    static Map<String, Object> deleteRecord(Call c) {
        TeamState s = c.store.team;
        TeamState.Record record = record(c, number(c.get("recordid")));
        authorOrLeader(c, s.team(record.teamid), record.uid);
        s.records.remove(record);
        forget(s, "teamrecord", 16, record.recordid);
        return ok("大事记已删除", List.of());
    }

    private static TeamState.Record record(Call c, int recordid) {
        return c.store.team.records.stream().filter(r -> r.recordid == recordid).findFirst().orElseThrow(() -> new Fail(1, "该大事记不存在"));
    }

    /**
     * gettime null (all): the newest month's records one by one, the year's other months and the other years as
     * summaries (type 1 month, 2 year); "yyyy": that year's months; "yyyy-MM": that month's records. Newest first.
     */
    static Map<String, Object> records(Call c, String gettime) {
        User me = c.me();
        Team t = seen(c, number(c.get("teamid")));
        List<TeamState.Record> all = c.store.team.records.stream().filter(r -> r.teamid == t.teamid)
                .sorted(Comparator.comparingLong((TeamState.Record r) -> r.dateline).thenComparingInt(r -> r.recordid).reversed())
                .collect(Collectors.toList());
        String newest = all.isEmpty() ? "" : day(all.get(0).dateline).substring(0, 7);
        Map<String, List<TeamState.Record>> groups = new LinkedHashMap<>();
        for (TeamState.Record r : all) {
            String month = day(r.dateline).substring(0, 7);
            String key;
            if (gettime == null) {
                key = month.equals(newest) ? "#" + r.recordid : month.startsWith(newest.substring(0, 4)) ? month : month.substring(0, 4);
            } else if (gettime.length() == 4) {
                key = month.startsWith(gettime) ? month : null;
            } else {
                key = month.equals(gettime) ? "#" + r.recordid : null;
            }
            if (key != null) {
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
        }
        Map<String, Object> data = paged(c, "recordlist", new ArrayList<>(groups.entrySet()), e -> recordRow(c, t, me, e.getKey(), e.getValue()));
        data.put("shareinfo", shareInfo(c, t));
        return ok("", data);
    }

    private static Map<String, Object> recordRow(Call c, Team t, User me, String key, List<TeamState.Record> records) {
        TeamState.Record first = records.get(0);
        boolean single = key.startsWith("#");
        return map("objectid", single ? first.recordid : 0, "objecttype", 16, "type", single ? 0 : key.length() == 4 ? 2 : 1,
                "gettime", single ? "" : key, "uid", first.uid, "username", shown(c, t, first.uid), "avatar", c.img(user(c, first.uid).avatar),
                "message", single ? first.message : "", "imglist", single ? images(c, first) : List.of(),
                "dateline", single ? day(first.dateline) : key.length() == 4 ? key + "年" : key.replace("-", "年") + "月",
                "replynum", single ? c.store.team.replies(16, first.recordid) : 0, "recordnum", records.size(),
                "usernum", records.stream().map(r -> r.uid).distinct().count(),
                "candel", single && (first.uid == me.uid || t.leader == me.uid) ? 1 : 0);
    }

    private static List<Map<String, Object>> images(Call c, TeamState.Record record) {
        return record.images.stream().map(i -> map("thumbimg", c.img(i), "orgimg", c.img(i))).collect(Collectors.toList());
    }

    private static Map<String, Object> shareInfo(Call c, Team t) {
        return map("title", t.name + "的团队大事记", "summary", t.description, "coverimg", c.img(t.image),
                "url", "http://wap.site.example/?m=team&a=record&teamid=" + t.teamid);
    }

    // ---- pictures

    /**
     * coverimg: a base64 picture. A topic's picture is kept as the original and its "_thumb" (the app derives the one
     * from the other); a record's as one picture.
     */
    static Map<String, Object> upload(Call c, String kind) {
        member(c, number(c.get("teamid")));
        byte[] bytes = Base64.getMimeDecoder().decode(c.get("coverimg"));
        String name = "team_" + kind + "_" + c.store.team.nextId() + (bytes.length > 0 && bytes[0] == (byte) 0xFF ? ".jpg" : ".png");
        c.store.putImage(name, bytes);
        String thumb = name;
        if (kind.equals("topic")) {
            thumb = name.replace(".", "_thumb.");
            c.store.putImage(thumb, bytes);
        }
        return ok("", map("orgimg", c.img(name), "thumbimg", c.img(thumb), "thumbimg_small", c.img(thumb)));
    }

    // ---- helpers

    /** The poster, his time and the viewer's rights, the head of each object's detail. */
    private static Map<String, Object> head(Call c, Team t, int uid, long dateline) {
        User me = c.me();
        return map("uid", uid, "avatar", c.img(user(c, uid).avatar), "username", shown(c, t, uid),
                "dateline", TIME.format(Instant.ofEpochSecond(dateline)), "isleader", t.leader == me.uid ? 1 : 0,
                "isauthor", uid == me.uid ? 1 : 0, "canadd", TeamApi.canadd(c.store.team, t, me.uid));
    }

    /** A feed item of a new object, by its poster. */
    private static void feed(TeamState s, Team t, String feedtype, User me, int objectid) {
        Feed feed = new Feed();
        feed.feedid = s.nextId();
        feed.teamid = t.teamid;
        feed.feedtype = feedtype;
        feed.uid = me.uid;
        feed.dateline = TeamState.now();
        feed.objectid = objectid;
        s.feeds.add(feed);
    }

    /** A deleted object's feed items and replies go with it. */
    private static void forget(TeamState s, String feedtype, int objecttype, int objectid) {
        s.feeds.removeIf(f -> f.feedtype.equals(feedtype) && f.objectid == objectid);
        s.replies.removeIf(r -> r.objecttype == objecttype && r.objectid == objectid);
    }

    /** A live team whose posts the user may see (its member, or the team shows them to all). */
    private static Team seen(Call c, int teamid) {
        Team t = live(c, teamid);
        if (TeamApi.usercansee(c.store.team, t, c.me().uid) == 0) {
            throw new Fail(1, "该团队的内容仅成员可见");
        }
        return t;
    }

    private static Team member(Call c, int teamid) {
        Team t = live(c, teamid);
        if (c.store.team.member(t, c.me().uid) == null) {
            throw new Fail(1, "加入团队后才能参与");
        }
        return t;
    }

    private static void author(Call c, int uid) {
        if (c.me().uid != uid) {
            throw new Fail(1, "只能修改自己发布的内容");
        }
    }

    private static void authorOrLeader(Call c, Team t, int uid) {
        if (c.me().uid != uid && c.me().uid != t.leader) {
            throw new Fail(1, "只有发布者和团队长可以删除");
        }
    }

    /** A form field that must not be blank, trimmed. */
    private static String text(Call c, String name, String missing) {
        String text = c.get(name).trim();
        if (text.isEmpty()) {
            throw new Fail(1, missing);
        }
        return text;
    }

    private static String day(long dateline) {
        return TIME.format(Instant.ofEpochSecond(dateline)).substring(0, 10);
    }
}
