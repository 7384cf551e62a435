// Stand-in server for the app's API: the business-card state (templates, the users' cards and info sets, review, views).
package com.zenvivik.server;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Seeded from the "cards" key of seed.json; every list and count the card endpoints answer is computed from it. */
public class CardState {

    /** The app's days are China's (GMT+8). */
    static final ZoneOffset ZONE = ZoneOffset.ofHours(8);

    /** A price in K-coin and diamonds. */
    public static class Cost {
        public double cost_kcoin;
        public double cost_diamond;
    }

    /** A layout of the info editor (cardtemplist): an info set keeps its rid. */
    public static class Layout {
        public int rid;
        public String coverimg;
    }

    public static class Category {
        public int cateid;
        public String catename;
    }

    /** A card background (templist); one bought is free to its buyer from then on. */
    public static class Template {
        public int tempid;
        public int cateid;
        public String imgsrc;
        public String bgimg;
        public Cost costlist = new Cost();
    }

    /** A user's card account: slots bought (or free), backgrounds bought, the last changes. */
    public static class Owner {
        public int uid;
        public int cardslots = 1;
        public int infoslots = 1;
        public List<Integer> bought = new ArrayList<>();
        public long cardlastuptime;
        public long templastuptime;
    }

    /**
     * One info set, the data a card shows. status: 1 passed, 0 new and under review, 4 a change of a passed set
     * under review, 2 refused, 6 a change refused (a set that passed once stays usable on cards).
     */
    public static class Info {
        public int infoid;
        public int uid;
        public int rid = 1;
        public String showname = "";
        public String description = "";
        public String telphone = "";
        public String qqnumber = "";
        public String wechat = "";
        public String urlname = "";
        public String cardurl = "";
        public String companyname = "";
        public String position = "";
        public int province;
        public String provincestr = "";
        /** Image name under /img/, or "". */
        public String qrcode = "";
        public int status;
        public String refusereason = "";

        public boolean usable() {
            return status == 1 || status == 4 || status == 6;
        }
    }

    public static class Card {
        public int cardid;
        public int uid;
        public int tempid;
        public int infoid;
        public int isdefault;
        /** Image name of the card's picture as the app drew it, or "" (the app then draws it from its info). */
        public String coverimg = "";
    }

    /** One showing of a card: at dateline, or seeded relative to the server's start (daysago, at "HH:mm"). */
    public static class View {
        public int cardid;
        public long dateline;
        public int daysago;
        public String at = "00:00";
        /** The article the card was shown with. */
        public String subject;

        public long time() {
            if (dateline == 0) {
                dateline = LocalDate.now(ZONE).minusDays(daysago).atTime(LocalTime.parse(at)).toEpochSecond(ZONE);
            }
            return dateline;
        }
    }

    public Cost cardcost = new Cost();
    public Cost infocost = new Cost();
    /** A VIP makes up to this many cards and info sets without buying slots. */
    public int vipcards;
    public int vipinfos;
    public List<Layout> layouts = new ArrayList<>();
    public List<Category> categories = new ArrayList<>();
    public List<Template> templates = new ArrayList<>();
    public List<Owner> owners = new ArrayList<>();
    public List<Info> infos = new ArrayList<>();
    public List<Card> cards = new ArrayList<>();
    public List<View> views = new ArrayList<>();
    /** Numbers the uploaded images. */
    transient int uploads;

    public Owner owner(int uid) {
        for (Owner o : owners) {
            if (o.uid == uid) {
                return o;
            }
        }
        Owner o = new Owner();
        o.uid = uid;
        owners.add(o);
        return o;
    }

    public List<Info> infos(int uid) {
        return infos.stream().filter(i -> i.uid == uid).collect(Collectors.toList());
    }

    public List<Card> cards(int uid) {
        return cards.stream().filter(c -> c.uid == uid).collect(Collectors.toList());
    }

    public Info info(int uid, String infoid) {
        return infos(uid).stream().filter(i -> String.valueOf(i.infoid).equals(infoid)).findFirst().orElse(null);
    }

    public Card card(int uid, String cardid) {
        return cards(uid).stream().filter(c -> String.valueOf(c.cardid).equals(cardid)).findFirst().orElse(null);
    }

    public Template template(String tempid) {
        return templates.stream().filter(t -> String.valueOf(t.tempid).equals(tempid)).findFirst().orElse(null);
    }

    /** The user's review state: refused first (2, 6), then under review (0, 4), else 1. */
    public int status(int uid) {
        List<Integer> states = infos(uid).stream().map(i -> i.status).collect(Collectors.toList());
        for (int s : new int[] {2, 6, 0, 4}) {
            if (states.contains(s)) {
                return s;
            }
        }
        return 1;
    }

    /** Marks a change of the user's cards, which the app's services poll for; strictly later than the last one. */
    public long touch(int uid) {
        Owner o = owner(uid);
        o.cardlastuptime = Math.max(System.currentTimeMillis() / 1000, o.cardlastuptime + 1);
        return o.cardlastuptime;
    }

    /** The seeded image names the state refers to; the server draws them. */
    public Set<String> images() {
        Set<String> names = new HashSet<>();
        layouts.forEach(l -> names.add(l.coverimg));
        templates.forEach(t -> {
            names.add(t.imgsrc);
            names.add(t.bgimg);
        });
        infos.forEach(i -> names.add(i.qrcode));
        return names;
    }
}
