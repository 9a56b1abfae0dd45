/*
 * Result type that passes the code and message to the base constructor and adds a list of IP
 * entries. The list stays null until setResult is called.
 */
package com.jd.m.njf.server.client.dto.blackwhite;

import com.jd.m.njf.server.client.dto.NjfJsfBaseResult;

import java.util.List;

public class BlackWhiteJsfResult extends NjfJsfBaseResult {

    public BlackWhiteJsfResult(int code, String message) {
        super(code, message);
    }

    private List<BlackWhiteIPDto> result;

    public List<BlackWhiteIPDto> getResult() {
        return result;
    }

    public void setResult(List<BlackWhiteIPDto> result) {
        this.result = result;
    }
}
