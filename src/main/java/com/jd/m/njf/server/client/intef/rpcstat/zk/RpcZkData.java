/*
 * Spring-initialised entry point for ZooKeeper-held RPC data. After properties are set, it builds
 * the client and then runs the parent's initConfig, initTrace and initService in that order. It
 * then starts CacheModelVersionCHecker on the same client. Lookups by service, trace and config
 * key go to the parent, and typed config readers fall back to a default value.
 */
package com.jd.m.njf.server.client.intef.rpcstat.zk;

import com.jd.m.njf.server.client.dto.rpcstat.zk.ServiceInfo;
import com.jd.m.njf.server.client.dto.rpcstat.zk.TraceLimitInfo;
import com.jd.m.njf.server.client.intef.rpcstat.zk.service.ServiceZkData;
import com.jd.saf.zookeeper.cache.CacheModelVersionCHecker;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class RpcZkData extends ServiceZkData implements InitializingBean {

    private static final Log log = LogFactory.getLog(RpcZkData.class);

    @Override
    public void afterPropertiesSet() throws Exception {
        // If baseInit fails, initialisation stops after its logged error with nothing loaded. No
        // exception is thrown, so the bean still starts.
        if (!super.baseInit())
            return;

        super.initConfig();
        super.initTrace();
        super.initService();

        // 增加模型变更检测器
        CacheModelVersionCHecker.start(zkClient);
    }

    /**
     * These overrides pass straight through to the parent implementation.
     */
    @Override
    public ServiceInfo getServiceInfo(String serviceName) {
        return super.getServiceInfo(serviceName);
    }

    @Override
    public Map<String, TraceLimitInfo> getTraceLimitInfo(String traceName) {
        return super.getTraceLimitInfo(traceName);
    }

    @Override
    public String getConfig(String configKey) {
        return super.getConfig(configKey);
    }

    /**
     * Blank values return the default, and unparseable ones are logged and return it too. parseInt
     * does not trim, so " 5" gives defaultValue.
     */
    public int getConfigInt(String configKey, int defaultValue) {
        String configValue = getConfig(configKey);
        if (StringUtils.isBlank(configValue))
            return defaultValue;

        try {
            return Integer.parseInt(configValue);
        } catch (Exception e) {
            log.error(configKey + " value error", e);
            return defaultValue;
        }
    }

    /**
     * Unlike the int and long readers, parseDouble accepts surrounding whitespace, so " 5" gives
     * 5.0.
     */
    public double getConfigDouble(String configKey, double defaultValue) {
        String configValue = getConfig(configKey);
        if (StringUtils.isBlank(configValue))
            return defaultValue;

        try {
            return Double.parseDouble(configValue);
        } catch (Exception e) {
            log.error(configKey + " value error", e);
            return defaultValue;
        }
    }

    public float getConfigFloat(String configKey, float defaultValue) {
        String configValue = getConfig(configKey);
        if (StringUtils.isBlank(configValue))
            return defaultValue;

        try {
            return Float.parseFloat(configValue);
        } catch (Exception e) {
            log.error(configKey + " value error", e);
            return defaultValue;
        }
    }

    public long getConfigLong(String configKey, long defaultValue) {
        String configValue = getConfig(configKey);
        if (StringUtils.isBlank(configValue))
            return defaultValue;

        try {
            return Long.parseLong(configValue);
        } catch (Exception e) {
            log.error(configKey + " value error", e);
            return defaultValue;
        }
    }

    /**
     * parseBoolean never throws: any value other than "true" (ignoring case) gives false, so "yes"
     * is false. The default applies only to blank values.
     */
    public boolean getConfigBoolean(String configKey, boolean defaultValue) {
        String configValue = getConfig(configKey);
        if (StringUtils.isBlank(configValue))
            return defaultValue;

        try {
            return Boolean.parseBoolean(configValue);
        } catch (Exception e) {
            log.error(configKey + " value error", e);
            return defaultValue;
        }
    }
}
