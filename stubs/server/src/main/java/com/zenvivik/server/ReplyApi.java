// Stand-in server for the app's API: replies and recommendations of a thread, reply threads (replies to a reply), the
// comments of a special topic.
package com.zenvivik.server;

import static com.zenvivik.server.ApiServer.map;
import static com.zenvivik.server.ApiServer.ok;
import static com.zenvivik.server.ForumApi.avatar;
import static com.zenvivik.server.ForumApi.cover;
import static com.zenvivik.server.ForumApi.credit;
import static com.zenvivik.server.ForumApi.more;
import static com.zenvivik.server.ForumApi.stars;
import static com.zenvivik.server.HomeApi.day;
import static com.zenvivik.server.HomeApi.page;
import static com.zenvivik.server.HomeApi.user;
import static com.zenvivik.server.PostApi.id;

import com.zenvivik.server.ApiServer.Call;
import com.zenvivik.server.ApiServer.Fail;
import com.zenvivik.server.ForumState.Forum;
import com.zenvivik.server.ForumState.Reply;
import com.zenvivik.server.ForumState.Thread;
import com.zenvivik.server.ForumState.Topic;
import com.zenvivik.server.Store.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class ReplyApi {

    static final int PAGE = 5;

    static void routes(ApiServer server) {
        server.route("thread", "thread_digest_list_v423", ReplyApi::digestList);
        server.route("digest", "digest_users", ReplyApi::digestUsers);
        server.route("reply", "replyonelist_v423", ReplyApi::replyList);
        server.route("reply", "replyone", ReplyApi::replyOne);
        server.route("reply", "replytwolist", ReplyApi::replyThread);
        server.route("reply", "replytwo", ReplyApi::replyTwo);
        server.route("stopic", "stopic_reply_list", ReplyApi::topicComments);
        server.route("stopic", "stopic_reply_add", ReplyApi::addTopicComment);
        server.route("stopic", "get_reply_info", ReplyApi::topicReplyThread);
    }

    /** The recommenders of a thread, in order; max_page (1: more follow) at the top level. */
    static Map<String, Object> digestList(Call c) {
        User u = c.me();
        Thread t = PostApi.thread(c);
        Forum forum = c.store.forum.forum(t.fid);
        int page = page(c);
        Map<String, Object> reply = ok("", map("digestlist", ForumState.page(t.digests, page, PAGE).stream().map(uid -> {
            Map<String, Object> row = userRow(c, forum, user(c.store, uid), u);
            row.put("dateline", day(t.dateline));
            row.put("ispostuser", uid == t.uid ? 1 : 0);
            return row;
        }).collect(Collectors.toList()), "foruminfo", map("name", forum.name), "threadinfo", threadInfo(c, t), "loginuser", loginUser(c, forum, u)));
        reply.put("max_page", more(t.digests, page, PAGE));
        return reply;
    }

    /** The same recommenders for the older list: a flat reply, data the rows, max_page at the top level. */
    static Map<String, Object> digestUsers(Call c) {
        User u = c.me();
        Thread t = PostApi.thread(c);
        Forum forum = c.store.forum.forum(t.fid);
        int page = page(c);
        Map<String, Object> reply = ok("", ForumState.page(t.digests, page, PAGE).stream().map(uid -> userRow(c, forum, user(c.store, uid), u))
                .collect(Collectors.toList()));
        reply.put("max_page", more(t.digests, page, PAGE));
        return reply;
    }

    /** follow: 0 none, 1 I follow them, 2 both ways. */
    private static Map<String, Object> userRow(Call c, Forum forum, User x, User me) {
        return map("uid", x.uid, "username", x.username, "avatar", avatar(c, x), "ustars", stars(credit(c.store.forum, forum.fid, x.uid)),
                "ismanage", forum.manages(x.uid) ? "1" : "0",
                "follow", !me.follows.contains(x.uid) ? "0" : x.follows.contains(me.uid) ? "2" : "1");
    }

    private static Map<String, Object> threadInfo(Call c, Thread t) {
        return map("subject", t.subject, "coversrc", cover(c, t), "posts", String.valueOf(c.store.forum.replyCount(t.tid)),
                "digests", String.valueOf(t.digests.size()), "isgood", String.valueOf(t.isgood));
    }

    private static Map<String, Object> loginUser(Call c, Forum forum, User u) {
        return map("iseditor", forum.members.contains(u.uid) ? "1" : "0", "ismanage", forum.manages(u.uid) ? "1" : "0",
                "login_ustars", stars(credit(c.store.forum, forum.fid, u.uid)));
    }

    /**
     * A thread's replies, newest first, the reasons among them (fordigest 1 a recommender's, 3 a manager's); the first page
     * also lists the reasons apart (digest_classic, digest_reply). The thread's and my standing come both flat and nested,
     * as the lists that read it differ.
     */
    static Map<String, Object> replyList(Call c) {
        User u = c.me();
        Thread t = PostApi.thread(c);
        ForumState f = c.store.forum;
        Forum forum = f.forum(t.fid);
        List<Reply> all = f.replies.stream().filter(r -> r.tid == t.tid && r.toreplyid == 0)
                .sorted(Comparator.comparingLong((Reply r) -> ForumState.time(r.dateline)).reversed()).collect(Collectors.toList());
        int page = page(c);
        int credit = credit(f, t.fid, u.uid);
        Map<String, Object> head = map("subject", t.subject, "posts", f.replyCount(t.tid), "isgood", String.valueOf(t.isgood),
                "coversrc", cover(c, t), "forum_name", forum.name, "login_ustars", stars(credit), "ustars", stars(credit), "credit", credit,
                "iseditor", forum.members.contains(u.uid) ? "1" : "0", "ismanage", forum.manages(u.uid) ? "1" : "0",
                "classic", f.threads(t.fid).stream().filter(x -> x.uid == u.uid && x.isgood == 1).count(), "max_page", more(all, page, PAGE));
        Map<String, Object> data = map("replylist", rows(c, forum, ForumState.page(all, page, PAGE)),
                "digest_classic", page > 1 ? List.of() : rows(c, forum, all.stream().filter(r -> fordigest(forum, r) == 3).collect(Collectors.toList())),
                "digest_reply", page > 1 ? List.of() : rows(c, forum, all.stream().filter(r -> fordigest(forum, r) == 1).collect(Collectors.toList())),
                "threadinfo", threadInfo(c, t), "loginuser", loginUser(c, forum, u), "foruminfo", map("name", forum.name));
        data.putAll(head);
        Map<String, Object> reply = ok("", data);
        reply.putAll(head);
        return reply;
    }

    static int fordigest(Forum forum, Reply r) {
        return !r.fordigest ? 0 : forum.manages(r.uid) ? 3 : 1;
    }

    /** replyid and uid as strings, as the comment list casts them. */
    private static List<Object> rows(Call c, Forum forum, List<Reply> replies) {
        ForumState f = c.store.forum;
        return replies.stream().map(r -> {
            User x = user(c.store, r.uid);
            return map("replyid", String.valueOf(r.replyid), "uid", String.valueOf(x.uid), "username", x.username, "avatar", avatar(c, x),
                    "ustars", forum.manages(x.uid) ? 6 : stars(credit(f, forum.fid, x.uid)), "ismanage", forum.manages(x.uid) ? "1" : "0",
                    "dateline", day(r.dateline), "message", r.message, "replies", String.valueOf(under(f, r).size()),
                    "fordigest", String.valueOf(fordigest(forum, r)), "lauds", "0");
        }).collect(Collectors.toList());
    }

    /** The replies answering r, or answering those, newest first. */
    static List<Reply> under(ForumState f, Reply head) {
        List<Integer> ids = new ArrayList<>(List.of(head.replyid));
        List<Reply> found = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            int id = ids.get(i);
            f.replies.stream().filter(r -> r.toreplyid == id).forEach(r -> {
                found.add(r);
                ids.add(r.replyid);
            });
        }
        found.sort(Comparator.comparingLong((Reply r) -> ForumState.time(r.dateline)).reversed());
        return found;
    }

    /** A member replies to a thread; isfordigest 1 makes the reply a recommender's reason. */
    static Map<String, Object> replyOne(Call c) {
        User u = c.me();
        Thread t = PostApi.thread(c);
        Reply r = add(c, u, t.fid, c.get("message"), 0);
        r.tid = t.tid;
        r.fordigest = c.get("isfordigest").equals("1");
        int credit = credit(c.store.forum, t.fid, u.uid);
        return ok("回应成功", map("replyid", r.replyid, "credit", credit, "ustars", stars(credit)));
    }

    /** A reply and the replies to it; errno 1 when the reply or its thread is gone. login_ustars at the top level. */
    static Map<String, Object> replyThread(Call c) {
        User u = c.me();
        ForumState f = c.store.forum;
        Reply head = f.replies.stream().filter(r -> r.replyid == id(c.get("replyid")) && r.tid != 0).findFirst().orElse(null);
        Thread t = head == null ? null : f.thread(head.tid);
        if (t == null) {
            throw new Fail(1, "此回复已被删除");
        }
        Forum forum = f.forum(t.fid);
        User author = user(c.store, head.uid);
        Map<String, Object> data = headRow(c, forum, head, u);
        data.putAll(map("is_editor", forum.members.contains(u.uid) ? 1 : 0, "is_forum_manage", forum.manages(u.uid) ? 1 : 0, "max_page", 0,
                "subject", t.subject, "coversrc", cover(c, t), "isgood", String.valueOf(t.isgood), "fordigest", String.valueOf(fordigest(forum, head)),
                "threaduid", String.valueOf(t.uid), "tid", t.tid, "uid", author.uid, "lauds", 0, "forumname", forum.name,
                "forumicon", c.img(forum.icon)));
        Map<String, Object> reply = ok("", data);
        reply.put("login_ustars", stars(credit(f, t.fid, u.uid)));
        return reply;
    }

    /** The head of a reply thread and its replies (replytwo, newest first). */
    private static Map<String, Object> headRow(Call c, Forum forum, Reply head, User u) {
        ForumState f = c.store.forum;
        User author = user(c.store, head.uid);
        List<Reply> under = under(f, head);
        return map("username", author.username, "avatar", avatar(c, author), "message", head.message, "dateline", day(head.dateline),
                "replies", String.valueOf(under.size()), "ismanage", forum.manages(author.uid) ? "1" : "0",
                "ustars", forum.manages(author.uid) ? 6 : stars(credit(f, forum.fid, author.uid)),
                "replytwo", under.stream().map(r -> {
                    User x = user(c.store, r.uid);
                    Reply to = f.replies.stream().filter(y -> y.replyid == r.toreplyid).findFirst().get();
                    User toUser = user(c.store, to.uid);
                    return map("replyid", r.replyid, "uid", x.uid, "username", x.username, "avatar", avatar(c, x),
                            "ustars", stars(credit(f, forum.fid, x.uid)), "dateline", day(r.dateline), "message", r.message,
                            "touid", toUser.uid, "tousername", toUser.username, "touser_ustars", stars(credit(f, forum.fid, toUser.uid)));
                }).collect(Collectors.toList()));
    }

    /** A member answers a reply of a thread (toreplyid). */
    static Map<String, Object> replyTwo(Call c) {
        User u = c.me();
        ForumState f = c.store.forum;
        Reply to = f.replies.stream().filter(r -> r.replyid == id(c.get("toreplyid")) && r.tid != 0).findFirst().orElse(null);
        Thread t = to == null ? null : f.thread(to.tid);
        if (t == null) {
            throw new Fail(1, "此回复已被删除");
        }
        Reply r = add(c, u, t.fid, c.get("message"), to.replyid);
        r.tid = t.tid;
        return ok("回复成功", map("replyid", r.replyid));
    }

    /** A special topic's comments, newest first, with my standing; max_page (1: more follow) in data. */
    static Map<String, Object> topicComments(Call c) {
        User u = c.me();
        Topic topic = topic(c);
        ForumState f = c.store.forum;
        Forum forum = f.forum(topic.fid);
        List<Reply> all = f.replies.stream().filter(r -> r.stopicid == topic.stopicid && r.toreplyid == 0)
                .sorted(Comparator.comparingLong((Reply r) -> ForumState.time(r.dateline)).reversed()).collect(Collectors.toList());
        int page = page(c);
        return ok("", map("replylist", rows(c, forum, ForumState.page(all, page, PAGE)), "max_page", more(all, page, PAGE),
                "subject", topic.name, "posts", all.size(), "ismanage", forum.manages(u.uid) ? "1" : "0",
                "classic", f.threads(forum.fid).stream().filter(x -> x.uid == u.uid && x.isgood == 1).count(),
                "login_ustars", stars(credit(f, forum.fid, u.uid))));
    }

    /** A member comments on a special topic, or (toreplyid) answers a comment. */
    static Map<String, Object> addTopicComment(Call c) {
        User u = c.me();
        Topic topic = topic(c);
        int to = id(c.get("toreplyid"));
        if (to != 0 && c.store.forum.replies.stream().noneMatch(r -> r.replyid == to && r.stopicid == topic.stopicid)) {
            throw new Fail(1, "此评论已被删除");
        }
        Reply r = add(c, u, topic.fid, c.get("message"), to);
        r.stopicid = topic.stopicid;
        return ok("评论成功", map("replyid", r.replyid));
    }

    /** A special topic's comment and the replies to it; login_ustars in data. */
    static Map<String, Object> topicReplyThread(Call c) {
        User u = c.me();
        Topic topic = topic(c);
        ForumState f = c.store.forum;
        Reply head = f.replies.stream().filter(r -> r.replyid == id(c.get("replyid")) && r.stopicid == topic.stopicid).findFirst()
                .orElseThrow(() -> new Fail(1, "此评论已被删除"));
        Forum forum = f.forum(topic.fid);
        Map<String, Object> data = headRow(c, forum, head, u);
        data.putAll(map("subject", topic.name, "uid", head.uid, "max_page", 0, "login_ustars", stars(credit(f, forum.fid, u.uid))));
        return ok("", data);
    }

    private static Topic topic(Call c) {
        Topic topic = c.store.forum.topic(id(c.get("stopicid")));
        if (topic == null) {
            throw new Fail(1, "专题不存在");
        }
        return topic;
    }

    /** A new reply of a member of the forum; an empty one is refused. */
    private static Reply add(Call c, User u, int fid, String message, int toreplyid) {
        if (!c.store.forum.forum(fid).members.contains(u.uid)) {
            throw new Fail(1, "加入本社后才能回应");
        }
        if (message.trim().isEmpty()) {
            throw new Fail(1, "回应内容不能为空");
        }
        ForumState f = c.store.forum;
        Reply r = new Reply();
        r.replyid = f.replies.stream().mapToInt(x -> x.replyid).max().orElse(0) + 1;
        r.fid = fid;
        r.uid = u.uid;
        r.toreplyid = toreplyid;
        r.message = message.trim();
        r.dateline = System.currentTimeMillis() / 1000;
        f.replies.add(r);
        return r;
    }
}
