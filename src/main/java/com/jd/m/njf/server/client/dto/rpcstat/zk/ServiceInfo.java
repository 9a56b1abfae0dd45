/*
 * Holds one service's degrade rule as plain fields; subclasses add the type-specific details, and
 * the parsed expression sits beside its source text.
 */
package com.jd.m.njf.server.client.dto.rpcstat.zk;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import org.springframework.expression.Expression;

/**
 * A service and its degrade rule from ZooKeeper; type 1 is http (HttpInfo), 2 is saf (SafInfo).
 */
public class ServiceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    /**
     * 1 for http and 2 for saf, per the class comment; the type picks which subclass carries the
     * details.
     */
    private int type;

    /**
     * Read from the degree node; the example writes 1.
     */
    private int degree;

    /**
     * Source text of the rule's Spring expression.
     */
    private String expressionStr;

    /**
     * The parsed form. It is left out of JSON, so after reading JSON it is null until
     * setExpression is called.
     */
    @JsonIgnore
    private Expression expression;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDegree() {
        return degree;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    public String getExpressionStr() {
        return expressionStr;
    }

    public void setExpressionStr(String expressionStr) {
        this.expressionStr = expressionStr;
    }

    public Expression getExpression() {
        return expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }
}
