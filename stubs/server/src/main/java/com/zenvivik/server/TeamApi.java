// Stand-in server for the app's API: the team endpoints (team tab, invitations, codes, founding and editing a team,
// finding teams, the team home and its feed, members, applications, remarks, notices, member card statistics).
package com.zenvivik.server;

import static com.zenvivik.server.ApiServer.map;
import static com.zenvivik.server.ApiServer.ok;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenvivik.server.ApiServer.Call;
import com.zenvivik.server.ApiServer.Fail;
import com.zenvivik.server.Store.User;
import com.zenvivik.server.TeamState.Feed;
import com.zenvivik.server.TeamState.Invite;
import com.zenvivik.server.TeamState.Member;
import com.zenvivik.server.TeamState.Team;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Lists page by {@link #PAGE} rows, or as many as fill a 360x640dp screen where the app's rows are smaller, with
 * max_page 1 while more follow, 0 on the last page. Team-relative fields:
 * canadd 0 no joining, 1 may apply, 2 member, 4 application waiting; ismyteam 1 for the leader.
 */
class TeamApi {

    static final int PAGE = 4;
    private static final Gson GSON = new Gson();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.ofHours(8));
    /** Region names by id, the regions the app's area picker offers. */
    private static final Map<String, String> AREAS = GSON.fromJson(new InputStreamReader(
            TeamApi.class.getResourceAsStream("areas.json"), StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() { }.getType());

    static void routes(ApiServer server) {
        server.route("team", "index", TeamApi::index);
        server.route("team", "getmyteamlist", TeamApi::myTeams);
        server.route("team", "checkinvitecode", TeamApi::checkCode);
        server.route("team", "applyinvitecode", TeamApi::applyCode);
        server.route("team", "passtoinvite", c -> answerInvite(c, true));
        server.route("team", "ignoretoinvite", c -> answerInvite(c, false));
        server.route("team", "myinvitedlist", TeamApi::myInvites);
        server.route("team", "buildteam", TeamApi::build);
        server.route("team", "updateteaminfo", TeamApi::edit);
        server.route("team", "update_teamstatus_info", TeamApi::reapply);
        server.route("team", "teamlist", c -> teams(c, ""));
        server.route("team", "searchteam", c -> teams(c, c.get("keyword").trim()));
        server.route("team", "getadvlist", TeamApi::banners);
        server.route("team", "teambasicinfo", TeamApi::basicInfo);
        server.route("team", "getfeedlist", TeamApi::feeds);
        server.route("team", "getnewfeedcount", TeamApi::newFeeds);
        server.route("team", "delthread", TeamApi::deleteThread);
        server.route("team", "quitteam", TeamApi::quit);
        server.route("team", "applyjointeam", TeamApi::apply);
        server.route("team", "teamuserlist", TeamApi::members);
        server.route("team", "searchuser", TeamApi::searchMembers);
        server.route("team", "passtoapply", c -> answerApply(c, true));
        server.route("team", "ignoretoapply", c -> answerApply(c, false));
        server.route("team", "backtoinvite", TeamApi::withdrawInvite);
        server.route("team", "delteamuser", TeamApi::removeMember);
        server.route("team", "updatename", TeamApi::remark);
        server.route("team", "inviteuserjoin", TeamApi::invite);
        server.route("team", "editnotices", TeamApi::notices);
        server.route("team", "getuser_statistics", c -> statistics(c, ""));
        server.route("team", "searchuser_statistics", c -> statistics(c, c.get("keyword").trim()));
        server.route("team", "getonestatistics", TeamApi::oneStatistics);
        server.route("topic", "readmessage", TeamApi::readMessage);
    }

    // ---- the team tab, invitations, codes

    /** myteaminfo: the live team the user leads, or "[]"; teamstatus: that team's status, 0 when the user leads none. */
    static Map<String, Object> index(Call c) {
        User me = c.me();
        TeamState s = c.store.team;
        Team mine = s.ledBy(me.uid);
        List<Invite> waiting = invitesTo(c, me).filter(i -> i.status == 0).collect(Collectors.toList());
        boolean news = s.teams.stream().filter(t -> t.status == 1 && s.member(t, me.uid) != null)
                .anyMatch(t -> newFeeds(s, t, me.uid) > 0 || newApplies(s, t, me.uid) > 0);
        String statusinfo = "";
        if (mine != null && mine.status == 2) {
            statusinfo = GSON.toJson(map("statusid", mine.teamid, "name", mine.name, "description", mine.description,
                    "taglist", tags(mine), "areastr", area(mine), "canadd", mine.canapply, "cansee", mine.cansee,
                    "areaid", mine.areaid, "cityid", mine.cityid, "provinceid", mine.provinceid));
        }
        return ok("", map("myteaminfo", mine != null && mine.status == 1 ? teamItem(c, mine, me) : "[]",
                "teamstatus", mine == null ? 0 : mine.status,
                "refusereason", mine != null && mine.status == 2 ? mine.refusereason : "",
                "statusinfo", statusinfo,
                "invitenum", waiting.size(),
                "hasteamnews", news ? 1 : 0,
                "invitelist", waiting.stream().map(i -> map("inviteid", i.inviteid, "teamid", i.teamid,
                        "teamname", s.team(i.teamid).name)).collect(Collectors.toList())));
    }

    /** The live teams the user belongs to without leading them. */
    static Map<String, Object> myTeams(Call c) {
        User me = c.me();
        TeamState s = c.store.team;
        List<Team> teams = s.teams.stream().filter(t -> t.status == 1 && t.leader != me.uid && s.member(t, me.uid) != null)
                .collect(Collectors.toList());
        return ok("", paged(c, "teamlist", teams, 8, t -> teamItem(c, t, me)));
    }

    private static Map<String, Object> teamItem(Call c, Team t, User me) {
        return map("teamid", t.teamid, "teamname", t.name, "teamimg", c.img(t.image),
                "newfeed", newFeeds(c.store.team, t, me.uid), "newapplynum", newApplies(c.store.team, t, me.uid));
    }

    /** Feed items of others newer than the newest the member has seen. */
    private static int newFeeds(TeamState s, Team t, int uid) {
        Member m = s.member(t, uid);
        return m == null ? 0 : (int) s.feeds.stream().filter(f -> f.teamid == t.teamid && f.uid != uid && f.feedid > m.lastfeed).count();
    }

    /** Waiting applications, for the leader only. */
    private static int newApplies(TeamState s, Team t, int uid) {
        return t.leader != uid ? 0 : (int) s.applies.stream().filter(a -> a.teamid == t.teamid && a.status == 0).count();
    }

    private static Stream<Invite> invitesTo(Call c, User me) {
        return c.store.team.invites.stream().filter(i -> i.telphone.equals(me.telphone))
                .sorted(Comparator.comparingInt((Invite i) -> i.inviteid).reversed());
    }

    static Map<String, Object> myInvites(Call c) {
        User me = c.me();
        List<Invite> invites = invitesTo(c, me).collect(Collectors.toList());
        return ok("", paged(c, "invitelist", invites, i -> map("inviteid", i.inviteid, "teamid", i.teamid,
                "teamname", c.store.team.team(i.teamid).name, "status", i.status)));
    }

    /** Accepting joins the team (an application of the user's own to it passes with it). */
    static Map<String, Object> answerInvite(Call c, boolean pass) {
        User me = c.me();
        TeamState s = c.store.team;
        Invite invite = s.invites.stream().filter(i -> i.inviteid == number(c.get("inviteid")) && i.telphone.equals(me.telphone)
                && i.status == 0).findFirst().orElseThrow(() -> new Fail(1, "该邀请不存在或已处理"));
        if (!pass) {
            invite.status = 2;
            return ok("已忽略该邀请", List.of());
        }
        Team team = live(c, invite.teamid);
        join(s, team, me.uid);
        invite.status = 1;
        return ok("已加入" + team.name, List.of());
    }

    private static void join(TeamState s, Team team, int uid) {
        if (s.member(team, uid) == null) {
            if (team.members.size() >= team.allowusernum) {
                throw new Fail(1, "该团队成员已满");
            }
            s.addMember(team, uid);
        }
        TeamState.Apply apply = s.waitingApply(team.teamid, uid);
        if (apply != null) {
            apply.status = 1;
        }
    }

    /** data: the team the code founds under. */
    static Map<String, Object> checkCode(Call c) {
        c.me();
        TeamState.Code code = code(c.get("code"), c);
        return ok("", map("teampid", code.teampid, "teampname", c.store.team.team(code.teampid).name));
    }

    static Map<String, Object> applyCode(Call c) {
        TeamState.CodeRequest request = new TeamState.CodeRequest();
        request.uid = c.me().uid;
        request.name = c.get("name").trim();
        request.telphone = c.get("telphone").trim();
        request.wechat = c.get("wechat").trim();
        if (request.name.isEmpty() || request.telphone.isEmpty() || request.wechat.isEmpty()) {
            throw new Fail(1, "请填写团队名称、手机号和微信号");
        }
        request.dateline = TeamState.now();
        c.store.team.coderequests.add(request);
        return ok("申请已提交，我们会尽快联系您", List.of());
    }

    // ---- founding, editing, re-applying

    /** With a code the team is live at once; without one its founding waits for review (isneedreview 1). */
    static Map<String, Object> build(Call c) {
        User me = c.me();
        TeamState s = c.store.team;
        if (s.ledBy(me.uid) != null) {
            throw new Fail(1, "您只能创建1个团队");
        }
        TeamState.Code code = c.get("invitecode").trim().isEmpty() ? null : code(c.get("invitecode"), c);
        Team team = new Team();
        team.teamid = s.nextId();
        team.leader = me.uid;
        team.image = "team_" + team.teamid + ".png";
        team.dateline = TeamState.now();
        info(c, team);
        team.status = code == null ? 4 : 1;
        if (code != null) {
            team.pid = code.teampid;
            code.uid = me.uid;
        }
        s.teams.add(team);
        s.addMember(team, me.uid);
        return ok(code == null ? "团队信息已提交审核" : "创建团队成功", map("isneedreview", code == null ? 1 : 0));
    }

    private static TeamState.Code code(String text, Call c) {
        return c.store.team.codes.stream().filter(k -> k.code.equalsIgnoreCase(text.trim()) && k.uid == 0).findFirst()
                .orElseThrow(() -> new Fail(1, "邀请码无效或已被使用"));
    }

    /** The leader's changes need no review. */
    static Map<String, Object> edit(Call c) {
        Team team = led(c, live(c, number(c.get("teamid"))));
        info(c, team);
        return ok("团队信息已修改", map("isneedreview", 0));
    }

    /** statusid: the refused founding, which goes back to review. */
    static Map<String, Object> reapply(Call c) {
        User me = c.me();
        Team team = c.store.team.team(number(c.get("statusid")));
        if (team == null || team.leader != me.uid || team.status != 2) {
            throw new Fail(1, "没有可重新提交的申请");
        }
        info(c, team);
        team.status = 4;
        team.refusereason = "";
        return ok("团队信息已重新提交", map("isneedreview", 1));
    }

    /** taglist comes as "a,b,"; canadd and cansee as "1" or "0". */
    private static void info(Call c, Team team) {
        String name = c.get("name").trim();
        String description = c.get("description").trim();
        if (name.isEmpty() || description.isEmpty()) {
            throw new Fail(1, name.isEmpty() ? "请添加团队名称" : "请添加团队介绍");
        }
        team.name = name;
        team.description = description;
        team.tags = Arrays.stream(c.get("taglist").split(",")).map(String::trim).filter(t -> !t.isEmpty()).collect(Collectors.toList());
        team.canapply = "0".equals(c.get("canadd")) ? 0 : 1;
        team.cansee = "0".equals(c.get("cansee")) ? 0 : 1;
        team.provinceid = c.get("provinceid");
        team.cityid = c.get("cityid");
        team.areaid = c.get("areaid");
    }

    /** "Province-City-District" from the ids, leaving out the unchosen ("" or "0") ones. */
    private static String area(Team t) {
        return Stream.of(t.provinceid, t.cityid, t.areaid).filter(id -> AREAS.containsKey(id)).map(AREAS::get)
                .collect(Collectors.joining("-"));
    }

    /** A JSON array of the tags, or "" when there are none. */
    private static Object tags(Team t) {
        return t.tags.isEmpty() ? "" : t.tags;
    }

    // ---- finding teams

    static Map<String, Object> teams(Call c, String keyword) {
        User me = c.me();
        List<Team> teams = c.store.team.teams.stream().filter(t -> t.status == 1 && t.name.contains(keyword)).collect(Collectors.toList());
        return ok("", paged(c, "teamlist", teams, t -> map("teamid", t.teamid, "teamname", t.name, "teamimg", c.img(t.image),
                "description", t.description, "taglist", tags(t), "area", area(t), "username", user(c, t.leader).username,
                "usernum", t.members.size(), "allowusernum", t.allowusernum, "canadd", canadd(c.store.team, t, me.uid),
                "ismyteam", t.leader == me.uid ? 1 : 0)));
    }

    static Map<String, Object> banners(Call c) {
        c.me();
        return ok("", c.store.team.banners.stream().map(b -> map("imgsrc", c.img(b.image), "link", b.link)).collect(Collectors.toList()));
    }

    static int canadd(TeamState s, Team t, int uid) {
        return s.member(t, uid) != null ? 2 : s.waitingApply(t.teamid, uid) != null ? 4 : t.canapply == 0 ? 0 : 1;
    }

    /** Members see the team's members and feed; others only when the team lets them (cansee). */
    static int usercansee(TeamState s, Team t, int uid) {
        return s.member(t, uid) != null || t.cansee == 1 ? 1 : 0;
    }

    static Map<String, Object> apply(Call c) {
        User me = c.me();
        TeamState s = c.store.team;
        Team team = live(c, number(c.get("teamid")));
        int canadd = canadd(s, team, me.uid);
        if (canadd != 1) {
            throw new Fail(1, canadd == 2 ? "您已是该团队成员" : canadd == 4 ? "申请已提交，请等待团队长通过" : "该团队不允许申请加入");
        }
        if (team.members.size() >= team.allowusernum) {
            throw new Fail(1, "该团队成员已满");
        }
        TeamState.Apply apply = new TeamState.Apply();
        apply.applyid = s.nextId();
        apply.teamid = team.teamid;
        apply.uid = me.uid;
        apply.dateline = TeamState.now();
        s.applies.add(apply);
        return ok("申请已提交，请等待团队长通过", List.of());
    }

    // ---- the team home

    static Map<String, Object> basicInfo(Call c) {
        User me = c.me();
        TeamState s = c.store.team;
        Team t = live(c, number(c.get("teamid")));
        Member mine = s.member(t, me.uid);
        long records = mine == null ? 0 : s.feeds.stream().filter(f -> f.teamid == t.teamid && f.feedtype.equals("teamrecord")
                && f.feedid > mine.lastfeed).count();
        return ok("", map("teamid", t.teamid, "teamname", t.name, "description", t.description, "taglist", tags(t),
                "notices", t.notices, "leadername", shown(c, t, t.leader), "avatar", c.img(t.image),
                "username", mine == null ? me.username : shown(c, t, me.uid),
                "usernum", t.members.size(), "allowusernum", t.allowusernum, "areaid", t.areaid, "areastr", area(t),
                "provinceid", t.provinceid, "cityid", t.cityid, "canadd", canadd(s, t, me.uid), "cansee", t.cansee,
                "canapply", t.canapply, "usercansee", usercansee(s, t, me.uid), "ismyteam", t.leader == me.uid ? 1 : 0,
                "teamstatus", t.status, "refusereason", t.refusereason,
                "starttime", TIME.format(Instant.ofEpochSecond(t.dateline)).substring(0, 10), "teamnewsnum", records,
                "newapplynum", newApplies(s, t, me.uid),
                "avatarlist", ordered(s, t, 0).stream().map(m -> c.img(user(c, m.uid).avatar)).collect(Collectors.toList())));
    }

    /** Pinned items first, then the newest; page 1 marks the whole feed seen. errno 2: the team hides it from non-members. */
    static Map<String, Object> feeds(Call c) {
        User me = c.me();
        TeamState s = c.store.team;
        Team t = live(c, number(c.get("teamid")));
        if (usercansee(s, t, me.uid) == 0) {
            throw new Fail(2, "该团队的内容仅成员可见");
        }
        List<Feed> feeds = s.feeds.stream().filter(f -> f.teamid == t.teamid)
                .sorted(Comparator.comparingInt((Feed f) -> f.istop).thenComparingInt(f -> f.feedid).reversed())
                .collect(Collectors.toList());
        int newest = feeds.stream().mapToInt(f -> f.feedid).max().orElse(0);
        Member mine = s.member(t, me.uid);
        if (mine != null && number(c.get("page")) <= 1) {
            mine.lastfeed = newest;
        }
        Map<String, Object> data = paged(c, "feedlist", feeds, f -> feedItem(c, t, f, me));
        data.put("lastfeedcount", newest);
        return ok("", data);
    }

    /** lastfeedcount: the newest feed id the app has (from getfeedlist). */
    static Map<String, Object> newFeeds(Call c) {
        User me = c.me();
        TeamState s = c.store.team;
        Team t = live(c, number(c.get("teamid")));
        int last = number(c.get("lastfeedcount"));
        long count = usercansee(s, t, me.uid) == 0 ? 0 : s.feeds.stream().filter(f -> f.teamid == t.teamid && f.feedid > last).count();
        return ok("", map("newfeedcount", count));
    }

    private static Map<String, Object> feedItem(Call c, Team t, Feed f, User me) {
        TeamState s = c.store.team;
        User author = user(c, f.uid);
        Map<String, Object> item = map("feedtype", f.feedtype, "uid", f.uid, "username", shown(c, t, f.uid),
                "avatar", c.img(author.avatar), "dateline", TIME.format(Instant.ofEpochSecond(f.dateline)),
                "istop", f.istop, "description", f.description, "objectid", f.objectid, "objecttype", 0, "replynum", 0);
        // The members besides the author, who are the ones to read or forward.
        List<Integer> others = t.members.stream().map(m -> m.uid).filter(uid -> uid != f.uid).collect(Collectors.toList());
        switch (f.feedtype) {
            case "transpondthread": {
                int forwarded = (int) others.stream().filter(f.readers::contains).count();
                item.put("objectid", f.feedid);
                item.put("objecttype", 17);
                item.put("replynum", s.replies(17, f.feedid));
                item.put("typestr", "分享了文章");
                item.put("threadinfo", f.threads.stream().map(th -> map("fid", th.fid, "tid", th.tid, "subject", th.subject,
                        "imgsrc", th.imgsrc == null ? "" : c.img(th.imgsrc), "usernum", others.size() - forwarded,
                        "forwardnum", forwarded, "obid", f.feedid)).collect(Collectors.toList()));
                break;
            }
            case "teamtopic": {
                TeamState.Topic topic = s.topics.stream().filter(x -> x.topicid == f.objectid).findFirst().orElseThrow();
                item.put("objecttype", 1);
                item.put("replynum", s.replies(1, topic.topicid));
                item.put("typestr", "发起了问答");
                item.put("topicinfo", map("topicid", topic.topicid, "subject", topic.title, "usernum",
                        s.replies.stream().filter(r -> r.objecttype == 1 && r.objectid == topic.topicid).map(r -> r.uid).distinct().count()));
                break;
            }
            case "teammessage": {
                TeamState.Message message = s.messages.stream().filter(x -> x.messageid == f.objectid).findFirst().orElseThrow();
                int read = (int) others.stream().filter(message.readers::contains).count();
                item.put("objecttype", 2);
                item.put("typestr", "发布了留言");
                item.put("messageinfo", map("messageid", message.messageid, "content", message.message,
                        "replynum", s.replies(2, message.messageid),
                        "isread", message.uid == me.uid || message.readers.contains(me.uid) ? 1 : 0,
                        "readnum", read, "noreadnum", others.size() - read));
                break;
            }
            case "shareclass":
            case "reviewlesson": {
                TeamState.Lesson lesson = s.lessons.stream().filter(x -> x.classid == f.objectid).findFirst().orElseThrow();
                item.put("typestr", f.feedtype.equals("shareclass") ? "分享了课程" : "推荐复习课程");
                item.put("classinfo", map("classid", lesson.classid, "title", lesson.title, "coverimg", c.img(lesson.image),
                        "playtype", lesson.playtype, "realurl", lesson.realurl, "url", lesson.url,
                        "topiclist", s.topics.stream().filter(x -> x.teamid == t.teamid && x.classid == lesson.classid)
                                .map(x -> map("topicid", x.topicid, "title", x.title)).collect(Collectors.toList())));
                break;
            }
            case "teamrecord": {
                TeamState.Record record = s.records.stream().filter(x -> x.recordid == f.objectid).findFirst().orElseThrow();
                item.put("objecttype", 16);
                item.put("replynum", s.replies(16, record.recordid));
                item.put("typestr", "记录了团队大事记");
                item.put("recordinfo", map("message", record.message, "replynum", s.replies(16, record.recordid),
                        "imglist", record.images.stream().map(i -> map("thumbimg", c.img(i), "orgimg", c.img(i))).collect(Collectors.toList())));
                break;
            }
            case "cardrank": {
                TeamState.Rank rank = s.ranks.stream().filter(x -> x.rankid == f.objectid).findFirst().orElseThrow();
                List<Map<String, Object>> rows = rankRows(c, t, rank);
                item.put("objecttype", 18);
                item.put("replynum", s.replies(18, rank.rankid));
                item.put("typestr", "发布了名片排行榜");
                item.put("rankinfo", map("message", rank.message, "replynum", s.replies(18, rank.rankid), "userlist", rows));
                break;
            }
            default: {
                TeamState.Advert advert = s.adverts.stream().filter(x -> x.advid == f.objectid).findFirst().orElseThrow();
                item.put("typestr", "推荐");
                item.put("advinfo", map("subject", advert.title, "summary", advert.summary, "openurl", advert.openurl,
                        "imglist", advert.images.stream().map(c::img).collect(Collectors.toList())));
            }
        }
        return item;
    }

    /** The ten members most shown on the rank's day, numbered. */
    static List<Map<String, Object>> rankRows(Call c, Team t, TeamState.Rank rank) {
        List<Map<String, Object>> rows = figures(c, t, rank.ago, "").stream()
                .filter(r -> (int) r.get("shownum") > 0).limit(10).collect(Collectors.toList());
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).put("ranknum", i + 1);
            rows.get(i).put("avatar", c.img(user(c, (int) rows.get(i).get("uid")).avatar));
        }
        return rows;
    }

    /** The leader deletes one shared thread (tid) from the feed item obid; the item goes with its last thread. */
    static Map<String, Object> deleteThread(Call c) {
        TeamState s = c.store.team;
        Team t = led(c, live(c, number(c.get("teamid"))));
        Feed feed = s.feeds.stream().filter(f -> f.feedid == number(c.get("obid")) && f.teamid == t.teamid
                && f.feedtype.equals("transpondthread")).findFirst().orElseThrow(() -> new Fail(1, "该文章不存在"));
        if (!feed.threads.removeIf(th -> th.tid == number(c.get("tid")))) {
            throw new Fail(1, "该文章不存在");
        }
        if (feed.threads.isEmpty()) {
            s.feeds.remove(feed);
        }
        return ok("删除成功", List.of());
    }

    static Map<String, Object> quit(Call c) {
        User me = c.me();
        Team t = live(c, number(c.get("teamid")));
        Member m = c.store.team.member(t, me.uid);
        if (m == null || t.leader == me.uid) {
            throw new Fail(1, m == null ? "您不是该团队成员" : "团队长不能退出团队");
        }
        t.members.remove(m);
        return ok("已退出" + t.name, List.of());
    }

    static Map<String, Object> notices(Call c) {
        Team t = led(c, live(c, number(c.get("teamid"))));
        String notices = c.get("notices");
        if (notices.length() > 150) {
            throw new Fail(1, "公告不能超过150个字");
        }
        t.notices = notices;
        return ok("公告已发布", List.of());
    }

    static Map<String, Object> readMessage(Call c) {
        User me = c.me();
        TeamState.Message message = c.store.team.messages.stream().filter(m -> m.messageid == number(c.get("messageid")))
                .findFirst().orElseThrow(() -> new Fail(1, "该留言不存在"));
        if (c.store.team.member(c.store.team.team(message.teamid), me.uid) != null && !message.readers.contains(me.uid)) {
            message.readers.add(me.uid);
        }
        return ok("", List.of());
    }

    // ---- members, applications, invitations, remarks

    /** applylist and invitelist are the leader's; a member sees himself first, then the leader. */
    static Map<String, Object> members(Call c) {
        User me = c.me();
        TeamState s = c.store.team;
        Team t = live(c, number(c.get("teamid")));
        if (usercansee(s, t, me.uid) == 0) {
            throw new Fail(1, "该团队的成员仅成员可见");
        }
        Map<String, Object> data = paged(c, "userlist", ordered(s, t, me.uid), 8, m -> member(c, t, m));
        boolean leader = t.leader == me.uid;
        data.put("applylist", !leader ? List.of() : s.applies.stream().filter(a -> a.teamid == t.teamid && a.status == 0)
                .map(a -> map("applyid", a.applyid, "uid", a.uid, "username", user(c, a.uid).username,
                        "avatar", c.img(user(c, a.uid).avatar))).collect(Collectors.toList()));
        data.put("invitelist", !leader ? List.of() : invites(c, t));
        data.put("sharejoin", map("title", "邀请你加入" + t.name, "summary", t.description, "coverimg", c.img(t.image),
                "url", "http://wap.site.example/?m=team&a=join&teamid=" + t.teamid));
        data.put("usernum", t.members.size());
        return ok("", data);
    }

    static Map<String, Object> searchMembers(Call c) {
        User me = c.me();
        TeamState s = c.store.team;
        Team t = live(c, number(c.get("teamid")));
        if (usercansee(s, t, me.uid) == 0) {
            throw new Fail(1, "该团队的成员仅成员可见");
        }
        String keyword = c.get("keyword").trim();
        return ok("", paged(c, "userlist", ordered(s, t, 0).stream().filter(m -> shown(c, t, m.uid).contains(keyword))
                .collect(Collectors.toList()), 8, m -> member(c, t, m)));
    }

    /** The leader first, or (first of all) the member asking when he is not the leader; then by joining. */
    private static List<Member> ordered(TeamState s, Team t, int uid) {
        List<Member> members = new ArrayList<>(t.members);
        members.sort(Comparator.comparingInt((Member m) -> m.uid == t.leader ? 1 : 2)
                .thenComparingLong(m -> m.dateline).thenComparingInt(m -> m.tuid));
        Member mine = s.member(t, uid);
        if (mine != null && uid != t.leader) {
            members.remove(mine);
            members.add(0, mine);
        }
        return members;
    }

    private static Map<String, Object> member(Call c, Team t, Member m) {
        return map("uid", m.uid, "tuid", m.tuid, "username", shown(c, t, m.uid), "avatar", c.img(user(c, m.uid).avatar),
                "isleader", m.uid == t.leader ? 1 : 0);
    }

    /** The team's waiting invitations, newest first; a registered phone shows its user. */
    private static List<Map<String, Object>> invites(Call c, Team t) {
        return c.store.team.invites.stream().filter(i -> i.teamid == t.teamid && i.status == 0)
                .sorted(Comparator.comparingInt((Invite i) -> i.inviteid).reversed()).map(i -> {
                    User u = c.store.byPhone(i.telphone);
                    Map<String, Object> row = map("inviteid", i.inviteid, "telphone", i.telphone,
                            "username", u == null ? "" : u.username, "avatar", u == null ? "" : c.img(u.avatar));
                    if (u != null) {
                        row.put("uid", u.uid);
                    }
                    return row;
                }).collect(Collectors.toList());
    }

    static Map<String, Object> answerApply(Call c, boolean pass) {
        TeamState s = c.store.team;
        TeamState.Apply apply = s.applies.stream().filter(a -> a.applyid == number(c.get("applyid")) && a.status == 0)
                .findFirst().orElseThrow(() -> new Fail(1, "该申请不存在或已处理"));
        Team t = led(c, live(c, apply.teamid));
        if (!pass) {
            apply.status = 2;
            return ok("已忽略该申请", List.of());
        }
        join(s, t, apply.uid);
        return ok("已同意" + user(c, apply.uid).username + "加入团队", List.of());
    }

    static Map<String, Object> withdrawInvite(Call c) {
        Team t = led(c, live(c, number(c.get("teamid"))));
        if (!c.store.team.invites.removeIf(i -> i.inviteid == number(c.get("inviteid")) && i.teamid == t.teamid && i.status == 0)) {
            throw new Fail(1, "该邀请不存在或已处理");
        }
        return ok("邀请已撤回", List.of());
    }

    static Map<String, Object> removeMember(Call c) {
        Team t = led(c, live(c, number(c.get("teamid"))));
        int uid = number(c.get("uid"));
        if (uid == t.leader) {
            throw new Fail(1, "不能删除团队长");
        }
        if (!t.members.removeIf(m -> m.uid == uid && m.tuid == number(c.get("tuid")))) {
            throw new Fail(1, "该成员不在团队中");
        }
        return ok("已删除该成员", List.of());
    }

    /** The leader renames anyone, a member himself. */
    static Map<String, Object> remark(Call c) {
        User me = c.me();
        Team t = live(c, number(c.get("teamid")));
        int uid = number(c.get("uid"));
        Member m = t.members.stream().filter(x -> x.uid == uid && x.tuid == number(c.get("tuid"))).findFirst()
                .orElseThrow(() -> new Fail(1, "该成员不在团队中"));
        if (me.uid != t.leader && me.uid != uid) {
            throw new Fail(1, "只能修改自己在团队中的昵称");
        }
        String name = c.get("name").trim();
        if (name.isEmpty()) {
            throw new Fail(1, "昵称不能为空");
        }
        if (name.length() > 12) {
            throw new Fail(1, "昵称不能超过12个字");
        }
        m.name = name;
        return ok("修改成功", List.of());
    }

    /** telphone: "a,b,"; members and phones already waiting are left out. data: the team's waiting invitations. */
    static Map<String, Object> invite(Call c) {
        User me = c.me();
        TeamState s = c.store.team;
        Team t = led(c, live(c, number(c.get("teamid"))));
        List<String> phones = Arrays.stream(c.get("telphone").split(",")).map(String::trim).filter(p -> !p.isEmpty())
                .distinct().collect(Collectors.toList());
        if (phones.isEmpty()) {
            throw new Fail(1, "请添加手机号");
        }
        for (String phone : phones) {
            User u = c.store.byPhone(phone);
            boolean member = u != null && s.member(t, u.uid) != null;
            if (!member && s.invites.stream().noneMatch(i -> i.teamid == t.teamid && i.status == 0 && i.telphone.equals(phone))) {
                Invite invite = new Invite();
                invite.inviteid = s.nextId();
                invite.teamid = t.teamid;
                invite.telphone = phone;
                invite.uid = me.uid;
                invite.dateline = TeamState.now();
                s.invites.add(invite);
            }
        }
        return ok("邀请已发送", invites(c, t));
    }

    // ---- member card statistics

    /** Each member's card views on the day countdate starts (0 without a record), the most shown first. */
    static Map<String, Object> statistics(Call c, String keyword) {
        Team t = memberOf(c);
        return ok("", paged(c, "statisticslist", figures(c, t, TeamState.ago(c.get("countdate")), keyword), 10, row -> row));
    }

    /** data: the member's figures of that day, or [] when he has none. */
    static Map<String, Object> oneStatistics(Call c) {
        Team t = memberOf(c);
        int uid = number(c.get("uid"));
        TeamState.View view = c.store.team.view(uid, TeamState.ago(c.get("countdate")));
        if (c.store.team.member(t, uid) == null || view == null) {
            return ok("", List.of());
        }
        return ok("", map("uid", uid, "username", shown(c, t, uid), "shownum", view.shownum, "sharecount", view.sharecount));
    }

    private static List<Map<String, Object>> figures(Call c, Team t, int ago, String keyword) {
        return ordered(c.store.team, t, 0).stream().filter(m -> shown(c, t, m.uid).contains(keyword)).map(m -> {
            TeamState.View view = c.store.team.view(m.uid, ago);
            return map("uid", m.uid, "username", shown(c, t, m.uid), "shownum", view == null ? 0 : view.shownum,
                    "sharecount", view == null ? 0 : view.sharecount);
        }).sorted(Comparator.comparingInt((Map<String, Object> r) -> (int) r.get("shownum")).reversed()).collect(Collectors.toList());
    }

    private static Team memberOf(Call c) {
        User me = c.me();
        Team t = live(c, number(c.get("teamid")));
        if (c.store.team.member(t, me.uid) == null) {
            throw new Fail(1, "只有团队成员可以查看");
        }
        return t;
    }

    // ---- helpers

    static Team live(Call c, int teamid) {
        Team t = c.store.team.team(teamid);
        if (t == null || t.status != 1) {
            throw new Fail(1, "该团队不存在");
        }
        return t;
    }

    static Team led(Call c, Team t) {
        if (t.leader != c.me().uid) {
            throw new Fail(1, "只有团队长可以操作");
        }
        return t;
    }

    static User user(Call c, int uid) {
        return c.store.users.stream().filter(u -> u.uid == uid).findFirst().orElseThrow();
    }

    /** A member's name in the team: the remark, else his own name. */
    static String shown(Call c, Team t, int uid) {
        Member m = c.store.team.member(t, uid);
        return m != null && !m.name.isEmpty() ? m.name : user(c, uid).username;
    }

    static <T> Map<String, Object> paged(Call c, String key, List<T> all, Function<T, Object> row) {
        return paged(c, key, all, PAGE, row);
    }

    static <T> Map<String, Object> paged(Call c, String key, List<T> all, int size, Function<T, Object> row) {
        int page = Math.max(1, number(c.get("page")));
        int from = Math.min(all.size(), (page - 1) * size);
        int to = Math.min(all.size(), from + size);
        return map(key, all.subList(from, to).stream().map(row).collect(Collectors.toList()), "max_page", to < all.size() ? 1 : 0);
    }

    static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
