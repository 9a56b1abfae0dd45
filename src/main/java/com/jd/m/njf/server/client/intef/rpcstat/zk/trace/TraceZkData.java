/*
 * Keeps an in-memory copy of trace limit settings read from ZooKeeper under the project's trace
 * path, organised as traceName to limitToken to TraceLimitInfo, and keeps it current through a
 * child path cache. initTrace walks the tree once (project, traces, limitTokens, then five
 * property nodes each). It registers TraceEventListener on the project, trace and limitToken
 * paths, and starts the cache only afterwards. Later events come back through traceAdd,
 * traceUpdate and traceDelete, which work out the changed node's level from its parent path and
 * edit the same map. Callers read through getTraceLimitInfo.
 */
package com.jd.m.njf.server.client.intef.rpcstat.zk.trace;

import com.jd.m.njf.server.client.dto.rpcstat.zk.TraceLimitInfo;
import com.jd.m.njf.server.client.intef.rpcstat.zk.ExpressionUtil;
import com.jd.m.njf.server.client.intef.rpcstat.zk.ZkUtil;
import com.jd.m.njf.server.client.intef.rpcstat.zk.project.ProjectConfigZkData;
import com.jd.m.njf.server.client.util.JsonUtil;
import com.jd.saf.zookeeper.cache.CacheEventListener;
import com.jd.saf.zookeeper.cache.ChildPathCache;
import com.jd.saf.zookeeper.cache.model.PathAndNode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.CollectionUtils;

/**
 * 监听zk trace目录的变化
 */
public class TraceZkData extends ProjectConfigZkData {

    private static final Log log = LogFactory.getLog(TraceZkData.class);


    /**
     * Created in initTrace, so the event handlers below expect initTrace to have run first.
     */
    private ChildPathCache tracePathCache;

    private CacheEventListener traceListener;

    /**
     * The outer key is the trace node name (e.g. aa) and the inner key the limitToken node name.
     * Inner maps are handed out live by getTraceLimitInfo and then changed in place by the event
     * handlers.
     */
    private ConcurrentMap<String, Map<String, TraceLimitInfo>> traceData = new ConcurrentHashMap<String, Map<String, TraceLimitInfo>>();


    /**
     * Watchers are added while the tree is read, and the cache is started only after that; any
     * exception from reading or parsing stops initialisation.
     */
    public void initTrace() throws Exception {
        tracePathCache = new ChildPathCache(zkClient);
        traceListener = new TraceEventListener(this);
        initTraceZkData();
        tracePathCache.start();
        log.info("traceData:" + JsonUtil.write2JsonStr(traceData));
    }


    //监听项目下面的trace结点的增加、删除，并对每个trace结点遍历初始化
    private void initTraceZkData() throws Exception {

        //:: /njf/trace/tokenxxx
        String traceProjectPath = ZkUtil.concatTraceProjectPath(rpcConfig.getToken());

        // A missing project path is fatal; InstantiationError is an Error, so callers that catch
        // Exception will not catch it.
        if (!zkClient.exists(traceProjectPath)) {
            throw new InstantiationError("project under trace not found, token: " + rpcConfig.getToken());
        }

        //监听项目结点下面的子结点的增加、删除
        tracePathCache.addWatchChildListener(traceProjectPath, traceListener);


        // With no traces the project watcher stays registered, so traces created later still
        // arrive through traceAdd.
        List<String> children = zkClient.getChildren(traceProjectPath);
        if (CollectionUtils.isEmpty(children)) {
            log.error("trace not found, token: " + rpcConfig.getToken());
            return;
        }

        //children的结构  /njf/trace/tokenxxx/a   /njf/trace/tokenxxx/b
        for (String traceName : children) {

            //:: /njf/trace/tokenxxx/traceName
            String tracePath = ZkUtil.concatTracePath(rpcConfig.getToken(), traceName);

            //填充该trace下每个limitToken的数据
            fillTraceData(traceName, tracePath);

            //监听trace结点下子结点的增加、删除
            tracePathCache.addWatchChildListener(tracePath, traceListener);
        }
    }

    //每个limitToken子结点下的属性结点:
    // isLimit
    // time
    // count
    // properties
    // condition

    //traceName --- 如 aa
    //tracePath --- /njf/trace/tokenxxx/aa
    private void fillTraceData(String traceName, String tracePath) throws Exception {

        List<String> children = zkClient.getChildren(tracePath);
        if (CollectionUtils.isEmpty(children)) {
            log.debug("trace limit is empty, traceName: " + traceName);
            //为后面该结点下增加子结点做初始化
            traceData.put(traceName, new ConcurrentHashMap<String, TraceLimitInfo>());
            return;
        }

        // Each child is taken as a limitToken and gets a fresh TraceLimitInfo filled from its
        // property nodes.
        for (String limitToken : children) {
            TraceLimitInfo limitInfo = new TraceLimitInfo();

            limitInfo.setTraceName(traceName);
            limitInfo.setLimitToken(limitToken);

            // /njf/trace/tokenxxx/aa/limitToken/isLimit
            String isLimitPath = tracePath + "/" + limitToken + "/isLimit";
            // A blank decoded value leaves the field at its default, while non-numeric text for
            // isLimit, time or count throws NumberFormatException and stops initTrace.
            String isLimit = decode(zkClient.readData(isLimitPath, false));
            if (StringUtils.isNotBlank(isLimit)) {
                limitInfo.setIsLimit(Integer.parseInt(isLimit));
            }

            // /njf/trace/tokenxxx/aa/limitToken/time
            String timePath = tracePath + "/" + limitToken + "/time";
            String time = decode(zkClient.readData(timePath, false));
            if (StringUtils.isNotBlank(time)) {
                limitInfo.setTime(Long.parseLong(time));
            }

            // /njf/trace/tokenxxx/aa/limitToken/count
            String countPath = tracePath + "/" + limitToken + "/count";
            String count = decode(zkClient.readData(countPath, false));
            if (StringUtils.isNotBlank(count)) {
                limitInfo.setCount(Long.parseLong(count));
            }

            // /njf/trace/tokenxxx/aa/limitToken/properties
            String propertiesPath = tracePath + "/" + limitToken + "/properties";
            String properties = decode(zkClient.readData(propertiesPath, false));
            if (StringUtils.isNotBlank(properties)) {
                limitInfo.setProperties(properties);
            }

            // /njf/trace/tokenxxx/aa/limitToken/condition
            String conditionPath = tracePath + "/" + limitToken + "/condition";
            String condition = decode(zkClient.readData(conditionPath, false));
            if (StringUtils.isNotBlank(condition)) {
                limitInfo.setConditionStr(condition);
                // Both the raw condition text and its parsed form are kept.
                limitInfo.setCondition(ExpressionUtil.parse(condition));
            }


            //traceData key ---traceName    value --- limitToken对应的limitInfo
            putTraceLimitInfo(traceName, limitInfo);


            //监听结点 aa/limitToken
            tracePathCache.addWatchChildListener(tracePath + "/" + limitToken, traceListener);
        }
    }

    /**
     * Creates the inner map the first time a trace is seen, then files limitInfo under its
     * limitToken, replacing any earlier entry with that token.
     */
    private void putTraceLimitInfo(String traceName, TraceLimitInfo limitInfo) {
        //traceData = {traceName={limitToken={limitInfo}}, traceName={limitToken={limitInfo}}}
        Map<String, TraceLimitInfo> map = traceData.get(traceName);
        if (map == null) {
            map = new ConcurrentHashMap<String, TraceLimitInfo>();
            traceData.put(traceName, map);
        }

        map.put(limitInfo.getLimitToken(), limitInfo);
    }

    /**
     * Returns the live inner map, so later events show through it; returns null when the trace
     * name is not a key, for example after the trace node was deleted.
     */
    public Map<String, TraceLimitInfo> getTraceLimitInfo(String traceName) {
        //:: traceName:{}
        return traceData.get(traceName);
    }

    /**
     * 监听到parentPath下面新增子结点时的操作，
     * pathAndNodes是个数组 因为可能会新增多个 ["aa"]
     * parentPath /njf/trace/tokenxxx
     */
    public void traceAdd(String parentPath, List<PathAndNode> pathAndNodes) {
        // Each node is handled on its own; a failure such as a bad number is logged and the rest
        // of the list still runs.
        if (pathAndNodes == null || pathAndNodes.isEmpty()) {
            return;
        }

        for (PathAndNode node : pathAndNodes) {
            try {
                //:: 这里可能是trace，或者trace下的limitToken、属性
                traceAdd(parentPath, node);
            } catch (Exception e) {
                log.error("traceAdd node add error Context:[" + node.getPath() + "] , node:[" + node.getNodeName()+"]");
            }
        }
    }

    /**
     * 监听新增子结点时的操作
     * parentPath  结点
     * node 子结点
     */
    private void traceAdd(String parentPath, PathAndNode node) throws Exception {
        // The new node's level is decided from parentPath in this order: equal to the project path
        // means a new trace; a last segment naming a known trace means a new limitToken; anything
        // else is a property node under a limitToken.
        if (StringUtils.isBlank(parentPath) || node == null) {
            return;
        }

        //:: /njf/trace/tokenxxx  项目路径
        String projectPath = ZkUtil.concatTraceProjectPath(rpcConfig.getToken());

        //:: 新增的是trace结点
        if (projectPath.equals(parentPath)) {//没有考虑并发问题
            String tracePath = node.getPath();//:: trace具体路径,如:/njf/trace/xxx/aa
            // Watching the trace node makes limitTokens created under it raise events with this
            // trace as their parent.
            tracePathCache.addWatchChildListener(tracePath, traceListener);
            String traceName = node.getNodeName();//:: trace级别下的子路径,如: aa
            // A new trace starts with an empty map, replacing any map already held under that
            // name; its limitTokens are added only by later calls whose parentPath is this trace.
            traceData.put(traceName, new ConcurrentHashMap<String, TraceLimitInfo>());
            return;
        }

        //:: 新增的是trace下的limitToken, 如: /njf/trace/tokenxxx/beta/limit1

        String parentNodeName = parentPath.substring(parentPath.lastIndexOf("/") + 1);
        Map<String, TraceLimitInfo> limitInfos = traceData.get(parentNodeName);
        if (limitInfos != null) {
            String limitTokenPath = node.getPath();
            tracePathCache.addWatchChildListener(limitTokenPath, traceListener);

            fillProperty(parentNodeName, limitInfos, limitTokenPath);

            return;
        }

        //:: 新增的是limitToken下的属性结点, 如: /njf/trace/tokenxxx/beta/limit1/properties
        String limitToken = parentPath.substring(parentPath.lastIndexOf("/")+1);
        String tracePath = parentPath.substring(0,parentPath.lastIndexOf("/"));
        // A parentPath with a single segment such as /x leaves an empty tracePath, and the node is
        // dropped.
        if(StringUtils.isBlank(tracePath)){
            return;
        }
        String traceName = tracePath.substring(tracePath.lastIndexOf("/")+1);
        limitInfos = traceData.get(traceName);
        if (limitInfos == null) {
            return;
        }

        //属性名
        String property = node.getNodeName();
        //属性值
        String value = decode(tracePathCache.readData(node.getPath()));
        // This also creates the limitInfo if it is not there yet, so a limitToken that had no
        // properties when it was added gets its entry from its first property.
        addOrUpdateLimitInfo(traceName, limitToken, limitInfos, property, value);
    }

    //对新增加的limitToken结点读取其下所有属性
    private void fillProperty(String traceName, Map<String, TraceLimitInfo> limitInfos, String limitTokenPath) throws Exception {
        //:: 获取该路径下的所有子结点
        List<String> children = zkClient.getChildren(limitTokenPath);
        // A limitToken with no property nodes gets no entry here; addOrUpdateLimitInfo creates it
        // when its first property arrives.
        if (CollectionUtils.isEmpty(children)) {
            return;
        }

        //limitToken trace目录下的二级路径名称，如: limit1
        String limitToken = limitTokenPath.substring(limitTokenPath.lastIndexOf("/") + 1);
        for (String property : children) {
            //获取属性值
            String value = decode(tracePathCache.readData(limitTokenPath + "/" + property));
            addOrUpdateLimitInfo(traceName, limitToken, limitInfos, property, value);
        }
    }

    /**
     * 监听到节点的变化
     * parentPath 结点
     * pathAndNodes  数组可以一次变化多个
     */
    public void traceUpdate(String parentPath, List<PathAndNode> pathAndNodes) {
        // Unlike traceAdd there is no per-node catch: a bad number in one property throws out of
        // the loop, and the remaining nodes are not handled.
        if (StringUtils.isBlank(parentPath) || pathAndNodes == null) {
            return;
        }
        for (PathAndNode node : pathAndNodes) {
            //更新属性时
            traceUpdate(parentPath, node);
        }
    }

    //parentPath 发生变化的结点的父结点, node 本次变化的结点
    private void traceUpdate(String parentPath, PathAndNode node) {
        if (StringUtils.isBlank(parentPath) || node == null) {
            return;
        }

        //trace二级路径的名称 如 limit1
        String limitTokenPath = parentPath;
        // parentPath is taken to be a limitToken path; for example /njf/trace/tokenxxx/beta/limit1
        // gives limitToken limit1 and traceName beta.
        String limitToken = limitTokenPath.substring(limitTokenPath.lastIndexOf("/") + 1);

        //trace路径的名称
        String tracePath = limitTokenPath.substring(0, limitTokenPath.lastIndexOf("/"));
        String traceName = tracePath.substring(tracePath.lastIndexOf("/")+1);
        Map<String, TraceLimitInfo> limitInfos = traceData.get(traceName);
        // Data changes only touch an existing limitInfo; unlike traceAdd, this path never creates
        // one.
        if (limitInfos == null || limitInfos.get(limitToken) == null) {
            return;
        }

        //属性名
        String property = node.getNodeName();
        //属性值
        String value = decode(tracePathCache.readData(node.getPath()));

        addOrUpdateLimitInfo(traceName, limitToken,limitInfos, property, value);
    }

    //limitInfo不存在时先创建, 再按属性名设置对应字段
    private void  addOrUpdateLimitInfo(String traceName,String limitToken,Map<String, TraceLimitInfo> limitInfos, String property, String value) {
        // Each of the five property names sets its own field. Any other name, or a blank value,
        // changes nothing beyond creating the entry. isLimit is parsed as int and time and count
        // as long, so non-numeric text throws NumberFormatException to the caller.
        TraceLimitInfo limitInfo = limitInfos.get(limitToken);
        if (limitInfo == null) {
            limitInfo = new TraceLimitInfo();
            limitInfo.setLimitToken(limitToken);
            limitInfo.setTraceName(traceName);
            limitInfos.put(limitToken, limitInfo);
        }

        if ("isLimit".equals(property) && StringUtils.isNotBlank(value)) {
            limitInfo.setIsLimit(Integer.parseInt(value));
        }

        if ("time".equals(property) && StringUtils.isNotBlank(value)) {
            limitInfo.setTime(Long.parseLong(value));
        }

        if ("count".equals(property) && StringUtils.isNotBlank(value)) {
            limitInfo.setCount(Long.parseLong(value));
        }

        if ("properties".equals(property) && StringUtils.isNotBlank(value)) {
            limitInfo.setProperties(value);
        }

        if ("condition".equals(property) && StringUtils.isNotBlank(value)) {
            limitInfo.setConditionStr(value);
            limitInfo.setCondition(ExpressionUtil.parse(value));
        }
    }

    /**
     * 监听到结点删除时
     * parentPath  结点
     * pathAndNodes  数组可以一次变化的多个
     */
    public void traceDelete(String parentPath, List<PathAndNode> pathAndNodes) {
        // Levels are checked in a different order from traceAdd: first a parent whose last segment
        // names a known trace (a limitToken removed), then the project path (a trace removed),
        // then a property under a limitToken.
        if (StringUtils.isBlank(parentPath) || pathAndNodes == null) {
            return;
        }

        for (PathAndNode node : pathAndNodes) {
            if (StringUtils.isBlank(parentPath) || node == null) {
                continue;
            }

            String parentNodeName = parentPath.substring(parentPath.lastIndexOf("/")+1);
            //:: 删除的是trace下的limitToken
            if (traceData.get(parentNodeName) != null) {
                // Example: parentPath /njf/trace/tokenxxx/beta with a node path ending in
                // /beta/limit1 removes limitToken limit1 from trace beta.
                String limitTokenPath = node.getPath();//:: /njf/trace/token/xxx/projectXXX/limit1

                String limitToken = limitTokenPath.substring(limitTokenPath.lastIndexOf("/")+1);

                // Only this limitToken's entry goes; the trace's map stays, even if it is now
                // empty.
                traceData.get(parentNodeName).remove(limitToken);

                //把相应结点上面的watch移走
                tracePathCache.removeDataChangeWatchers(limitTokenPath);

                continue;
            }

            //:: 删除的是项目下的trace, 移除该trace的限流数据及其下的watch
            if (ZkUtil.concatTraceProjectPath(rpcConfig.getToken()).equals(parentPath)) {
                // The whole inner map is dropped, so getTraceLimitInfo returns null for this trace
                // afterwards.
                traceData.remove(node.getNodeName());
                tracePathCache.removeDataChangeWatchers(node.getPath());
                continue;
            }

            //:: 删除的是limitToken下的属性结点, 找到对应的LimitInfo并清除该属性
            String limitTokenPath = parentPath;
            String limitToken = limitTokenPath.substring(limitTokenPath.lastIndexOf("/")+1);
            String tracePath = limitTokenPath.substring(0, limitTokenPath.lastIndexOf("/"));
            String traceName = tracePath.substring(tracePath.lastIndexOf("/")+1);
            Map<String, TraceLimitInfo> limitInfos = traceData.get(traceName);

            if (limitInfos == null || limitInfos.get(limitToken) == null) {
                continue;
            }

            String propertyPath = node.getPath();

            // The deleted property node's watchers are removed before its field is cleared.
            tracePathCache.removeDataChangeWatchers(propertyPath);

            String property = node.getNodeName();
            TraceLimitInfo limitInfo = limitInfos.get(limitToken);
            if ("isLimit".equals(property)
                    || "time".equals(property)
                    || "count".equals(property)) {
                // Deleting any of isLimit, time or count sets isLimit to 0, while time and count
                // keep their last values.
                limitInfo.setIsLimit(0);
            }

            if ("properties".equals(property)) {
                limitInfo.setProperties(null);
            }

            if ("condition".equals(property)) {
                limitInfo.setConditionStr(null);
                limitInfo.setCondition(null);
            }
        }
    }
}
