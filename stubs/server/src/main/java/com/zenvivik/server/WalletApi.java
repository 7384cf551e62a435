// Stand-in server for the app's API: K-coin recharge and VIP orders (m=recharge, m=cardvip), the account's records
// (m=useraccount), tasks (m=task), medals (m=medal) and micro-courses (m=courses).
package com.zenvivik.server;

import static com.zenvivik.server.ApiServer.map;
import static com.zenvivik.server.ApiServer.ok;

import com.zenvivik.server.ApiServer.Call;
import com.zenvivik.server.ApiServer.Fail;
import com.zenvivik.server.ForumState.Medal;
import com.zenvivik.server.ForumState.Task;
import com.zenvivik.server.Store.Detail;
import com.zenvivik.server.Store.User;
import com.zenvivik.server.WalletState.Course;
import com.zenvivik.server.WalletState.Lesson;
import com.zenvivik.server.WalletState.Order;
import com.zenvivik.server.WalletState.Package;
import com.zenvivik.server.WalletState.Progress;
import com.zenvivik.server.WalletState.Subscription;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/** Orders stay unpaid until {@link WalletState#pay}; balances change through {@link Store#account}. */
class WalletApi {

    static final int DETAIL_PAGE = 10;
    static final int TASK_PAGE = 10;
    static final String[] STAGES = {"铜牌", "银牌", "金牌"};

    static void routes(ApiServer server) {
        server.route("recharge", "getrechargelist", c -> ok("", c.store.wallet.recharges.stream().map(p -> map("type", p.type,
                "now_price", HomeApi.number(p.now_price), "kcoins", HomeApi.number(p.kcoins))).collect(Collectors.toList())));
        server.route("recharge", "readyforpay", c -> order(c, "recharge", c.get("type"), c.store.wallet.recharges));
        server.route("recharge", "getpayresult", c -> payResult(c, "recharge"));
        server.route("cardvip", "getpaylist", c -> ok("", c.store.wallet.vips.stream().map(p -> map("type", p.type,
                "monthlen", String.valueOf(p.monthlen), "typestr", p.typestr, "org_price", String.valueOf(HomeApi.number(p.org_price)),
                "now_price", String.valueOf(HomeApi.number(p.now_price)))).collect(Collectors.toList())));
        server.route("cardvip", "readyforpay", c -> order(c, "vip", c.get("paytype"), c.store.wallet.vips));
        server.route("cardvip", "getpayresult", c -> payResult(c, "vip"));
        server.route("useraccount", "get_details_list", WalletApi::details);
        server.route("task", "get_my_tasklist", WalletApi::tasks);
        server.route("medal", "get_my_medalinfo", WalletApi::myMedals);
        server.route("medal", "get_medalinfo_list", WalletApi::medalInfos);
        server.route("courses", "get_courses_list", WalletApi::courses);
        server.route("courses", "get_class_list", WalletApi::lessons);
        server.route("courses", "subscribe_courses", WalletApi::subscribe);
        server.route("courses", "update_userinfo", WalletApi::learn);
    }

    /** A new unpaid WeChat order for a package; the reply is what the app hands to WeChat Pay (PayReq). */
    static Map<String, Object> order(Call c, String kind, String type, List<Package> packages) {
        User u = c.me();
        WalletState w = c.store.wallet;
        if (packages.stream().noneMatch(p -> p.type.equals(type))) {
            throw new Fail(1, "请选择套餐");
        }
        Order order = new Order();
        order.paymentno = String.format("%s%d%04d", kind.equals("vip") ? "V" : "R", System.currentTimeMillis() / 1000, ++w.ordered);
        order.uid = u.uid;
        order.kind = kind;
        order.type = type;
        w.orders.add(order);
        String nonce = UUID.randomUUID().toString().replace("-", "");
        return ok("", map("prepayid", "wx" + order.paymentno, "package", "Sign=WXPay", "noncestr", nonce,
                "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "sign", Store.digest(order.paymentno + nonce).toUpperCase(),
                "paymentno", order.paymentno));
    }

    /** Paid: the new K-coin balance (recharge) or the VIP's end; unpaid: pending (errno 9) a few times, then unpaid. */
    static Map<String, Object> payResult(Call c, String kind) {
        User u = c.me();
        Order order = c.store.wallet.order(c.get("paymentno"));
        if (order == null || order.uid != u.uid || !order.kind.equals(kind)) {
            throw new Fail(1, "订单不存在");
        }
        if (!order.paid) {
            throw ++order.queries <= WalletState.PENDING ? new Fail(9, "支付结果确认中") : new Fail(2, "订单未支付");
        }
        return kind.equals("vip") ? ok("支付成功", map("vipstatus", u.vipstatus, "vip_start", u.vip_start, "vip_end", u.vip_end))
                : ok("支付成功", map("kcoins", HomeApi.number(u.kcoin)));
    }

    /** The user's records of one balance (usetype 1 K-coin, 2 diamonds), newest first; max_page 1: more follow. */
    static Map<String, Object> details(Call c) {
        User u = c.me();
        int usetype = Integer.parseInt(c.get("usetype"));
        List<Detail> mine = c.store.details.stream().filter(d -> d.uid == u.uid && d.usetype == usetype)
                .sorted(Comparator.comparingLong((Detail d) -> ForumState.time(d.dateline)).reversed()).collect(Collectors.toList());
        int page = HomeApi.page(c);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        List<Object> rows = ForumState.page(mine, page, DETAIL_PAGE).stream().map(d -> map("accounttype", d.accounttype,
                "usetype", d.usetype, "usenum", HomeApi.number(d.usenum), "description", d.description,
                "dateline", format.format(new Date(ForumState.time(d.dateline) * 1000)))).collect(Collectors.toList());
        return ok("", map("detaillist", rows, "max_page", ForumApi.more(mine, page, DETAIL_PAGE)));
    }

    /** How many of operate the user has done so far. */
    static int count(Store store, User u, String operate) {
        switch (operate) {
            case "thread":
                return (int) store.forum.threads(0).stream().filter(t -> t.uid == u.uid).count();
            case "follow":
                return u.follows.size();
            case "poster":
                return (int) store.wallet.posters.stream().filter(p -> p.uid == u.uid).count();
            case "profile":
                return u.signature.isEmpty() || u.industry.isEmpty() ? 0 : 1;
            default:
                return 0;
        }
    }

    /** A task is done once the user's count of its operate reaches its target. */
    static boolean done(Store store, User u, Task t) {
        return count(store, u, t.operate) >= t.target;
    }

    /** A medal is earned once the user's count of its operate reaches its first stage. */
    static boolean earned(Store store, User u, Medal m) {
        return count(store, u, m.operate) >= m.levels[0];
    }

    /** The tasks not yet done, TASK_PAGE a page, with the progress computed from the state. */
    static Map<String, Object> tasks(Call c) {
        User u = c.me();
        List<Task> open = c.store.forum.tasks.stream().filter(t -> !done(c.store, u, t)).collect(Collectors.toList());
        int page = HomeApi.page(c);
        List<Object> rows = ForumState.page(open, page, TASK_PAGE).stream().map(t -> map("taskid", t.taskid, "name", t.title,
                "description", t.description, "rewardsinfo", map("diamond", t.diamond), "doneinfo", map("operatevalue", t.target),
                "progressinfo", map("operatevalue", Math.min(t.target, count(c.store, u, t.operate))))).collect(Collectors.toList());
        return ok("", map("tasklist", rows, "max_page", ForumApi.more(open, page, TASK_PAGE)));
    }

    /** The stage (1-3) an earned medal has reached by the user's count, 0 for one not earned. */
    static int stage(Store store, User u, Medal m) {
        if (!earned(store, u, m)) {
            return 0;
        }
        int n = count(store, u, m.operate);
        int stage = 1;
        while (stage < 3 && n >= m.levels[stage]) {
            stage++;
        }
        return stage;
    }

    static Map<String, Object> myMedals(Call c) {
        User u = c.me();
        Map<Boolean, List<Object>> lists = c.store.forum.medals.stream().collect(Collectors.partitioningBy(m -> earned(c.store, u, m),
                Collectors.mapping(m -> map("medalid", m.medalid, "name", m.name, "icon", c.img(m.icon), "stage", stage(c.store, u, m)),
                        Collectors.toList())));
        return ok("", map("hadnum", lists.get(true).size(), "nonum", lists.get(false).size(), "hadmedallist", lists.get(true),
                "nomedallist", lists.get(false)));
    }

    /** Each medal's three stages: name, what earns it, its pictures. */
    static Map<String, Object> medalInfos(Call c) {
        return ok("", c.store.forum.medals.stream().map(m -> map("medalid", m.medalid, "name", m.name,
                "infolist", List.of(0, 1, 2).stream().map(i -> map("stage", i + 1, "type", STAGES[i],
                        "condition", List.of(condition(m.operate, m.levels[i])), "description", m.description,
                        "icon", map("big", c.img(m.icon.replace("_big", "_" + (i + 1) + "_big")),
                                "small", c.img(m.icon.replace("_big", "_" + (i + 1) + "_small"))))).collect(Collectors.toList())))
                .collect(Collectors.toList()));
    }

    private static String condition(String operate, int n) {
        switch (operate) {
            case "thread":
                return "发布" + n + "篇文章";
            case "follow":
                return "关注" + n + "位好友";
            default:
                return "制作" + n + "张海报";
        }
    }

    /** Every course with what the user has of it: subscription, lessons finished, the last one, new ones. */
    static Map<String, Object> courses(Call c) {
        User u = c.me();
        WalletState w = c.store.wallet;
        return ok("", w.courses.stream().map(x -> {
            List<Lesson> lessons = w.lessons(x.coursesid);
            User lecturer = HomeApi.user(c.store, x.uid);
            Subscription sub = w.subscriptions.stream().filter(s -> s.uid == u.uid && s.coursesid == x.coursesid).findFirst().orElse(null);
            long finished = lessons.stream().filter(l -> w.progress(u.uid, l.classid) != null && w.progress(u.uid, l.classid).finished).count();
            Lesson last = lessons.stream().filter(l -> w.progress(u.uid, l.classid) != null)
                    .max(Comparator.comparingLong(l -> ForumState.time(w.progress(u.uid, l.classid).dateline))).orElse(null);
            boolean all = finished >= lessons.size();
            return map("coursesid", x.coursesid, "uid", x.uid, "name", x.name, "description", x.description,
                    "avatar", c.img(lecturer.avatar), "username", lecturer.username, "coverimg", c.img(x.coverimg),
                    "classnum", lessons.size(), "finishnum", finished, "kcoin", HomeApi.number(x.kcoin), "diamond", HomeApi.number(x.diamond),
                    "issubscribe", sub == null ? 0 : 1, "newclassnum", sub == null ? 0 : lessons.stream().filter(l -> isNew(w, u, sub, l)).count(),
                    "lastclassid", last == null || all ? 0 : last.classid, "rank", last == null || all ? 1 : lessons.indexOf(last) + 1);
        }).collect(Collectors.toList()));
    }

    /** A lesson added after the subscription that the user has not opened. */
    private static boolean isNew(WalletState w, User u, Subscription sub, Lesson l) {
        return ForumState.time(l.dateline) > ForumState.time(sub.dateline) && w.progress(u.uid, l.classid) == null;
    }

    /** status: 0 not learnt, 1 learnt, 2 new, 3 being learnt (from lastlearntime seconds on). */
    static Map<String, Object> lessons(Call c) {
        User u = c.me();
        WalletState w = c.store.wallet;
        int coursesid = Integer.parseInt(c.get("coursesid"));
        Subscription sub = w.subscriptions.stream().filter(s -> s.uid == u.uid && s.coursesid == coursesid).findFirst().orElse(null);
        return ok("", w.lessons(coursesid).stream().map(l -> {
            Progress p = w.progress(u.uid, l.classid);
            int status = p != null ? (p.finished ? 1 : 3) : sub != null && isNew(w, u, sub, l) ? 2 : 0;
            return map("classid", l.classid, "subject", l.subject, "videourl", c.img("lesson_" + l.classid + ".wav"),
                    "coverimg", c.img("lesson_" + l.classid + ".png"), "mediatype", l.mediatype,
                    "timelen", String.format("%02d:%02d", l.timelen / 60, l.timelen % 60), "status", status,
                    "lastlearntime", p == null || p.finished ? 0 : p.time);
        }).collect(Collectors.toList()));
    }

    /** paytype 0 (free for a VIP), 1 K-coin, 2 diamonds at the course's price. */
    static Map<String, Object> subscribe(Call c) {
        User u = c.me();
        WalletState w = c.store.wallet;
        Course course = w.courses.stream().filter(x -> String.valueOf(x.coursesid).equals(c.get("coursesid"))).findFirst()
                .orElseThrow(() -> new Fail(1, "课程不存在"));
        if (w.subscribed(u.uid, course.coursesid)) {
            throw new Fail(1, "已经订阅过了");
        }
        c.store.pay(u, c.get("paytype"), course.kcoin, course.diamond, "订阅课程：" + course.name);
        Subscription sub = new Subscription();
        sub.uid = u.uid;
        sub.coursesid = course.coursesid;
        sub.dateline = System.currentTimeMillis() / 1000;
        w.subscriptions.add(sub);
        return PosterApi.balances(u);
    }

    /** Where the user got to in a lesson of a subscribed course (seconds), and whether it is finished. */
    static Map<String, Object> learn(Call c) {
        User u = c.me();
        WalletState w = c.store.wallet;
        int classid = Integer.parseInt(c.get("classid"));
        Lesson lesson = w.lessons.stream().filter(l -> l.classid == classid).findFirst().orElseThrow(() -> new Fail(1, "课程不存在"));
        if (!w.subscribed(u.uid, lesson.coursesid)) {
            throw new Fail(1, "请先订阅课程");
        }
        Progress p = w.progress(u.uid, classid);
        if (p == null) {
            p = new Progress();
            p.uid = u.uid;
            p.classid = classid;
            w.progress.add(p);
        }
        p.time = Integer.parseInt(c.get("time"));
        p.finished |= "1".equals(c.get("isend"));
        p.dateline = System.currentTimeMillis() / 1000;
        return ok("", List.of());
    }
}
