// Stand-in server for the app's API: its whole state, in memory, read by gson from seed.json.
package com.zenvivik.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Seeded fields come from seed.json; the rest starts empty. The server calls it under its lock. */
public class Store {

    public static class User {
        public int uid;
        public String telphone;
        public String password;
        public String username;
        public String email = "";
        /** 0 female, 1 male, 2 secret (the app's register and profile forms). */
        public int gender = 2;
        public String signature = "";
        public String province = "";
        public int province_id;
        public String industry = "";
        public int industry_id;
        public String stage = "";
        public int stage_id;
        /** File name of the big avatar under /img/; the app derives the _middle and _small names. */
        public String avatar;
        public List<Integer> follows = new ArrayList<>();
        /** Balances; every change goes through {@link Store#account}, which records it. */
        public double kcoin;
        public double diamond;
        /** "0" never, "1" active, "2" expired (see {@link Store#vip}); the dates as the app shows them (yyyy-MM-dd). */
        public String vipstatus = "0";
        public String viplevel = "0";
        public String vip_start = "";
        public String vip_end = "";
        /** Member points (the level follows from them); medals earned and tasks done follow from the user's counts. */
        public int score;
        /** The user whose invitation this one registered with, 0 none. */
        public int inviter;
        /** Users who followed this one since the fans list was last looked at. */
        public List<Integer> newfans = new ArrayList<>();
        /** Tids of the posts the user favourited and of those the user forwarded, the latest last. */
        public List<Integer> favourites = new ArrayList<>();
        public List<Integer> forwards = new ArrayList<>();

        public String sex() {
            return gender == 1 ? "男" : gender == 0 ? "女" : "保密";
        }
    }

    public static class Version {
        public String vname;
        /** An app below this version must upgrade (upgradecode 2); below vname it is offered (1). */
        public String forced_below;
        public String description;
        public int appsize;
        public String downurl;
    }

    public static class Splash {
        public long starttime;
        public long endtime;
        public String image;
    }

    /** One credit or debit of a user's K-coin (usetype 1) or diamonds (usetype 2). */
    public static class Detail {
        public int uid;
        /** 1 K-coin, 2 diamond. */
        public int usetype;
        /** 1 spending, 2 income (the app shows 1 with a minus). */
        public int accounttype;
        public double usenum;
        public String description;
        public long dateline;
    }

    public List<User> users = new ArrayList<>();
    public List<Detail> details = new ArrayList<>();
    public Version version;
    public Splash splash;
    public CardState cards = new CardState();
    public TeamState team = new TeamState();
    public ForumState forum = new ForumState();
    public MessageState messages = new MessageState();
    public MineState mine = new MineState();
    public WalletState wallet = new WalletState();

    private final transient Map<String, Integer> tokens = new HashMap<>();
    /** The last SMS code sent to each phone, until it is used. */
    final transient Map<String, String> smsCodes = new HashMap<>();
    private final transient Map<String, byte[]> images = new HashMap<>();
    private final transient SecureRandom random = new SecureRandom();

    public User byPhone(String phone) {
        return users.stream().filter(u -> u.telphone.equals(phone)).findFirst().orElse(null);
    }

    public User byToken(String token) {
        Integer uid = tokens.get(token);
        return users.stream().filter(u -> uid != null && u.uid == uid).findFirst().orElse(null);
    }

    public String newToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.uid);
        return token;
    }

    public boolean endToken(String token) {
        return tokens.remove(token) != null;
    }

    public User addUser(String phone, String password, String username, int gender) {
        User user = new User();
        user.uid = users.stream().mapToInt(u -> u.uid).max().orElse(0) + 1;
        user.telphone = phone;
        user.password = password;
        user.username = username;
        user.gender = gender;
        user.avatar = "avatar_" + user.uid + "_big.png";
        users.add(user);
        return user;
    }

    /**
     * Adds amount (negative: spends it) to the user's K-coin (usetype 1) or diamonds (2) and records it;
     * a spending above the balance fails with the app's own "balance short" errno 1.
     */
    public void account(User user, int usetype, double amount, String description) {
        double balance = usetype == 1 ? user.kcoin : user.diamond;
        if (balance + amount < 0) {
            throw new ApiServer.Fail(1, usetype == 1 ? "K币余额不足" : "钻石余额不足");
        }
        if (usetype == 1) {
            user.kcoin += amount;
        } else {
            user.diamond += amount;
        }
        Detail detail = new Detail();
        detail.uid = user.uid;
        detail.usetype = usetype;
        detail.accounttype = amount < 0 ? 1 : 2;
        detail.usenum = Math.abs(amount);
        detail.description = description;
        detail.dateline = System.currentTimeMillis() / 1000;
        details.add(detail);
    }

    /**
     * Whether the user is a VIP today: made one by a paid order ({@link WalletState#pay}) until vip_end. A membership
     * past its end turns to status "2" here, which changes the card info the server reports.
     */
    public boolean vip(User user) {
        if ("1".equals(user.vipstatus) && LocalDate.parse(user.vip_end).isBefore(LocalDate.now(CardState.ZONE))) {
            user.vipstatus = "2";
            cards.touch(user.uid);
        }
        return "1".equals(user.vipstatus);
    }

    /**
     * Pays a price: usetype "0" free for a VIP (anyone else is asked to become one), "1" in K-coin, "2" in diamonds
     * (a short balance fails). The one place that decides "free for a VIP, else pay".
     */
    public void pay(User user, String usetype, double kcoin, double diamond, String what) {
        switch (usetype) {
            case "0":
                if (!vip(user)) {
                    throw new ApiServer.Fail(1, "请先开通会员");
                }
                break;
            case "1":
            case "2":
                account(user, Integer.parseInt(usetype), usetype.equals("1") ? -kcoin : -diamond, what);
                break;
            default:
                throw new ApiServer.Fail(1, "请选择支付方式");
        }
    }

    /** Number of users who follow uid. */
    public int fans(int uid) {
        return (int) users.stream().filter(u -> u.follows.contains(uid)).count();
    }

    /** Writes the code to the log (the SMS a gateway would send) and returns the digest the app checks it against. */
    public String sendSmsCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("SMS code for " + phone + ": " + code);
        return digest(code + "!@#$_a1");
    }

    /** MD5 in lower-case hex, as the app's InputChecker.digest. */
    public static String digest(String text) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores an uploaded avatar under its big, middle and small names. */
    public void putAvatar(User user, byte[] bytes) {
        String ext = bytes[0] == (byte) 0xFF ? ".jpg" : ".png";
        user.avatar = "avatar_" + user.uid + "_big" + ext;
        for (String size : new String[] {"big", "middle", "small"}) {
            images.put(user.avatar.replace("big", size), bytes);
        }
    }

    /** Stores an uploaded image under that name. */
    public void putImage(String name, byte[] bytes) {
        images.put(name, bytes);
    }

    /** An uploaded image, or a plain coloured PNG for a name the state uses (avatars in three sizes, the splash). */
    public byte[] image(String name) {
        byte[] bytes = images.get(name);
        if (bytes == null) {
            String big = name.replace("_middle.", "_big.").replace("_small.", "_big.");
            int size = name.contains("_small.") ? 50 : name.contains("_middle.") ? 100 : 200;
            int[] forumSize = forum.imageSize(name);
            if (name.equals(splash.image)) {
                bytes = png(720, 1280, name.hashCode());
            } else if (forumSize != null) {
                bytes = png(forumSize[0], forumSize[1], name.hashCode());
            } else if (users.stream().anyMatch(u -> big.equals(u.avatar))) {
                bytes = png(size, size, big.hashCode());
            } else if (cards.images().contains(name)) {
                bytes = png(300, 300, name.hashCode());
            } else if (team.names(name)) {
                bytes = png(300, 200, name.hashCode());
            } else if (wallet.imageSize(name) != null) {
                bytes = png(wallet.imageSize(name)[0], wallet.imageSize(name)[1], name.hashCode());
            } else if (wallet.audio(name) != null) {
                bytes = wallet.audio(name);
            } else {
                return null;
            }
            images.put(name, bytes);
        }
        return bytes;
    }

    private static byte[] png(int width, int height, int rgb) {
        try {
            byte[] row = new byte[1 + 3 * width];
            for (int x = 0; x < width; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < height; y++) {
                    out.write(row);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(header);
            data.writeInt(width);
            data.writeInt(height);
            data.write(new byte[] {8, 2, 0, 0, 0});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", pixels.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] body) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(body);
        out.writeInt(body.length);
        out.writeBytes(type);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }
}
