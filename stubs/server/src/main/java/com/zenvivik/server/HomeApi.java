// Stand-in server for the app's API: the home's endpoints (dashboard, its thread feed, card views and ranking,
// the unread poll and its notices, balances, search, follow).
package com.zenvivik.server;

import static com.zenvivik.server.ApiServer.map;
import static com.zenvivik.server.ApiServer.ok;

import com.google.gson.Gson;
import com.zenvivik.server.ApiServer.Call;
import com.zenvivik.server.ApiServer.Fail;
import com.zenvivik.server.ForumState.Forum;
import com.zenvivik.server.ForumState.Medal;
import com.zenvivik.server.ForumState.Note;
import com.zenvivik.server.ForumState.Thread;
import com.zenvivik.server.Store.User;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class HomeApi {

    /** Points at which each member level (1-5) starts; the last is the top of level 5. */
    static final int[] LEVELS = {0, 100, 500, 2000, 5000, 10000};
    static final int THREAD_PAGE = 6;
    static final int SEARCH_PAGE = 6;

    static void routes(ApiServer server) {
        server.route("index", "myindex", HomeApi::index);
        server.route("thread", "threadlist", HomeApi::threadList);
        server.route("card", "get_card_statistics", HomeApi::cardStatistics);
        server.route("card", "statisticsrank", HomeApi::statisticsRank);
        server.route("card", "getmy_accountinfo", HomeApi::accountInfo);
        server.route("pm", "newmessage_count", HomeApi::newMessageCount);
        server.route("usermessage", "read_message", HomeApi::readMessage);
        server.route("my", "get_nameinfo", HomeApi::nameInfo);
        server.route("forum", "gethotforum", HomeApi::hotForums);
        server.route("so", "forum", HomeApi::searchForums);
        server.route("so", "user", HomeApi::searchUsers);
        server.route("so", "thread", HomeApi::searchThreads);
        server.route("my", "add_follow", HomeApi::addFollow);
        server.route("my", "cancel_follow", HomeApi::cancelFollow);
    }

    static Map<String, Object> index(Call c) {
        User u = c.me();
        ForumState f = c.store.forum;
        Forum mine = f.forums.stream().filter(x -> x.creator == u.uid && x.members.contains(u.uid)).findFirst().orElse(null);
        List<Object> added = f.joined(u.uid).stream().filter(x -> x != mine).map(x -> gridForum(c, x, u)).collect(Collectors.toList());
        Map<String, Object> data = map("new_notice_count", newReplies(c.store, u) + newPms(c.store, u),
                "invitenum", teamCounts(c)[0], "hasteamnews", teamCounts(c)[1], "new_fans", u.newfans.size(),
                "user_info", map("uid", u.uid, "username", u.username, "modavatar", c.img(u.avatar.replace("_big", "_middle"))),
                "added_forum_list", added, "myforum", mine == null ? List.of() : gridForum(c, mine, u),
                "myteaminfo", teamInfo(c),
                "sharecard", new Gson().toJson(map("url", c.base + "/card?uid=" + u.uid, "coverimg", c.img(u.avatar),
                        "title", u.username + "的微名片", "summary", u.signature)),
                "toolslist", f.tools, "morning_costlist", f.morning_cost, "activity_costlist", f.activity_cost);
        int stage = stage(u.score);
        Map<String, Object> card = new LinkedHashMap<>(cardFields(c.store, u));
        card.put("mycardrank", String.valueOf(rank(c.store, u)));
        card.put("unfinishedtask", f.tasks.stream().filter(t -> !WalletApi.done(c.store, u, t)).count());
        card.put("score", u.score);
        card.put("lastscore", LEVELS[stage - 1]);
        card.put("nextscore", LEVELS[stage]);
        card.put("stage", stage);
        card.put("kcoin", number(u.kcoin));
        card.put("diamond", number(u.diamond));
        card.put("vipstatus", u.vipstatus);
        card.put("viplevel", u.viplevel);
        card.put("vip_start", u.vip_start);
        card.put("vip_end", u.vip_end);
        card.put("vip_len", "1".equals(u.vipstatus) ? ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(u.vip_end)) : 0);
        List<Medal> earned = f.medals.stream().filter(m -> WalletApi.earned(c.store, u, m)).collect(Collectors.toList());
        card.put("mymedalnum", earned.size());
        card.put("medallist", earned.stream().map(m -> map("medalid", m.medalid, "name", m.name, "icon", c.img(m.icon.replace("_big", "_small"))))
                .collect(Collectors.toList()));
        card.put("medalicon_lastuptime", String.valueOf(earned.stream().map(m -> m.medalid).collect(Collectors.toList()).hashCode()));
        long invited = c.store.users.stream().filter(x -> x.inviter == u.uid).count();
        card.put("hasinvitednum", String.valueOf(invited));
        card.put("getdiamond", String.valueOf(number(invited * c.store.wallet.giftdiamond)));
        card.put("giftdiamond", String.valueOf(number(c.store.wallet.giftdiamond)));
        data.put("mycardinfo", card);
        return ok("", data);
    }

    /**
     * A forum tile of the home grids; the counts are of what happened since uid's last visit of the forum: threads that
     * became featured (the home), threads, members and special topics that came (the older home's head tile).
     */
    private static Map<String, Object> gridForum(Call c, Forum forum, User u) {
        ForumState f = c.store.forum;
        long last = ForumApi.lastVisit(f, forum.fid, u.uid);
        List<Thread> upgraded = f.threads(forum.fid).stream().filter(t -> t.isgood == 1 && ForumState.time(t.goodtime) > last)
                .collect(Collectors.toList());
        long mine = upgraded.stream().filter(t -> t.uid == u.uid).count();
        long recommended = upgraded.stream().filter(t -> t.uid != u.uid && t.digests.contains(u.uid)).count();
        List<Integer> newest = new ArrayList<>(forum.members);
        Collections.reverse(newest);
        return map("fid", forum.fid, "name", forum.name, "icon", c.img(forum.icon), "logoutmythreadup", mine,
                "logoutmydigestup", recommended, "logoutdigested", upgraded.size() - mine - recommended,
                "logoutthreads", f.threads(forum.fid).stream().filter(t -> ForumState.time(t.dateline) > last).count(),
                "logouteditors", forum.members.stream().filter(m -> forum.joined.getOrDefault(m, 0L) > last).count(),
                "logouttopics", f.topics.stream().filter(t -> t.fid == forum.fid && ForumState.time(Math.max(t.uptime, t.dateline)) > last).count(),
                "users", forum.members.size(), "modavatar", ForumApi.avatar(c, user(c.store, forum.creator)),
                "newuserlist", newest.stream().limit(3).map(m -> map("avatar", ForumApi.avatar(c, user(c.store, m)))).collect(Collectors.toList()),
                "ustars", ForumApi.stars(ForumApi.credit(f, forum.fid, u.uid)));
    }

    /** The featured threads of the forums the user joined, latest first. */
    static Map<String, Object> threadList(Call c) {
        User u = c.me();
        ForumState f = c.store.forum;
        List<Thread> good = f.threads(0).stream().filter(t -> t.isgood == 1 && f.forum(t.fid).members.contains(u.uid))
                .sorted(Comparator.comparingLong((Thread t) -> ForumState.time(t.goodtime)).reversed()).collect(Collectors.toList());
        List<Object> list = ForumState.page(good, page(c), THREAD_PAGE).stream().map(t -> map("tid", t.tid, "fid", t.fid,
                "subject", t.subject, "imgsrc", c.img(t.cover.isEmpty() ? f.forum(t.fid).icon : t.cover),
                "dateline", day(t.goodtime))).collect(Collectors.toList());
        return ok("", map("threadlist", list, "max_page", ForumState.pages(good, THREAD_PAGE)));
    }

    /** countdate: "" today, else the day's start (unix time). The day's showings of my cards, from the card state. */
    static Map<String, Object> cardStatistics(Call c) {
        return ok("", CardApi.statistics(c.store, c.me(), c.get("countdate")));
    }

    /** The users who have cards, by showings of their cards in the last 7 days (top 10), and my place. */
    static Map<String, Object> statisticsRank(Call c) {
        User u = c.me();
        List<User> ranked = ranking(c.store);
        List<Object> top = new ArrayList<>();
        for (int i = 0; i < Math.min(10, ranked.size()); i++) {
            top.add(rankRow(c, ranked.get(i), i + 1));
        }
        return ok("", map("toplist", top, "myrank", rankRow(c, u, ranked.indexOf(u) + 1)));
    }

    private static Map<String, Object> rankRow(Call c, User u, int num) {
        return map("uid", u.uid, "num", num, "username", u.username, "avatar", c.img(u.avatar.replace("_big", "_small")),
                "viewcount", weekViews(c.store, u));
    }

    private static List<User> ranking(Store store) {
        return store.users.stream().filter(x -> !store.cards.cards(x.uid).isEmpty()).sorted(Comparator.comparingLong((User x) -> weekViews(store, x)).reversed()).collect(Collectors.toList());
    }

    private static long weekViews(Store store, User u) {
        long since = System.currentTimeMillis() / 1000 - 7 * 86400;
        List<Integer> cards = store.cards.cards(u.uid).stream().map(card -> card.cardid).collect(Collectors.toList());
        return store.cards.views.stream().filter(v -> cards.contains(v.cardid) && v.time() > since).count();
    }

    static int rank(Store store, User u) {
        return ranking(store).indexOf(u) + 1;
    }

    static Map<String, Object> accountInfo(Call c) {
        User u = c.me();
        return ok("", map("kcoin", number(u.kcoin), "diamond", number(u.diamond)));
    }

    static Map<String, Object> nameInfo(Call c) {
        User u = c.me();
        return ok("", map("uid", u.uid, "name", u.username));
    }

    static Map<String, Object> newMessageCount(Call c) {
        User u = c.me();
        List<Object> notes = c.store.forum.notes.stream().filter(n -> n.uid == u.uid && !n.read).map(n -> note(c, n)).collect(Collectors.toList());
        return ok("", map("new_reply", newReplies(c.store, u), "new_pm", newPms(c.store, u), "new_fans", u.newfans.size(),
                "invitenum", teamCounts(c)[0], "lastinviteid", teamCounts(c)[2], "hasteamnews", teamCounts(c)[1],
                "newumsgnum", notes.size(), "messagelist", notes));
    }

    /** A notice as the app reads it; image names in para and shareinfo become this server's URLs. */
    private static Map<String, Object> note(Call c, Note n) {
        Map<String, Object> data = map("messageid", n.messageid, "type", n.type, "para", urls(c, n.para),
                "rewardsinfo", n.rewardsinfo == null ? "" : n.rewardsinfo);
        if (n.shareinfo != null) {
            data.put("shareinfo", urls(c, n.shareinfo));
        }
        return data;
    }

    private static Map<String, Object> urls(Call c, Map<String, Object> values) {
        Map<String, Object> out = new LinkedHashMap<>(values);
        for (String key : List.of("icon", "coverimg", "avatar", "qrcode", "defaultimg")) {
            if (out.get(key) instanceof String && !((String) out.get(key)).startsWith("http")) {
                out.put(key, c.img((String) out.get(key)));
            }
        }
        return out;
    }

    static Map<String, Object> readMessage(Call c) {
        User u = c.me();
        Note note = c.store.forum.notes.stream().filter(n -> n.uid == u.uid && String.valueOf(n.messageid).equals(c.get("messageid")))
                .findFirst().orElseThrow(() -> new Fail(1, "消息不存在"));
        note.read = true;
        return ok("", List.of());
    }

    static Map<String, Object> hotForums(Call c) {
        return ok("", c.store.forum.forums.stream().filter(x -> x.hot > 0).sorted(Comparator.comparingInt(x -> x.hot))
                .map(x -> map("fid", x.fid, "forumname", x.name)).collect(Collectors.toList()));
    }

    static Map<String, Object> searchForums(Call c) {
        String keyword = c.get("keyword").trim();
        List<Forum> found = c.store.forum.forums.stream().filter(x -> !keyword.isEmpty() && (x.name.contains(keyword) || x.description.contains(keyword)))
                .collect(Collectors.toList());
        return ok("", map("forum", ForumState.page(found, page(c), SEARCH_PAGE).stream().map(x -> forumRow(c, x)).collect(Collectors.toList()),
                "forum_count", found.size(), "max_page", ForumApi.more(found, page(c), SEARCH_PAGE)));
    }

    /** A forum in the lists of search and categories. */
    static Map<String, Object> forumRow(Call c, Forum x) {
        return map("fid", x.fid, "name", x.name, "icon", c.img(x.icon), "description", x.description, "users", String.valueOf(x.members.size()));
    }

    /** The app asks for later pages without its login (new ApiClient()): without it no one is followed. */
    static Map<String, Object> searchUsers(Call c) {
        User me = c.store.byToken(c.get("cookie"));
        String keyword = c.get("keyword").trim();
        List<User> found = c.store.users.stream().filter(x -> !keyword.isEmpty() && x.username.contains(keyword)).collect(Collectors.toList());
        List<Object> rows = ForumState.page(found, page(c), SEARCH_PAGE).stream().map(x -> map("uid", x.uid, "name", x.username,
                "username", x.username, "avatar", c.img(x.avatar.replace("_big", "_middle")), "signature", x.signature, "stage", x.stage,
                "industry", x.industry, "ismutual", me == null || !me.follows.contains(x.uid) ? "0" : x.follows.contains(me.uid) ? "2" : "1"))
                .collect(Collectors.toList());
        return ok("", map("user", rows, "user_count", found.size(), "max_page", ForumApi.more(found, page(c), SEARCH_PAGE)));
    }

    /** keyword in the subject; fid (optional) keeps one forum's threads. The lists' max_page 1: more follow; an empty keyword finds nothing. */
    static Map<String, Object> searchThreads(Call c) {
        ForumState f = c.store.forum;
        String keyword = c.get("keyword").trim();
        List<Thread> found = f.threads(c.get("fid").isEmpty() ? 0 : Integer.parseInt(c.get("fid"))).stream()
                .filter(t -> !keyword.isEmpty() && t.subject.contains(keyword)).collect(Collectors.toList());
        List<Object> rows = ForumState.page(found, page(c), SEARCH_PAGE).stream().map(t -> {
            User author = user(c.store, t.uid);
            return map("tid", t.tid, "fid", t.fid, "uid", t.uid, "subject", t.subject, "thumb", t.cover.isEmpty() ? "" : c.img(t.cover),
                    "dateline", day(t.dateline), "posts", String.valueOf(f.replyCount(t.tid)), "isgood", String.valueOf(t.isgood),
                    "username", author.username, "avatar", c.img(author.avatar.replace("_big", "_small")),
                    "forum_name", f.forum(t.fid).name, "forum_icon", c.img(f.forum(t.fid).icon));
        }).collect(Collectors.toList());
        return ok("", map("thread", rows, "thread_count", found.size(), "max_page", ForumApi.more(found, page(c), SEARCH_PAGE)));
    }

    /** Follow: both users' lists change (mine gains them, theirs gains me as a new fan); follow 2: both ways. */
    static Map<String, Object> addFollow(Call c) {
        User me = c.me();
        User other = user(c.store, Integer.parseInt(c.get("uid")));
        if (other == null || other == me) {
            throw new Fail(1, "不能关注该用户");
        }
        if (me.follows.contains(other.uid)) {
            throw new Fail(1, "已经关注过了");
        }
        me.follows.add(other.uid);
        other.newfans.add(me.uid);
        return ok("关注成功", map("follow", other.follows.contains(me.uid) ? 2 : 1));
    }

    static Map<String, Object> cancelFollow(Call c) {
        User me = c.me();
        Integer uid = Integer.valueOf(c.get("uid"));
        if (!me.follows.remove(uid)) {
            throw new Fail(1, "尚未关注该用户");
        }
        User other = user(c.store, uid);
        if (other != null) {
            other.newfans.remove((Integer) me.uid);
        }
        return ok("已取消关注", List.of());
    }

    static User user(Store store, int uid) {
        return store.users.stream().filter(x -> x.uid == uid).findFirst().orElse(null);
    }

    /** Replies to my threads, my replies or my team items by others that I have not read. */
    static long newReplies(Store store, User u) {
        return MessageApi.unreadReplies(store, u);
    }

    static int addressee(ForumState f, ForumState.Reply r) {
        if (r.toreplyid != 0) {
            return f.replies.stream().filter(x -> x.replyid == r.toreplyid).mapToInt(x -> x.uid).findFirst().orElse(0);
        }
        Thread t = f.threads.stream().filter(x -> x.tid == r.tid).findFirst().orElse(null);
        return t == null ? 0 : t.uid;
    }

    static long newPms(Store store, User u) {
        return store.forum.pms.stream().filter(p -> p.touid == u.uid && !p.read).count();
    }

    /** The card keys of mycardinfo, from the card area's state. */
    private static Map<String, Object> cardFields(Store store, User u) {
        return CardApi.cardFields(store, u);
    }

    /** invitenum, hasteamnews, lastinviteid: the team tab's figures (the newest invitation waiting). */
    @SuppressWarnings("unchecked")
    private static int[] teamCounts(Call c) {
        Map<String, Object> team = (Map<String, Object>) TeamApi.index(c).get("data");
        int last = ((List<Map<String, Object>>) team.get("invitelist")).stream().mapToInt(i -> (int) i.get("inviteid")).max().orElse(0);
        return new int[] {(int) team.get("invitenum"), (int) team.get("hasteamnews"), last};
    }

    /** The team the user leads ({teamid, teamname, ...}), or "[]". */
    @SuppressWarnings("unchecked")
    private static Object teamInfo(Call c) {
        return ((Map<String, Object>) TeamApi.index(c).get("data")).get("myteaminfo");
    }

    static int stage(int score) {
        int stage = 1;
        while (stage < 5 && score >= LEVELS[stage]) {
            stage++;
        }
        return stage;
    }

    static int page(Call c) {
        return c.get("page").isEmpty() ? 1 : Integer.parseInt(c.get("page"));
    }

    /** A balance as the app shows it: 20, not 20.0. */
    static Object number(double value) {
        return value == Math.rint(value) ? (Object) (long) value : (Object) value;
    }

    static String day(long time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ForumState.time(time) * 1000));
    }

    private static LocalDate localDate(long time) {
        return new Date(time * 1000).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
