/*
 * Passes the code and message to the base constructor and adds a banner list. The list is null
 * until setResult assigns it.
 */
package com.jd.m.njf.server.client.dto.bnanner;

import com.jd.m.njf.server.client.dto.NjfJsfBaseResult;

import java.util.List;

public class BannerJsfResult extends NjfJsfBaseResult {

    public BannerJsfResult(int code, String message) {
        super(code, message);
    }

    private List<BannerDto> result;

    public List<BannerDto> getResult() {
        return result;
    }

    public void setResult(List<BannerDto> result) {
        this.result = result;
    }
}
