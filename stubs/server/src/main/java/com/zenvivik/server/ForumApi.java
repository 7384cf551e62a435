// Stand-in server for the app's API: the forums' endpoints (categories, a forum's home and feeds, members, join and leave,
// its cover, special topics).
package com.zenvivik.server;

import static com.zenvivik.server.ApiServer.map;
import static com.zenvivik.server.ApiServer.ok;
import static com.zenvivik.server.ForumState.time;
import static com.zenvivik.server.HomeApi.day;
import static com.zenvivik.server.HomeApi.page;
import static com.zenvivik.server.HomeApi.user;

import com.zenvivik.server.ApiServer.Call;
import com.zenvivik.server.ApiServer.Fail;
import com.zenvivik.server.ForumState.Forum;
import com.zenvivik.server.ForumState.Thread;
import com.zenvivik.server.ForumState.Topic;
import com.zenvivik.server.Store.User;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

class ForumApi {

    /** Credit at which each forum star (1-6) starts. */
    static final int[] STARS = {1, 10, 30, 60, 100, 200};

    static final int FORUM_PAGE = 8;
    static final int FEED_PAGE = 7;
    static final int MEMBER_PAGE = 10;
    static final int TOPIC_PAGE = 4;

    static void routes(ApiServer server) {
        server.route("thread", "beditor", ForumApi::join);
        server.route("thread", "cancel_editor", ForumApi::leave);
        server.route("index", "get_category", ForumApi::categories);
        server.route("index", "index", ForumApi::forumList);
        server.route("thread", "getforuminfo", ForumApi::forumInfo);
        server.route("thread", "getfeedlist", ForumApi::feedList);
        server.route("thread", "my_news_list", ForumApi::newsList);
        server.route("thread", "get_x_fcount", ForumApi::counts);
        server.route("forum", "forum_user_list", ForumApi::members);
        server.route("forum", "upload_forumimg", ForumApi::uploadCover);
        server.route("stopic", "get_topic_list", ForumApi::topicList);
    }

    /** No cateid: the top categories; with one: its sub-categories ([] when it has none). */
    static Map<String, Object> categories(Call c) {
        int parent = c.get("cateid").isEmpty() ? 0 : Integer.parseInt(c.get("cateid"));
        return ok("", c.store.forum.categories.stream().filter(x -> x.parent == parent)
                .map(x -> map("cateid", x.cateid, "name", x.name)).collect(Collectors.toList()));
    }

    /** digest=1 the featured forums, latest=1 the newest, category=cid those of a category and its sub-categories; max_page 1: more follow. */
    static Map<String, Object> forumList(Call c) {
        ForumState f = c.store.forum;
        List<Forum> forums;
        if (!c.get("digest").isEmpty()) {
            forums = f.forums.stream().filter(x -> x.digest == 1).collect(Collectors.toList());
        } else if (!c.get("latest").isEmpty()) {
            forums = f.forums.stream().sorted(Comparator.comparingLong((Forum x) -> x.opentime).reversed()).collect(Collectors.toList());
        } else {
            int cid = Integer.parseInt(c.get("category"));
            Set<Integer> ids = f.categories.stream().filter(x -> x.cateid == cid || x.parent == cid).map(x -> x.cateid).collect(Collectors.toSet());
            forums = f.forums.stream().filter(x -> ids.contains(x.cateid)).collect(Collectors.toList());
        }
        if (forums.isEmpty()) {
            return ok("暂时没有数据", map());
        }
        int page = page(c);
        return ok("", map("flist", ForumState.page(forums, page, FORUM_PAGE).stream().map(x -> HomeApi.forumRow(c, x)).collect(Collectors.toList()),
                "max_page", more(forums, page, FORUM_PAGE)));
    }

    /** The forum's head; opening it counts as a visit (today's PV and UV). */
    static Map<String, Object> forumInfo(Call c) {
        User u = c.me();
        Forum forum = forum(c);
        ForumState f = c.store.forum;
        ForumState.Visit visit = new ForumState.Visit();
        visit.fid = forum.fid;
        visit.uid = u.uid;
        visit.dateline = System.currentTimeMillis() / 1000;
        f.visits.add(visit);
        User head = user(c.store, forum.creator);
        Topic topic = f.topics.stream().filter(t -> t.fid == forum.fid).max(Comparator.comparingLong(t -> time(Math.max(t.uptime, t.dateline))))
                .orElse(null);
        List<Object> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            LocalDate date = LocalDate.now().minusDays(i);
            List<ForumState.Visit> visits = visits(f, forum.fid, date);
            days.add(map("dateline", date.toString(), "pv", visits.size(), "uv", visits.stream().map(v -> v.uid).distinct().count()));
        }
        List<ForumState.Visit> today = visits(f, forum.fid, LocalDate.now());
        int credit = credit(f, forum.fid, u.uid);
        Map<String, Object> info = map("name", forum.name, "icon", c.img(forum.icon), "banner", forum.banner.isEmpty() ? "" : c.img(forum.banner),
                "superuser_count", forum.members.stream().filter(m -> stars(credit(f, forum.fid, m)) >= 5).count(),
                "opentime", day(forum.opentime), "forumusers", String.valueOf(forum.members.size()),
                "todayuv", String.valueOf(today.stream().map(v -> v.uid).distinct().count()), "todaypv", String.valueOf(today.size()),
                "description", forum.description, "modname", head.username, "modavatar", avatar(c, head), "modid", head.uid,
                "newstopic", topic == null ? List.of() : map("stopicid", topic.stopicid, "fid", topic.fid, "title", topic.name, "icon", c.img(topic.icon)),
                "viewlist", days, "forumuserlist", forum.members.stream().limit(4).map(m -> map("avatar", avatar(c, user(c.store, m))))
                        .collect(Collectors.toList()));
        Map<String, Object> me = map("avatar", avatar(c, u), "ustars", stars(credit), "credit", credit,
                "is_forum_manage", forum.manages(u.uid) ? "1" : "0", "is_editor", forum.members.contains(u.uid) ? "1" : "0",
                "is_superuser", stars(credit) >= 5 ? "1" : "0",
                "isupgrade", f.threads(forum.fid).stream().anyMatch(t -> t.uid == u.uid && t.isgood == 1) ? "1" : "0",
                "digests", (int) f.threads(forum.fid).stream().filter(t -> t.digests.contains(u.uid)).count());
        return ok("", map("foruminfo", info, "userinfo", me));
    }

    private static List<ForumState.Visit> visits(ForumState f, int fid, LocalDate date) {
        return f.visits.stream().filter(v -> v.fid == fid && date(v.dateline).equals(date)).collect(Collectors.toList());
    }

    /**
     * feedtype allfeeds (recommendations, special topics, adverts; page 1 also brings the latest featured threads),
     * newthreadfeeds, digestformod_all (recommended, not yet featured), upgradefeeds (featured threads, topics,
     * adverts), classicthreadfeeds, stopicfeeds. max_page 1: more follow.
     */
    static Map<String, Object> feedList(Call c) {
        c.me();
        Forum forum = forum(c);
        ForumState f = c.store.forum;
        String type = c.get("feedtype");
        List<Object[]> events = feed(c, forum, type);
        int page = page(c);
        List<Object> list = ForumState.page(events, page, FEED_PAGE).stream().map(e -> e[1]).collect(Collectors.toList());
        User head = user(c.store, forum.creator);
        Map<String, Object> data = map("feedlist", list, "max_page", more(events, page, FEED_PAGE),
                "foruminfo", map("modname", head.username, "modavatar", avatar(c, head), "modid", head.uid));
        List<Thread> good = good(f, forum.fid);
        if ("allfeeds".equals(type) && page == 1 && !good.isEmpty()) {
            data.put("upgradethread", map("threadlist", good.stream().limit(2).map(t -> map("tid", t.tid, "fid", t.fid, "subject", t.subject,
                    "coversrc", cover(c, t), "posts", String.valueOf(f.replyCount(t.tid)), "digests", String.valueOf(t.digests.size()),
                    "reason", t.reason, "reason_id", 0, "digestlist", digestList(c, t))).collect(Collectors.toList()),
                    "morecount", Math.max(0, good.size() - 2)));
        } else {
            data.put("upgradethread", List.of());
        }
        return ok("", data);
    }

    /** The rows of one feed type, newest first: {time, row}. */
    static List<Object[]> feed(Call c, Forum forum, String type) {
        ForumState f = c.store.forum;
        List<Object[]> events = new ArrayList<>();
        boolean good = type.equals("upgradefeeds") || type.equals("classicthreadfeeds");
        boolean topics = type.equals("allfeeds") || type.equals("upgradefeeds") || type.equals("stopicfeeds");
        boolean adverts = type.equals("allfeeds") || type.equals("upgradefeeds");
        for (Thread t : f.threads(forum.fid)) {
            if (type.equals("allfeeds") && !t.digests.isEmpty() || type.equals("digestformod_all") && !t.digests.isEmpty() && t.isgood == 0) {
                events.add(new Object[] {time(t.dateline), digestRow(c, forum, t, user(c.store, t.digests.get(t.digests.size() - 1)), "推荐了文章")});
            } else if (type.equals("newthreadfeeds")) {
                Map<String, Object> row = digestRow(c, forum, t, user(c.store, t.uid), "发表了文章");
                row.put("type", "digest_one");
                events.add(new Object[] {time(t.dateline), row});
            } else if (good && t.isgood == 1) {
                events.add(new Object[] {time(t.goodtime), map("type", "threadupgrade", "dateline", day(t.goodtime), "reason", t.reason,
                        "reason_id", 0, "username", user(c.store, t.gooduid).username, "digestlist", digestList(c, t),
                        "threadinfo", threadInfo(c, t))});
            }
        }
        for (Topic topic : topics ? f.topics : List.<Topic>of()) {
            if (topic.fid == forum.fid) {
                events.add(new Object[] {time(topic.dateline), topicRow(c, topic, "stopic", "发布了专题", topic.dateline)});
                if (type.equals("allfeeds") && time(topic.uptime) > time(topic.dateline)) {
                    events.add(new Object[] {time(topic.uptime), topicRow(c, topic, "updatestopic", "更新了专题", topic.uptime)});
                }
            }
        }
        for (ForumState.Advert a : adverts ? f.adverts : List.<ForumState.Advert>of()) {
            if (a.fid == forum.fid) {
                User author = user(c.store, a.uid);
                events.add(new Object[] {time(a.starttime), map("type", "advert", "advert_type", a.type, "advert_title", a.title,
                        "advert_username", author.username, "advert_avatar", avatar(c, author), "advert_coversrc", c.img(a.cover),
                        "advert_url", a.url, "advert_starttime", a.starttime, "advert_endtime", a.endtime)});
            }
        }
        events.sort(Comparator.comparingLong((Object[] e) -> (Long) e[0]).reversed());
        return events;
    }

    private static Map<String, Object> digestRow(Call c, Forum forum, Thread t, User who, String typestr) {
        ForumState f = c.store.forum;
        List<Object> replies = f.replies.stream().filter(r -> r.tid == t.tid).sorted(Comparator.comparingLong(r -> -time(r.dateline))).limit(3)
                .map(r -> map("replyid", r.replyid, "uid", r.uid, "username", user(c.store, r.uid).username, "message", r.message))
                .collect(Collectors.toList());
        return map("type", t.digests.size() > 1 ? "digest_more" : "digest_one", "typestr", typestr, "uid", who.uid, "username", who.username,
                "avatar", avatar(c, who), "ustars", stars(credit(f, forum.fid, who.uid)), "is_forum_manage", forum.manages(who.uid) ? "1" : "0",
                "dateline", day(t.dateline), "tid", t.tid, "digests", t.digests.size(), "reason", t.reason, "reason_id", 0,
                "replylist", replies, "digestlist", digestList(c, t), "threadinfo", threadInfo(c, t));
    }

    private static Map<String, Object> topicRow(Call c, Topic topic, String type, String typestr, long when) {
        User author = user(c.store, topic.uid);
        return map("type", type, "typestr", typestr, "stopicid", topic.stopicid, "uid", author.uid, "username", author.username,
                "avatar", avatar(c, author), "dateline", day(when), "stopicinfo", map("stopicid", topic.stopicid, "stopicname", topic.name,
                        "replys", 0, "icon", c.img(topic.icon)));
    }

    static Map<String, Object> threadInfo(Call c, Thread t) {
        return map("tid", t.tid, "fid", t.fid, "subject", t.subject, "coversrc", cover(c, t), "posts", String.valueOf(c.store.forum.replyCount(t.tid)),
                "is_good", String.valueOf(t.isgood), "all_credits", t.digests.size(), "all_digests", t.digests.size());
    }

    private static List<Object> digestList(Call c, Thread t) {
        return t.digests.stream().map(uid -> user(c.store, uid)).map(x -> map("uid", x.uid, "username", x.username, "avatar", avatar(c, x)))
                .collect(Collectors.toList());
    }

    /** The featured threads of a forum, latest made first. */
    private static List<Thread> good(ForumState f, int fid) {
        return f.threads(fid).stream().filter(t -> t.isgood == 1).sorted(Comparator.comparingLong((Thread t) -> time(t.goodtime)).reversed())
                .collect(Collectors.toList());
    }

    /** The "my" tab: my standing in the forum and what became of my threads and recommendations. */
    static Map<String, Object> newsList(Call c) {
        User u = c.me();
        Forum forum = forum(c);
        ForumState f = c.store.forum;
        long last = lastVisit(f, forum.fid, u.uid);
        List<Object> messages = good(f, forum.fid).stream().filter(t -> t.uid == u.uid || t.digests.contains(u.uid)).map(t -> map(
                "messagetype", t.uid == u.uid ? "mythreadup" : "digested", "isnew", time(t.goodtime) > last ? "1" : "0",
                "tid", t.tid, "fid", t.fid, "threadinfo", threadInfo(c, t),
                "followuser", map("usercount", t.digests.size(), "userlist", digestList(c, t)))).collect(Collectors.toList());
        int credit = credit(f, forum.fid, u.uid);
        int stars = stars(credit);
        List<Thread> recommended = f.threads(forum.fid).stream().filter(t -> t.digests.contains(u.uid)).collect(Collectors.toList());
        int page = page(c);
        return ok("", map("avatar", avatar(c, u), "username", u.username, "ustars", stars, "credit", credit,
                "digests", recommended.size(), "classic", good(f, forum.fid).stream().filter(t -> t.uid == u.uid).count(),
                "recommendcount", recommended.size(), "successcount", recommended.stream().filter(t -> t.isgood == 1).count(),
                "needrecommendcount", stars < STARS.length ? STARS[stars] : STARS[STARS.length - 1], "needsuccessratio", "0.5",
                "messagelist", ForumState.page(messages, page, FEED_PAGE), "max_page", more(messages, page, FEED_PAGE)));
    }

    /** The new-count timer: feed sizes, my unread replies here, what became featured since my visit before this one. */
    static Map<String, Object> counts(Call c) {
        User u = c.me();
        Forum forum = forum(c);
        ForumState f = c.store.forum;
        List<ForumState.Visit> mine = f.visits.stream().filter(v -> v.fid == forum.fid && v.uid == u.uid)
                .sorted(Comparator.comparingLong(v -> -time(v.dateline))).collect(Collectors.toList());
        long before = mine.size() > 1 ? time(mine.get(1).dateline) : 0;
        List<Thread> upgraded = good(f, forum.fid).stream().filter(t -> time(t.goodtime) > before).collect(Collectors.toList());
        int credit = credit(f, forum.fid, u.uid);
        return ok("", map("allfeedcount", feed(c, forum, "allfeeds").size(), "upgradefeedcount", feed(c, forum, "upgradefeeds").size(),
                "newmessagecount", f.replies.stream().filter(r -> r.fid == forum.fid && !r.read && r.uid != u.uid
                        && HomeApi.addressee(f, r) == u.uid).count(),
                "upgradecount", upgraded.stream().filter(t -> t.uid == u.uid).count(),
                "digestedcount", upgraded.stream().filter(t -> t.uid != u.uid && t.digests.contains(u.uid)).count(),
                "logoutisupgrade", "0", "ustars", stars(credit), "credit", credit));
    }

    /** The head first (creator, then managers), then the members; follow: 0 none, 1 I follow them, 2 both ways. */
    static Map<String, Object> members(Call c) {
        User me = c.me();
        Forum forum = forum(c);
        Set<Integer> order = new LinkedHashSet<>();
        order.add(forum.creator);
        order.addAll(forum.managers);
        order.addAll(forum.members);
        List<User> users = order.stream().filter(forum.members::contains).map(uid -> user(c.store, uid)).collect(Collectors.toList());
        int page = page(c);
        Map<String, Object> reply = ok("", ForumState.page(users, page, MEMBER_PAGE).stream().map(x -> map("uid", x.uid, "username", x.username,
                "avatar", avatar(c, x), "ustars", stars(credit(c.store.forum, forum.fid, x.uid)),
                "follow", !me.follows.contains(x.uid) ? "0" : x.follows.contains(me.uid) ? "2" : "1")).collect(Collectors.toList()));
        reply.put("max_page", more(users, page, MEMBER_PAGE));
        return reply;
    }

    /** A manager's new cover (base64 in imgdata): it becomes the forum's banner and icon. */
    static Map<String, Object> uploadCover(Call c) {
        User u = c.me();
        Forum forum = forum(c);
        if (!forum.manages(u.uid)) {
            throw new Fail(1, "只有社长和管理员可以更换封面");
        }
        byte[] bytes = Base64.getMimeDecoder().decode(c.get("imgdata"));
        if (bytes.length == 0) {
            throw new Fail(1, "图片为空");
        }
        if (bytes[0] != (byte) 0xFF && bytes[0] != (byte) 0x89) {
            throw new Fail(1, "不是图片");
        }
        String ext = bytes[0] == (byte) 0xFF ? ".jpg" : ".png";
        int n = c.store.forum.uploads++;
        forum.banner = "forum_" + forum.fid + "_banner_" + n + ext;
        forum.icon = "forum_" + forum.fid + "_icon_" + n + ext;
        c.store.putImage(forum.banner, bytes);
        c.store.putImage(forum.icon, bytes);
        return ok("封面已更换", map("banner", c.img(forum.banner), "icon", c.img(forum.icon)));
    }

    /**
     * A special topic and its articles (the forum's threads naming it), oldest first; max_page 1: more follow.
     * The app asks for later pages without its login (new ApiClient()), so it answers anyone.
     */
    static Map<String, Object> topicList(Call c) {
        User u = c.store.byToken(c.get("cookie"));
        Forum forum = forum(c);
        ForumState f = c.store.forum;
        Topic topic = f.topic(Integer.parseInt(c.get("stopicid")));
        if (topic == null || topic.fid != forum.fid) {
            throw new Fail(1, "专题不存在");
        }
        List<Thread> threads = f.threads(forum.fid).stream().filter(t -> t.stopicid == topic.stopicid)
                .sorted(Comparator.comparingLong(t -> time(t.dateline))).collect(Collectors.toList());
        int page = page(c);
        int credit = u == null ? 0 : credit(f, forum.fid, u.uid);
        Map<String, Object> head = map("stopicid", String.valueOf(topic.stopicid), "name", topic.name, "description", topic.description,
                "posts", threads.size(), "iseditor", u != null && forum.members.contains(u.uid) ? "1" : "0", "forum_name", forum.name,
                "forumicon", c.img(forum.icon), "modname", user(c.store, topic.uid).username, "icon", c.img(topic.icon),
                "credit", credit, "ustars", stars(credit));
        return ok("", map("stopic", head, "stopic_threads", ForumState.page(threads, page, TOPIC_PAGE).stream().map(t -> map("tid", t.tid,
                "subject", t.subject, "imgsrc", cover(c, t), "dateline", day(t.dateline), "posts", String.valueOf(f.replyCount(t.tid)),
                "isgood", String.valueOf(t.isgood), "username", user(c.store, t.uid).username)).collect(Collectors.toList()),
                "max_page", more(threads, page, TOPIC_PAGE)));
    }

    static Map<String, Object> join(Call c) {
        User u = c.me();
        Forum forum = forum(c);
        if (forum.members.contains(u.uid)) {
            throw new Fail(1, "你已经加入了本社");
        }
        forum.members.add(u.uid);
        forum.joined.put(u.uid, System.currentTimeMillis() / 1000);
        int credit = credit(c.store.forum, forum.fid, u.uid);
        return ok("加入成功", map("credit", credit, "ustars", stars(credit)));
    }

    static Map<String, Object> leave(Call c) {
        User u = c.me();
        Forum forum = forum(c);
        if (forum.creator == u.uid) {
            throw new Fail(1, "创建者不能退出本社");
        }
        if (!forum.members.remove((Integer) u.uid)) {
            throw new Fail(1, "你还没有加入本社");
        }
        forum.managers.remove((Integer) u.uid);
        return ok("已退出", List.of());
    }

    static Forum forum(Call c) {
        Forum forum = c.store.forum.forum(c.get("fid").isEmpty() ? 0 : Integer.parseInt(c.get("fid")));
        if (forum == null) {
            throw new Fail(1, "该社不存在");
        }
        return forum;
    }

    static String avatar(Call c, User u) {
        return c.img(u.avatar.replace("_big", "_middle"));
    }

    static String cover(Call c, Thread t) {
        return t.cover.isEmpty() ? "" : c.img(t.cover);
    }

    /** 1 when pages follow this one, else 0 (the flag these lists page by). */
    static int more(List<?> all, int page, int size) {
        return page < ForumState.pages(all, size) ? 1 : 0;
    }

    static long lastVisit(ForumState f, int fid, int uid) {
        return f.visits.stream().filter(v -> v.fid == fid && v.uid == uid).mapToLong(v -> time(v.dateline)).max().orElse(0);
    }

    private static LocalDate date(long t) {
        return new Date(time(t) * 1000).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** A member's credit in a forum: 10 a featured thread, 3 a thread, 2 a recommendation, 1 a reply. */
    static int credit(ForumState f, int fid, int uid) {
        int credit = 0;
        for (ForumState.Thread t : f.threads(fid)) {
            credit += t.uid == uid ? (t.isgood == 1 ? 13 : 3) : 0;
            credit += t.digests.contains(uid) ? 2 : 0;
        }
        return credit + (int) f.replies.stream().filter(r -> r.fid == fid && r.uid == uid).count();
    }

    static int stars(int credit) {
        int stars = 0;
        while (stars < STARS.length && credit >= STARS[stars]) {
            stars++;
        }
        return stars;
    }
}
