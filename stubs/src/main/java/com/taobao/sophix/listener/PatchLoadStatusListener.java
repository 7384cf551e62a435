package com.taobao.sophix.listener;

/** Stand-in for the Aliyun Sophix hot-patch SDK, which no registry serves: hears a patch query's outcome. */
public interface PatchLoadStatusListener {

    void onLoad(int mode, int code, String info, int handlePatchVersion);
}
