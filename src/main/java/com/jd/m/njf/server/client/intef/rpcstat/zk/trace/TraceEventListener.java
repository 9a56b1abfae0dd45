/*
 * Receives child-change events from the ZooKeeper path cache and passes them on to TraceZkData,
 * which holds the in-memory trace limit data. Each event is reduced to its parent path plus the
 * list of changed nodes, then logged. It is then routed by type: NodeCreated goes to traceAdd,
 * NodeDeleted to traceDelete and NodeDataChanged to traceUpdate, and every other type is ignored.
 * The listener keeps no state of its own beyond the TraceZkData it writes into.
 */
package com.jd.m.njf.server.client.intef.rpcstat.zk.trace;

import com.jd.saf.zookeeper.cache.CacheEventListener;
import com.jd.saf.zookeeper.cache.model.ChildrenCacheEvent;
import com.jd.saf.zookeeper.cache.model.PathAndNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.Watcher;

/**
 * project trace 事件 listener
 */
public class TraceEventListener implements CacheEventListener {

    private static final Log log = LogFactory.getLog(TraceEventListener.class);

    /**
     * Receives every routed event; TraceZkData creates this listener with itself and registers it
     * on each path it watches, so all changes land in the same map.
     */
    private TraceZkData traceZkData;

    public TraceEventListener(TraceZkData traceZkData) {
        this.traceZkData = traceZkData;
    }

    @Override
    public void processEvent(ChildrenCacheEvent event) {
        //#: zookeeper 发生变化的结点
        List<PathAndNode> pathAndNodes = event.getPathAndNodes();

        //:: 事件类型, 新增、变更、删除
        Watcher.Event.EventType eventType = event.getEventType();

        //:: 没有事件类型时不做处理
        if (eventType == null) {
            // An event without a type has nothing to route, so it is dropped before any logging.
            return;
        }

        // Only used when the event lists no child nodes; a fresh one-element list holding the
        // parent path then replaces the event's own list, so TraceZkData still gets one node to
        // handle.
        PathAndNode pathAndNode = new PathAndNode(event.getParentPath());
        //:: 没有具体的子结点时, 以父结点作为处理对象
        if (pathAndNodes.isEmpty()) {
            pathAndNodes = new ArrayList<>();
            pathAndNodes.add(pathAndNode);
        }

        log(pathAndNodes, event);

        // Each handler gets the event's parent path and uses it to tell whether the changed node
        // is a trace, a limitToken or a property node.
        switch (eventType) {
            case NodeCreated:
                //:: 子结点创建 (parentPath + PathAndNodes信息)
                log.info("nodeCreated!!!!");
                traceZkData.traceAdd(event.getParentPath(), pathAndNodes);
                break;
            case NodeDeleted:
                //:: 子结点删除(parentPath + PathAndNodes信息)
                log.info("nodeDeleted!!!");
                traceZkData.traceDelete(event.getParentPath(), pathAndNodes);
                break;
            case NodeDataChanged:
                //:: 结点数据变更 (parentPath + PathAndNodes信息)
                traceZkData.traceUpdate(event.getParentPath(), pathAndNodes);
                break;
            default:
                break;
        }

    }

    /**
     * 将监控的结点改变时,把事件类型及具体路径打印
     * @param pathAndNodes
     * @param event
     */
    private void log(List<PathAndNode> pathAndNodes,  ChildrenCacheEvent event) {
        // Writes one info line per node, with the event type printed by its enum name.
        String eventName = event.getEventType() == null ? "[NONE]" : event.getEventType().name();

        if (pathAndNodes.isEmpty()) {
            return;
        }

        for (PathAndNode pathAndNode : pathAndNodes) {
            log.info("event.happened:"+eventName+"----------->Context:["+pathAndNode.getPath() + "] , node:[" + pathAndNode.getNodeName()+"]");
        }
    }
}
