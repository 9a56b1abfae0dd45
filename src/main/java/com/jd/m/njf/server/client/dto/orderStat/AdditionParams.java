/*
 * Plain holder for four optional string attributes of an order. Each has a getter and a setter
 * with no validation, so any value that was never set reads back as null.
 */
package com.jd.m.njf.server.client.dto.orderStat;

public class AdditionParams {

    /**
     * 订单类型
     */
    private String subOrderType;

    /**
     * ua
     */
    private String userAgent;

    /**
     * union_id 渠道id
     */
    private String unionId;


    /**
     * subunion_id 子渠道id
     */
    private String subunionId;

    /**
     * Accessors store and return values unchanged; nothing trims or checks them.
     */
    public String getSubOrderType() {
        return subOrderType;
    }

    public void setSubOrderType(String subOrderType) {
        this.subOrderType = subOrderType;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getSubunionId() {
        return subunionId;
    }

    public void setSubunionId(String subunionId) {
        this.subunionId = subunionId;
    }
}
