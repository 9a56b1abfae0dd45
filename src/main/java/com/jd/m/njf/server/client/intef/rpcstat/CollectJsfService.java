/*
 * Collection service: trace submits a finished request trace and record submits one method span;
 * both return NjfJsfBaseResult.
 */
package com.jd.m.njf.server.client.intef.rpcstat;

import com.jd.m.njf.server.client.dto.NjfJsfBaseResult;
import com.jd.m.njf.server.client.dto.rpcstat.SpanDto;
import com.jd.m.njf.server.client.dto.rpcstat.TraceDto;

/**
 * RPC收集服务
 * 
 */
public interface CollectJsfService{

	NjfJsfBaseResult trace(TraceDto trace);
	
	NjfJsfBaseResult record(SpanDto span);
}
