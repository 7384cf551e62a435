// Stand-in server for the app's API: private messages (conversations, chats, text and pictures, contacts), the
// replies to the user (to his threads and replies, and to his team items) and his notices.
package com.zenvivik.server;

import static com.zenvivik.server.ApiServer.map;
import static com.zenvivik.server.ApiServer.ok;

import com.google.gson.Gson;
import com.zenvivik.server.ApiServer.Call;
import com.zenvivik.server.ApiServer.Fail;
import com.zenvivik.server.ForumState.Pm;
import com.zenvivik.server.Store.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Lists page by PAGE with max_page 1 while a later page exists, 0 on the last, as the message screens read it. */
class MessageApi {

    static final int PAGE = 5;
    static final int CHAT_PAGE = 10;
    /** The contacts' rows are small: as many as fill a 360x640dp screen. */
    static final int CONTACT_PAGE = 10;
    /** A team reply's cid is this plus its replyid; a forum reply's cid is its replyid. */
    static final int TEAM_CID = 100000;

    static void routes(ApiServer server) {
        server.route("pm", "message_list", MessageApi::messageList);
        server.route("pm", "message_list_new", MessageApi::newMessages);
        server.route("pm", "updatesinglenewreply", MessageApi::readReply);
        server.route("pm", "replys", c -> ok("", paged(c, "replylist", replyRows(c, c.me()), row -> row)));
        server.route("pm", "delpm", MessageApi::delete);
        server.route("pm", "pmuserlist", MessageApi::contacts);
        server.route("pm", "chats", MessageApi::chats);
        server.route("pm", "sendpm", MessageApi::sendText);
        server.route("pm", "sendimg", MessageApi::sendImage);
        server.route("my", "pminbox", MessageApi::inbox);
        server.route("my", "replys", MessageApi::forumReplies);
        server.route("my", "notices", MessageApi::notices);
    }

    // ---- replies to the user

    /** Unread replies to u by others: to his threads or replies, and to his team items. */
    static long unreadReplies(Store s, User u) {
        return forumToMe(s, u).filter(r -> !r.read).count() + teamToMe(s, u).filter(r -> !s.messages.readteam.contains(r.replyid)).count();
    }

    private static Stream<ForumState.Reply> forumToMe(Store s, User u) {
        return s.forum.replies.stream().filter(r -> r.uid != u.uid && HomeApi.addressee(s.forum, r) == u.uid);
    }

    private static Stream<TeamState.Reply> teamToMe(Store s, User u) {
        return s.team.replies.stream().filter(r -> r.uid != u.uid && teamItem(s.team, r) != null && (int) teamItem(s.team, r)[0] == u.uid);
    }

    /** What a team reply answers: {author, teamid, type, typestr, subject}, or null (a ranking has no author). */
    private static Object[] teamItem(TeamState s, TeamState.Reply r) {
        switch (r.objecttype) {
            case 1:
                return s.topics.stream().filter(x -> x.topicid == r.objectid).map(x -> new Object[] {x.uid, x.teamid, "teamtopic", "问答", x.title})
                        .findFirst().orElse(null);
            case 2:
                return s.messages.stream().filter(x -> x.messageid == r.objectid)
                        .map(x -> new Object[] {x.uid, x.teamid, "teammessage", "团队消息", x.message}).findFirst().orElse(null);
            case 16:
                return s.records.stream().filter(x -> x.recordid == r.objectid)
                        .map(x -> new Object[] {x.uid, x.teamid, "teamrecord", "大事记", x.message}).findFirst().orElse(null);
            case 17:
                return s.feeds.stream().filter(x -> x.feedid == r.objectid)
                        .map(x -> new Object[] {x.uid, x.teamid, "teamtranspond", "分享", x.description}).findFirst().orElse(null);
            default:
                return null;
        }
    }

    /** Every reply to u, newest first, with its cid, isnew and the fields of its kind. */
    private static List<Map<String, Object>> replyRows(Call c, User u) {
        List<Map<String, Object>> rows = new ArrayList<>();
        forumToMe(c.store, u).forEach(r -> rows.add(forumRow(c, r)));
        teamToMe(c.store, u).forEach(r -> rows.add(teamRow(c, r)));
        rows.sort(Comparator.comparingLong(row -> -(long) row.get("dateline_org")));
        return rows;
    }

    /** type "thread" answers the thread (parentid: the reply itself), "reply" one of his replies (parentid: that one). */
    private static Map<String, Object> forumRow(Call c, ForumState.Reply r) {
        ForumState f = c.store.forum;
        ForumState.Thread t = f.threads.stream().filter(x -> x.tid == r.tid).findFirst().orElseThrow();
        ForumState.Forum forum = f.forum(t.fid);
        ForumState.Reply answered = f.replies.stream().filter(x -> r.toreplyid != 0 && x.replyid == r.toreplyid).findFirst().orElse(null);
        User who = HomeApi.user(c.store, r.uid);
        Map<String, Object> row = row(c, who, r.replyid, r.message, ForumState.time(r.dateline), r.read);
        row.put("cid", r.replyid);
        row.put("type", answered == null ? "thread" : "reply");
        row.put("typestr", answered == null ? "帖子" : "回应");
        row.put("subject", answered == null ? t.subject : answered.message);
        row.put("parentid", answered == null ? r.replyid : answered.replyid);
        row.put("tid", t.tid);
        row.put("objectid", t.tid);
        row.put("topicid", 0);
        row.put("fid", forum.fid);
        row.put("forum_name", forum.name);
        row.put("ustars", ForumApi.stars(ForumApi.credit(f, forum.fid, who.uid)));
        row.put("ismanage", forum.manages(who.uid) ? 1 : 0);
        row.put("iseditor", forum.members.contains(who.uid) ? 1 : 0);
        row.put("hasimage", 0);
        row.put("replytype", "normal");
        return row;
    }

    private static Map<String, Object> teamRow(Call c, TeamState.Reply r) {
        Object[] item = teamItem(c.store.team, r);
        Map<String, Object> row = row(c, HomeApi.user(c.store, r.uid), r.replyid, r.message, r.dateline, c.store.messages.readteam.contains(r.replyid));
        row.put("cid", TEAM_CID + r.replyid);
        row.put("type", item[2]);
        row.put("typestr", item[3]);
        row.put("subject", item[4]);
        row.put("teamid", item[1]);
        row.put("teamname", c.store.team.team((int) item[1]).name);
        row.put("objecttype", r.objecttype);
        row.put("objectid", r.objectid);
        if (r.objecttype == 2) {
            row.put("messageid", r.objectid);
        }
        row.put("parentid", r.replyid);
        return row;
    }

    private static Map<String, Object> row(Call c, User who, int replyid, String message, long time, boolean read) {
        return map("replyid", replyid, "uid", who.uid, "username", who.username, "avatar", ForumApi.avatar(c, who),
                "message", message, "dateline", when(time), "dateline_org", time, "isnew", read ? 0 : 1);
    }

    /** The messages centre's replies: those to his threads and replies. */
    static Map<String, Object> forumReplies(Call c) {
        List<Map<String, Object>> rows = replyRows(c, c.me()).stream().filter(row -> !row.containsKey("teamid")).collect(Collectors.toList());
        return ok("", paged(c, "replylist", rows, row -> row));
    }

    /** Opening a reply marks it read: cid as {@link #replyRows} gives it. */
    static Map<String, Object> readReply(Call c) {
        User u = c.me();
        int cid = number(c.get("cid"));
        if (cid > TEAM_CID) {
            if (teamToMe(c.store, u).anyMatch(r -> r.replyid == cid - TEAM_CID) && !c.store.messages.readteam.contains(cid - TEAM_CID)) {
                c.store.messages.readteam.add(cid - TEAM_CID);
            }
        } else {
            forumToMe(c.store, u).filter(r -> r.replyid == cid).forEach(r -> r.read = true);
        }
        return ok("", List.of());
    }

    // ---- the messages tab

    /** The new replies (the tab's header), the counts and a page of conversations. */
    static Map<String, Object> messageList(Call c) {
        User u = c.me();
        Map<String, Object> data = paged(c, "pmlist", conversations(c.store, u), p -> conversation(c, u, p));
        data.putAll(news(c, u));
        return ok("", data);
    }

    /** The tab's poll: the counts, the new replies and the conversations with unread messages. */
    static Map<String, Object> newMessages(Call c) {
        User u = c.me();
        Map<String, Object> data = news(c, u);
        data.put("pmlist", conversations(c.store, u).stream().map(p -> conversation(c, u, p))
                .filter(row -> (long) row.get("isnew") > 0).collect(Collectors.toList()));
        return ok("", data);
    }

    /** The counts the home shows too, computed alike. */
    private static Map<String, Object> news(Call c, User u) {
        return map("new_reply", HomeApi.newReplies(c.store, u), "new_pm", HomeApi.newPms(c.store, u),
                "replylist", replyRows(c, u).stream().filter(row -> row.get("isnew").equals(1)).collect(Collectors.toList()));
    }

    // ---- private messages

    /** The pms u sees: sent or received, not deleted by him. */
    private static Stream<Pm> pms(Store s, User u) {
        return s.forum.pms.stream().filter(p -> (p.fromuid == u.uid || p.touid == u.uid) && !p.deleted.contains(u.uid));
    }

    private static int other(Pm p, User u) {
        return p.fromuid == u.uid ? p.touid : p.fromuid;
    }

    /** The latest pm of each of u's conversations, newest first. */
    private static List<Pm> conversations(Store s, User u) {
        Map<Integer, Pm> latest = new LinkedHashMap<>();
        pms(s, u).sorted(Comparator.comparingLong((Pm p) -> -ForumState.time(p.dateline))).forEach(p -> latest.putIfAbsent(other(p, u), p));
        return new ArrayList<>(latest.values());
    }

    /** A conversation row: the other user (uid and fromuid), the latest pm, how many of his are unread. */
    private static Map<String, Object> conversation(Call c, User u, Pm p) {
        User other = HomeApi.user(c.store, other(p, u));
        long time = ForumState.time(p.dateline);
        return map("pmid", p.pmid, "fromuid", other.uid, "uid", other.uid, "username", other.username, "avatar", ForumApi.avatar(c, other),
                "message", p.type == 1 ? "图片" : p.message, "type", p.type, "dateline", when(time), "dateline_org", time,
                "isnew", pms(c.store, u).filter(x -> x.fromuid == other.uid && !x.read).count(),
                "isspecial", c.store.messages.special.contains(other.uid) ? 1 : 0);
    }

    static Map<String, Object> inbox(Call c) {
        User u = c.me();
        return ok("", paged(c, "mypminbox_list", conversations(c.store, u), p -> conversation(c, u, p)));
    }

    /** A page of the conversation with fromuid, newest first; reading it reads what he sent. */
    static Map<String, Object> chats(Call c) {
        User u = c.me();
        int other = number(c.get("fromuid"));
        List<Pm> all = pms(c.store, u).filter(p -> other(p, u) == other)
                .sorted(Comparator.comparingLong((Pm p) -> -ForumState.time(p.dateline))).collect(Collectors.toList());
        all.stream().filter(p -> p.touid == u.uid).forEach(p -> p.read = true);
        int page = HomeApi.page(c);
        Map<String, Object> reply = ok("", ForumState.page(all, page, CHAT_PAGE).stream().map(p -> chat(c, u, p)).collect(Collectors.toList()));
        reply.put("max_page", page * CHAT_PAGE < all.size() ? 1 : 0);
        return reply;
    }

    /** direction 1: sent by u. A picture's message is JSON of its image and cover URLs. */
    private static Map<String, Object> chat(Call c, User u, Pm p) {
        long time = ForumState.time(p.dateline);
        String message = p.type == 1 ? new Gson().toJson(map("img", c.img(p.img), "coverimg", c.img(p.img))) : p.message;
        return map("pmid", p.pmid, "message", message, "type", p.type, "dateline", when(time), "dateline_org", time,
                "direction", p.fromuid == u.uid ? 1 : 0, "avatar", ForumApi.avatar(c, HomeApi.user(c.store, p.fromuid)), "issuccess", 1);
    }

    static Map<String, Object> sendText(Call c) {
        String message = c.get("message").trim();
        if (message.isEmpty()) {
            throw new Fail(1, "内容不能为空");
        }
        return ok("发送成功", map("pmid", send(c, message).pmid));
    }

    /** The picture comes as base64; the server keeps it under pm_<pmid> and serves it. */
    static Map<String, Object> sendImage(Call c) {
        byte[] bytes = Base64.getMimeDecoder().decode(c.get("image"));
        if (bytes.length == 0) {
            throw new Fail(1, "图片不能为空");
        }
        Pm p = send(c, "");
        p.type = 1;
        p.img = "pm_" + p.pmid + (bytes[0] == (byte) 0xFF ? ".jpg" : ".png");
        c.store.putImage(p.img, bytes);
        return ok("发送成功", map("pmid", p.pmid));
    }

    private static Pm send(Call c, String message) {
        User u = c.me();
        User to = HomeApi.user(c.store, number(c.get("touid")));
        if (to == null || to.uid == u.uid) {
            throw new Fail(1, "收信人不存在");
        }
        if (c.store.messages.muted.contains(u.uid)) {
            throw new Fail(1, "你已被禁言，暂时不能发私信");
        }
        Pm p = new Pm();
        p.pmid = c.store.forum.pms.stream().mapToInt(x -> x.pmid).max().orElse(0) + 1;
        p.fromuid = u.uid;
        p.touid = to.uid;
        p.message = message;
        p.dateline = System.currentTimeMillis() / 1000;
        c.store.forum.pms.add(p);
        return p;
    }

    /** Deletes the conversation with fromuid for the user alone; what he had not read counts as read. */
    static Map<String, Object> delete(Call c) {
        User u = c.me();
        int other = number(c.get("fromuid"));
        List<Pm> gone = pms(c.store, u).filter(p -> other(p, u) == other).collect(Collectors.toList());
        if (gone.isEmpty()) {
            throw new Fail(1, "私信不存在");
        }
        for (Pm p : gone) {
            p.deleted.add(u.uid);
            p.read |= p.touid == u.uid;
        }
        return ok("删除成功", List.of());
    }

    /** Whom he can write to: the official accounts first, then those he follows or who follow him, his team mates, and whom he has written with. */
    static Map<String, Object> contacts(Call c) {
        User u = c.me();
        Store s = c.store;
        Set<Integer> uids = new TreeSet<>(u.follows);
        uids.addAll(s.messages.special);
        s.users.stream().filter(x -> x.follows.contains(u.uid)).forEach(x -> uids.add(x.uid));
        s.team.teams.stream().filter(t -> t.status == 1 && s.team.member(t, u.uid) != null).forEach(t -> t.members.forEach(m -> uids.add(m.uid)));
        pms(s, u).forEach(p -> uids.add(other(p, u)));
        uids.remove(u.uid);
        List<User> users = uids.stream().map(uid -> HomeApi.user(s, uid)).filter(Objects::nonNull)
                .sorted(Comparator.comparing((User x) -> !s.messages.special.contains(x.uid))).collect(Collectors.toList());
        return ok("", paged(c, "userlist", users, CONTACT_PAGE, x -> map("uid", x.uid, "username", x.username, "avatar", ForumApi.avatar(c, x),
                "isspecial", s.messages.special.contains(x.uid) ? 1 : 0)));
    }

    // ---- notices

    static Map<String, Object> notices(Call c) {
        User u = c.me();
        ForumState f = c.store.forum;
        List<MessageState.Notice> mine = c.store.messages.notices.stream().filter(n -> n.uid == u.uid)
                .sorted(Comparator.comparingLong((MessageState.Notice n) -> -ForumState.time(n.dateline))).collect(Collectors.toList());
        return ok("", paged(c, "mynotices_list", mine, n -> {
            ForumState.Thread t = f.threads.stream().filter(x -> x.tid == n.tid).findFirst().orElseThrow();
            return map("tid", t.tid, "fid", t.fid, "forum_name", f.forum(t.fid).name, "subject", t.subject,
                    "dateline", when(ForumState.time(n.dateline)), "isnew", n.read ? 0 : 1, "pmtype", n.pmtype, "typestr", n.typestr);
        }));
    }

    // ----

    private static <T> Map<String, Object> paged(Call c, String key, List<T> all, Function<T, Object> row) {
        return paged(c, key, all, PAGE, row);
    }

    private static <T> Map<String, Object> paged(Call c, String key, List<T> all, int size, Function<T, Object> row) {
        int page = HomeApi.page(c);
        return map(key, ForumState.page(all, page, size).stream().map(row).collect(Collectors.toList()), "max_page", page * size < all.size() ? 1 : 0);
    }

    private static String when(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time * 1000));
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
