package com.jd.m.njf.server.client.dto.rpcstat;

import java.io.Serializable;

/**
 * Carried by the server's service interfaces; nothing in this library reads or writes its fields.
 */
public class TraceRequestDto implements Serializable {

    private static final long serialVersionUID = 1L;
}
