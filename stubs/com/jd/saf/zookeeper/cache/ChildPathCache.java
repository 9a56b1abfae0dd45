package com.jd.saf.zookeeper.cache;

import com.jd.saf.zookeeper.ZkClient;
import com.jd.saf.zookeeper.cache.model.ChildrenCacheEvent;
import com.jd.saf.zookeeper.cache.model.PathAndNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.EventType;
import org.apache.zookeeper.ZooKeeper;

/**
 * Stand-in for the outside path cache of the same name, on ZooKeeper watches. A child watch on a
 * path reports its children added (NodeCreated) and removed (NodeDeleted) with that path as parent,
 * and watches the data of each child; a data watch reports a change (NodeDataChanged) with the
 * node's parent path as parent and the node itself; its deletion comes from the parent's child
 * watch. ZooKeeper watches fire once, so each is set again before its listener is called.
 */
public class ChildPathCache implements Watcher {

    private static final Log log = LogFactory.getLog(ChildPathCache.class);

    private final ZooKeeper zooKeeper;

    private final Map<String, CacheEventListener> childListeners = new ConcurrentHashMap<String, CacheEventListener>();

    private final Map<String, Set<String>> children = new ConcurrentHashMap<String, Set<String>>();

    private final Map<String, CacheEventListener> dataListeners = new ConcurrentHashMap<String, CacheEventListener>();

    private volatile boolean started;

    public ChildPathCache(ZkClient zkClient) {
        this.zooKeeper = zkClient.getZooKeeper();
    }

    /**
     * The watches are set from the call that adds them; their events reach the listeners only once
     * the cache is started.
     */
    public void start() {
        started = true;
    }

    public synchronized void addWatchChildListener(String path, CacheEventListener listener) {
        childListeners.put(path, listener);
        childrenChanged(path);
    }

    public synchronized void addDataChangeWatchers(String path, CacheEventListener listener) {
        dataListeners.put(path, listener);
        if (!watchData(path)) {
            dataListeners.remove(path);
        }
    }

    /**
     * No more events about the path: neither its data nor its children.
     */
    public synchronized void removeDataChangeWatchers(String path) {
        Predicate<String> under = key -> key.equals(path) || key.startsWith(path + "/");
        childListeners.keySet().removeIf(under);
        children.keySet().removeIf(under);
        dataListeners.keySet().removeIf(under);
    }

    /**
     * The node's value, or null when it is gone.
     */
    public byte[] readData(String path) {
        try {
            return zooKeeper.getData(path, false, null);
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("readData error, path: " + path, e);
        }
    }

    @Override
    public synchronized void process(WatchedEvent event) {
        String path = event.getPath();
        try {
            if (event.getType() == EventType.NodeChildrenChanged) {
                childrenChanged(path);
            } else if (event.getType() == EventType.NodeDataChanged) {
                CacheEventListener listener = dataListeners.get(path);
                if (listener != null && watchData(path)) {
                    String parentPath = path.substring(0, path.lastIndexOf('/'));
                    dispatch(listener, EventType.NodeDataChanged, parentPath, Collections.singletonList(new PathAndNode(path)));
                } else if (listener != null) {
                    nodeDeleted(path);
                }
            } else if (event.getType() == EventType.NodeDeleted) {
                nodeDeleted(path);
            }
        } catch (Exception e) {
            log.error("watch error, path: " + path, e);
        }
    }

    private void childrenChanged(String path) {
        CacheEventListener listener = childListeners.get(path);
        if (listener == null) {
            return;
        }
        List<String> now;
        try {
            now = zooKeeper.getChildren(path, this);
        } catch (KeeperException.NoNodeException e) {
            nodeDeleted(path);
            return;
        } catch (Exception e) {
            throw new IllegalStateException("getChildren error, path: " + path, e);
        }
        Set<String> old = children.put(path, new HashSet<String>(now));
        Set<String> created = new HashSet<String>(now);
        if (old != null) {
            created.removeAll(old);
        }
        for (String child : created) {
            addDataChangeWatchers(path + "/" + child, listener);
        }
        // The first read of a path only sets its watches.
        if (old == null) {
            return;
        }
        old.removeAll(now);
        if (!created.isEmpty()) {
            dispatch(listener, EventType.NodeCreated, path, nodes(path, created));
        }
        if (!old.isEmpty()) {
            dispatch(listener, EventType.NodeDeleted, path, nodes(path, old));
        }
    }

    /**
     * A deleted node's children that were still known are reported removed, as when they go one by
     * one; the node's own deletion is reported by its parent's child watch.
     */
    private void nodeDeleted(String path) {
        CacheEventListener childListener = childListeners.remove(path);
        Set<String> known = children.remove(path);
        if (childListener != null && known != null && !known.isEmpty()) {
            dispatch(childListener, EventType.NodeDeleted, path, nodes(path, known));
        }
        dataListeners.remove(path);
    }

    private static List<PathAndNode> nodes(String parentPath, Set<String> names) {
        List<PathAndNode> nodes = new ArrayList<PathAndNode>();
        for (String name : names) {
            nodes.add(new PathAndNode(parentPath + "/" + name));
        }
        return nodes;
    }

    private boolean watchData(String path) {
        try {
            zooKeeper.getData(path, this, null);
            return true;
        } catch (KeeperException.NoNodeException e) {
            return false;
        } catch (Exception e) {
            throw new IllegalStateException("watch data error, path: " + path, e);
        }
    }

    private void dispatch(CacheEventListener listener, EventType type, String parentPath, List<PathAndNode> nodes) {
        if (!started) {
            return;
        }
        try {
            listener.processEvent(new ChildrenCacheEvent(type, parentPath, nodes));
        } catch (Throwable t) {
            log.error("listener error, event: " + type + ", path: " + parentPath, t);
        }
    }
}
