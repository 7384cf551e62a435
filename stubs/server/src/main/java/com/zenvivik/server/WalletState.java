// Stand-in server for the app's API: the state of posters (morning, New-Year, event), payment orders (K-coin
// recharge, VIP), micro-courses and invitations, read by gson from seed.json's "wallet".
package com.zenvivik.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Plain lists of entities; the endpoints of PosterApi and WalletApi compute their replies from them. */
public class WalletState {

    /** A group of morning backgrounds. */
    public static class Tag {
        public int tagsid;
        public String name;
    }

    /** A poster background; tagsid 0: a New-Year background (no group). */
    public static class Background {
        public int imgid;
        public int tagsid;
        public String coverimg;
    }

    /** A category of morning greetings. */
    public static class Cate {
        public int cateid;
        public String catename;
        public String message;
        public String coverimg;
        public String description;
    }

    public static class Greeting {
        public int scrollid;
        public String message;
    }

    /** What a user put on the posters of a kind ("morning" or "newyear"): name, phone, greeting, QR picture. */
    public static class Info {
        public int uid;
        public String kind;
        public String username;
        public String telphone;
        public int cateid;
        public String message = "";
        public String qrcode = "";
    }

    /** A poster made: kind "morning", "newyear" or "event"; image: the picture under /img/; bgimg as the app sent it. */
    public static class Poster {
        public int posterid;
        public int uid;
        public String kind;
        public String name = "";
        public String message = "";
        public String place = "";
        public String contacts = "";
        public String telphone = "";
        public String description = "";
        public long time;
        public String bgimg = "";
        public String image;
        public long dateline;
    }

    /** A payment package: K-coin recharge (kcoins) or VIP months (monthlen); prices in yuan. */
    public static class Package {
        public String type;
        public String typestr = "";
        public int monthlen;
        public double kcoins;
        public double org_price;
        public double now_price;
    }

    /** A WeChat order; kind "recharge" or "vip". Unpaid it answers pending the first PENDING queries. */
    public static class Order {
        public String paymentno;
        public int uid;
        public String kind;
        public String type;
        public boolean paid;
        public int queries;
    }

    public static class Course {
        public int coursesid;
        /** The lecturer. */
        public int uid;
        public String name;
        public String description;
        public String coverimg;
        public double kcoin;
        public double diamond;
    }

    /** A lesson (class) of a course: audio (mediatype 2) of timelen seconds. */
    public static class Lesson {
        public int classid;
        public int coursesid;
        public String subject;
        public int timelen;
        public int mediatype = 2;
        public long dateline;
    }

    public static class Subscription {
        public int uid;
        public int coursesid;
        public long dateline;
    }

    /** How far a user got in a lesson (seconds), finished or not, when last. */
    public static class Progress {
        public int uid;
        public int classid;
        public int time;
        public boolean finished;
        public long dateline;
    }

    /** Unpaid orders answer "pending" (errno 9) to this many queries, then "unpaid". */
    static final int PENDING = 3;

    /** Changes whenever the morning backgrounds change: the app keeps its copy of the list until then. */
    public String imglisttime = "";
    public List<Tag> tags = new ArrayList<>();
    public List<Background> backgrounds = new ArrayList<>();
    public List<Cate> cates = new ArrayList<>();
    public List<Greeting> greetings = new ArrayList<>();
    public List<Info> infos = new ArrayList<>();
    public List<Poster> posters = new ArrayList<>();
    public List<Package> recharges = new ArrayList<>();
    public List<Package> vips = new ArrayList<>();
    public List<Order> orders = new ArrayList<>();
    public List<Course> courses = new ArrayList<>();
    public List<Lesson> lessons = new ArrayList<>();
    public List<Subscription> subscriptions = new ArrayList<>();
    public List<Progress> progress = new ArrayList<>();
    /** Diamonds a user gets for each friend who registers with the invitation. */
    public double giftdiamond;
    /** Uploads and orders so far (name them). */
    transient int uploads;
    transient int ordered;

    public Order order(String paymentno) {
        return orders.stream().filter(o -> o.paymentno.equals(paymentno)).findFirst().orElse(null);
    }

    /**
     * What WeChat Pay would report to the server once the user paid: the order is paid, and the K-coin are credited
     * or the VIP months added (a change of the card info). Only a test calls it; nothing in the app or the server pays an order.
     */
    public void pay(Store store, String paymentno) {
        Order order = order(paymentno);
        Store.User u = HomeApi.user(store, order.uid);
        order.paid = true;
        if (order.kind.equals("recharge")) {
            Package p = recharges.stream().filter(x -> x.type.equals(order.type)).findFirst().get();
            store.account(u, 1, p.kcoins, "充值" + HomeApi.number(p.kcoins) + "K币");
        } else {
            Package p = vips.stream().filter(x -> x.type.equals(order.type)).findFirst().get();
            LocalDate today = LocalDate.now(CardState.ZONE);
            boolean active = store.vip(u);
            if (!active) {
                u.vip_start = today.toString();
            }
            u.vip_end = (active ? LocalDate.parse(u.vip_end) : today).plusMonths(p.monthlen).toString();
            u.vipstatus = "1";
            u.viplevel = "1";
            store.cards.touch(u.uid);
        }
    }

    public boolean subscribed(int uid, int coursesid) {
        return subscriptions.stream().anyMatch(s -> s.uid == uid && s.coursesid == coursesid);
    }

    public List<Lesson> lessons(int coursesid) {
        List<Lesson> list = new ArrayList<>();
        lessons.stream().filter(l -> l.coursesid == coursesid).forEach(list::add);
        return list;
    }

    public Progress progress(int uid, int classid) {
        return progress.stream().filter(p -> p.uid == uid && p.classid == classid).findFirst().orElse(null);
    }

    /** A generated picture (width, height) for an image name of this state, or null for another name. */
    public int[] imageSize(String name) {
        if (name.matches("(morningbg|newyearbg|poster)_\\d+\\..*")) {
            return new int[] {360, 640};
        }
        return name.matches("(cate|course|lesson)_\\d+\\.png") ? new int[] {200, 200} : null;
    }

    /** One second of silence (8 kHz, 8 bit, mono WAV): the recording of a lesson. */
    public byte[] audio(String name) {
        if (!name.matches("lesson_\\d+\\.wav")) {
            return null;
        }
        ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        head.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(8000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(head.array());
        byte[] silence = new byte[8000];
        java.util.Arrays.fill(silence, (byte) 0x80);
        out.writeBytes(silence);
        return out.toByteArray();
    }
}
