/*
 * Turns ZooKeeper child-cache events for the project's config nodes into updates of the shared
 * ProjectConfigZkData map. processEvent drops events without a type, makes sure at least one
 * path-and-node is passed on, logs each node, then sends creations and data changes to
 * configAddOrUpdate and deletions to configDelete. The ProjectConfigZkData instance is given in
 * the constructor and every event acts on it.
 */
package com.jd.m.njf.server.client.intef.rpcstat.zk.project;

import com.jd.saf.zookeeper.cache.CacheEventListener;
import com.jd.saf.zookeeper.cache.model.ChildrenCacheEvent;
import com.jd.saf.zookeeper.cache.model.PathAndNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.Watcher;

/**
 * 监听项目配置节点的变化
 */
public class ProjectConfigEventListener implements CacheEventListener {

    private static final Log log = LogFactory.getLog(ProjectConfigEventListener.class);

    /**
     * Set once in the constructor; ProjectConfigZkData passes itself here when it builds this
     * listener in initConfig.
     */
    private ProjectConfigZkData projectZkData;

    public ProjectConfigEventListener(ProjectConfigZkData projectZkData) {
        this.projectZkData = projectZkData;
    }

    /**
     * When the cache reports no nodes, a new single-element list holding the parent path is used
     * instead, so the handlers below always get a non-empty list and the event's own list is not
     * changed.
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
        // Creation and data change share one handler because configAddOrUpdate both stores new
        // keys and overwrites existing ones; every other event type is ignored.
        switch (eventType) {
            case NodeCreated:
                log.info("nodeCreated!!!!");
                projectZkData.configAddOrUpdate(pathAndNodes);
                break;
            case NodeDeleted:
                log.info("nodeDeleted!!!");
                projectZkData.configDelete(pathAndNodes);
                break;
            case NodeDataChanged:
                log.info("nodeChanged!!!");
                projectZkData.configAddOrUpdate(pathAndNodes);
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
