/*
 * Carries a finished request trace as plain fields with getters and setters and no logic;
 * RpcApi.traceEnd fills it, as the tests show.
 */
package com.jd.m.njf.server.client.dto.rpcstat;

import com.jd.m.njf.server.client.dto.NjfContext;

import java.io.Serializable;

/**
 * One finished request trace, as RpcApi sends it to the collect service.
 */
public class TraceDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The context's id, so spans link to this trace through their traceId.
     */
    private String id;

    /**
     * The context's functionId.
     */
    private String serviceName;

    private String projectName;

    /**
     * Never null in the tests.
     */
    private String host;

    /**
     * This and traceResJson hold the two texts passed to traceEnd, kept as given, null included.
     */
    private String traceReqJson;

    private String traceResJson;

    /**
     * The live context object itself, per assertSame in the tests, so its user data and error flag
     * travel with the trace and later changes to that object show here too.
     */
    private NjfContext context;

    private long startTime;

    private long endTime;

    /**
     * endTime minus startTime.
     */
    private long duration;

    /**
     * Copied from the configuration's year.
     */
    private int year;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getTraceReqJson() {
        return traceReqJson;
    }

    public void setTraceReqJson(String traceReqJson) {
        this.traceReqJson = traceReqJson;
    }

    public String getTraceResJson() {
        return traceResJson;
    }

    public void setTraceResJson(String traceResJson) {
        this.traceResJson = traceResJson;
    }

    public NjfContext getContext() {
        return context;
    }

    public void setContext(NjfContext context) {
        this.context = context;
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

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
