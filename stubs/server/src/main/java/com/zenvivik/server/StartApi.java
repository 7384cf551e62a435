// Stand-in server for the app's API: the endpoints of the app's start (upgrade check, splash picture).
package com.zenvivik.server;

import static com.zenvivik.server.ApiServer.reply;

import java.util.Map;

/** Both replies are flat: the fields stand beside errno and errstr, no data. */
class StartApi {

    static void routes(ApiServer server) {
        server.route("mobile", "checkversion", StartApi::checkVersion);
        server.route("mobile", "get_startup_pic", StartApi::startupPic);
    }

    /** v: the app's versionName. upgradecode 0 current, 1 offered, 2 forced. */
    static Map<String, Object> checkVersion(ApiServer.Call c) {
        Store.Version latest = c.store.version;
        String v = c.get("v");
        Map<String, Object> reply = reply(0, "");
        reply.put("upgradecode", compare(v, latest.forced_below) < 0 ? 2 : compare(v, latest.vname) < 0 ? 1 : 0);
        reply.put("downurl", c.base + latest.downurl);
        reply.put("vname", latest.vname);
        reply.put("description", latest.description);
        reply.put("appsize", latest.appsize);
        return reply;
    }

    static Map<String, Object> startupPic(ApiServer.Call c) {
        Map<String, Object> reply = reply(0, "");
        reply.put("starttime", c.store.splash.starttime);
        reply.put("endtime", c.store.splash.endtime);
        reply.put("imagepath_android", c.img(c.store.splash.image));
        return reply;
    }

    /** Dotted versions part by part as numbers: 2.3.5 < 2.3.10. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(x, i), number(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
