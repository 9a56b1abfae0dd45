package com.jd.m.njf.server.client.dto.rpcstat;

import com.jd.m.njf.server.client.dto.NjfJsfBaseResult;

import java.util.List;

/**
 * Names query result; the list is null until setResult is called.
 */
public class QueryNamesJsfResult extends NjfJsfBaseResult {

    public QueryNamesJsfResult(int code, String message) {
        super(code, message);
    }

    /**
     * Serialized along with the base code and message; callers must handle null.
     */
    private List<String> result;

    public List<String> getResult() {
        return result;
    }

    public void setResult(List<String> result) {
        this.result = result;
    }
}
