package com.umeng.socialize;

/**
 * Stand-in for the Umeng share SDK, which no registry serves: the keys of the share platforms
 * are not needed, since no platform's client is here to use them.
 */
public class PlatformConfig {

    public static void setWeixin(String id, String secret) {
    }

    public static void setSinaWeibo(String key, String secret, String redirectUrl) {
    }

    public static void setQQZone(String id, String key) {
    }
}
