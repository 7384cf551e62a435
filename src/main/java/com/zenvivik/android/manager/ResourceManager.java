package com.zenvivik.android.manager;

/**
 * Shared resources of the screens.
 */
public class ResourceManager {

    /**
     * Called when a screen that showed many pictures closes: their bitmaps belong to Glide,
     * which drops them with the views, so this only asks the VM to reclaim the memory now.
     */
    public static void release() {
        System.gc();
    }
}
