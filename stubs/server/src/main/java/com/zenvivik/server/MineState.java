// Stand-in server for the app's API: the "mine" area's state (the names of the profile pickers, push rules,
// feedback), read by gson from seed.json's "mine".
package com.zenvivik.server;

import java.util.ArrayList;
import java.util.List;

/** Plain records; {@link MineApi} reads and changes them. */
public class MineState {

    /** A user's push rule: fid 0 the site-wide one (all, system, notice), else one forum's (all, classic, notice). */
    public static class Push {
        public int uid;
        public int fid;
        public boolean all;
        /** Site-wide: system messages; a forum's: its new featured posts. */
        public boolean classic;
        public boolean notice;
    }

    /** A feedback or report: its text, the URLs of its uploaded pictures and the device it came from. */
    public static class Feedback {
        public int uid;
        public String content;
        public List<String> pics = new ArrayList<>();
        public String mobile;
        public String os;
        public long dateline;
    }

    /** The app's profile pickers: province i + 1, industry i and stage i is the i-th name (the ids the app sends). */
    public List<String> provinces = new ArrayList<>();
    public List<String> industries = new ArrayList<>();
    public List<String> stages = new ArrayList<>();
    public List<Push> pushes = new ArrayList<>();
    public List<Feedback> feedbacks = new ArrayList<>();
    /** Feedback pictures uploaded so far (names them). */
    transient int uploads;

    /** The user's rule for fid, made (all on) when there is none yet. */
    public Push push(int uid, int fid) {
        for (Push p : pushes) {
            if (p.uid == uid && p.fid == fid) {
                return p;
            }
        }
        Push p = new Push();
        p.uid = uid;
        p.fid = fid;
        p.all = p.classic = p.notice = true;
        pushes.add(p);
        return p;
    }
}
