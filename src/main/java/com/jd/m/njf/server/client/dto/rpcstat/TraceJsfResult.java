/*
 * Same shape as the other result types, but its list holds trace response entries. The code and
 * message are passed to the base constructor.
 */
package com.jd.m.njf.server.client.dto.rpcstat;

import com.jd.m.njf.server.client.dto.NjfJsfBaseResult;

import java.util.List;

public class TraceJsfResult extends NjfJsfBaseResult {

    public TraceJsfResult(int code, String message) {
        super(code, message);
    }

    private List<TraceResponseDto> result;

    public List<TraceResponseDto> getResult() {
        return result;
    }

    public void setResult(List<TraceResponseDto> result) {
        this.result = result;
    }
}
