// Stand-in server for the app's API: the "mine" endpoints (follows and fans, profile edits, favourites, forwards,
// recommended posts, my and others' forums, others' profiles, push rules, feedback) and the app's download.
package com.zenvivik.server;

import static com.zenvivik.server.ApiServer.map;
import static com.zenvivik.server.ApiServer.ok;
import static com.zenvivik.server.HomeApi.day;
import static com.zenvivik.server.HomeApi.page;
import static com.zenvivik.server.HomeApi.user;

import com.zenvivik.server.ApiServer.Call;
import com.zenvivik.server.ApiServer.Fail;
import com.zenvivik.server.ForumState.Forum;
import com.zenvivik.server.ForumState.Thread;
import com.zenvivik.server.MineState.Feedback;
import com.zenvivik.server.MineState.Push;
import com.zenvivik.server.Store.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class MineApi {

    static final int USER_PAGE = 4;
    static final int THREAD_PAGE = 4;
    /** My favourites and forwards, also listed in the team's share page with smaller rows: as many as fill a 360x640dp screen. */
    static final int STORE_PAGE = 6;
    static final int FORWARD_PAGE = 10;
    static final int DIGEST_PAGE = 2;
    static final int FORUM_PAGE = 8;

    static void routes(ApiServer server) {
        server.route("my", "follows", c -> users(c, "follows_list", c.me().follows.stream().map(uid -> user(c.store, uid))));
        server.route("my", "fans", MineApi::fans);
        server.route("my", "resetinfo", MineApi::resetInfo);
        server.route("my", "stores", MineApi::stores);
        server.route("thread", "unstore", MineApi::unstore);
        server.route("my", "getmyforwardlist", c -> forwards(c, c.me(), FORWARD_PAGE));
        server.route("ta", "get_user_forwardlist", c -> forwards(c, other(c), THREAD_PAGE));
        server.route("my", "digests", MineApi::digests);
        server.route("my", "forumsall", MineApi::myForums);
        server.route("ta", "forumsall", c -> forums(c, c.store.forum.joined(other(c).uid)));
        server.route("ta", "personal_center", MineApi::personalCenter);
        server.route("push", "changeruleglobal", c -> pushRule(c, 0));
        server.route("push", "changeruleforum", c -> pushRule(c, Integer.parseInt(c.get("fid"))));
        server.route("push", "closeallforumpush", MineApi::closeForumPush);
        server.route("feedback", "upload_pic", MineApi::uploadPic);
        server.route("feedback", "add", MineApi::addFeedback);
        server.file("/download/", MineApi::download);
    }

    /** One page of users as the follows and fans lists show them; ismutual "1": they and I follow each other. */
    private static Map<String, Object> users(Call c, String key, Stream<User> all) {
        User me = c.me();
        List<User> list = all.filter(Objects::nonNull).collect(Collectors.toList());
        List<Object> rows = ForumState.page(list, page(c), USER_PAGE).stream().map(u -> map("uid", u.uid, "name", u.username,
                "avatar", c.img(u.avatar.replace("_big", "_middle")), "signature", u.signature, "stage", u.stage, "industry", u.industry,
                "ismutual", me.follows.contains(u.uid) && u.follows.contains(me.uid) ? "1" : "0")).collect(Collectors.toList());
        return ok("", map(key, rows, "max_page", ForumApi.more(list, page(c), USER_PAGE)));
    }

    /** The users who follow me; looking at them clears the new-fans mark. */
    static Map<String, Object> fans(Call c) {
        User me = c.me();
        me.newfans.clear();
        return users(c, "fans_list", c.store.users.stream().filter(u -> u.follows.contains(me.uid)));
    }

    /** The whole profile form: ids of the pickers' names, a non-empty unused nickname, an optional new avatar. */
    static Map<String, Object> resetInfo(Call c) {
        User me = c.me();
        MineState m = c.store.mine;
        String username = c.get("username").trim();
        if (username.isEmpty()) {
            throw new Fail(1, "昵称不能为空");
        }
        if (c.store.users.stream().anyMatch(u -> u != me && u.username.equals(username))) {
            throw new Fail(1, "该昵称已被使用");
        }
        int province = Integer.parseInt(c.get("province"));
        int industry = Integer.parseInt(c.get("industry"));
        int stage = Integer.parseInt(c.get("stage"));
        if (province < 0 || province > m.provinces.size() || industry < 0 || industry >= m.industries.size()
                || stage < 0 || stage >= m.stages.size()) {
            throw new Fail(1, "资料有误");
        }
        if (!c.get("avatar").isEmpty()) {
            c.store.putAvatar(me, Base64.getMimeDecoder().decode(c.get("avatar")));
        }
        me.username = username;
        me.province_id = province;
        me.province = province == 0 ? "" : m.provinces.get(province - 1);
        me.industry_id = industry;
        me.industry = m.industries.get(industry);
        me.stage_id = stage;
        me.stage = m.stages.get(stage);
        me.gender = Integer.parseInt(c.get("gender"));
        me.signature = c.get("signature");
        return ok("修改成功", map("avatar", c.img(me.avatar.replace("_big", "_middle"))));
    }

    /** My favourites, the latest first; isgood 1: only the featured ones. */
    static Map<String, Object> stores(Call c) {
        User me = c.me();
        List<Thread> list = threads(c, me.favourites).stream().filter(t -> !"1".equals(c.get("isgood")) || t.isgood == 1)
                .collect(Collectors.toList());
        Collections.reverse(list);
        return ok("", map("my_store_list", ForumState.page(list, page(c), STORE_PAGE).stream().map(t -> threadRow(c, t))
                .collect(Collectors.toList()), "max_page", ForumApi.more(list, page(c), STORE_PAGE)));
    }

    static Map<String, Object> unstore(Call c) {
        if (!c.me().favourites.remove(Integer.valueOf(c.get("tid")))) {
            throw new Fail(1, "尚未收藏该文章");
        }
        return ok("已取消收藏", List.of());
    }

    /** The posts a user forwarded, the latest first; the cover as thumb and coversrc, ids as strings (the team's share page reads gson). */
    private static Map<String, Object> forwards(Call c, User u, int size) {
        List<Thread> list = threads(c, u.forwards);
        Collections.reverse(list);
        return ok("", map("threadlist", ForumState.page(list, page(c), size).stream().map(t -> map("fid", String.valueOf(t.fid),
                "tid", String.valueOf(t.tid), "subject", t.subject, "thumb", cover(c, t), "coversrc", cover(c, t), "dateline", day(t.dateline)))
                .collect(Collectors.toList()),
                "max_page", ForumApi.more(list, page(c), size)));
    }

    /** The posts I recommended, newest first: isgood 1 the featured ones, isfirst 1 those I recommended first, fid one forum's. */
    static Map<String, Object> digests(Call c) {
        User me = c.me();
        List<Thread> list = c.store.forum.threads(0).stream().filter(t -> t.digests.contains(me.uid)
                && (!"1".equals(c.get("isgood")) || t.isgood == 1) && (!"1".equals(c.get("isfirst")) || t.digests.get(0) == me.uid)
                && (c.get("fid").isEmpty() || String.valueOf(t.fid).equals(c.get("fid")))).collect(Collectors.toList());
        if (list.isEmpty()) {
            throw new Fail(102, "暂无推荐");
        }
        return ok("", map("threads_list", ForumState.page(list, page(c), DIGEST_PAGE).stream().map(t -> {
            Map<String, Object> row = threadRow(c, t);
            row.put("isfirst", t.digests.get(0) == me.uid ? "1" : "0");
            return row;
        }).collect(Collectors.toList()), "max_page", ForumApi.more(list, page(c), DIGEST_PAGE)));
    }

    /** type digest: the forums of the posts I recommended; otherwise the forums I joined. */
    static Map<String, Object> myForums(Call c) {
        User me = c.me();
        ForumState f = c.store.forum;
        return forums(c, "digest".equals(c.get("type"))
                ? f.forums.stream().filter(x -> f.threads(x.fid).stream().anyMatch(t -> t.digests.contains(me.uid))).collect(Collectors.toList())
                : f.joined(me.uid));
    }

    private static Map<String, Object> forums(Call c, List<Forum> list) {
        Map<String, Object> reply = ok("", map("forum_list", ForumState.page(list, page(c), FORUM_PAGE).stream()
                .map(x -> map("fid", x.fid, "name", x.name, "icon", c.img(x.icon))).collect(Collectors.toList()),
                "max_page", ForumApi.more(list, page(c), FORUM_PAGE)));
        reply.put("max_page", ForumApi.more(list, page(c), FORUM_PAGE));
        return reply;
    }

    /** Another user's profile (ismutual: 0 I don't follow them, 1 I do, 2 both ways), medals, first teams and first forwards. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> personalCenter(Call c) {
        User u = other(c);
        User me = c.store.byToken(c.get("cookie"));
        Forum own = c.store.forum.forums.stream().filter(x -> x.creator == u.uid).findFirst().orElse(null);
        List<Object> medals = c.store.forum.medals.stream().filter(m -> WalletApi.earned(c.store, u, m))
                .map(m -> map("medalid", m.medalid, "name", m.name, "icon", c.img(m.icon), "stage", WalletApi.stage(c.store, u, m)))
                .collect(Collectors.toList());
        List<TeamState.Team> teams = ProfileApi.teamsOf(c, u);
        Map<String, Object> data = (Map<String, Object>) forwards(c, u, THREAD_PAGE).get("data");
        data.put("userinfo", map("uid", String.valueOf(u.uid), "username", u.username, "avatar", c.img(u.avatar), "sex", u.sex(),
                "stage", u.stage, "signature", u.signature, "industry", u.industry, "province", u.province, "city", "",
                "forumname", own == null ? "" : own.name,
                "ismutual", me == null || !me.follows.contains(u.uid) ? 0 : u.follows.contains(me.uid) ? 2 : 1));
        data.put("medalinfo", map("medalnum", medals.size(), "medallist", medals));
        data.put("teaminfo", map("teamnum", teams.size(), "teamlist", teams.stream().limit(ProfileApi.TEAMS)
                .map(t -> ProfileApi.teamInfo(c, t, u)).collect(Collectors.toList())));
        return ok("", data);
    }

    static Map<String, Object> pushRule(Call c, int fid) {
        Push p = c.store.mine.push(c.me().uid, fid);
        p.all = "on".equals(c.get("all"));
        p.classic = "on".equals(c.get(fid == 0 ? "system" : "classic"));
        p.notice = "on".equals(c.get("notice"));
        return ok("设置成功", List.of());
    }

    static Map<String, Object> closeForumPush(Call c) {
        int uid = c.me().uid;
        c.store.mine.pushes.stream().filter(p -> p.uid == uid && p.fid != 0).forEach(p -> p.all = false);
        return ok("已全部关闭", List.of());
    }

    /** A picture of a feedback (base64 "image"), kept under its own name; data.img_src is its URL. */
    static Map<String, Object> uploadPic(Call c) {
        c.me();
        byte[] bytes = Base64.getMimeDecoder().decode(c.get("image"));
        if (bytes.length == 0) {
            throw new Fail(1, "图片上传失败");
        }
        String name = "feedback_" + (++c.store.mine.uploads) + (bytes[0] == (byte) 0xFF ? ".jpg" : ".png");
        c.store.putImage(name, bytes);
        return ok("", map("img_src", c.img(name)));
    }

    /** pics: the uploaded pictures' URLs joined with "|". Text or a picture is needed. */
    static Map<String, Object> addFeedback(Call c) {
        Feedback f = new Feedback();
        f.uid = c.me().uid;
        f.content = c.get("content").trim();
        f.pics = Arrays.stream(c.get("pics").split("\\|")).filter(p -> !p.isEmpty()).collect(Collectors.toList());
        if (f.content.isEmpty() && f.pics.isEmpty()) {
            throw new Fail(1, "请填写反馈内容");
        }
        f.mobile = c.get("mobile_type");
        f.os = c.get("os_version");
        f.dateline = System.currentTimeMillis() / 1000;
        c.store.mine.feedbacks.add(f);
        return ok("提交成功", List.of());
    }

    /** The file the state's version names at downurl: an archive made for that version; other names are not found. */
    static byte[] download(Store store, String name) {
        if (!store.version.downurl.equals("/download/" + name)) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(entry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"com.zenvivik.android\" android:versionName=\"" + store.version.vname + "\"/>")
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(entry("classes.dex"));
            byte[] code = new byte[64 * 1024];
            new Random(store.version.vname.hashCode()).nextBytes(code);
            zip.write(code);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** An archive entry dated the server's start, so that every download of a version is the same bytes. */
    private static ZipEntry entry(String name) {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(ForumState.START * 1000);
        return entry;
    }

    /** The standing threads of those tids, in the list's order. */
    private static List<Thread> threads(Call c, List<Integer> tids) {
        return tids.stream().map(c.store.forum::thread).filter(Objects::nonNull).collect(Collectors.toCollection(ArrayList::new));
    }

    private static Map<String, Object> threadRow(Call c, Thread t) {
        Forum forum = c.store.forum.forum(t.fid);
        return map("tid", String.valueOf(t.tid), "fid", String.valueOf(t.fid), "subject", t.subject, "coversrc", cover(c, t), "dateline", day(t.dateline),
                "posts", String.valueOf(c.store.forum.replyCount(t.tid)), "is_digest", String.valueOf(t.isgood),
                "forum_name", forum.name, "forum_icon", c.img(forum.icon));
    }

    private static String cover(Call c, Thread t) {
        return t.cover.isEmpty() ? "" : c.img(t.cover);
    }

    /** The user the uid parameter names. */
    private static User other(Call c) {
        User u = c.get("uid").isEmpty() ? null : user(c.store, Integer.parseInt(c.get("uid")));
        if (u == null) {
            throw new Fail(1, "该用户不存在");
        }
        return u;
    }
}
