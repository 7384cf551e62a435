// Stand-in server for the app's API: the forums' endpoints (categories, a forum's home and feeds, members, join and leave).
package com.zenvivik.server;

import static com.zenvivik.server.ApiServer.map;
import static com.zenvivik.server.ApiServer.ok;

import com.zenvivik.server.ApiServer.Call;
import com.zenvivik.server.ApiServer.Fail;
import com.zenvivik.server.ForumState.Forum;
import com.zenvivik.server.Store.User;

import java.util.List;
import java.util.Map;

class ForumApi {

    /** Credit at which each forum star (1-6) starts. */
    static final int[] STARS = {1, 10, 30, 60, 100, 200};

    static void routes(ApiServer server) {
        server.route("thread", "beditor", ForumApi::join);
        server.route("thread", "cancel_editor", ForumApi::leave);
    }

    static Map<String, Object> join(Call c) {
        User u = c.me();
        Forum forum = forum(c);
        if (forum.members.contains(u.uid)) {
            throw new Fail(1, "你已经加入了本社");
        }
        forum.members.add(u.uid);
        int credit = credit(c.store.forum, forum.fid, u.uid);
        return ok("加入成功", map("credit", credit, "ustars", stars(credit)));
    }

    static Map<String, Object> leave(Call c) {
        User u = c.me();
        Forum forum = forum(c);
        if (forum.creator == u.uid) {
            throw new Fail(1, "创建者不能退出本社");
        }
        if (!forum.members.remove((Integer) u.uid)) {
            throw new Fail(1, "你还没有加入本社");
        }
        forum.managers.remove((Integer) u.uid);
        return ok("已退出", List.of());
    }

    static Forum forum(Call c) {
        Forum forum = c.store.forum.forum(c.get("fid").isEmpty() ? 0 : Integer.parseInt(c.get("fid")));
        if (forum == null) {
            throw new Fail(1, "该社不存在");
        }
        return forum;
    }

    /** A member's credit in a forum: 10 a featured thread, 3 a thread, 2 a recommendation, 1 a reply. */
    static int credit(ForumState f, int fid, int uid) {
        int credit = 0;
        for (ForumState.Thread t : f.threads(fid)) {
            credit += t.uid == uid ? (t.isgood == 1 ? 13 : 3) : 0;
            credit += t.digests.contains(uid) ? 2 : 0;
        }
        return credit + (int) f.replies.stream().filter(r -> r.fid == fid && r.uid == uid).count();
    }

    static int stars(int credit) {
        int stars = 0;
        while (stars < STARS.length && credit >= STARS[stars]) {
            stars++;
        }
        return stars;
    }
}
