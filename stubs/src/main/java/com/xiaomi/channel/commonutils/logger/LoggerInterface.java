package com.xiaomi.channel.commonutils.logger;

/** Stand-in for the Xiaomi MiPush SDK, which no registry serves: where the SDK writes its log. */
public interface LoggerInterface {

    void log(String content, Throwable t);

    void log(String content);
}
