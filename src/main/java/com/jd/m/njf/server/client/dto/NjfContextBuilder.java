/*
 * Collects request context values through chained methods and exposes them through plain getters.
 * Each with method stores its argument in a field and returns the same builder, so calls can be
 * chained in any order. The udContext entries are different: they accumulate in a concurrent map,
 * and only pairs whose key and value are both non-blank are kept. No separate object is built, so
 * callers read the values back from the builder itself.
 */
package com.jd.m.njf.server.client.dto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class NjfContextBuilder {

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
     * The map is created together with the builder. ConcurrentHashMap rejects null keys and
     * values, so the blank check in withUdContext also keeps nulls out.
     */
    private Map<String, String> udContext = new ConcurrentHashMap<String, String>();

    /**
     * Each with method overwrites its field, so calling one twice keeps the last value. Null is
     * accepted and stored as is.
     */
    public NjfContextBuilder withFunctionId(String functionId) {
        this.functionId = functionId;
        return this;
    }

    public NjfContextBuilder withPin(String pin) {
        this.pin = pin;
        return this;
    }

    public NjfContextBuilder withIp(String ip) {
        this.ip = ip;
        return this;
    }

    public NjfContextBuilder withArea(String area) {
        this.area = area;
        return this;
    }

    public NjfContextBuilder withNetworkType(String networkType) {
        this.networkType = networkType;
        return this;
    }

    public NjfContextBuilder withClient(String client) {
        this.client = client;
        return this;
    }

    public NjfContextBuilder withClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
        return this;
    }

    public NjfContextBuilder withOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public NjfContextBuilder withScreen(String screen) {
        this.screen = screen;
        return this;
    }

    public NjfContextBuilder withUuid(String uuid){
        this.uuid = uuid;
        return this;
    }

    public NjfContextBuilder withOpenUdid(String openudid){
        this.openudid = openudid;
        return this;
    }

    public NjfContextBuilder withRequestIp(String requestIp){
        this.requestIp = requestIp;
        return this;
    }

    /**
     * Adds the entry only when both key and value are non-blank. For example, ("a", " ") is
     * dropped without any error, and a repeated key replaces the earlier value.
     */
    public NjfContextBuilder withUdContext(String key, String value){

        if(StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)){
            this.udContext.put(key, value);
        }

        return this;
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

    /**
     * Returns the field itself rather than a copy, so callers can change the builder's entries
     * directly.
     */
    public Map<String, String> getUdContext() {
        return udContext;
    }
}
