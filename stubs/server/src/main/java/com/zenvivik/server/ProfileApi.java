// Stand-in server for the app's API: someone's teams as his profile page shows and pages them (m=ta); his profile
// itself, his forwards and the user's favourites are MineApi's.
package com.zenvivik.server;

import static com.zenvivik.server.ApiServer.map;
import static com.zenvivik.server.ApiServer.ok;

import com.zenvivik.server.ApiServer.Call;
import com.zenvivik.server.ApiServer.Fail;
import com.zenvivik.server.Store.User;
import com.zenvivik.server.TeamState.Team;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Teams page by {@link #TEAMS}, as the profile page shows them, with max_page 1 while more follow. */
class ProfileApi {

    /** The teams a profile shows at first, and the size of each further page of them. */
    static final int TEAMS = 5;

    static void routes(ApiServer server) {
        server.route("ta", "get_user_teamlist", ProfileApi::teams);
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
    static List<Team> teamsOf(Call c, User u) {
        TeamState s = c.store.team;
        return s.teams.stream().filter(t -> t.status == 1 && s.member(t, u.uid) != null)
                .sorted(Comparator.comparingInt((Team t) -> t.leader == u.uid ? 0 : 1).thenComparingLong(t -> s.member(t, u.uid).dateline))
                .collect(Collectors.toList());
    }

    static Map<String, Object> teamInfo(Call c, Team t, User u) {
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
