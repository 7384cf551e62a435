// Stand-in server for the app's API: the messages' own state (official accounts, senders the staff muted, notices,
// the team replies their addressee has read), read by gson from seed.json's "messages". The private messages and
// forum replies are ForumState's, the team replies TeamState's.
package com.zenvivik.server;

import java.util.ArrayList;
import java.util.List;

/** Plain records; {@link MessageApi} computes every list and count from them and from the forum and team state. */
public class MessageState {

    /** A notice about the user's thread: pmtype 2 article passed, 3 article refused, 8 topic passed, 9 refused. */
    public static class Notice {
        public int noticeid;
        public int uid;
        public int tid;
        public int pmtype;
        /** What happened, as the app appends it to "文章"/"话题". */
        public String typestr;
        public long dateline;
        public boolean read;
    }

    /** Official accounts: their conversations take pictures. */
    public List<Integer> special = new ArrayList<>();
    /** Users the staff muted: their private messages are refused. */
    public List<Integer> muted = new ArrayList<>();
    public List<Notice> notices = new ArrayList<>();
    /** Team replies (TeamState.Reply ids) their addressee has read. */
    public List<Integer> readteam = new ArrayList<>();
}
