// Stand-in server for the app's API: the user's forwarded and favourite posts (m=my), someone's profile page with
// his forwarded posts and teams (m=ta). Forwards and favourites are the users' own lists of thread ids (Store.User).
package com.zenvivik.server;

import static com.zenvivik.server.ApiServer.map;
import static com.zenvivik.server.ApiServer.ok;

import com.zenvivik.server.ApiServer.Call;
import com.zenvivik.server.ApiServer.Fail;
import com.zenvivik.server.Store.User;
import com.zenvivik.server.TeamState.Team;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/** Lists page by {@link TeamApi#PAGE} (teams by {@link #TEAMS}, as the profile page shows them) with max_page 1 while more follow. */
class ProfileApi {

    /** The teams a profile shows at first, and the size of each further page of them. */
    static final int TEAMS = 5;

    static void routes(ApiServer server) {
        server.route("my", "getmyforwardlist", c -> forwards(c, c.me()));
        server.route("my", "stores", ProfileApi::stores);
        server.route("ta", "personal_center", ProfileApi::personalCenter);
        server.route("ta", "get_user_forwardlist", c -> forwards(c, someone(c)));
        server.route("ta", "get_user_teamlist", ProfileApi::teams);
    }

    /** The threads of the ids still standing, the newest id of the list first. */
    private static List<ForumState.Thread> threads(Call c, List<Integer> tids) {
        List<Integer> newestFirst = new ArrayList<>(tids);
        Collections.reverse(newestFirst);
        return newestFirst.stream().map(c.store.forum::thread).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** The user's forwarded posts; the values are strings (the app reads the list with gson). */
    static Map<String, Object> forwards(Call c, User u) {
        c.me();
        return ok("", TeamApi.paged(c, "threadlist", threads(c, u.forwards), t -> {
            String cover = t.cover.isEmpty() ? "" : c.img(t.cover);
            return map("fid", String.valueOf(t.fid), "tid", String.valueOf(t.tid), "subject", t.subject, "thumb", cover,
                    "coversrc", cover, "dateline", HomeApi.day(t.dateline));
        }));
    }

    /** The user's favourites (isgood 1: the featured ones only); strings, read with gson. */
    static Map<String, Object> stores(Call c) {
        User me = c.me();
        ForumState f = c.store.forum;
        List<ForumState.Thread> stored = threads(c, me.favourites).stream().filter(t -> !c.get("isgood").equals("1") || t.isgood == 1)
                .collect(Collectors.toList());
        return ok("", TeamApi.paged(c, "my_store_list", stored, t -> map("tid", String.valueOf(t.tid), "fid", String.valueOf(t.fid),
                "subject", t.subject, "coversrc", t.cover.isEmpty() ? "" : c.img(t.cover), "dateline", HomeApi.day(t.dateline),
                "posts", String.valueOf(f.replyCount(t.tid)), "is_digest", String.valueOf(t.isgood),
                "forum_name", f.forum(t.fid).name, "forum_icon", c.img(f.forum(t.fid).icon))));
    }

    /** uid's profile: who he is, his medals, his first teams and his first page of forwarded posts. */
    static Map<String, Object> personalCenter(Call c) {
        User u = someone(c);
        List<Team> teams = teamsOf(c, u);
        List<Object> medals = c.store.forum.medals.stream().filter(m -> u.medals.contains(m.medalid))
                .map(m -> map("medalid", m.medalid, "name", m.name, "icon", c.img(m.icon))).collect(Collectors.toList());
        Map<String, Object> data = forwards(c, u);
        @SuppressWarnings("unchecked")
        Map<String, Object> threads = (Map<String, Object>) data.get("data");
        threads.put("userinfo", map("avatar", c.img(u.avatar), "username", u.username, "province", u.province, "city", "",
                "industry", u.industry, "stage", u.stage, "sex", u.sex(), "signature", u.signature));
        threads.put("medalinfo", map("medalnum", medals.size(), "medallist", medals));
        threads.put("teaminfo", map("teamnum", teams.size(), "teamlist", teams.stream().limit(TEAMS).map(t -> teamInfo(c, t, u))
                .collect(Collectors.toList())));
        return data;
    }

    /** uid's teams, a page of {@link #TEAMS} (page 1 is what his profile shows at first). */
    static Map<String, Object> teams(Call c) {
        User u = someone(c);
        List<Team> teams = teamsOf(c, u);
        int page = Math.max(1, TeamApi.number(c.get("page")));
        List<Object> rows = ForumState.page(teams, page, TEAMS).stream().map(t -> teamInfo(c, t, u)).collect(Collectors.toList());
        return ok("", map("max_page", ForumApi.more(teams, page, TEAMS), "teaminfo", map("teamnum", teams.size(), "teamlist", rows)));
    }

    /** The live teams u belongs to, the one he leads first, then by his joining. */
    private static List<Team> teamsOf(Call c, User u) {
        TeamState s = c.store.team;
        return s.teams.stream().filter(t -> t.status == 1 && s.member(t, u.uid) != null)
                .sorted(Comparator.comparingInt((Team t) -> t.leader == u.uid ? 0 : 1).thenComparingLong(t -> s.member(t, u.uid).dateline))
                .collect(Collectors.toList());
    }

    private static Map<String, Object> teamInfo(Call c, Team t, User u) {
        return map("teamid", t.teamid, "teamimg", c.img(t.image), "teamname", t.name, "leadername", TeamApi.shown(c, t, t.leader),
                "usernum", String.valueOf(t.members.size()), "allowusernum", String.valueOf(t.allowusernum),
                "isleader", t.leader == u.uid ? 1 : 0);
    }

    private static User someone(Call c) {
        c.me();
        return c.store.users.stream().filter(u -> u.uid == TeamApi.number(c.get("uid"))).findFirst()
                .orElseThrow(() -> new Fail(1, "该用户不存在"));
    }
}
