// Stand-in server for the app's API: the poster endpoints (m=morning, m=newyear, m=activity).
package com.zenvivik.server;

import static com.zenvivik.server.ApiServer.map;
import static com.zenvivik.server.ApiServer.ok;

import com.zenvivik.server.ApiServer.Call;
import com.zenvivik.server.ApiServer.Fail;
import com.zenvivik.server.Store.User;
import com.zenvivik.server.WalletState.Background;
import com.zenvivik.server.WalletState.Cate;
import com.zenvivik.server.WalletState.Info;
import com.zenvivik.server.WalletState.Poster;

import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Posters live in {@link WalletState}; a paid poster is charged through {@link Store#pay}. */
class PosterApi {

    static final int TAG_PAGE = 2;
    static final int POSTER_PAGE = 6;

    static void routes(ApiServer server) {
        server.route("morning", "get_morning_info", c -> info(c, "morning"));
        server.route("morning", "get_morning_imglist", PosterApi::morningImages);
        server.route("morning", "get_catelist", PosterApi::cates);
        server.route("morning", "update_userinfo", c -> updateInfo(c, "morning"));
        server.route("morning", "addposter", PosterApi::addMorning);
        server.route("morning", "get_myposter_list", c -> posters(c, "morning", "posterlist"));
        server.route("newyear", "get_newyear_info", c -> info(c, "newyear"));
        server.route("newyear", "get_newyear_imglist", PosterApi::newYearImages);
        server.route("newyear", "get_newyear_infolist", PosterApi::greetings);
        server.route("newyear", "update_userinfo", c -> updateInfo(c, "newyear"));
        server.route("newyear", "add_myposter", PosterApi::addNewYear);
        server.route("newyear", "get_myposter_list", c -> posters(c, "newyear", "posterlist"));
        server.route("activity", "add_activity", PosterApi::addEvent);
        server.route("activity", "get_my_activitylist", c -> posters(c, "event", "activitylist"));
    }

    /** The user's poster info of that kind, made from the profile on the first visit. */
    static Info info(WalletState w, User u, String kind) {
        Info info = w.infos.stream().filter(i -> i.uid == u.uid && i.kind.equals(kind)).findFirst().orElse(null);
        if (info == null) {
            info = new Info();
            info.uid = u.uid;
            info.kind = kind;
            info.username = u.username;
            info.telphone = u.telphone;
            info.cateid = w.cates.get(0).cateid;
            info.message = kind.equals("newyear") ? w.greetings.get(0).message : "";
            w.infos.add(info);
        }
        return info;
    }

    private static Cate cate(WalletState w, int cateid) {
        return w.cates.stream().filter(x -> x.cateid == cateid).findFirst().orElseThrow(() -> new Fail(1, "分类不存在"));
    }

    /** MorningInfo: the default background (the first of the kind), the greeting, who and how to reach them. */
    static Map<String, Object> info(Call c, String kind) {
        User u = c.me();
        WalletState w = c.store.wallet;
        Info info = info(w, u, kind);
        Background bg = w.backgrounds.stream().filter(b -> (b.tagsid == 0) == kind.equals("newyear")).findFirst().get();
        Cate cate = cate(w, info.cateid);
        return ok("", map("lastimglisttime", w.imglisttime, "defaultimg", c.img(bg.coverimg), "imgid", bg.imgid,
                "message", kind.equals("newyear") ? info.message : cate.message, "avatar", c.img(u.avatar), "qrcode", url(c, info.qrcode),
                "username", info.username, "telphone", info.telphone, "cateid", cate.cateid, "catename", cate.catename));
    }

    /** The morning backgrounds by group, two groups a page; max_page 1: more follow. */
    static Map<String, Object> morningImages(Call c) {
        WalletState w = c.store.wallet;
        int page = HomeApi.page(c);
        List<Object> tags = ForumState.page(w.tags, page, TAG_PAGE).stream().map(t -> map("tagsid", t.tagsid, "name", t.name,
                "imglist", w.backgrounds.stream().filter(b -> b.tagsid == t.tagsid).map(b -> map("tagsid", b.tagsid, "imgid", b.imgid,
                        "rank", w.backgrounds.indexOf(b) + 1, "coverimg", c.img(b.coverimg))).collect(Collectors.toList())))
                .collect(Collectors.toList());
        return ok("", map("tagslist", tags, "max_page", ForumApi.more(w.tags, page, TAG_PAGE)));
    }

    static Map<String, Object> newYearImages(Call c) {
        return ok("", c.store.wallet.backgrounds.stream().filter(b -> b.tagsid == 0)
                .map(b -> map("imgid", b.imgid, "coverimg", c.img(b.coverimg))).collect(Collectors.toList()));
    }

    static Map<String, Object> cates(Call c) {
        return ok("", c.store.wallet.cates.stream().map(x -> map("cateid", x.cateid, "catename", x.catename, "message", x.message,
                "coverimg", c.img(x.coverimg), "description", x.description)).collect(Collectors.toList()));
    }

    static Map<String, Object> greetings(Call c) {
        return ok("", c.store.wallet.greetings.stream().map(g -> map("message", g.message, "scrollid", g.scrollid)).collect(Collectors.toList()));
    }

    /** Name, phone, greeting (category or New-Year text) and QR picture: a URL kept as sent, base64 stored. */
    static Map<String, Object> updateInfo(Call c, String kind) {
        User u = c.me();
        WalletState w = c.store.wallet;
        Info info = info(w, u, kind);
        if (c.get("username").isEmpty() || c.get("telphone").isEmpty()) {
            throw new Fail(1, "请填写名字和电话");
        }
        info.username = c.get("username");
        info.telphone = c.get("telphone");
        if (kind.equals("newyear")) {
            info.message = c.get("message");
        } else {
            info.cateid = cate(w, Integer.parseInt(c.get("cateid"))).cateid;
        }
        String qrcode = c.get("qrcode");
        info.qrcode = qrcode.isEmpty() || qrcode.startsWith("http") ? qrcode : upload(c, "qrcode", qrcode);
        return ok("保存成功", map("qrcode", url(c, info.qrcode)));
    }

    /** usetype 0 (free for a VIP), 1 K-coin, 2 diamonds at the home's morning price. */
    static Map<String, Object> addMorning(Call c) {
        User u = c.me();
        Poster p = poster(c, u, "morning");
        charge(c.store, u, c.get("usetype"), c.store.forum.morning_cost, "制作早安海报");
        c.store.wallet.posters.add(p);
        p.message = c.store.wallet.cates.stream().filter(x -> x.cateid == info(c.store.wallet, u, "morning").cateid).findFirst().get().message;
        p.bgimg = c.get("bgimg");
        return balances(u);
    }

    static Map<String, Object> addNewYear(Call c) {
        User u = c.me();
        Poster p = poster(c, u, "newyear");
        c.store.wallet.posters.add(p);
        p.message = c.get("message");
        p.bgimg = c.get("bgimg");
        return ok("", List.of());
    }

    /** The event's fields as the form sends them; imgid (the background, 1-6) comes back as bgimg. */
    static Map<String, Object> addEvent(Call c) {
        User u = c.me();
        for (String field : List.of("name", "place", "contacts", "telphone", "description")) {
            if (c.get(field).isEmpty()) {
                throw new Fail(1, "请填写活动信息");
            }
        }
        Poster p = poster(c, u, "event");
        charge(c.store, u, c.get("usetype"), c.store.forum.activity_cost, "制作活动海报");
        c.store.wallet.posters.add(p);
        p.name = c.get("name");
        p.place = c.get("place");
        p.contacts = c.get("contacts");
        p.telphone = c.get("telphone");
        p.description = c.get("description");
        p.time = c.get("time").isEmpty() ? 0 : Long.parseLong(c.get("time"));
        p.bgimg = c.get("imgid");
        return balances(u);
    }

    /** Newest first, six a page; max_page 1: more follow. bgimg: a seeded background's URL, else as the app sent it. */
    static Map<String, Object> posters(Call c, String kind, String key) {
        User u = c.me();
        List<Poster> mine = c.store.wallet.posters.stream().filter(p -> p.uid == u.uid && p.kind.equals(kind))
                .sorted(Comparator.comparingLong((Poster p) -> ForumState.time(p.dateline)).reversed()).collect(Collectors.toList());
        int page = HomeApi.page(c);
        List<Object> rows = ForumState.page(mine, page, POSTER_PAGE).stream().map(p -> map("posterid", p.posterid, "name", p.name,
                "message", p.message, "dateline", HomeApi.day(p.dateline), "orgimg", c.img(p.image),
                "bgimg", c.store.wallet.backgrounds.stream().anyMatch(b -> b.coverimg.equals(p.bgimg)) ? c.img(p.bgimg) : p.bgimg,
                "thumbimg", c.img(p.image))).collect(Collectors.toList());
        return ok("", map(key, rows, "max_page", ForumApi.more(mine, page, POSTER_PAGE)));
    }

    /** A new poster of the user with the picture the app made (coverimg), to be added once paid. */
    private static Poster poster(Call c, User u, String kind) {
        WalletState w = c.store.wallet;
        if (c.get("coverimg").isEmpty()) {
            throw new Fail(1, "海报图片为空");
        }
        Poster p = new Poster();
        p.posterid = w.posters.stream().mapToInt(x -> x.posterid).max().orElse(0) + 1;
        p.uid = u.uid;
        p.kind = kind;
        p.image = upload(c, "poster", c.get("coverimg"));
        p.dateline = System.currentTimeMillis() / 1000;
        return p;
    }

    /** Pays a price {kcoin, diamond} as {@link Store#pay} does. */
    static void charge(Store store, User u, String usetype, Map<String, Object> price, String what) {
        store.pay(u, usetype, ((Number) price.get("kcoin")).doubleValue(), ((Number) price.get("diamond")).doubleValue(), what);
    }

    static Map<String, Object> balances(User u) {
        return ok("", map("kcoin", HomeApi.number(u.kcoin), "diamond", HomeApi.number(u.diamond)));
    }

    /** A stored name as this server's URL; URLs and "" as they are. */
    static String url(Call c, String name) {
        return name.isEmpty() || name.startsWith("http") ? name : c.img(name);
    }

    /** Stores a base64 picture from a form; returns its name under /img/. */
    static String upload(Call c, String kind, String base64) {
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        String name = kind + "_up" + (++c.store.wallet.uploads) + (bytes.length > 0 && bytes[0] == (byte) 0xFF ? ".jpg" : ".png");
        c.store.putImage(name, bytes);
        return name;
    }
}
