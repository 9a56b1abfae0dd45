/*
 * Mutable settings bean holding identifying strings, ZooKeeper connection parameters and a trace
 * switch, with defaults applied when the object is created. Setters overwrite values without range
 * checks, so nothing stops zero or negative times.
 */
package com.jd.m.njf.server.client.dto.rpcstat;

public class RpcConfig {


    private String token;

    private String projectName;

    private String environment;

    // 更新模板时间(s)
    private int initTime = 60;

    // zookeeper地址
    private String zkServer;

    // zookeeper连接超时(ms)
    private long connectionTimeout = 1000;

    // zookeeper会话超时(ms)
    private int sessionTimeout = 3000;

    // 开启或关闭trace埋点;true:开启,false:关闭
    private boolean on = false;

    /**
     * Starts at zero. The other numeric fields default to 60 seconds, 1000 ms and 3000 ms.
     */
    private int year = 0;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getEnvironment() {
        return environment;
    }

    public int getInitTime() {
        return initTime;
    }

    public String getZkServer() {
        return zkServer;
    }

    /**
     * The connection timeout is a long in milliseconds (default 1000), while the session timeout
     * is an int (default 3000).
     */
    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public void setInitTime(int initTime) {
        this.initTime = initTime;
    }

    public void setZkServer(String zkServer) {
        this.zkServer = zkServer;
    }

    public void setConnectionTimeout(long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    /**
     * The trace switch defaults to false, so tracing stays off until setOn(true) is called.
     */
    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
