/*
 * Adds one response object to the code and message passed to the base class. The result field is
 * declared after its accessors and starts out null.
 */
package com.jd.m.njf.server.client.dto.lbs;

import com.jd.m.njf.server.client.dto.NjfJsfBaseResult;

public class LbsJsfResult extends NjfJsfBaseResult {


    public LbsJsfResult(int code, String message) {
        super(code, message);
    }

    public LbsResponseDto getResult() {
        return result;
    }

    public void setResult(LbsResponseDto result) {
        this.result = result;
    }

    private LbsResponseDto result;
}
