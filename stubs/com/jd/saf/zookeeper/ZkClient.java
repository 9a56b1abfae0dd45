package com.jd.saf.zookeeper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Stand-in for the outside ZooKeeper client of the same name, which no registry serves: the calls
 * this library makes, on org.apache.zookeeper.ZooKeeper. Every failure is thrown unchecked.
 */
public class ZkClient {

    private final ZooKeeper zooKeeper;

    /**
     * Connects and waits up to connectionTimeout ms for the session, else closes and throws.
     */
    public ZkClient(String servers, long connectionTimeout, int sessionTimeout) {
        final CountDownLatch connected = new CountDownLatch(1);
        try {
            zooKeeper = new ZooKeeper(servers, sessionTimeout, event -> {
                if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                    connected.countDown();
                }
            });
            if (!connected.await(connectionTimeout, TimeUnit.MILLISECONDS)) {
                zooKeeper.close();
                throw new IllegalStateException("zookeeper not connected in " + connectionTimeout + "ms: " + servers);
            }
        } catch (Exception e) {
            throw unchecked(e);
        }
    }

    public boolean exists(String path) {
        try {
            return zooKeeper.exists(path, false) != null;
        } catch (Exception e) {
            throw unchecked(e);
        }
    }

    /**
     * Creates the node with an empty value, and its missing parents.
     */
    public void createPersistent(String path) {
        int index = 0;
        while (index >= 0) {
            index = path.indexOf('/', index + 1);
            String part = index < 0 ? path : path.substring(0, index);
            try {
                zooKeeper.create(part, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException e) {
                // made already, by us or by another client
            } catch (Exception e) {
                throw unchecked(e);
            }
        }
    }

    public List<String> getChildren(String path) {
        try {
            return zooKeeper.getChildren(path, false);
        } catch (Exception e) {
            throw unchecked(e);
        }
    }

    /**
     * The node's value; a missing node throws, or gives null with returnNullIfPathNotExists.
     */
    public byte[] readData(String path, boolean returnNullIfPathNotExists) {
        try {
            return zooKeeper.getData(path, false, null);
        } catch (KeeperException.NoNodeException e) {
            if (returnNullIfPathNotExists) {
                return null;
            }
            throw unchecked(e);
        } catch (Exception e) {
            throw unchecked(e);
        }
    }

    /**
     * The connection itself, for the watches of ChildPathCache.
     */
    public ZooKeeper getZooKeeper() {
        return zooKeeper;
    }

    private static RuntimeException unchecked(Exception e) {
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        return e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
    }
}
