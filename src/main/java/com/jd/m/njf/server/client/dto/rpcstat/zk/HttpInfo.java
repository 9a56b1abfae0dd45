/*
 * Extends the service description with three URL strings for test, beta and production, each read
 * and written through plain accessors. The serialization version id is 1.
 */
package com.jd.m.njf.server.client.dto.rpcstat.zk;

public class HttpInfo extends ServiceInfo {

    private static final long serialVersionUID = 1L;

    private String testUrl;
    private String betaUrl;
    private String productionUrl;

    public String getTestUrl() {
        return testUrl;
    }

    public void setTestUrl(String testUrl) {
        this.testUrl = testUrl;
    }

    public String getBetaUrl() {
        return betaUrl;
    }

    public void setBetaUrl(String betaUrl) {
        this.betaUrl = betaUrl;
    }

    public String getProductionUrl() {
        return productionUrl;
    }

    public void setProductionUrl(String productionUrl) {
        this.productionUrl = productionUrl;
    }

}
