package com.jd.m.njf.server.client.dto.lbs;

import java.io.Serializable;

/**
 * Carried by the server's service interfaces; nothing in this library reads or writes its fields.
 */
public class LbsResponseDto implements Serializable {

    /**
     * Explicit id; changing it breaks reading data serialized under the old one.
     */
    private static final long serialVersionUID = 1L;
}
