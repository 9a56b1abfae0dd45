/*
 * Reacts to child-cache events for the services listed under a project and forwards them to
 * ServiceZkData. processEvent ignores events with no type, substitutes the parent path when the
 * event carries no nodes, logs each node, and then dispatches: creations go to addService2Project,
 * deletions to delServiceFromProject, and data changes are only logged. The ServiceZkData passed
 * to the constructor is the only state it uses.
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
 * 监听项目服务节点下的具体服务
 */
public class S_PEventListener implements CacheEventListener {

    private static final Log log = LogFactory.getLog(S_PEventListener.class);

    /**
     * Target of every dispatched event; set once in the constructor.
     */
    private ServiceZkData serviceZkData;

    public S_PEventListener(ServiceZkData serviceZkData) {
        this.serviceZkData = serviceZkData;
    }

    /**
     * The empty-list fallback means the ServiceZkData methods always receive at least one
     * path-and-node, the parent path when the event lists none.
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
        switch (eventType) {
            case NodeCreated:
                // Any exception from addService2Project is logged and not rethrown, so the success
                // line is written only when it returns normally.
                try {
                    serviceZkData.addService2Project(pathAndNodes);
                    log.info("service under project nodeCreated!!!!");
                } catch (Exception e) {
                    log.error("service under project nodeCreated error", e);
                }
                break;
            case NodeDeleted:
                // Unlike creation, deletion has no catch, so an exception from
                // delServiceFromProject leaves this method.
                serviceZkData.delServiceFromProject(pathAndNodes);
                log.info("service under project nodeDeleted!!!");
                break;
            // Data changes under a service node leave ServiceZkData untouched; only a log line is
            // written.
            case NodeDataChanged:
                log.info("service under project nodeChanged, but do nothing!!!");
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
