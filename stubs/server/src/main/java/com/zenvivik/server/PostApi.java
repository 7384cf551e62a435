// Stand-in server for the app's API: a thread's endpoints (its view and page, favourite, report, recommend, select into
// featured, take down, shares), new threads and drafts.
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

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class PostApi {
    static final int DRAFT_PAGE = 10;

    static void routes(ApiServer server) {
        server.route("thread", "view", PostApi::view);
        server.route("thread", "store", PostApi::store);
        server.route("thread", "report", PostApi::report);
        server.route("digest", "dodigest_v423", PostApi::digest);
        server.route("thread", "levelup_v423", PostApi::levelUp);
        server.route("thread", "getdown", PostApi::takeDown);
        server.route("thread", "addshare", c -> share(c, true));
        server.route("thread", "delshare", c -> share(c, false));
        server.route("thread", "uploadimg", PostApi::uploadImg);
        server.route("thread", "readlink", PostApi::readLink);
        server.route("thread", "newthread", PostApi::newThread);
        server.route("thread", "draftlist", PostApi::draftList);
        server.route("thread", "deldraft", PostApi::deleteDraft);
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
        boolean vip = c.store.vip(u);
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
                "loginuser", map("isstore", u.favourites.contains(t.tid) ? "1" : "0", "iseditor", forum.members.contains(u.uid) ? "1" : "0",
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

    /** A favourite (thread/unstore takes it back: MineApi). */
    static Map<String, Object> store(Call c) {
        User u = c.me();
        Thread t = thread(c);
        if (u.favourites.contains(t.tid)) {
            throw new Fail(1, "已经收藏过了");
        }
        u.favourites.add(t.tid);
        return ok("收藏成功", List.of());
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
        List<Integer> mine = u.forwards;
        String key = u.uid + "/" + t.tid + "/" + c.get("t");
        String what = "转发文章《" + t.subject + "》" + c.get("t");
        if (add && !f.withdrawn.remove(key)) {
            double kcoin = ((Number) f.share_cost.get("kcoin")).doubleValue();
            c.store.pay(u, c.store.vip(u) ? "0" : u.kcoin >= kcoin ? "1" : "2", kcoin, ((Number) f.share_cost.get("diamond")).doubleValue(), what);
            mine.add(t.tid);
            f.shared.add(key);
        } else if (!add && f.shared.remove(key)) {
            mine.remove((Integer) t.tid);
            c.store.details.stream().filter(d -> d.uid == u.uid && d.accounttype == 1 && d.description.equals(what)).findFirst()
                    .ifPresent(d -> c.store.account(u, d.usetype, d.usenum, "退回" + what));
        } else if (!add) {
            // taken back before it arrived: it is not to be made
            f.withdrawn.add(key);
        }
        return ok("", map("kcoin", number(u.kcoin), "diamond", number(u.diamond)));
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

    /** A picture of a new thread's text (imgdata: base64), served as img_src. */
    static Map<String, Object> uploadImg(Call c) {
        byte[] bytes = Base64.getMimeDecoder().decode(c.get("imgdata"));
        if (bytes.length == 0) {
            throw new Fail(1, "图片为空");
        }
        String name = "post_" + c.me().uid + "_" + (++c.store.forum.uploads) + (bytes[0] == (byte) 0xFF ? ".jpg" : ".png");
        c.store.putImage(name, bytes);
        return ok("", map("img_src", c.img(name)));
    }

    /** Reads the article at url (its title, text and pictures) and keeps it among my drafts of forum fid; pid names the draft. */
    static Map<String, Object> readLink(Call c) {
        User u = c.me();
        String url = c.get("url").trim();
        String html;
        if (url.startsWith(c.base + "/thread?")) {
            // a page of this server's own (read here: the request holds the state)
            Map<String, String> query = new HashMap<>();
            for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
                query.put(pair.substring(0, Math.max(0, pair.indexOf('='))), pair.substring(pair.indexOf('=') + 1));
            }
            html = page(new Call(c.store, query, c.base));
        } else {
            try (InputStream in = new URL(url).openStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new Fail(1, "链接读取失败");
            }
        }
        Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(html);
        Matcher body = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.DOTALL).matcher(html);
        List<String> images = new ArrayList<>();
        for (Matcher m = Pattern.compile("<img[^>]*src=\"([^\"]*)\"").matcher(html); m.find(); ) {
            images.add(m.group(1));
        }
        ForumState f = c.store.forum;
        Thread d = new Thread();
        d.tid = Math.max(f.threads.stream().mapToInt(t -> t.tid).max().orElse(0), f.drafts.stream().mapToInt(t -> t.tid).max().orElse(0)) + 1;
        d.fid = id(c.get("fid"));
        d.uid = u.uid;
        d.subject = title.find() ? title.group(1).trim() : url;
        d.message = body.find() ? body.group(1).trim() : "";
        d.fromurl = url;
        d.cover = images.isEmpty() || !images.get(0).startsWith(c.img("")) ? "" : images.get(0).substring(c.img("").length());
        d.dateline = System.currentTimeMillis() / 1000;
        f.drafts.add(d);
        return ok("", map("pid", d.tid, "title", d.subject, "url", d.fromurl, "coversrc", images.isEmpty() ? "" : images.get(0), "imglist", images));
    }

    /** Posts into forum fid: my draft named by pid or tid, a thread of mine named by tid (edited), else a new thread. */
    static Map<String, Object> newThread(Call c) {
        User u = c.me();
        ForumState f = c.store.forum;
        Forum forum = f.forum(id(c.get("fid")));
        if (forum == null) {
            throw new Fail(1, "请选择版块");
        }
        if (c.get("title").trim().isEmpty()) {
            throw new Fail(1, "请填写标题");
        }
        int tid = id(c.get("tid")) != 0 ? id(c.get("tid")) : id(c.get("pid"));
        Thread t = f.drafts.stream().filter(d -> d.uid == u.uid && d.tid == tid).findFirst().orElse(null);
        if (t != null) {
            f.drafts.remove(t);
            f.threads.add(t);
        } else if ((t = f.thread(tid)) == null || t.uid != u.uid) {
            t = new Thread();
            t.tid = Math.max(f.threads.stream().mapToInt(x -> x.tid).max().orElse(0), f.drafts.stream().mapToInt(x -> x.tid).max().orElse(0)) + 1;
            t.uid = u.uid;
            f.threads.add(t);
        }
        t.fid = forum.fid;
        t.subject = c.get("title").trim();
        if (!c.get("message").isEmpty()) {
            t.message = c.get("message");
        }
        t.cover = c.get("coversrc").startsWith(c.img("")) ? c.get("coversrc").substring(c.img("").length()) : "";
        t.dateline = System.currentTimeMillis() / 1000;
        return ok("发布成功", map("tid", t.tid));
    }

    /** My drafts, newest first, DRAFT_PAGE a page. */
    static Map<String, Object> draftList(Call c) {
        User u = c.me();
        List<Thread> mine = c.store.forum.drafts.stream().filter(d -> d.uid == u.uid)
                .sorted(Comparator.comparingLong((Thread d) -> ForumState.time(d.dateline)).reversed()).collect(Collectors.toList());
        int page = Math.max(1, id(c.get("page")));
        return ok("", map("draft_list", ForumState.page(mine, page, DRAFT_PAGE).stream()
                .map(d -> map("tid", d.tid, "fid", d.fid, "subject", d.subject, "dateline", day(d.dateline))).collect(Collectors.toList()),
                "max_page", ForumState.pages(mine, DRAFT_PAGE)));
    }

    static Map<String, Object> deleteDraft(Call c) {
        User u = c.me();
        if (!c.store.forum.drafts.removeIf(d -> d.uid == u.uid && d.tid == id(c.get("id")))) {
            throw new Fail(1, "草稿不存在");
        }
        return ok("删除成功", List.of());
    }

    /** A thread, standing or taken down, or one of the drafts, or null. */
    static Thread any(ForumState f, int tid) {
        return Stream.concat(f.threads.stream(), f.drafts.stream()).filter(t -> t.tid == tid).findFirst().orElse(null);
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
