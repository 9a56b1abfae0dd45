/*
 * Query service for collected RPC data: it lists project names and a project's service names,
 * finds traces by a TraceRequestDto, returns one trace's spans, and clears a project's data.
 */
package com.jd.m.njf.server.client.intef.rpcstat;

import com.jd.m.njf.server.client.dto.rpcstat.QueryNamesJsfResult;
import com.jd.m.njf.server.client.dto.rpcstat.SpanJsfResult;
import com.jd.m.njf.server.client.dto.rpcstat.TraceJsfResult;
import com.jd.m.njf.server.client.dto.rpcstat.TraceRequestDto;

import java.util.Set;

/**
 * RPC查询服务
 * 
 */
public interface QueryJsfService{

	/**
	 * 获取所有的项目名称
	 */
	QueryNamesJsfResult getProjectNames();
	

	/**
	 * 获取项目中所有的service名称
	 */
	QueryNamesJsfResult getServiceNames(String projectName);
	

	/**
	 * 查询trace信息
	 */
	TraceJsfResult getTraces(TraceRequestDto trace);
	
	
	/**
	 * 查询span信息
	 */
	SpanJsfResult getSpans(String projectName, String traceId);

	
	/**
	 * 清除该项目信息
	 */
	void clearProject(String projectName);


    /**
     * Fetches several traces of one project by their ids, returned in the same TraceJsfResult type
     * as getTraces.
     */
    TraceJsfResult getTraceByIds(String projectName, Set<String> traceIds);
}
