/*
 * Serializable limit rule made of a token, a flag, a name, a window in seconds and a count
 * threshold. The condition is kept both as a Spring Expression and as a source string. Jackson
 * skips the Expression when reading or writing JSON, so only conditionStr is carried in JSON, and
 * the Expression has to be set separately afterwards.
 */
package com.jd.m.njf.server.client.dto.rpcstat.zk;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import org.springframework.expression.Expression;

public class TraceLimitInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    // 采样token
    private String limitToken;

    // 是否限流 0否 1是
    private int isLimit;

    // 方法名称
    private String traceName;

    // 统计区间 s
    private long time;

    // 超过该数量限流
    private long count;

    // 限流条件
    @JsonIgnore
    private Expression condition;

    private String conditionStr;

    private String properties;

    public String getLimitToken() {
        return limitToken;
    }

    public void setLimitToken(String limitToken) {
        this.limitToken = limitToken;
    }

    /**
     * Stored as an int. The field comment gives 0 for no and 1 for yes, but the setter accepts any
     * value.
     */
    public int getIsLimit() {
        return isLimit;
    }

    public void setIsLimit(int isLimit) {
        this.isLimit = isLimit;
    }

    public String getTraceName() {
        return traceName;
    }

    public void setTraceName(String traceName) {
        this.traceName = traceName;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public Expression getCondition() {
        return condition;
    }

    /**
     * Setting the expression does not update conditionStr, so the two can disagree unless both are
     * set together.
     */
    public void setCondition(Expression condition) {
        this.condition = condition;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public String getConditionStr() {
        return conditionStr;
    }

    public void setConditionStr(String conditionStr) {
        this.conditionStr = conditionStr;
    }
}
