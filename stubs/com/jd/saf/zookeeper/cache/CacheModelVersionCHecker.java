package com.jd.saf.zookeeper.cache;

import com.jd.saf.zookeeper.ZkClient;

/**
 * Stand-in for the outside library's model-version check, which has no counterpart here: start
 * does nothing.
 */
public final class CacheModelVersionCHecker {

    private CacheModelVersionCHecker() {
    }

    public static void start(ZkClient zkClient) {
    }
}
