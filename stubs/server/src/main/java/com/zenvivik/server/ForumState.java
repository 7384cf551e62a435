// Stand-in server for the app's API: the forums' state (categories, forums, threads, special topics, replies,
// private messages) and the home's (user messages, medals, tasks), read by gson from seed.json's "forum".
package com.zenvivik.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Plain lists of entities; counts and lists are computed from them by the endpoint classes. */
public class ForumState {

    /** The server's start, in unix seconds: a seeded time below 0 means that many seconds before it. */
    static final long START = System.currentTimeMillis() / 1000;

    public static long time(long t) {
        return t < 0 ? START + t : t;
    }

    public static class Category {
        public int cateid;
        /** 0 for a top category, else the cateid it belongs to. */
        public int parent;
        public String name;
    }

    public static class Forum {
        public int fid;
        public int cateid;
        public String name;
        public String description = "";
        /** Image names under /img/; banner "" means none. */
        public String icon;
        public String banner = "";
        public int creator;
        public List<Integer> members = new ArrayList<>();
        public List<Integer> managers = new ArrayList<>();
        /** When a member joined (unix seconds); the seeded members have been members since before any visit. */
        public Map<Integer, Long> joined = new HashMap<>();
        public long opentime;
        /** 1: on the category page's featured list. */
        public int digest;
        /** Place on the hot list (1 first), 0: not hot. */
        public int hot;

        public boolean manages(int uid) {
            return managers.contains(uid) || creator == uid;
        }
    }

    public static class Thread {
        public int tid;
        public int fid;
        public int uid;
        public String subject;
        public String message = "";
        /** Image name under /img/, "" none. */
        public String cover = "";
        public long dateline;
        public int isgood;
        /** When it was made good, by whom and why (the manager's reason). */
        public long goodtime;
        public int gooduid;
        public String reason = "";
        /** Uids who recommended it, in order. */
        public List<Integer> digests = new ArrayList<>();
        /** Special topic it belongs to, 0 none. */
        public int stopicid;
        public boolean removed;
        /** The original author and address of an article taken from a link ("" none). */
        public String author = "";
        public String fromurl = "";
    }

    /** A special topic (专题) of a forum: its articles are the threads naming it. */
    public static class Topic {
        public int stopicid;
        public int fid;
        public int uid;
        public String name;
        public String description = "";
        public String icon;
        public long dateline;
        public long uptime;
    }

    public static class Reply {
        public int replyid;
        public int tid;
        public int fid;
        public int uid;
        /** The reply this one answers, 0: it answers the thread. */
        public int toreplyid;
        public String message;
        public long dateline;
        public boolean fordigest;
        /** Read by the one it is addressed to (the thread's or the answered reply's author). */
        public boolean read;
        /** A comment of a special topic (then tid is 0). */
        public int stopicid;
    }

    /** A report of a thread: type 1-5 a listed reason, 0 a written one. */
    public static class Report {
        public int uid;
        public int fid;
        public int tid;
        public String type;
        public String message;
        public long dateline;
    }

    public static class Pm {
        public int pmid;
        public int fromuid;
        public int touid;
        public String message;
        public long dateline;
        public boolean read;
        /** 0 text, 1 picture (img: its name under /img/). */
        public int type;
        public String img = "";
        /** Users who deleted it from their conversations. */
        public List<Integer> deleted = new ArrayList<>();
    }

    /** A notice the home pops up (RewardTipDialog): type, para, rewardsinfo and shareinfo as the app reads them. */
    public static class Note {
        public int messageid;
        public int uid;
        public String type;
        public Map<String, Object> para = new LinkedHashMap<>();
        public Map<String, Object> rewardsinfo;
        public Map<String, Object> shareinfo;
        public boolean read;
    }

    /** One visit of a forum's home, for its PV and UV. */
    public static class Visit {
        public int fid;
        public int uid;
        public long dateline;
    }

    /** An advert row in a forum's feed, shown between starttime and endtime. */
    public static class Advert {
        public int fid;
        /** digest_normal or digest_bigimage. */
        public String type;
        public String title;
        public int uid;
        public String cover;
        public String url;
        public long starttime;
        public long endtime;
    }

    public static class Medal {
        public int medalid;
        public String name;
        public String icon;
        public String description = "";
        /** Its stages (bronze, silver, gold) come at these counts of operate ("thread", "follow", "poster"). */
        public String operate = "";
        public int[] levels = {1, 5, 20};
    }

    public static class Task {
        public int taskid;
        public String title;
        public String description = "";
        /** The diamonds it rewards; its goal is a count of operate ("thread", "follow", "poster", "profile"). */
        public int diamond;
        public String operate = "";
        public int target = 1;
    }

    public List<Category> categories = new ArrayList<>();
    public List<Forum> forums = new ArrayList<>();
    public List<Thread> threads = new ArrayList<>();
    public List<Topic> topics = new ArrayList<>();
    public List<Reply> replies = new ArrayList<>();
    public List<Pm> pms = new ArrayList<>();
    public List<Note> notes = new ArrayList<>();
    public List<Visit> visits = new ArrayList<>();
    public List<Advert> adverts = new ArrayList<>();
    public List<Medal> medals = new ArrayList<>();
    public List<Task> tasks = new ArrayList<>();
    /** The home's tool entries as the app reads them: {transthread: {message}, ..., marketingclass: {message, newclassnum}}. */
    public Map<String, Object> tools = new LinkedHashMap<>();
    /** Poster prices: {kcoin, diamond}. */
    public Map<String, Object> morning_cost = new LinkedHashMap<>();
    public Map<String, Object> activity_cost = new LinkedHashMap<>();
    /** Shares made and shares taken back before they were made, by "uid/tid/t". */
    transient Set<String> shared = new HashSet<>();
    transient Set<String> withdrawn = new HashSet<>();
    public List<Report> reports = new ArrayList<>();
    /** What sharing an article with one's card costs a user who is not a VIP: {kcoin, diamond}. */
    public Map<String, Object> share_cost = new LinkedHashMap<>();
    /** Uploaded covers so far (names them). */
    transient int uploads;
    /** Articles read from a link and not posted yet: each user's drafts (a thread of its forum once posted). */
    public List<Thread> drafts = new ArrayList<>();

    public Forum forum(int fid) {
        return forums.stream().filter(f -> f.fid == fid).findFirst().orElse(null);
    }

    public Thread thread(int tid) {
        return threads.stream().filter(t -> t.tid == tid && !t.removed).findFirst().orElse(null);
    }

    public Topic topic(int stopicid) {
        return topics.stream().filter(t -> t.stopicid == stopicid).findFirst().orElse(null);
    }

    /** The forums uid has joined, in the state's order. */
    public List<Forum> joined(int uid) {
        return forums.stream().filter(f -> f.members.contains(uid)).collect(Collectors.toList());
    }

    /** The threads of a forum still standing (fid 0: of all forums), newest first. */
    public List<Thread> threads(int fid) {
        return threads.stream().filter(t -> !t.removed && (fid == 0 || t.fid == fid))
                .sorted(Comparator.comparingLong((Thread t) -> time(t.dateline)).reversed()).collect(Collectors.toList());
    }

    public int replyCount(int tid) {
        return (int) replies.stream().filter(r -> r.tid == tid).count();
    }

    /** Size of a generated picture for an image name of this state, or null for another name. */
    public int[] imageSize(String name) {
        if (name.matches("forum_\\d+_banner.*")) {
            return new int[] {720, 300};
        }
        return name.matches("(forum|thread|topic|medal|advert)_\\d+.*") ? new int[] {200, 200} : null;
    }

    /** One page (from 1) of a list, and the number of pages (at least 1). */
    static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(0, (Math.max(page, 1) - 1) * size);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    static int pages(List<?> all, int size) {
        return Math.max(1, (all.size() + size - 1) / size);
    }
}
