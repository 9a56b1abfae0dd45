package com.jd.m.njf.server.client;

import static org.junit.Assert.fail;

import com.jd.m.njf.server.client.dto.rpcstat.RpcConfig;
import com.jd.m.njf.server.client.intef.rpcstat.zk.RpcZkData;
import com.jd.m.njf.server.client.intef.rpcstat.zk.ZkUtil;
import com.jd.saf.zookeeper.ZkClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Op;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * The application's and the rules' admin's part in the tests, against the servers that .ci/run
 * starts; their addresses come from system properties that default to this machine.
 */
public final class TestRig {

    public static final String ZK_SERVER = System.getProperty("zk.server", "127.0.0.1:2181");

    public static final String REDIS_HOST = System.getProperty("redis.host", "127.0.0.1");

    public static final int REDIS_PORT = Integer.getInteger("redis.port", 6379);

    /**
     * One admin connection for all tests, made lazily under the class lock and never closed.
     */
    private static ZkClient admin;

    private TestRig() {
    }

    private static synchronized ZkClient admin() {
        if (admin == null) {
            admin = new ZkClient(ZK_SERVER, 10000, 30000);
        }
        return admin;
    }

    /**
     * Writes a node as the admin does, with its missing parents; null writes the empty value, the
     * byte 0.
     */
    public static void write(String path, String value) throws Exception {
        // A null value becomes the single byte 0, as the admin writes empty nodes.
        byte[] data = value == null ? new byte[] { 0 } : value.getBytes(StandardCharsets.UTF_8);
        ZooKeeper zk = admin().getZooKeeper();
        if (zk.exists(path, false) != null) {
            // Version -1 overwrites the node at whatever version it has.
            zk.setData(path, data, -1);
            return;
        }
        // Parents are made first, because ZooKeeper's create fails when the parent node is
        // missing.
        admin().createPersistent(path.substring(0, path.lastIndexOf('/')));
        zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    /**
     * Deletes the nodes and everything under them in one multi.
     */
    public static void delete(String... paths) throws Exception {
        ZooKeeper zk = admin().getZooKeeper();
        List<Op> ops = new ArrayList<Op>();
        for (String path : paths) {
            // This holds the root first, then its descendants breadth-first. Deleting in reverse
            // removes children before their parents, which ZooKeeper requires.
            List<String> tree = ZKUtil.listSubTreeBFS(zk, path);
            for (int i = tree.size() - 1; i >= 0; i--) {
                ops.add(Op.delete(tree.get(i), -1));
            }
        }
        // A multi applies all the deletes or none.
        zk.multi(ops);
    }

    public static String unique(String prefix) {
        // E.g. unique("p") gives "p" followed by 32 hex digits.
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A new project token whose project and trace nodes exist.
     */
    public static String newProject() throws Exception {
        // A fresh token per call, so tests never see each other's nodes.
        String token = unique("p");
        write(ZkUtil.concatProjectPath(token), null);
        write(ZkUtil.concatTraceProjectPath(token), null);
        return token;
    }

    public static RpcConfig config(String token) {
        RpcConfig config = new RpcConfig();
        config.setToken(token);
        config.setProjectName("proj");
        config.setZkServer(ZK_SERVER);
        config.setConnectionTimeout(10000);
        config.setOn(true);
        return config;
    }

    public static RpcZkData start(RpcConfig config) throws Exception {
        RpcZkData rpcZkData = new RpcZkData();
        rpcZkData.setRpcConfig(config);
        // There is no Spring container here, so the start-up hook is called by hand.
        rpcZkData.afterPropertiesSet();
        return rpcZkData;
    }

    /**
     * Polls the condition for up to ten seconds.
     */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // Ten seconds from now. An exception thrown by the condition ends the wait at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // Throws AssertionError, which ends the loop.
                fail("timed out waiting for " + what);
            }
            // Polls every 50 ms.
            Thread.sleep(50);
        }
    }
}
