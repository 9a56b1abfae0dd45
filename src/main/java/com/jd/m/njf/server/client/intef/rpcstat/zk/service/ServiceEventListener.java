/*
 * Forwards child-cache events about services going online, offline or changing to ServiceZkData.
 * processEvent returns at once for events with no type, replaces an empty node list with one entry
 * for the parent path, logs each node and then calls add, delete or update on the shared
 * ServiceZkData by event type. Exceptions from those calls are not caught here.
 */
package com.jd.m.njf.server.client.intef.rpcstat.zk.service;

import com.jd.saf.zookeeper.cache.CacheEventListener;
import com.jd.saf.zookeeper.cache.model.ChildrenCacheEvent;
import com.jd.saf.zookeeper.cache.model.PathAndNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.Watcher;

/**
 * 监听服务上下线
 */
public class ServiceEventListener implements CacheEventListener {

    private static final Log log = LogFactory.getLog(ServiceEventListener.class);

    /**
     * The ServiceZkData instance given in the constructor; all three event types act on it.
     */
    private ServiceZkData serviceZkData;

    public ServiceEventListener(ServiceZkData serviceZkData) {
        this.serviceZkData = serviceZkData;
    }

    /**
     * The list passed on is never empty: when the cache reports no nodes a new list with the
     * parent path is built instead of changing the event's list.
     */
    public void processEvent(ChildrenCacheEvent event) {
        List<PathAndNode> pathAndNodes = event.getPathAndNodes();
        Watcher.Event.EventType eventType = event.getEventType();
        if(eventType == null) {
            return;
        }
        PathAndNode pathAndNode = new PathAndNode(event.getParentPath());
        if(pathAndNodes.isEmpty()) {
            pathAndNodes = new ArrayList<>();
            pathAndNodes.add(pathAndNode);
        }
        log(pathAndNodes, event);
        // Each of the three handled types has its own ServiceZkData method; every other event type
        // falls to default and is dropped.
        switch (eventType) {
            case NodeCreated:
                log.info("nodeCreated!!!!");
                serviceZkData.add(pathAndNodes);
                break;
            case NodeDeleted:
                log.info("nodeDeleted!!!");
                serviceZkData.delete(pathAndNodes);
                break;
            // Data changes go to update and, unlike the other two cases, write no extra info line
            // beyond the per-node log.
            case NodeDataChanged:
                serviceZkData.update(pathAndNodes);
                break;
            default:
                break;
        }
    }

    /**
     * Writes one info line per node with the event name, path and node name.
     */
    private void log(List<PathAndNode> pathAndNodes, ChildrenCacheEvent event) {
        String eventName = (event.getEventType() == null ? "[NONE]" : event.getEventType().name());
        if(pathAndNodes.isEmpty()) {
            return;
        }
        for(PathAndNode pathAndNode : pathAndNodes) {
            log.info("event.happened:"+ eventName +"----------->Context:[" + pathAndNode.getPath() + "] , node:[" + pathAndNode.getNodeName() + "]");
        }
    }
}
