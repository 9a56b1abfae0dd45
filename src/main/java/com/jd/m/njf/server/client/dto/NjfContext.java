/*
 * Holds one request's context per thread. init builds it from a builder with a fresh random id and
 * binds it to the calling thread, replacing any earlier one; getContext reads that binding and
 * clear drops it. While the request runs, the same instance gathers user context, conditions,
 * tagged trace conditions, trace nodes and an error flag, so the whole object can travel inside a
 * trace. getContextValue flattens it into a fresh map for rule conditions.
 */
package com.jd.m.njf.server.client.dto;

import com.jd.m.njf.server.client.dto.rpcstat.UDTNodeDto;
import com.jd.m.njf.server.client.util.IDUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The request context of the current thread, made from an NjfContextBuilder by init and carried
 * in the trace.
 */
public class NjfContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Bound per thread, so a reused thread keeps its context until clear is called; the tests
     * clear after each case.
     */
    private static final ThreadLocal<NjfContext> CONTEXT = new ThreadLocal<NjfContext>();

    private String id;

    private String functionId;

    private String pin;

    private String ip;

    private String client;

    private String clientVersion;

    private String osVersion;

    private String screen;

    private String networkType;

    private String area;

    private String uuid;

    private String openudid;

    private String requestIp;

    /**
     * init leaves this at 0; only setStart fills it.
     */
    private long start;

    /**
     * Stays 0 until setError; the tests expect 1 after RpcApi.error or after a failing monitored
     * call.
     */
    private int error;

    /**
     * ConcurrentHashMap takes no null key or value, so a null in the builder's map makes init
     * throw. The tests show RpcApi storing a null condition value as the text null.
     */
    private Map<String, String> udContext = new ConcurrentHashMap<String, String>();

    private Map<String, String> udCondition = new ConcurrentHashMap<String, String>();

    /**
     * Entries are tagged strings such as true:orderId:123, per the tests; copy-on-write lets a
     * reader iterate a snapshot while another thread adds.
     */
    private List<String> udtConditon = new CopyOnWriteArrayList<String>();

    private List<UDTNodeDto> udTrace = new CopyOnWriteArrayList<UDTNodeDto>();

    /**
     * Makes a new context with a fresh id from the builder's values and sets it as this thread's
     * context.
     */
    public static NjfContext init(NjfContextBuilder builder) {
        NjfContext context = new NjfContext();
        // Every init makes a new id, so two inits on one thread give two traces with different
        // ids.
        context.id = IDUtil.generateUUID();
        context.functionId = builder.getFunctionId();
        context.pin = builder.getPin();
        context.ip = builder.getIp();
        context.client = builder.getClient();
        context.clientVersion = builder.getClientVersion();
        context.osVersion = builder.getOsVersion();
        context.screen = builder.getScreen();
        context.networkType = builder.getNetworkType();
        context.area = builder.getArea();
        context.uuid = builder.getUuid();
        context.openudid = builder.getOpenudid();
        context.requestIp = builder.getRequestIp();
        context.udContext.putAll(builder.getUdContext());
        CONTEXT.set(context);
        return context;
    }

    /**
     * Null when this thread has no context.
     */
    public static NjfContext getContext() {
        return CONTEXT.get();
    }

    public static void clear() {
        CONTEXT.remove();
    }

    /**
     * A new map of the current context's values by name, with its udCondition entries, for the
     * degrade and limit conditions; empty without a context.
     */
    public static Map<String, Object> getContextValue() {
        // udCondition is added last, so a key such as pin there replaces the context's own field:
        // pin u1 with udCondition {pin=x} gives pin x. Fields the builder left null still appear
        // as keys with null values.
        Map<String, Object> value = new HashMap<String, Object>();
        NjfContext context = getContext();
        if (context == null) {
            return value;
        }
        value.put("id", context.id);
        value.put("functionId", context.functionId);
        value.put("pin", context.pin);
        value.put("ip", context.ip);
        value.put("client", context.client);
        value.put("clientVersion", context.clientVersion);
        value.put("osVersion", context.osVersion);
        value.put("screen", context.screen);
        value.put("networkType", context.networkType);
        value.put("area", context.area);
        value.put("uuid", context.uuid);
        value.put("openudid", context.openudid);
        value.put("requestIp", context.requestIp);
        value.putAll(context.udCondition);
        return value;
    }

    public String getId() {
        return id;
    }

    public String getFunctionId() {
        return functionId;
    }

    public String getPin() {
        return pin;
    }

    public String getIp() {
        return ip;
    }

    public String getClient() {
        return client;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getScreen() {
        return screen;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getArea() {
        return area;
    }

    public String getUuid() {
        return uuid;
    }

    public String getOpenudid() {
        return openudid;
    }

    public String getRequestIp() {
        return requestIp;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public Map<String, String> getUdContext() {
        return udContext;
    }

    public Map<String, String> getUdCondition() {
        return udCondition;
    }

    public List<String> getUdtConditon() {
        return udtConditon;
    }

    public List<UDTNodeDto> getUdTrace() {
        return udTrace;
    }
}
