/*
 * Client-side API for tracing, degrading and limiting, built around the current NjfContext. A
 * request calls traceBegin to stamp the context's start time. Intercepted methods call spanBegin
 * and then spanEnd or spanError, each of which sends a SpanDto through CollectJsfService, and
 * traceEnd sends a TraceDto and clears the context. Tracing is gated by isOn, where an isTrace
 * value read from RpcZkData overrides the local RpcConfig. isDegree and isLimit check per-service
 * and per-trace settings from RpcZkData with the project token, and the static put/add methods let
 * application code attach conditions and nodes to the context.
 */
package com.jd.m.njf.server.client.intef.rpcstat.api;

import com.jd.jim.cli.Cluster;
import com.jd.m.njf.server.client.constant.RpcConstant;
import com.jd.m.njf.server.client.dto.NjfContext;
import com.jd.m.njf.server.client.dto.rpcstat.RpcConfig;
import com.jd.m.njf.server.client.dto.rpcstat.SpanDto;
import com.jd.m.njf.server.client.dto.rpcstat.TraceDto;
import com.jd.m.njf.server.client.dto.rpcstat.UDTNodeDto;
import com.jd.m.njf.server.client.dto.rpcstat.zk.ServiceInfo;
import com.jd.m.njf.server.client.dto.rpcstat.zk.TraceLimitInfo;
import com.jd.m.njf.server.client.intef.rpcstat.CollectJsfService;
import com.jd.m.njf.server.client.intef.rpcstat.zk.DegreeHelper;
import com.jd.m.njf.server.client.intef.rpcstat.zk.LimitHelper;
import com.jd.m.njf.server.client.intef.rpcstat.zk.RpcZkData;
import com.jd.m.njf.server.client.util.IDUtil;
import com.jd.m.njf.server.client.util.JsonUtil;

import java.net.InetAddress;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RPC API
 * 
 */
public class RpcApi{
    private static final Log log = LogFactory.getLog(RpcApi.class);

    /**
     * Key looked up in RpcZkData; a non-blank value there overrides RpcConfig.isOn.
     */
    private static final String TRACE_SWITCH_CONFIG = "isTrace";

    private RpcZkData rpcZkData;

    private RpcConfig rpcConfig;

    private CollectJsfService collectJsfService;

    private Cluster redisClient;

    public void setRpcZkData(RpcZkData rpcZkData){
        this.rpcZkData = rpcZkData;
    }

    public void setRpcConfig(RpcConfig rpcConfig){
        this.rpcConfig = rpcConfig;
    }

    public void setCollectJsfService(CollectJsfService collectJsfService){
        this.collectJsfService = collectJsfService;
    }

    public void setRedisClient(Cluster redisClient){
        this.redisClient = redisClient;
    }

    /**
     * 是否开启全链路跟踪
     *
     * @return
     */
    public boolean isOn(){
        if(rpcConfig == null){
            log.debug("is trace on(0): false");
            return false;
        }

        // The local setting is the fallback when the remote value is blank; a non-blank value goes
        // through parseBoolean, so anything other than "true" in any case turns tracing off.
        boolean result = rpcConfig.isOn();
        if(StringUtils.isBlank(rpcZkData.getConfig(TRACE_SWITCH_CONFIG))){
            log.debug("is trace on(1): " + result);
            return result;
        }
        try{
            result = Boolean.parseBoolean(rpcZkData.getConfig(TRACE_SWITCH_CONFIG));
        }catch(Exception e){
            log.error("project isTrace config error", e);
        }
        log.debug("is trace on(2): " + result);
        log.debug("isOn rpcConfig year: " + rpcConfig.getYear());
        return result;
    }

    /**
     * 获取跟踪ID,在一次完整的链路中，ID是一样的
     *
     * @return
     */
    public static String getTraceId(){
        NjfContext context = NjfContext.getContext();
        // A context is usable only when it exists and both its id and functionId are non-blank;
        // each context-based method here applies this test and otherwise does nothing.
        if(context == null || StringUtils.isBlank(context.getId()) || StringUtils.isBlank(context.getFunctionId())){
            log.debug("getTraceId context error, context: " + JsonUtil.write2JsonStr(context));
            return null;
        }
        return context.getId();
    }

    /**
     * 上报自定义条件
     *
     * @param key
     * @param value
     **/
    public static void putUDCondition(String key, String value){
        NjfContext context = NjfContext.getContext();
        if(context == null || StringUtils.isBlank(context.getId()) || StringUtils.isBlank(context.getFunctionId())){
            log.debug("putUDCondition context error, context: " + JsonUtil.write2JsonStr(context));
            return;
        }
        // A null value is stored as the text "null".
        if(value == null){
            value = "null";
        }
        context.getUdCondition().put(key, value);
    }

    /**
     * 上报RPC上下文内容
     *
     * @param key
     * @param value
     */
    public static void putUDContext(String key, String value){
        NjfContext context = NjfContext.getContext();
        if(context == null || StringUtils.isBlank(context.getId()) || StringUtils.isBlank(context.getFunctionId())){
            log.debug("putUDContext context error, context: " + JsonUtil.write2JsonStr(context));
            return;
        }
        context.getUdContext().put(key, value);
    }
    
    /**
     * 添加自定义轨迹条件
     *
     * @param key
     * @param value
     */
    public static void addUDTCondition(String key, String value){
    	addUDTCondition(key, value, false);
    }
    
    /**
     * 添加自定义轨迹条件
     *
     * @param key
     * @param value
     */
    public static void addUDTCondition(String key, String value, boolean isIndex){
    	if(StringUtils.isBlank(key) || StringUtils.isBlank(value)){
    		return;
    	}
    	
    	NjfContext context = NjfContext.getContext();
        if(context == null || StringUtils.isBlank(context.getId()) || StringUtils.isBlank(context.getFunctionId())){
            log.debug("addUDTrace context error, context: " + JsonUtil.write2JsonStr(context));
            return;
        }
        // Entries are flattened to "isIndex:key:value", e.g. key orderId, value 123 and isIndex
        // true give "true:orderId:123"; blank keys or values were already dropped above.
        context.getUdtConditon().add(isIndex + ":" + key + ":" + value);
    }

    /**
     * 添加用户自定义节点信息
     *
     * @param info
     */
    public static void addUDTNode(String info){
        // Recorded without a span id.
        addUDTrace(null, info);
    }

    /**
     * 添加用户自定义链路信息，如果当前没有正在执行到的spanId，则为null
     *
     * @param spanId 执行到的spanId
     * @param info   要上报的节点信息
     */
    @Deprecated
    public static void addUDTrace(String spanId, String info){
        NjfContext context = NjfContext.getContext();
        if(context == null || StringUtils.isBlank(context.getId()) || StringUtils.isBlank(context.getFunctionId())){
            log.debug("addUDTrace context error, context: " + JsonUtil.write2JsonStr(context));
            return;
        }

        UDTNodeDto dto = new UDTNodeDto();
        dto.setSpanId(spanId);
        dto.setNodeInfo(info);
        context.getUdTrace().add(dto);
    }

    /**
     * 链路过程开始
     */
    public void traceBegin(){
        // traceBegin must run before traceEnd on the same context, since traceEnd computes the
        // duration from the start time stored here.
        if(!isOn()){
            return;
        }

        begin();
    }

    /**
     * 链路过程结束
     *
     * @param traceReqJson trace请求内容
     * @param traceResJson trace返回内容
     */
    public void traceEnd(String traceReqJson, String traceResJson){
        if(!isOn()){
            return;
        }

        end(traceReqJson, traceResJson);
    }

    /**
     * 方法过程开始
     *
     * @param serviceName 方法名称
     * @return
     */
    public SpanInfo spanBegin(String serviceName, String jsonRequest){
        // The SpanInfo is never null: when tracing is off or the name is blank it comes back with
        // start time 0 and no name, which spanEnd and spanError treat as nothing to record.
        SpanInfo beginInfo = new SpanInfo();
        if(!isOn()){
            return beginInfo;
        }

        if(StringUtils.isBlank(serviceName)){
            return beginInfo;
        }

        beginInfo.setStartTime(System.currentTimeMillis());
        beginInfo.setServiceName(serviceName);
        beginInfo.setJsonRequest(jsonRequest);

        return beginInfo;
    }

    /**
     * 方法结束
     *
     * @param spanInfo     方法开始是返回的spanInfo
     * @param jsonResponse 方法结束JSON模式的返回结果
     */
    public void spanEnd(SpanInfo spanInfo, String jsonResponse){
        if(!isOn()){
            return;
        }
        // Skips spans that spanBegin left unstarted.
        if(spanInfo == null || spanInfo.getStartTime() == 0L || StringUtils.isBlank(spanInfo.getServiceName())){
            return;
        }
        long endTime = System.currentTimeMillis();
        // The span's own error field is reported, so a span marked by isDegree(SpanInfo) is
        // recorded with the degree error type instead of 0.
        record(spanInfo, endTime, jsonResponse, spanInfo.getError());
    }

    /**
     * 方法异常
     *
     * @param spanInfo 方法开始是返回的spanInfo
     * @param errorMsg 错误内容
     */
    public void spanError(SpanInfo spanInfo, String errorMsg){
        if(!isOn()){
            return;
        }
        if(spanInfo == null || spanInfo.getStartTime() == 0L || StringUtils.isBlank(spanInfo.getServiceName())){
            return;
        }
        long endTime = System.currentTimeMillis();
        // Marks the whole trace context as failed, then records this span with the error type and
        // the message as its result.
        error();
        record(spanInfo, endTime, errorMsg, RpcConstant.RPC_ERROR_TYPE_ERROR);
    }

    /**
     * Inner non-static class, so each instance belongs to an RpcApi; the id is generated at
     * construction, before any start time is set.
     */
    public class SpanInfo{
        private String spanId;
        private long startTime;
        private String serviceName;
        private String jsonRequest;
        /**
         * 0 means no error; isDegree(SpanInfo) sets the degree type.
         */
        private int error = 0;
        private int isLeaf = 1;   //该节点是否是叶子节点，默认是
        
        public SpanInfo(){
            spanId = IDUtil.generateUUID();
        }

        public String getSpanId(){
            return spanId;
        }

        public void setSpanId(String spanId){
            this.spanId = spanId;
        }

        public long getStartTime(){
            return startTime;
        }

        public void setStartTime(long startTime){
            this.startTime = startTime;
        }

        public String getServiceName(){
            return serviceName;
        }

        public void setServiceName(String serviceName){
            this.serviceName = serviceName;
        }

        public String getJsonRequest(){
            return jsonRequest;
        }

        public void setJsonRequest(String jsonRequest){
            this.jsonRequest = jsonRequest;
        }

        public int getError(){
            return error;
        }

        public void setError(int error){
            this.error = error;
        }

        public int getIsLeaf(){
            return isLeaf;
        }

        public void setIsLeaf(int isLeaf){
            this.isLeaf = isLeaf;
        }
    }

    /**
     * functionId进入方法开始执行，给 start 赋值
     */
    private void begin(){
        NjfContext context = NjfContext.getContext();
        if(context == null || StringUtils.isBlank(context.getId()) || StringUtils.isBlank(context.getFunctionId())){
            log.debug("trace begin context error, context: " + JsonUtil.write2JsonStr(context));
            return;
        }

        // Stored on the context so end can compute the trace duration.
        long startTime = System.currentTimeMillis();
        context.setStart(startTime);
    }

    /**
     * 收集每个functionId的执行结果，包括入参、返回的JSON结果、执行时间等。
     *
     * @param traceReqJson trace请求参数
     * @param traceResJson trace返回结果
     */
    private void end(String traceReqJson, String traceResJson){
        if(collectJsfService == null){
            log.error("rpc record error, collectJsfService is null");
            return;
        }
        try{
            NjfContext context = NjfContext.getContext();
            if(context == null || StringUtils.isBlank(context.getId()) || StringUtils.isBlank(context.getFunctionId())){
                log.debug("trace end context error, context: " + JsonUtil.write2JsonStr(context));
                return;
            }

            String id = context.getId();

            TraceDto trace = new TraceDto();
            trace.setId(id);
            trace.setContext(context);
            trace.setServiceName(context.getFunctionId());
            trace.setTraceReqJson(traceReqJson);
            trace.setTraceResJson(traceResJson);
            trace.setYear(rpcConfig.getYear());
            log.debug("trace rpcConfig year: " + rpcConfig.getYear());

            long endTime = System.currentTimeMillis();
            trace.setEndTime(endTime);

            // The duration is end minus start in milliseconds, e.g. start 1000 and end 1250 give
            // 250; a start of 0 means begin stored nothing, so only the end time is sent.
            long startTime = context.getStart();
            if(startTime > 0){
                trace.setStartTime(startTime);
                trace.setDuration(endTime - startTime);
            }else{
                log.error("startTime is null, traceId: " + id);
            }

            trace.setProjectName(rpcConfig.getProjectName());
            // If the local host cannot be resolved, this is logged and the trace is still sent
            // without a host.
            try{
                String localAddress = InetAddress.getLocalHost().getHostAddress();
                trace.setHost(localAddress);
            }catch(Exception e){
                log.error("InetAddress.getLocalHost exception", e);
            }
            collectJsfService.trace(trace);
        }catch(Exception e){
            log.error("trace end exception", e);
        }finally{
            // Cleared in finally whether sending succeeded or failed, so traceEnd belongs at the
            // end of the request, after every span has ended.
            NjfContext.clear();
        }

    }

    /**
     * 记录每一步执行后的情况,包括入参，出参等
     *
     * @param spanInfo
     * @param endTime
     * @param result
     * @param error
     */
    private void record(SpanInfo spanInfo, long endTime, String result, int error){
        if(collectJsfService == null){
            log.error("rpc record error, collectJsfService is null");
            return;
        }
        try{
            // The span is tied to its trace by the context id and functionId; an unusable context
            // drops the span without logging.
            NjfContext context = NjfContext.getContext();
            if(context == null || StringUtils.isBlank(context.getId()) || StringUtils.isBlank(context.getFunctionId())){
                return;
            }

            SpanDto span = new SpanDto();
            span.setTraceId(context.getId());
            span.setProjectName(rpcConfig.getProjectName());
            span.setTraceName(context.getFunctionId());
            // Falls back to a new UUID if the span id was set blank.
            if(StringUtils.isBlank(spanInfo.getSpanId())){
                span.setId(IDUtil.generateUUID());
            }else{
                span.setId(spanInfo.getSpanId());
            }
            span.setName(spanInfo.getServiceName());
            span.setStartTime(spanInfo.getStartTime());
            span.setParams(spanInfo.getJsonRequest());
            span.setResult(result);
            span.setEndTime(endTime);
            span.setError(error);
            span.setYear(rpcConfig.getYear());
            // 1 for leaf spans, 0 when the interceptor marked the method as non-leaf.
            span.setIsLeaf(spanInfo.getIsLeaf());
            log.debug("record rpcConfig year: " + rpcConfig.getYear());
            collectJsfService.record(span);
        }catch(Exception e){
            log.error("rpc record error", e);
        }
    }

    /**
     * 增加异常记录，将当前上下文标记为出错
     */
    public static void error(){
        // Static so application code can flag the current trace as failed; spanError calls it as
        // well.
        NjfContext context = NjfContext.getContext();
        if(context == null || StringUtils.isBlank(context.getId()) || StringUtils.isBlank(context.getFunctionId())){
            log.debug("error context, context: " + JsonUtil.write2JsonStr(context));
            return;
        }
        try{
            // The update is made while holding the context's monitor.
            synchronized(context){
                context.setError(RpcConstant.RPC_ERROR_TYPE_ERROR);
            }
        }catch(Exception e){
            log.error("error method error", e);
        }
    }

    /**
     * 是否降级
     *
     * @param serviceName 服务名称
     * @return
     */
    public boolean isDegree(String serviceName){
        // Missing zk data, service name, config or token all mean not degraded.
        if(rpcZkData == null || StringUtils.isBlank(serviceName) 
        		|| rpcConfig == null || StringUtils.isBlank(rpcConfig.getToken())){
            return false;
        }

        ServiceInfo serviceInfo = rpcZkData.getServiceInfo(serviceName);
        log.debug("isDegree serviceInfo: " + JsonUtil.write2JsonStr(serviceInfo));
        if(serviceInfo == null){
            return false;
        }

        // The decision itself comes from DegreeHelper, using the service's settings and the
        // project token.
        if(DegreeHelper.isDegree(serviceInfo, rpcConfig.getToken())){
            log.debug("service: " + serviceInfo.getName() + " has been degreed");
            return true;
        }
        return false;
    }

    /**
     * 是否降级
     *
     * @param spanInfo 方法开始是返回的spanInfo
     * @return
     */
    public boolean isDegree(SpanInfo spanInfo){
        if(rpcZkData == null || spanInfo == null 
        		|| StringUtils.isBlank(spanInfo.getServiceName()) 
        		|| rpcConfig == null || StringUtils.isBlank(rpcConfig.getToken())){
            return false;
        }

        // Same lookup as isDegree(String) but keyed by the span's service name, which is blank
        // when spanBegin did not start the span.
        ServiceInfo serviceInfo = rpcZkData.getServiceInfo(spanInfo.getServiceName());
        log.debug("isDegree serviceInfo: " + JsonUtil.write2JsonStr(serviceInfo));
        if(serviceInfo == null){
            return false;
        }

        if(DegreeHelper.isDegree(serviceInfo, rpcConfig.getToken())){
            log.debug("service: " + serviceInfo.getName() + " has been degreed");
            // Marks the span so spanEnd records it with the degree error type.
            spanInfo.setError(RpcConstant.RPC_ERROR_TYPE_DEGREE);
            return true;
        }
        return false;
    }

    /**
     * traceName是否限流
     *
     * @return true:限流
     */
    public boolean isLimit(String traceName){
        if(rpcZkData == null || StringUtils.isBlank(traceName) 
        		|| rpcConfig == null || StringUtils.isBlank(rpcConfig.getToken())){
            return false;
        }

        // Limit settings are keyed by trace name; LimitHelper decides using the token and
        // redisClient.
        Map<String, TraceLimitInfo> limitInfos = rpcZkData.getTraceLimitInfo(traceName);
        log.debug("isLimit limitInfos: " + JsonUtil.write2JsonStr(limitInfos == null ? null : limitInfos.values()));
        if(LimitHelper.isLimit(limitInfos, rpcConfig.getToken(), redisClient)){
            NjfContext context = NjfContext.getContext();
            if(context != null){
                // A limited trace marks the context with the degree error type rather than the
                // plain error type.
                context.setError(RpcConstant.RPC_ERROR_TYPE_DEGREE);
            }
            return true;
        }
        return false;
    }
}
