/*
 * Passes the code and message to the base constructor and adds a list of span entries. The list is
 * null until setResult assigns it.
 */
package com.jd.m.njf.server.client.dto.rpcstat;

import com.jd.m.njf.server.client.dto.NjfJsfBaseResult;

import java.util.List;

public class SpanJsfResult extends NjfJsfBaseResult {

    public SpanJsfResult(int code, String message) {
        super(code, message);
    }

    private List<SpanDto> result;

    public List<SpanDto> getResult() {
        return result;
    }

    public void setResult(List<SpanDto> result) {
        this.result = result;
    }
}
