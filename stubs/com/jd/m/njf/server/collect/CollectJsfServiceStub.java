package com.jd.m.njf.server.collect;

import com.jd.m.njf.server.client.dto.NjfJsfBaseResult;
import com.jd.m.njf.server.client.dto.rpcstat.SpanDto;
import com.jd.m.njf.server.client.dto.rpcstat.TraceDto;
import com.jd.m.njf.server.client.intef.rpcstat.CollectJsfService;
import com.jd.m.njf.server.client.util.JsonUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the server's collect service, which is not part of this repository: it keeps the
 * traces and spans it receives, in order, and prints each as one JSON line.
 */
public class CollectJsfServiceStub implements CollectJsfService {

    private final List<TraceDto> traces = new CopyOnWriteArrayList<TraceDto>();

    private final List<SpanDto> spans = new CopyOnWriteArrayList<SpanDto>();

    @Override
    public NjfJsfBaseResult trace(TraceDto trace) {
        traces.add(trace);
        System.out.println("trace " + JsonUtil.write2JsonStr(trace));
        return new NjfJsfBaseResult(0, "ok");
    }

    @Override
    public NjfJsfBaseResult record(SpanDto span) {
        spans.add(span);
        System.out.println("span " + JsonUtil.write2JsonStr(span));
        return new NjfJsfBaseResult(0, "ok");
    }

    public List<TraceDto> getTraces() {
        return traces;
    }

    public List<SpanDto> getSpans() {
        return spans;
    }
}
