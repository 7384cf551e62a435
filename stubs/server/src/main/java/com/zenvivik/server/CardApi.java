// Stand-in server for the app's API: the business-card endpoints (m=card), the balance, the avatar upload, the web card editor.
package com.zenvivik.server;

import static com.zenvivik.server.ApiServer.map;
import static com.zenvivik.server.ApiServer.ok;

import com.zenvivik.server.ApiServer.Call;
import com.zenvivik.server.ApiServer.Fail;
import com.zenvivik.server.CardState.Card;
import com.zenvivik.server.CardState.Info;
import com.zenvivik.server.CardState.Owner;
import com.zenvivik.server.CardState.Template;
import com.zenvivik.server.CardState.View;
import com.zenvivik.server.Store.User;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Cards and their info sets live in {@link CardState}; payments go through {@link Store#account}. */
public class CardApi {

    static void routes(ApiServer server) {
        server.route("card", "mycardlistnew", CardApi::myCards);
        server.route("card", "myinfolist", CardApi::myInfos);
        server.route("card", "getcardinfo", CardApi::getInfo);
        server.route("card", "doadd_cardinfo", CardApi::addInfo);
        server.route("card", "doupdate", CardApi::updateInfo);
        server.route("card", "templist", CardApi::templates);
        server.route("card", "cardtemplist", CardApi::layouts);
        server.route("card", "addcard_new", CardApi::addCard);
        server.route("card", "updatetemp", CardApi::updateCard);
        server.route("card", "setdefault", CardApi::setDefault);
        server.route("card", "change_cardinfo", CardApi::changeInfo);
        server.route("card", "buy_card", CardApi::buyCard);
        server.route("card", "buy_card_info", CardApi::buyInfo);
        server.route("card", "getlastuptime", CardApi::lastUpdate);
        server.route("card", "get_verifyinfo_status", CardApi::verifyStatus);
        server.route("card", "uploadqrcode", CardApi::uploadImage);
        server.route("user", "uploadavatar", CardApi::uploadAvatar);
        server.page("/card/editor", CardApi::editor);
    }

    /** The card keys of index/myindex's mycardinfo, computed from the state. */
    public static Map<String, Object> cardFields(Store store, User u) {
        CardState s = store.cards;
        List<Info> infos = s.infos(u.uid);
        Owner o = s.owner(u.uid);
        return map("cardcount", s.cards(u.uid).size(), "cardstatus", s.status(u.uid), "hascard", s.cards(u.uid).isEmpty() ? 0 : 1,
                "infonum", infos.stream().filter(Info::usable).count(), "infototalnum", infos.size(),
                "inforefusenum", count(infos, 2, 6), "inforeviewnum", count(infos, 0, 4),
                "cardlastuptime", String.valueOf(o.cardlastuptime), "templastuptime", String.valueOf(o.templastuptime),
                "mycardrank", rank(store, u));
    }

    /**
     * data of card/get_card_statistics: the showings of the user's cards on the day countdate (midnight, unix seconds;
     * "" today) in 12 two-hour slots, and per article the card was shown with.
     */
    public static Map<String, Object> statistics(Store store, User u, String countdate) {
        long start = countdate.isEmpty() ? LocalDate.now(CardState.ZONE).atStartOfDay(CardState.ZONE).toEpochSecond() : Long.parseLong(countdate);
        List<Integer> mine = store.cards.cards(u.uid).stream().map(c -> c.cardid).collect(Collectors.toList());
        List<View> day = store.cards.views.stream().filter(v -> mine.contains(v.cardid) && v.time() >= start && v.time() < start + 86400)
                .sorted(Comparator.comparingLong(View::time)).collect(Collectors.toList());
        int[] slots = new int[12];
        Map<String, Map<String, Object>> threads = new LinkedHashMap<>();
        DateTimeFormatter format = DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(CardState.ZONE);
        for (View v : day) {
            slots[(int) ((v.time() - start) / 7200)]++;
            threads.computeIfAbsent(v.subject, k -> map("subject", k, "coversrc", "", "dateline", format.format(Instant.ofEpochSecond(v.time())), "shownum", 0))
                    .merge("shownum", 1, (a, b) -> (Integer) a + (Integer) b);
        }
        List<Map<String, Object>> timelist = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            timelist.add(map("index", i, "period", (2 * i) + ":00-" + (2 * i + 2) + ":00", "shownum", slots[i]));
        }
        List<Map<String, Object>> threadlist = new ArrayList<>(threads.values());
        threadlist.sort((a, b) -> (Integer) b.get("shownum") - (Integer) a.get("shownum"));
        return map("total", day.size(), "timelist", timelist, "threadlist", threadlist);
    }

    static Map<String, Object> myCards(Call c) {
        User u = c.me();
        CardState s = c.store.cards;
        Map<String, Object> infolist = new LinkedHashMap<>();
        s.infos(u.uid).forEach(i -> infolist.put(String.valueOf(i.infoid), info(c, i)));
        return ok("", map("costlist", s.cardcost, "cardlist", s.cards(u.uid).stream().map(card -> card(c, card)).collect(Collectors.toList()),
                "cardinfo", cardInfo(c, u), "infolist", infolist));
    }

    /** status "1": the sets a card may show (passed once); else all. */
    static Map<String, Object> myInfos(Call c) {
        User u = c.me();
        List<Map<String, Object>> list = c.store.cards.infos(u.uid).stream().filter(i -> !"1".equals(c.get("status")) || i.usable())
                .map(i -> map("infoid", i.infoid, "showname", i.showname, "description", i.description, "qrcode", img(c, i.qrcode),
                        "rid", i.rid, "status", i.status))
                .collect(Collectors.toList());
        return ok("", map("infolist", list, "costlist", c.store.cards.infocost));
    }

    static Map<String, Object> getInfo(Call c) {
        User u = c.me();
        Info i = info(c, u);
        Map<String, Object> data = info(c, i);
        data.put("refusereason", i.refusereason);
        data.put("avatar", c.img(u.avatar));
        return ok("", data);
    }

    /** A new set waits for review; the user's first one also makes the first card. */
    static Map<String, Object> addInfo(Call c) {
        User u = c.me();
        CardState s = c.store.cards;
        if (s.infos(u.uid).size() >= capacity(c.store, u, s.owner(u.uid).infoslots, s.vipinfos)) {
            throw new Fail(1, "微名片资料数已达上限，请先购买");
        }
        Info i = new Info();
        i.infoid = s.infos.stream().mapToInt(x -> x.infoid).max().orElse(0) + 1;
        i.uid = u.uid;
        i.rid = s.layouts.stream().anyMatch(l -> String.valueOf(l.rid).equals(c.get("rid"))) ? Integer.parseInt(c.get("rid")) : 1;
        fill(c, u, i);
        i.status = 0;
        s.infos.add(i);
        if (s.cards(u.uid).isEmpty()) {
            Card card = new Card();
            card.cardid = s.cards.stream().mapToInt(x -> x.cardid).max().orElse(0) + 1;
            card.uid = u.uid;
            card.tempid = s.templates.stream().filter(t -> free(t)).findFirst().orElse(s.templates.get(0)).tempid;
            card.infoid = i.infoid;
            card.isdefault = 1;
            s.cards.add(card);
        }
        return ok("资料已提交审核", saved(c, u, i));
    }

    /** A change waits for review; the cards showing the set lose their picture, which showed the old data. */
    static Map<String, Object> updateInfo(Call c) {
        User u = c.me();
        Info i = info(c, u);
        boolean passed = i.usable();
        fill(c, u, i);
        i.status = passed ? 4 : 0;
        i.refusereason = "";
        c.store.cards.cards(u.uid).stream().filter(card -> card.infoid == i.infoid).forEach(card -> card.coverimg = "");
        return ok("资料已提交审核", saved(c, u, i));
    }

    /** The backgrounds by category, "我的" first: the user's own (bought or on a card), free to them. */
    static Map<String, Object> templates(Call c) {
        User u = c.me();
        CardState s = c.store.cards;
        List<Map<String, Object>> category = new ArrayList<>();
        List<Map<String, Object>> cardlist = new ArrayList<>();
        category.add(map("cateid", 0, "catename", "我的"));
        s.templates.stream().filter(t -> owned(s, u, t)).forEach(t -> cardlist.add(template(c, u, t, 0, "我的")));
        if (cardlist.isEmpty()) {
            cardlist.add(map("tempid", 0, "cateid", 0, "catename", "我的", "imgsrc", "", "bgimg", "", "costlist", map("cost_kcoin", 0, "cost_diamond", 0)));
        }
        for (CardState.Category cat : s.categories) {
            category.add(map("cateid", cat.cateid, "catename", cat.catename));
            s.templates.stream().filter(t -> t.cateid == cat.cateid).forEach(t -> cardlist.add(template(c, u, t, cat.cateid, cat.catename)));
        }
        return ok("", map("category", category, "cardlist", cardlist));
    }

    static Map<String, Object> layouts(Call c) {
        c.me();
        return ok("", c.store.cards.layouts.stream().map(l -> map("rid", l.rid, "coverimg", c.img(l.coverimg))).collect(Collectors.toList()));
    }

    static Map<String, Object> addCard(Call c) {
        User u = c.me();
        CardState s = c.store.cards;
        Info i = info(c, u);
        if (s.cards(u.uid).size() >= capacity(c.store, u, s.owner(u.uid).cardslots, s.vipcards)) {
            throw new Fail(1, "微名片数已达上限，请先购买");
        }
        Template t = pay(c, u);
        Card card = new Card();
        card.cardid = s.cards.stream().mapToInt(x -> x.cardid).max().orElse(0) + 1;
        card.uid = u.uid;
        card.isdefault = s.cards(u.uid).isEmpty() ? 1 : 0;
        s.cards.add(card);
        return ok("保存成功", cardSaved(c, u, card, t, i));
    }

    static Map<String, Object> updateCard(Call c) {
        User u = c.me();
        Card card = c.store.cards.card(u.uid, c.get("cardid"));
        if (card == null) {
            throw new Fail(1, "微名片不存在");
        }
        Info i = info(c, u);
        return ok("保存成功", cardSaved(c, u, card, pay(c, u), i));
    }

    static Map<String, Object> setDefault(Call c) {
        User u = c.me();
        Card card = c.store.cards.card(u.uid, c.get("cardid"));
        if (card == null) {
            throw new Fail(1, "微名片不存在");
        }
        c.store.cards.cards(u.uid).forEach(x -> x.isdefault = x == card ? 1 : 0);
        c.store.cards.touch(u.uid);
        return ok("已设为默认名片", List.of());
    }

    static Map<String, Object> changeInfo(Call c) {
        User u = c.me();
        Card card = c.store.cards.card(u.uid, c.get("cardid"));
        Info i = info(c, u);
        if (card == null || !i.usable()) {
            throw new Fail(1, "该资料不能用于名片");
        }
        card.infoid = i.infoid;
        card.coverimg = "";
        c.store.cards.touch(u.uid);
        return ok("修改成功", List.of());
    }

    static Map<String, Object> buyCard(Call c) {
        User u = c.me();
        CardState s = c.store.cards;
        charge(c, u, s.cardcost, "购买1张微名片");
        s.owner(u.uid).cardslots++;
        s.touch(u.uid);
        return ok("购买成功", map("cardtotalnum", s.owner(u.uid).cardslots, "usecardnum", s.cards(u.uid).size(), "kcoin", u.kcoin, "diamond", u.diamond));
    }

    static Map<String, Object> buyInfo(Call c) {
        User u = c.me();
        CardState s = c.store.cards;
        charge(c, u, s.infocost, "购买1套微名片资料");
        s.owner(u.uid).infoslots++;
        s.touch(u.uid);
        return ok("购买成功", map("infototalnum", s.owner(u.uid).infoslots, "useinfonum", s.infos(u.uid).size(), "kcoin", u.kcoin, "diamond", u.diamond));
    }

    static Map<String, Object> lastUpdate(Call c) {
        Owner o = c.store.cards.owner(c.me().uid);
        return ok("", map("cardlastuptime", String.valueOf(o.cardlastuptime), "templastuptime", String.valueOf(o.templastuptime)));
    }

    /** The user's cards by review state, and the web editor's address. */
    static Map<String, Object> verifyStatus(Call c) {
        User u = c.me();
        CardState s = c.store.cards;
        List<Integer> states = s.cards(u.uid).stream().map(card -> s.info(u.uid, String.valueOf(card.infoid)).status).collect(Collectors.toList());
        return ok("", map("allcard_count", capacity(c.store, u, s.owner(u.uid).cardslots, s.vipcards),
                "passcard_count", states.stream().filter(x -> x == 1).count(), "reviewcard_count", states.stream().filter(x -> x == 0 || x == 4).count(),
                "refusecard_count", states.stream().filter(x -> x == 2 || x == 6).count(), "url", c.base + "/card/editor?cookie=" + c.get("cookie")));
    }

    static Map<String, Object> uploadImage(Call c) {
        c.me();
        return ok("上传成功", map("fileurl", c.img(upload(c, "upload", c.get("qrcodeimg")))));
    }

    static Map<String, Object> uploadAvatar(Call c) {
        User u = c.me();
        byte[] bytes = Base64.getMimeDecoder().decode(c.get("avatar"));
        if (bytes.length == 0) {
            throw new Fail(1, "请选择图片");
        }
        c.store.putAvatar(u, bytes);
        return ok("上传成功", map("avatar", c.img(u.avatar)));
    }

    /** The web editor of the user's default card: its page asks the app (window.native) for an avatar or a picture. */
    static String editor(Call c) {
        User u = c.store.byToken(c.get("cookie"));
        if (u == null) {
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>请先登录</title></head><body>请先登录</body></html>";
        }
        CardState s = c.store.cards;
        Card card = s.cards(u.uid).stream().filter(x -> x.isdefault == 1).findFirst().orElse(null);
        Info i = card == null ? null : s.info(u.uid, String.valueOf(card.infoid));
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>编辑微名片</title></head><body>\n"
                + "<h3>" + (i == null ? u.username : i.showname) + "</h3>\n"
                + "<img id=\"avatar\" width=\"80\" src=\"" + c.img(u.avatar) + "\"><button onclick=\"native.uploadAvatar('avatar',0,0)\">更换头像</button>\n"
                + "<img id=\"picture\" width=\"120\" src=\"" + (i == null ? "" : img(c, i.qrcode)) + "\">"
                + "<button onclick=\"native.uploadImage('picture','" + (card == null ? "" : card.tempid) + "',0,0)\">上传图片</button>\n"
                + "<script>function callbackforuploadavatar(id,url){if(url)document.getElementById(id).src=url;}\n"
                + "function callbackforuploadimg(id,url){if(url)document.getElementById(id).src=url;}</script>\n</body></html>";
    }

    private static Map<String, Object> cardInfo(Call c, User u) {
        CardState s = c.store.cards;
        List<Info> infos = s.infos(u.uid);
        Owner o = s.owner(u.uid);
        String len = u.vip_start.isEmpty() || u.vip_end.isEmpty() ? ""
                : String.valueOf(ChronoUnit.DAYS.between(LocalDate.parse(u.vip_start), LocalDate.parse(u.vip_end)));
        return map("status", s.status(u.uid), "viplevel", u.viplevel, "vipstatus", u.vipstatus, "vip_start", u.vip_start, "vip_end", u.vip_end,
                "vip_len", len, "avatar", c.img(u.avatar), "cardnum", s.cards(u.uid).size(), "allownum", s.vipcards, "allowinfonum", s.vipinfos,
                "cardtempnum", s.layouts.size(), "inforefusenum", count(infos, 2, 6), "inforeviewnum", count(infos, 0, 4),
                "infonum", Math.max(o.infoslots, infos.size()), "useinfonum", infos.size(), "cardtotalnum", o.cardslots, "usecardnum", s.cards(u.uid).size());
    }

    private static Map<String, Object> info(Call c, Info i) {
        return map("infoid", i.infoid, "showname", i.showname, "telphone", i.telphone, "qqnumber", i.qqnumber, "wechat", i.wechat,
                "urlname", i.urlname, "cardurl", i.cardurl, "companyname", i.companyname, "position", i.position, "province", i.province,
                "provincestr", i.provincestr, "qrcode", img(c, i.qrcode), "description", i.description, "status", i.status, "rid", i.rid);
    }

    /** status "1": the card may be shared (its info set passed once). */
    private static Map<String, Object> card(Call c, Card card) {
        Info i = c.store.cards.info(card.uid, String.valueOf(card.infoid));
        return map("cardid", card.cardid, "tempid", card.tempid, "infoid", card.infoid, "status", i.usable() ? "1" : "0",
                "isdefault", String.valueOf(card.isdefault), "coverimg", img(c, card.coverimg), "bgimg", c.img(c.store.cards.template(String.valueOf(card.tempid)).bgimg));
    }

    private static Map<String, Object> template(Call c, User u, Template t, int cateid, String catename) {
        boolean owned = owned(c.store.cards, u, t);
        return map("tempid", t.tempid, "cateid", cateid, "catename", catename, "imgsrc", c.img(t.imgsrc), "bgimg", c.img(t.bgimg),
                "costlist", map("cost_kcoin", owned ? 0 : t.costlist.cost_kcoin, "cost_diamond", owned ? 0 : t.costlist.cost_diamond));
    }

    private static Info info(Call c, User u) {
        Info i = c.store.cards.info(u.uid, c.get("infoid"));
        if (i == null) {
            throw new Fail(1, "请选择微名片资料");
        }
        return i;
    }

    private static void fill(Call c, User u, Info i) {
        i.showname = c.get("showname");
        i.description = c.get("description");
        i.telphone = c.get("telphone");
        i.qqnumber = c.get("qqnumber");
        i.wechat = c.get("wechat");
        i.urlname = c.get("urlname");
        i.cardurl = c.get("cardurl");
        i.companyname = c.get("companyname");
        i.position = c.get("position");
        i.province = c.get("province").matches("\\d+") ? Integer.parseInt(c.get("province")) : 0;
        i.provincestr = c.get("provincestr");
        // The form carries a new picture as base64, the one kept as its URL, none as "".
        String qrcode = c.get("qrcode");
        if (qrcode.isEmpty() || !qrcode.startsWith("http")) {
            i.qrcode = qrcode.isEmpty() ? "" : upload(c, "qr", qrcode);
        }
        if (!c.get("avatar").isEmpty()) {
            c.store.putAvatar(u, Base64.getMimeDecoder().decode(c.get("avatar")));
        }
        c.store.cards.touch(u.uid);
    }

    private static Map<String, Object> saved(Call c, User u, Info i) {
        return map("infoid", i.infoid, "status", c.store.cards.status(u.uid), "qrcode", img(c, i.qrcode), "avatar", c.img(u.avatar),
                "cardlastuptime", String.valueOf(c.store.cards.owner(u.uid).cardlastuptime), "vipstatus", u.vipstatus, "kcoin", u.kcoin, "diamond", u.diamond);
    }

    private static Map<String, Object> cardSaved(Call c, User u, Card card, Template t, Info i) {
        card.tempid = t.tempid;
        card.infoid = i.infoid;
        card.coverimg = c.get("coverimg").isEmpty() ? "" : upload(c, "cover", c.get("coverimg"));
        long time = c.store.cards.touch(u.uid);
        return map("cardid", card.cardid, "tempid", card.tempid, "bgimg", c.img(t.bgimg), "status", i.usable() ? "1" : "0",
                "isdefault", String.valueOf(card.isdefault), "cardlastuptime", String.valueOf(time), "kcoin", u.kcoin, "diamond", u.diamond);
    }

    /** The background of the form's tempid, paid as bgimg_usetype says ("1" K-coin, "2" diamonds) unless it is free to the user. */
    private static Template pay(Call c, User u) {
        CardState s = c.store.cards;
        Template t = s.template(c.get("tempid"));
        if (t == null) {
            throw new Fail(1, "请选择背景");
        }
        if (!free(t) && !owned(s, u, t)) {
            charge(c, u, t.costlist, "购买1张微名片背景");
            s.owner(u.uid).bought.add(t.tempid);
            s.owner(u.uid).templastuptime = s.touch(u.uid);
        }
        return t;
    }

    private static void charge(Call c, User u, CardState.Cost cost, String description) {
        String usetype = c.get("usetype").isEmpty() ? c.get("bgimg_usetype") : c.get("usetype");
        // bought with K-coin or diamonds; what a VIP has free is the allowance of capacity()
        c.store.pay(u, usetype.equals("0") ? "" : usetype, cost.cost_kcoin, cost.cost_diamond, description);
    }

    private static boolean free(Template t) {
        return t.costlist.cost_kcoin == 0 && t.costlist.cost_diamond == 0;
    }

    private static boolean owned(CardState s, User u, Template t) {
        return s.owner(u.uid).bought.contains(t.tempid) || s.cards(u.uid).stream().anyMatch(card -> card.tempid == t.tempid);
    }

    /** A VIP may hold up to the VIP allowance without slots bought. */
    private static int capacity(Store store, User u, int slots, int vip) {
        return store.vip(u) ? Math.max(slots, vip) : slots;
    }

    private static long count(List<Info> infos, int a, int b) {
        return infos.stream().filter(i -> i.status == a || i.status == b).count();
    }

    /** 1 for the most shown cards, among the users who have cards. */
    private static int rank(Store store, User u) {
        CardState s = store.cards;
        Map<Integer, Long> shown = new LinkedHashMap<>();
        s.cards.forEach(card -> shown.merge(card.uid, s.views.stream().filter(v -> v.cardid == card.cardid).count(), Long::sum));
        long mine = shown.getOrDefault(u.uid, 0L);
        return (int) shown.values().stream().filter(n -> n > mine).count() + 1;
    }

    private static String img(Call c, String name) {
        return name.isEmpty() ? "" : c.img(name);
    }

    /** Stores a base64 picture from a form; returns its name under /img/. */
    private static String upload(Call c, String kind, String base64) {
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        String name = "card_" + kind + "_" + (++c.store.cards.uploads) + (bytes.length > 0 && bytes[0] == (byte) 0xFF ? ".jpg" : ".png");
        c.store.putImage(name, bytes);
        return name;
    }
}
