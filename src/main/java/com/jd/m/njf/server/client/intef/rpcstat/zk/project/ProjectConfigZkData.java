/*
 * Keeps an in-memory map of this project's config keys to their decoded values, read from the
 * children of the project's config node in ZooKeeper. initConfig builds the child-path cache and a
 * ProjectConfigEventListener bound to this object, loads every existing child, then starts the
 * cache. From then on the listener calls configAddOrUpdate and configDelete to keep the map and
 * its per-key data watchers in step, and getConfig reads from the map. zkClient, rpcConfig and
 * decode come from BaseZkData.
 */
package com.jd.m.njf.server.client.intef.rpcstat.zk.project;

import com.jd.m.njf.server.client.intef.rpcstat.zk.BaseZkData;
import com.jd.m.njf.server.client.intef.rpcstat.zk.ZkUtil;
import com.jd.m.njf.server.client.util.JsonUtil;
import com.jd.saf.zookeeper.cache.CacheEventListener;
import com.jd.saf.zookeeper.cache.ChildPathCache;
import com.jd.saf.zookeeper.cache.model.PathAndNode;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.CollectionUtils;

/**
 * 业务工程的配置节点数据
 */
public class ProjectConfigZkData extends BaseZkData {

    private static final Log log = LogFactory.getLog(ProjectConfigZkData.class);
    private ChildPathCache configPathCache;
    private CacheEventListener projectConfigListener;
    /**
     * ConcurrentHashMap does not accept null values, which is why a null decoded value leads to a
     * remove rather than a put everywhere below.
     */
    private ConcurrentMap<String, String> configData = new ConcurrentHashMap<>();

    /**
     * The cache and listener must exist before initConfigZkData, which registers the listener on
     * the cache; the cache is started only after all watchers are added.
     */
    public void initConfig() throws Exception {
        configPathCache = new ChildPathCache(zkClient);
        projectConfigListener = new ProjectConfigEventListener(this);
        initConfigZkData();
        configPathCache.start();
        log.info("configData:" + JsonUtil.write2JsonStr(configData));
    }

    private void initConfigZkData() throws Exception {
        // The config node is created if absent so the child watch below has a node to attach to.
        String configPath = ZkUtil.concatProjectConfigPath(rpcConfig.getToken());
        if(!zkClient.exists(configPath)) {
            zkClient.createPersistent(configPath);
        }
        // 将项目config节点加入监听
        configPathCache.addWatchChildListener(configPath, projectConfigListener);
        // 读取项目config节点下每一个子节点的信息
        List<String> children = zkClient.getChildren(configPath);
        // With no children the map stays empty, but the child watch is already registered, so keys
        // created later still arrive through configAddOrUpdate.
        if(CollectionUtils.isEmpty(children)) {
            log.debug("config is empty, token: " + rpcConfig.getToken());
            return;
        }
        for(String configKey : children) {
            // Blank child names are skipped; each other key gets a data watcher and, when its
            // value decodes to non-null, a map entry.
            if(StringUtils.isNotBlank(configKey)) {
                String configKeyPath = configPath + "/" + configKey;
                configPathCache.addDataChangeWatchers(configKeyPath, projectConfigListener);
                String configKeyValue = decode(zkClient.readData(configKeyPath, false));
                // A key that holds no value reads as missing.
                if(configKeyValue != null) {
                    configData.put(configKey, configKeyValue);
                }
            }
        }
    }

    /**
     * For each node, the key is the node name and the value is read through the cache at the
     * node's path, e.g. node "timeout" under the config path is stored as configData["timeout"] =
     * decoded data.
     */
    public void configAddOrUpdate(List<PathAndNode> pathAndNodes) {
        if(pathAndNodes == null || pathAndNodes.isEmpty()) {
            return;
        }
        for(PathAndNode node : pathAndNodes) {
            String configKey = node.getNodeName();
            String value = decode(configPathCache.readData(node.getPath()));
            // Only a key not yet in the map gets a data watcher, so repeated updates do not add
            // duplicate watchers.
            if(configData.get(configKey) == null) {
                // The watcher path is rebuilt from the token and key rather than taken from the
                // node.
                String configPath = ZkUtil.concatConfigPath(rpcConfig.getToken(), configKey);
                configPathCache.addDataChangeWatchers(configPath, projectConfigListener);
            }
            // A key that holds no value reads as missing.
            if(value == null) {
                configData.remove(configKey);
            } else {
                configData.put(configKey, value);
            }
        }
    }

    /**
     * Removes both the map entry and the key's data watcher, so a later re-creation of the same
     * key is treated as new by configAddOrUpdate and gets a fresh watcher.
     */
    public void configDelete(List<PathAndNode> pathAndNodes) {
        if(pathAndNodes == null || pathAndNodes.isEmpty()) {
            return;
        }
        for(PathAndNode node : pathAndNodes) {
            String configKey = node.getNodeName();
            configData.remove(configKey);
            String configPath = ZkUtil.concatConfigPath(rpcConfig.getToken(), configKey);
            configPathCache.removeDataChangeWatchers(configPath);
        }
    }

    /**
     * StringUtils.isBlank is true for null, so this check also keeps a null key away from
     * ConcurrentHashMap.get, which would throw on it.
     */
    public String getConfig(String configKey) {
        if(StringUtils.isBlank(configKey)) {
            return null;
        }
        return configData.get(configKey);
    }

}
