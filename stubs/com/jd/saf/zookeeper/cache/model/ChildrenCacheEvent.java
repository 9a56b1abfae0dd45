/*
 * Holds a ZooKeeper event type, parent path and path list, fixed at construction.
 */
package com.jd.saf.zookeeper.cache.model;

import java.util.List;

import org.apache.zookeeper.Watcher;

/**
 * Stand-in for the outside class of the same name: what changed, under or at parentPath.
 */
public class ChildrenCacheEvent {

    private final Watcher.Event.EventType eventType;

    private final String parentPath;

    private final List<PathAndNode> pathAndNodes;

    public ChildrenCacheEvent(Watcher.Event.EventType eventType, String parentPath, List<PathAndNode> pathAndNodes) {
        this.eventType = eventType;
        this.parentPath = parentPath;
        this.pathAndNodes = pathAndNodes;
    }

    public Watcher.Event.EventType getEventType() {
        return eventType;
    }

    public String getParentPath() {
        return parentPath;
    }

    public List<PathAndNode> getPathAndNodes() {
        return pathAndNodes;
    }
}
