/*
 * Holds the RpcConfig and ZooKeeper client shared by the ZooKeeper-backed data classes, and turns
 * raw node bytes into strings. setRpcConfig must come first, then baseInit, which builds zkClient
 * from the config's server address and timeouts. Subclasses must check baseInit's result before
 * using zkClient.
 */
package com.jd.m.njf.server.client.intef.rpcstat.zk;

import com.jd.m.njf.server.client.dto.rpcstat.RpcConfig;
import com.jd.saf.zookeeper.ZkClient;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseZkData {

    private static final Log log = LogFactory.getLog(BaseZkData.class);

    public static final int RPC_TYPE_HTTP = 1;

    public static final int RPC_TYPE_SAF = 2;

    /**
     * A single zero byte is read by decode as "no value", the same as a null or empty array.
     */
    protected static final byte[] HOLDER_BYTE = {0};

    protected RpcConfig rpcConfig;

    protected ZkClient zkClient;

    public void setRpcConfig(RpcConfig rpcConfig) {
        this.rpcConfig = rpcConfig;
    }

    /**
     * Returns false, leaving zkClient null, when rpcConfig is missing or the ZkClient constructor
     * throws; the cause is logged instead of thrown.
     */
    protected boolean baseInit() {
        if (rpcConfig == null) {
            log.error("RpcZkData start error: rpcConfig is null");
            return false;
        }
        try {
            zkClient = new ZkClient(rpcConfig.getZkServer(), rpcConfig.getConnectionTimeout(), rpcConfig.getSessionTimeout());
        } catch (Exception e) {
            log.error("RpcZkData new ZkClient error ==================================================", e);
            return false;
        }
        return true;
    }

    /**
     * Returns null for null, empty or placeholder bytes; any other bytes are decoded as UTF-8.
     */
    protected String decode(byte[] bytes) {
        if (ArrayUtils.isEmpty(bytes) || Arrays.equals(HOLDER_BYTE, bytes))
            return null;

        return new String(bytes, Charset.forName("UTF-8"));
    }
}
