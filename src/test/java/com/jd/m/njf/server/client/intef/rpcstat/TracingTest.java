/*
 * Checks tracing end to end against the ZooKeeper from TestRig, with a fresh project per test and
 * a stub collect service that records every trace and span sent. Each test opens a context and
 * drives RpcApi directly or through proxied PriceService calls, then asserts on what the stub
 * received. Two proxies are chained so that getPrice's nested getStock call also passes through
 * the interceptor. Both targets append to one shared list, which records the span id each method
 * sees, in call order.
 */
package com.jd.m.njf.server.client.intef.rpcstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jd.m.njf.server.client.TestRig;
import com.jd.m.njf.server.client.dto.NjfContext;
import com.jd.m.njf.server.client.dto.NjfContextBuilder;
import com.jd.m.njf.server.client.dto.rpcstat.RpcConfig;
import com.jd.m.njf.server.client.dto.rpcstat.SpanDto;
import com.jd.m.njf.server.client.dto.rpcstat.TraceDto;
import com.jd.m.njf.server.client.intef.rpcstat.aop.RpcInterceptor;
import com.jd.m.njf.server.client.intef.rpcstat.api.RpcApi;
import com.jd.m.njf.server.client.intef.rpcstat.zk.RpcZkData;
import com.jd.m.njf.server.client.intef.rpcstat.zk.ZkUtil;
import com.jd.m.njf.server.client.util.JsonUtil;
import com.jd.m.njf.server.collect.CollectJsfServiceStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;

/**
 * Jobs 1 to 3: a request's trace, the spans of its monitored calls and its user data reach the
 * collect service.
 */
public class TracingTest {

    public static class PriceService {
        /**
         * Set to a proxy in wire; calling getStock on this would bypass the interceptor, since
         * Spring AOP sees only calls that go through the proxy.
         */
        PriceService next;
        List<String> seenSpanIds = new ArrayList<String>();

        @RpcMonitor(serviceName = "getPrice", isLeaf = false)
        public int getPrice(String sku) {
            // Read before and after the nested call, so the expected list checks that the outer
            // span's id is back in place once the nested call returns.
            seenSpanIds.add(RpcInterceptor.peekSpanId());
            next.getStock(sku);
            seenSpanIds.add(RpcInterceptor.peekSpanId());
            return 42;
        }

        /**
         * isNamePrefix puts the class's simple name into the span name:
         * proj.PriceService.getStock.
         */
        @RpcMonitor(serviceName = "getStock", isNamePrefix = true)
        public int getStock(String sku) {
            seenSpanIds.add(RpcInterceptor.peekSpanId());
            return 7;
        }

        /**
         * Not monitored, so it gets no span id and sends no span.
         */
        @RpcMonitor(serviceName = "quiet", isMonitor = false)
        public String quiet() {
            return RpcInterceptor.peekSpanId();
        }

        @RpcMonitor(serviceName = "fail")
        public String fail(String message) {
            // The message may be null; the span then carries the stack trace instead.
            throw new IllegalStateException(message);
        }
    }

    private RpcConfig config;
    private RpcZkData rpcZkData;
    /**
     * JUnit builds a new instance for each test, so the stub's lists and seenSpanIds start empty
     * every time.
     */
    private CollectJsfServiceStub collect = new CollectJsfServiceStub();
    private RpcApi rpcApi = new RpcApi();
    private PriceService target = new PriceService();
    private PriceService prices;

    @Before
    public void wire() throws Exception {
        // A new token per test keeps one test's ZooKeeper config, such as isTrace, from reaching
        // another.
        config = TestRig.config(TestRig.newProject());
        config.setYear(2026);
        rpcZkData = TestRig.start(config);
        rpcApi.setRpcConfig(config);
        rpcApi.setRpcZkData(rpcZkData);
        rpcApi.setCollectJsfService(collect);
        RpcInterceptor interceptor = new RpcInterceptor();
        interceptor.setRpcApi(rpcApi);
        interceptor.setRpcConfig(config);
        PriceService inner = new PriceService();
        // Shares the outer target's list so that both objects record into one ordered history.
        inner.seenSpanIds = target.seenSpanIds;
        target.next = proxy(inner, interceptor);
        prices = proxy(target, interceptor);
    }

    static PriceService proxy(PriceService bean, RpcInterceptor interceptor) {
        ProxyFactory factory = new ProxyFactory(bean);
        factory.addAdvice(interceptor);
        return (PriceService) factory.getProxy();
    }

    @After
    public void clear() {
        // The context lives in a ThreadLocal and JUnit may run the next test on this thread, so a
        // leftover context would leak into it.
        NjfContext.clear();
    }

    @Test
    public void traceReachesTheCollectServiceAndClearsTheContext() {
        NjfContext context = NjfContext.init(new NjfContextBuilder().withFunctionId("order.submit").withPin("u1").withClient("android"));
        rpcApi.traceBegin();
        // traceBegin then traceEnd, with no monitored call in between, still sends exactly one
        // trace.
        rpcApi.traceEnd("{\"sku\":1}", "{\"ok\":true}");

        assertEquals(1, collect.getTraces().size());
        TraceDto trace = collect.getTraces().get(0);
        assertEquals(context.getId(), trace.getId());
        assertSame(context, trace.getContext());
        assertEquals("order.submit", trace.getServiceName());
        assertEquals("{\"sku\":1}", trace.getTraceReqJson());
        assertEquals("{\"ok\":true}", trace.getTraceResJson());
        assertTrue(trace.getStartTime() > 0);
        assertEquals(trace.getEndTime() - trace.getStartTime(), trace.getDuration());
        assertEquals("proj", trace.getProjectName());
        assertNotNull(trace.getHost());
        assertEquals(2026, trace.getYear());
        // traceEnd drops the thread's context.
        assertNull(NjfContext.getContext());
    }

    @Test
    public void nothingIsSentWhenTracingIsOffLocallyOrInZooKeeper() throws Exception {
        config.setOn(false);
        NjfContext.init(new NjfContextBuilder().withFunctionId("order.submit"));
        rpcApi.traceBegin();
        rpcApi.traceEnd("req", "res");
        // The monitored method still runs and returns while tracing is off; only the reporting
        // stops.
        assertEquals(42, prices.getPrice("sku1"));

        config.setOn(true);
        TestRig.write(ZkUtil.concatConfigPath(config.getToken(), "isTrace"), "false");
        // The ZooKeeper change reaches RpcZkData only after a delay, so the test polls until the
        // library reads false.
        TestRig.await("isTrace", () -> "false".equals(rpcZkData.getConfig("isTrace")));
        rpcApi.traceBegin();
        rpcApi.traceEnd("req", "res");
        prices.getPrice("sku1");

        assertEquals(Collections.emptyList(), collect.getTraces());
        assertEquals(Collections.emptyList(), collect.getSpans());
    }

    @Test
    public void eachMonitoredCallSendsOneSpanWithItsOwnId() {
        NjfContext context = NjfContext.init(new NjfContextBuilder().withFunctionId("order.submit"));
        assertEquals(42, prices.getPrice("sku1"));

        // Spans are sent as each call finishes, so the inner getStock arrives first at index 0 and
        // getPrice second.
        assertEquals(2, collect.getSpans().size());
        SpanDto stock = collect.getSpans().get(0);
        SpanDto price = collect.getSpans().get(1);
        assertEquals("proj.getPrice", price.getName());
        assertEquals("proj.PriceService.getStock", stock.getName());
        assertEquals("[\"sku1\"]", price.getParams());
        assertEquals("42", price.getResult());
        assertEquals("7", stock.getResult());
        assertEquals(context.getId(), price.getTraceId());
        assertEquals("order.submit", price.getTraceName());
        assertEquals(0, price.getIsLeaf());
        assertEquals(1, stock.getIsLeaf());
        assertEquals(0, price.getError());
        // Outer, inner, outer: getPrice sees its own id, getStock sees its own, then getPrice sees
        // its own again after getStock returns.
        assertEquals(Arrays.asList(price.getId(), stock.getId(), price.getId()), target.seenSpanIds);

        assertNull(RpcInterceptor.peekSpanId());
        // quiet runs with no active span and adds none, leaving the count at 2.
        assertNull(prices.quiet());
        assertEquals(2, collect.getSpans().size());
    }

    @Test
    public void aFailingCallIsReportedAsErrorAndRethrown() {
        NjfContext context = NjfContext.init(new NjfContextBuilder().withFunctionId("order.submit"));
        // Once with a message and once with null, to cover both forms of the result.
        for (String message : new String[] { "out of stock", null }) {
            try {
                prices.fail(message);
                fail("the exception must reach the caller");
            } catch (IllegalStateException e) {
                assertEquals(message, e.getMessage());
            }
        }

        assertEquals(2, collect.getSpans().size());
        SpanDto withMessage = collect.getSpans().get(0);
        assertEquals(1, withMessage.getError());
        assertEquals("out of stock", withMessage.getResult());
        // a blank message is replaced by the stack trace
        assertTrue(collect.getSpans().get(1).getResult().startsWith("java.lang.IllegalStateException"));
        // Set by the failing calls alone, without any call to RpcApi.error.
        assertEquals(1, context.getError());
    }

    @Test
    public void userDataIsCarriedInTheTracedContext() {
        // No context yet, so no trace id.
        assertNull(RpcApi.getTraceId());
        NjfContext.init(new NjfContextBuilder().withPin("u1"));
        // A context without a functionId also gives no trace id.
        assertNull(RpcApi.getTraceId());

        NjfContext context = NjfContext.init(new NjfContextBuilder().withFunctionId("order.submit").withUdContext("from", "builder"));
        assertEquals(context.getId(), RpcApi.getTraceId());
        rpcApi.traceBegin();
        // A null value is stored as the text null.
        RpcApi.putUDCondition("coupon", null);
        RpcApi.putUDCondition("channel", "app");
        RpcApi.putUDContext("cart", "3");
        // The flag leads the stored entry; the two-argument form stores false.
        RpcApi.addUDTCondition("orderId", "123", true);
        RpcApi.addUDTCondition("sku", "9");
        // A blank key and an empty value both store nothing, as the two-entry list below proves.
        RpcApi.addUDTCondition(" ", "dropped");
        RpcApi.addUDTCondition("dropped", "");
        // Added with no span running, so its spanId is null.
        RpcApi.addUDTNode("paid");
        RpcApi.error();
        // Null request and response texts are accepted.
        rpcApi.traceEnd(null, null);

        NjfContext sent = collect.getTraces().get(0).getContext();
        assertEquals("null", sent.getUdCondition().get("coupon"));
        assertEquals("app", sent.getUdCondition().get("channel"));
        assertEquals("builder", sent.getUdContext().get("from"));
        assertEquals("3", sent.getUdContext().get("cart"));
        assertEquals(Arrays.asList("true:orderId:123", "false:sku:9"), sent.getUdtConditon());
        assertEquals(1, sent.getUdTrace().size());
        assertNull(sent.getUdTrace().get(0).getSpanId());
        assertEquals("paid", sent.getUdTrace().get(0).getNodeInfo());
        assertEquals(1, sent.getError());
        // The JSON property name follows the getter getUdtConditon as it is spelled.
        assertTrue(JsonUtil.write2JsonStr(collect.getTraces().get(0)).contains("\"udtConditon\":[\"true:orderId:123\",\"false:sku:9\"]"));
    }
}
