package com.jd.m.njf.server.client.dto.rpcstat;

import java.io.Serializable;

/**
 * A user defined trace node; spanId is null when no span was running.
 */
public class UDTNodeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The span running on the thread when the node was added.
     */
    private String spanId;

    /**
     * The text passed to RpcApi.addUDTNode, e.g. "paid".
     */
    private String nodeInfo;

    public String getSpanId() {
        return spanId;
    }

    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    public String getNodeInfo() {
        return nodeInfo;
    }

    public void setNodeInfo(String nodeInfo) {
        this.nodeInfo = nodeInfo;
    }
}
