/*
 * Carries a finished span as plain fields with getters and setters and no logic of its own; the
 * tests show how the interceptor fills them.
 */
package com.jd.m.njf.server.client.dto.rpcstat;

import java.io.Serializable;

/**
 * One finished method span, as RpcApi sends it to the collect service; error is 1 when thrown, 2 when degraded.
 */
public class SpanDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    /**
     * The request context's id, shared by every span of one request.
     */
    private String traceId;

    /**
     * The context's functionId, such as order.submit.
     */
    private String traceName;

    private String projectName;

    /**
     * Project name and service name joined by a dot, e.g. proj.getPrice, or with the class's
     * simple name between them when isNamePrefix is set: proj.PriceService.getStock.
     */
    private String name;

    /**
     * The call's arguments as a JSON array, e.g. ["sku1"].
     */
    private String params;

    /**
     * The return value as JSON, e.g. 42. On a throw it holds the message, or the stack trace when
     * the message is blank.
     */
    private String result;

    private long startTime;

    private long endTime;

    private int error;

    /**
     * 1 for a leaf call, 0 when the annotation sets isLeaf to false.
     */
    private int isLeaf;

    private int year;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getTraceName() {
        return traceName;
    }

    public void setTraceName(String traceName) {
        this.traceName = traceName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public int getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(int isLeaf) {
        this.isLeaf = isLeaf;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
