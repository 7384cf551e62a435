// Stand-in server for the app's API: a thread's endpoints (its view and page, favourite, report, recommend, select into
// featured, take down, shares, sharing to teams).
package com.zenvivik.server;

import static com.zenvivik.server.ApiServer.map;
import static com.zenvivik.server.ApiServer.ok;
import static com.zenvivik.server.ForumApi.avatar;
import static com.zenvivik.server.ForumApi.cover;
import static com.zenvivik.server.ForumApi.credit;
import static com.zenvivik.server.ForumApi.stars;
import static com.zenvivik.server.HomeApi.day;
import static com.zenvivik.server.HomeApi.number;
import static com.zenvivik.server.HomeApi.user;

import com.zenvivik.server.ApiServer.Call;
import com.zenvivik.server.ApiServer.Fail;
import com.zenvivik.server.ForumState.Forum;
import com.zenvivik.server.ForumState.Reply;
import com.zenvivik.server.ForumState.Thread;
import com.zenvivik.server.Store.User;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class PostApi {

    static void routes(ApiServer server) {
        server.route("thread", "view", PostApi::view);
        server.route("thread", "store", c -> store(c, true));
        server.route("thread", "unstore", c -> store(c, false));
        server.route("thread", "report", PostApi::report);
        server.route("digest", "dodigest_v423", PostApi::digest);
        server.route("thread", "levelup_v423", PostApi::levelUp);
        server.route("thread", "getdown", PostApi::takeDown);
        server.route("thread", "addshare", c -> share(c, true));
        server.route("thread", "delshare", c -> share(c, false));
        server.route("team", "sharethreadtoteam", PostApi::shareToTeams);
        server.page("/thread", PostApi::page);
    }

    /** The thread's page as the app's web view shows it (the share link too): its subject, cover and text with its images. */
    static String page(Call c) {
        Thread t = any(c.store.forum, id(c.get("tid")));
        if (t == null || t.removed) {
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>此文章已被流放</title></head><body>此文章已被流放</body></html>";
        }
        User author = user(c.store, t.uid);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t.subject + "</title></head><body>\n<h2>" + t.subject + "</h2>\n"
                + "<p>" + author.username + " " + day(t.dateline) + "</p>\n" + (t.cover.isEmpty() ? "" : "<img src=\"" + c.img(t.cover) + "\">\n")
                + "<div>" + t.message.replace("src=\"/img/", "src=\"" + c.img("")) + "</div>\n</body></html>";
    }

    /** errno 1: the thread was taken down. */
    static Map<String, Object> view(Call c) {
        User u = c.me();
        ForumState f = c.store.forum;
        Thread t = any(f, id(c.get("tid")));
        if (t == null) {
            throw new Fail(2, "文章不存在");
        }
        if (t.removed) {
            throw new Fail(1, "此文章已被流放");
        }
        Forum forum = f.forum(t.fid);
        User author = user(c.store, t.uid);
        User head = user(c.store, forum.creator);
        Reply reason = reason(f, t);
        boolean vip = "1".equals(u.vipstatus);
        String text = t.message.replaceAll("<[^>]*>", "").trim();
        Map<String, Object> threadinfo = map("subject", t.subject, "summary", text.length() > 50 ? text.substring(0, 50) : text,
                "coversrc", cover(c, t), "isgoods", t.isgood, "digests", String.valueOf(t.digests.size()),
                "allcredits", String.valueOf(t.digests.size()), "author", t.author, "fromurl", t.fromurl,
                "shareurl", c.base + "/thread?tid=" + t.tid + "&fid=" + t.fid, "replys_num", f.replyCount(t.tid),
                "lastuptime", day(t.isgood == 1 ? t.goodtime : t.dateline), "dateline", day(t.dateline));
        int authorStars = stars(credit(f, t.fid, t.uid));
        return ok("", map("url", c.base + "/thread?tid=" + t.tid + "&fid=" + t.fid + "&cookie=" + c.get("cookie"), "message", t.message,
                "reason", reason == null ? List.of() : map("replyid", reason.replyid, "message", reason.message),
                "digestavatar", t.digests.stream().map(uid -> map("avatar", avatar(c, user(c.store, uid)))).collect(Collectors.toList()),
                "costlist", map("cost_kcoin", vip ? "0" : cost(f, "kcoin"), "cost_diamond", vip ? "0" : cost(f, "diamond")),
                "loginuser", map("isstore", stores(f, u.uid).contains(t.tid) ? "1" : "0", "iseditor", forum.members.contains(u.uid) ? "1" : "0",
                        "ismanage", forum.manages(u.uid) ? 1 : 0, "is_recommend", recommendState(forum, t, u),
                        "old_recommend", t.digests.contains(u.uid) ? 1 : 0, "isfollowpostuser", u.follows.contains(t.uid) ? "1" : "0"),
                "threadinfo", threadinfo,
                "foruminfo", map("forumname", forum.name, "modavatar", avatar(c, head), "modname", head.username, "modid", head.uid,
                        "icon", c.img(forum.icon)),
                "postuser", map("uid", author.uid, "avatar", avatar(c, author), "username", author.username,
                        "digest", f.threads(t.fid).stream().filter(x -> x.digests.contains(author.uid)).count(),
                        "classic", f.threads(t.fid).stream().filter(x -> x.uid == author.uid && x.isgood == 1).count(),
                        "ustars", forum.manages(author.uid) ? 6 : authorStars, "lang_issuperuser", authorStars >= 5 ? "1" : "0",
                        "ismanage", forum.manages(author.uid) ? "1" : "0")));
    }

    /** A share's cost as the app parses it (a whole number). */
    static String cost(ForumState f, String what) {
        return String.valueOf(number(((Number) f.share_cost.get(what)).doubleValue()));
    }

    /** 2 featured, 3 a manager may select it, 5 I recommended it, 1 my own thread, 0 a member may recommend it, 4 not a member. */
    static int recommendState(Forum forum, Thread t, User u) {
        if (t.isgood == 1) {
            return 2;
        }
        if (forum.manages(u.uid)) {
            return 3;
        }
        if (t.digests.contains(u.uid)) {
            return 5;
        }
        if (t.uid == u.uid) {
            return 1;
        }
        return forum.members.contains(u.uid) ? 0 : 4;
    }

    /** The reason shown on a thread: the manager's when it was selected, else its first recommender's; null none. */
    static Reply reason(ForumState f, Thread t) {
        int by = t.isgood == 1 ? t.gooduid : t.digests.isEmpty() ? 0 : t.digests.get(0);
        return f.replies.stream().filter(r -> r.tid == t.tid && r.fordigest && r.uid == by && r.toreplyid == 0)
                .max(Comparator.comparingLong(r -> ForumState.time(r.dateline))).orElse(null);
    }

    static Map<String, Object> store(Call c, boolean store) {
        User u = c.me();
        Thread t = thread(c);
        List<Integer> mine = c.store.forum.stores.computeIfAbsent(u.uid, k -> new ArrayList<>());
        if (store == mine.contains(t.tid)) {
            throw new Fail(1, store ? "已经收藏过了" : "还没有收藏");
        }
        if (store) {
            mine.add(t.tid);
        } else {
            mine.remove((Integer) t.tid);
        }
        return ok(store ? "收藏成功" : "取消成功", List.of());
    }

    static Map<String, Object> report(Call c) {
        User u = c.me();
        Thread t = thread(c);
        if (c.get("message").trim().isEmpty() && (c.get("type").equals("0") || c.get("type").equals("4"))) {
            throw new Fail(1, "请简要说明举报理由");
        }
        ForumState.Report r = new ForumState.Report();
        r.uid = u.uid;
        r.fid = t.fid;
        r.tid = t.tid;
        r.type = c.get("type");
        r.message = c.get("message").trim();
        r.dateline = System.currentTimeMillis() / 1000;
        c.store.forum.reports.add(r);
        return ok("举报成功", List.of());
    }

    /** A member recommends a thread; a description becomes the reason, a reply of its own. */
    static Map<String, Object> digest(Call c) {
        User u = c.me();
        Thread t = thread(c);
        Forum forum = c.store.forum.forum(t.fid);
        if (!forum.members.contains(u.uid)) {
            throw new Fail(1, "加入本社后才能推荐");
        }
        if (t.digests.contains(u.uid)) {
            throw new Fail(1, "你已经推荐过了");
        }
        if (t.uid == u.uid) {
            throw new Fail(1, "不能推荐自己的文章");
        }
        t.digests.add(u.uid);
        reply(c, t, u, c.get("description").trim(), 0, true);
        return ok("推荐成功", List.of());
    }

    /** A manager selects a thread into the featured list; the description is the reason (a reply). */
    static Map<String, Object> levelUp(Call c) {
        User u = c.me();
        Thread t = thread(c);
        if (!c.store.forum.forum(t.fid).manages(u.uid)) {
            throw new Fail(1, "只有社长和管理员可以选入精选");
        }
        if (t.isgood == 1) {
            throw new Fail(1, "已是本社精选");
        }
        t.isgood = 1;
        t.goodtime = System.currentTimeMillis() / 1000;
        t.gooduid = u.uid;
        t.reason = c.get("description").trim();
        Reply r = reply(c, t, u, t.reason, 0, true);
        return ok("已选入本社精选", map("replyid", r == null ? 0 : r.replyid));
    }

    static Map<String, Object> takeDown(Call c) {
        User u = c.me();
        Thread t = thread(c);
        if (!c.store.forum.forum(t.fid).manages(u.uid)) {
            throw new Fail(1, "只有社长和管理员可以下架");
        }
        t.removed = true;
        return ok("下架成功", List.of());
    }

    /**
     * A share of the thread (t: its time in seconds, which names it) is recorded among my forwards; one with my card costs
     * what thread/view named, paid in K-coin when they cover it, else in diamonds. delshare takes the share back and
     * refunds it, also when it comes first (the app sends both at once when the share fails at once).
     */
    static Map<String, Object> share(Call c, boolean add) {
        User u = c.me();
        Thread t = thread(c);
        ForumState f = c.store.forum;
        List<Integer> mine = f.forwards.computeIfAbsent(u.uid, k -> new ArrayList<>());
        String key = u.uid + "/" + t.tid + "/" + c.get("t");
        String what = "转发文章《" + t.subject + "》" + c.get("t");
        if (add && !f.withdrawn.remove(key)) {
            if (!"1".equals(u.vipstatus)) {
                double kcoin = ((Number) f.share_cost.get("kcoin")).doubleValue();
                if (u.kcoin >= kcoin) {
                    c.store.account(u, 1, -kcoin, what);
                } else {
                    c.store.account(u, 2, -((Number) f.share_cost.get("diamond")).doubleValue(), what);
                }
            }
            mine.add(t.tid);
            f.shared.add(key);
        } else if (!add && f.shared.remove(key)) {
            mine.remove((Integer) t.tid);
            c.store.details.stream().filter(d -> d.uid == u.uid && d.accounttype == 2 && d.description.equals(what)).findFirst()
                    .ifPresent(d -> c.store.account(u, d.usetype, d.usenum, "退回" + what));
        } else if (!add) {
            // taken back before it arrived: it is not to be made
            f.withdrawn.add(key);
        }
        return ok("", map("kcoin", number(u.kcoin), "diamond", number(u.diamond)));
    }

    /** threadlist [{fid, tid}] goes to each team of teamid ("1,2,") that I am in, as one transpondthread item of mine. */
    static Map<String, Object> shareToTeams(Call c) {
        User u = c.me();
        TeamState s = c.store.team;
        List<TeamState.Thread> threads = new ArrayList<>();
        for (Map<?, ?> item : new Gson().fromJson(c.get("threadlist"), Map[].class)) {
            Thread t = c.store.forum.thread(((Number) item.get("tid")).intValue());
            if (t == null) {
                throw new Fail(1, "此文章已被流放");
            }
            TeamState.Thread shared = new TeamState.Thread();
            shared.fid = t.fid;
            shared.tid = t.tid;
            shared.subject = t.subject;
            shared.imgsrc = t.cover.isEmpty() ? null : t.cover;
            threads.add(shared);
        }
        List<TeamState.Team> teams = new ArrayList<>();
        for (String teamid : c.get("teamid").split(",")) {
            TeamState.Team team = teamid.isBlank() ? null : s.team(id(teamid));
            if (team == null || team.status != 1 || s.member(team, u.uid) == null) {
                throw new Fail(1, "只能分享到你所在的团队");
            }
            teams.add(team);
        }
        if (teams.isEmpty() || threads.isEmpty()) {
            throw new Fail(1, "请选择团队");
        }
        for (TeamState.Team team : teams) {
            TeamState.Feed feed = new TeamState.Feed();
            feed.feedid = s.nextId();
            feed.teamid = team.teamid;
            feed.feedtype = "transpondthread";
            feed.uid = u.uid;
            feed.dateline = System.currentTimeMillis() / 1000;
            feed.description = c.get("description").trim();
            feed.threads.addAll(threads);
            s.feeds.add(feed);
        }
        return ok("分享成功", List.of());
    }

    static Reply reply(Call c, Thread t, User u, String message, int toreplyid, boolean fordigest) {
        if (message.isEmpty()) {
            return null;
        }
        ForumState f = c.store.forum;
        Reply r = new Reply();
        r.replyid = f.replies.stream().mapToInt(x -> x.replyid).max().orElse(0) + 1;
        r.tid = t.tid;
        r.fid = t.fid;
        r.uid = u.uid;
        r.toreplyid = toreplyid;
        r.message = message;
        r.dateline = System.currentTimeMillis() / 1000;
        r.fordigest = fordigest;
        f.replies.add(r);
        return r;
    }

    static List<Integer> stores(ForumState f, int uid) {
        return f.stores.getOrDefault(uid, List.of());
    }

    /** A thread, standing or taken down, or null. */
    static Thread any(ForumState f, int tid) {
        return f.threads.stream().filter(t -> t.tid == tid).findFirst().orElse(null);
    }

    /** The standing thread of the request's tid, or errno 1. */
    static Thread thread(Call c) {
        Thread t = c.store.forum.thread(id(c.get("tid")));
        if (t == null) {
            throw new Fail(1, "此文章已被流放");
        }
        return t;
    }

    static int id(String value) {
        return value.isEmpty() ? 0 : Integer.parseInt(value.trim());
    }
}
