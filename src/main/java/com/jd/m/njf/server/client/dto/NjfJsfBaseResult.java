package com.jd.m.njf.server.client.dto;

import java.io.Serializable;

/**
 * Base of every service result: a code and a message.
 */
public class NjfJsfBaseResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;

    private String message;

    /**
     * There is no no-argument constructor, so every subclass must pass a code and a message.
     */
    public NjfJsfBaseResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
