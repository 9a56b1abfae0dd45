/*
 * Adds the call details of a saf-type service to the common ServiceInfo fields, as plain strings
 * with getters and setters.
 */
package com.jd.m.njf.server.client.dto.rpcstat.zk;

/**
 * Service entry of a saf service: the interface, alias, version, timeout, method and arguments to
 * call it with. Any of them may be null.
 */
public class SafInfo extends ServiceInfo {

    private static final long serialVersionUID = 1L;

    /**
     * All six fields keep the text as read, with no check or conversion here, so timeout is a
     * string that a caller must parse.
     */
    private String clazz;
    private String alias;
    private String version;
    private String timeout;
    private String method;
    /**
     * The call's arguments as one string, in whatever form the rule's author wrote them.
     */
    private String arguments;

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

}
