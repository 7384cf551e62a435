// Stand-in server for the app's API: the teams' state (teams, members, applications, invitations, invitation
// codes, feed items and what they point at, card-view figures), read by gson from seed.json's "team".
package com.zenvivik.server;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Plain records; {@link TeamApi} computes every list and count from them. Ids grow with {@link #nextId}. */
public class TeamState {

    public static class Team {
        public int teamid;
        public String name;
        public String description = "";
        public List<String> tags = new ArrayList<>();
        /** Whether others may apply to join (1) or not (0), and whether non-members see the members (1). */
        public int canapply = 1;
        public int cansee = 1;
        public String provinceid = "";
        public String cityid = "";
        public String areaid = "";
        public int leader;
        /** The team whose invitation code founded this one (0: none). */
        public int pid;
        public String notices = "";
        public int allowusernum = 50;
        /** 1 live, 4 the founding under review, 2 the founding refused (refusereason says why). */
        public int status = 1;
        public String refusereason = "";
        /** File name of the team's picture under /img/. */
        public String image;
        public long dateline;
        /** The leader first. */
        public List<Member> members = new ArrayList<>();
    }

    public static class Member {
        /** The membership's own id (the app's tuid). */
        public int tuid;
        public int uid;
        /** The remark the leader or the member gave ("": the user's own name). */
        public String name = "";
        /** The newest feed id this member has seen in the team home. */
        public int lastfeed;
        public long dateline;
    }

    /** A user's request to join a team; status 0 waiting, 1 passed, 2 ignored. */
    public static class Apply {
        public int applyid;
        public int teamid;
        public int uid;
        public int status;
        public long dateline;
    }

    /** An invitation of a phone (registered or not) into a team; status 0 waiting, 1 accepted, 2 ignored. */
    public static class Invite {
        public int inviteid;
        public int teamid;
        public String telphone;
        /** The inviting user. */
        public int uid;
        public int status;
        public long dateline;
    }

    /** An invitation code that founds a team under teampid; used by the founder's uid (0: unused). */
    public static class Code {
        public String code;
        public int teampid;
        public int uid;
    }

    /** A request for an invitation code, kept for the staff who hand them out. */
    public static class CodeRequest {
        public int uid;
        public String name;
        public String telphone;
        public String wechat;
        public long dateline;
    }

    /**
     * One item of a team's feed: its type (the app's feedtype), author, time and the object it points at
     * (objectid: a topic, message, lesson, record, rank or advert by type; a transpondthread carries its threads).
     */
    public static class Feed {
        public int feedid;
        public int teamid;
        public String feedtype;
        public int uid;
        public long dateline;
        public int istop;
        public String description = "";
        public int objectid;
        public List<Thread> threads = new ArrayList<>();
        /** For a transpondthread, the members who forwarded it. */
        public List<Integer> readers = new ArrayList<>();
    }

    /** A forum thread as a feed item shows it. */
    public static class Thread {
        public int fid;
        public int tid;
        public String subject;
        public String imgsrc;
    }

    public static class Topic {
        public int topicid;
        public int teamid;
        public int uid;
        /** The lesson the topic belongs to (0: none). */
        public int classid;
        public String title;
        public String message = "";
        public long dateline;
    }

    public static class Message {
        public int messageid;
        public int teamid;
        public int uid;
        public String message;
        public long dateline;
        /** Members who have read it. */
        public List<Integer> readers = new ArrayList<>();
    }

    /** A marketing class or lesson; playtype 1 is a video at realurl; type: the course list (1-4) it is in. */
    public static class Lesson {
        public int classid;
        public int type = 1;
        public String title;
        public String image;
        public int playtype;
        public String realurl = "";
        public String url = "";
    }

    /** A memorabilia record. */
    public static class Record {
        public int recordid;
        public int teamid;
        public int uid;
        public String message = "";
        public List<String> images = new ArrayList<>();
        public long dateline;
    }

    /** A ranking of a team's members by the card views of the day `ago` days before today. */
    public static class Rank {
        public int rankid;
        public int teamid;
        public int ago;
        public String message;
    }

    public static class Advert {
        public int advid;
        public String title;
        public String summary = "";
        public List<String> images = new ArrayList<>();
        public String openurl;
    }

    /** A banner of the find-teams page. */
    public static class Banner {
        public String image;
        public String link = "";
    }

    /**
     * A reply to a feed object: objecttype 16 record, 17 shared threads, 18 rank, 1 topic, 2 message. A topic's
     * answer has parentid 0 (and may cite a lesson, classid); a comment on an answer has the answer as parentid.
     * toreplyid: the reply it answers (0: the object itself).
     */
    public static class Reply {
        public int replyid;
        public int objecttype;
        public int objectid;
        public int uid;
        public String message;
        public long dateline;
        public int parentid;
        public int toreplyid;
        public int classid;
    }

    /** A user's report of a reply; type is the reason the app's report dialog picked ("0": other, told in message). */
    public static class Report {
        public int replyid;
        public int uid;
        public String type;
        public String message;
        public long dateline;
    }

    /** The card views of one user on the day `ago` days before today (GMT+8): shows and shares. */
    public static class View {
        public int uid;
        public int ago;
        public int shownum;
        public int sharecount;
    }

    public List<Team> teams = new ArrayList<>();
    public List<Apply> applies = new ArrayList<>();
    public List<Invite> invites = new ArrayList<>();
    public List<Code> codes = new ArrayList<>();
    public List<CodeRequest> coderequests = new ArrayList<>();
    public List<Feed> feeds = new ArrayList<>();
    public List<Topic> topics = new ArrayList<>();
    public List<Message> messages = new ArrayList<>();
    public List<Lesson> lessons = new ArrayList<>();
    public List<Record> records = new ArrayList<>();
    public List<Rank> ranks = new ArrayList<>();
    public List<Advert> adverts = new ArrayList<>();
    public List<Banner> banners = new ArrayList<>();
    public List<Reply> replies = new ArrayList<>();
    public List<Report> reports = new ArrayList<>();
    public List<View> views = new ArrayList<>();
    /** The last id handed out, for every kind of record. */
    public int lastid = 1000;

    public int nextId() {
        return ++lastid;
    }

    public Team team(int teamid) {
        return teams.stream().filter(t -> t.teamid == teamid).findFirst().orElse(null);
    }

    /** The team the user leads (live, under review or refused), or null. */
    public Team ledBy(int uid) {
        return teams.stream().filter(t -> t.leader == uid).findFirst().orElse(null);
    }

    public Member member(Team team, int uid) {
        return team.members.stream().filter(m -> m.uid == uid).findFirst().orElse(null);
    }

    public Member addMember(Team team, int uid) {
        Member member = new Member();
        member.tuid = nextId();
        member.uid = uid;
        member.dateline = now();
        team.members.add(member);
        return member;
    }

    public Apply waitingApply(int teamid, int uid) {
        return applies.stream().filter(a -> a.teamid == teamid && a.uid == uid && a.status == 0).findFirst().orElse(null);
    }

    /** Replies to one object. */
    public int replies(int objecttype, int objectid) {
        return (int) replies.stream().filter(r -> r.objecttype == objecttype && r.objectid == objectid).count();
    }

    /** The user's card views on the day `ago` days before today, or null. */
    public View view(int uid, int ago) {
        return views.stream().filter(v -> v.uid == uid && v.ago == ago).findFirst().orElse(null);
    }

    /** Days between today (GMT+8) and the day whose start countdate (unix seconds) is; -1 if countdate is no number. */
    public static int ago(String countdate) {
        try {
            long day = Math.floorDiv(Long.parseLong(countdate.trim()) + 8 * 3600, 86400);
            return (int) (LocalDate.now(ZoneOffset.ofHours(8)).toEpochDay() - day);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Whether an image name is one this state uses (they all start with "team_"). */
    public boolean names(String image) {
        return image.startsWith("team_") && (teams.stream().anyMatch(t -> image.equals(t.image))
                || banners.stream().anyMatch(b -> image.equals(b.image))
                || lessons.stream().anyMatch(l -> image.equals(l.image))
                || records.stream().anyMatch(r -> r.images.contains(image))
                || adverts.stream().anyMatch(a -> a.images.contains(image))
                || feeds.stream().anyMatch(f -> f.threads.stream().anyMatch(t -> Objects.equals(image, t.imgsrc))));
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
