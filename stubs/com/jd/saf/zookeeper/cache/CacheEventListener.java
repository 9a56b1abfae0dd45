package com.jd.saf.zookeeper.cache;

import com.jd.saf.zookeeper.cache.model.ChildrenCacheEvent;

/**
 * Stand-in for the outside cache listener of the same name: what ChildPathCache calls on each
 * event.
 */
public interface CacheEventListener {

    void processEvent(ChildrenCacheEvent event);
}
