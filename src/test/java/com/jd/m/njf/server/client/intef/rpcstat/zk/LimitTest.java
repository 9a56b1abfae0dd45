/*
 * Tests RpcApi.isLimit on limit rules kept under a fresh project's trace path, with the per-window
 * counts held in Redis. Each test first writes one rule with limit(), then start() hands rpcApi
 * the config, the ZooKeeper data read by TestRig.start and a Redis client. Writing the rule before
 * start lets the start read find it without waiting on a watch. The NjfContext set per call
 * decides the rule's condition and properties and takes the error code of a limited call; clear()
 * drops it after each test.
 */
package com.jd.m.njf.server.client.intef.rpcstat.zk;

import static com.jd.m.njf.server.client.TestRig.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jd.jim.cli.Cluster;
import com.jd.m.njf.server.client.TestRig;
import com.jd.m.njf.server.client.dto.NjfContext;
import com.jd.m.njf.server.client.dto.NjfContextBuilder;
import com.jd.m.njf.server.client.dto.rpcstat.RpcConfig;
import com.jd.m.njf.server.client.intef.rpcstat.api.RpcApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 5: a trace is limited past count calls in time seconds, counted in Redis.
 */
public class LimitTest {

    /**
     * Fresh for each test, and part of every Redis key, so counts from earlier runs or other tests
     * never reach this one's window.
     */
    private String token;
    private RpcConfig config;
    /**
     * JUnit builds a new test instance per test, so each test gets its own RpcApi.
     */
    private RpcApi rpcApi = new RpcApi();

    @Before
    public void project() throws Exception {
        token = TestRig.newProject();
        config = TestRig.config(token);
    }

    @After
    public void clear() {
        NjfContext.clear();
    }

    /**
     * Writes one limit named limit1 under the trace. A null properties or condition makes a node
     * with no value, which the tests treat as no property split and no condition.
     */
    private void limit(String traceName, String isLimit, String time, String count, String properties, String condition) throws Exception {
        String path = ZkUtil.concatTracePath(token, traceName) + "/limit1";
        write(path + "/isLimit", isLimit);
        write(path + "/time", time);
        write(path + "/count", count);
        write(path + "/properties", properties);
        write(path + "/condition", condition);
    }

    /**
     * Config goes in before the ZooKeeper data it was used to read. A null redis is passed through
     * to test the case with no client.
     */
    private void start(Cluster redis) throws Exception {
        rpcApi.setRpcConfig(config);
        rpcApi.setRpcZkData(TestRig.start(config));
        rpcApi.setRedisClient(redis);
    }

    /**
     * Every context shares one function id; only pin and client vary, as the property and
     * condition tests need.
     */
    private static NjfContext context(String pin, String client) {
        return NjfContext.init(new NjfContextBuilder().withFunctionId("order.submit").withPin(pin).withClient(client));
    }

    @Test
    public void callsPastCountInTheWindowAreLimited() throws Exception {
        limit("order", "1", "60", "3", null, null);
        Cluster redis = new Cluster(TestRig.REDIS_HOST, TestRig.REDIS_PORT);
        start(redis);
        NjfContext context = context("u1", "android");

        assertFalse(rpcApi.isLimit("order"));
        assertFalse(rpcApi.isLimit("order"));
        assertFalse(rpcApi.isLimit("order"));
        // The three calls within count 3 leave the context's error at 0.
        assertEquals(0, context.getError());
        // the text key counted beside the byte key expires with the window too
        assertTrue(redis.ttl(token + "_order_60_3_ALL") > 0);
        // The fourth call in the 60 second window is past count 3, so it is limited and marks the
        // context with error 2.
        assertTrue(rpcApi.isLimit("order"));
        assertEquals(2, context.getError());
    }

    @Test
    public void countZeroLimitsAtOnceAndIsLimitOrTimeZeroNever() throws Exception {
        // Count 0 means even the first call is past the count.
        limit("zero", "1", "60", "0", null, null);
        limit("off", "0", "60", "0", null, null);
        // With time 0 there is no window, so the count-0 rule does not limit.
        limit("noWindow", "1", "0", "0", null, null);
        start(new Cluster(TestRig.REDIS_HOST, TestRig.REDIS_PORT));

        assertTrue(rpcApi.isLimit("zero"));
        assertFalse(rpcApi.isLimit("off"));
        assertFalse(rpcApi.isLimit("noWindow"));
    }

    @Test
    public void onlyMatchingContextsAreCountedAndApartPerProperty() throws Exception {
        limit("order", "1", "60", "1", "pin", "client == 'android'");
        start(new Cluster(TestRig.REDIS_HOST, TestRig.REDIS_PORT));

        // The condition asks for an android client, so these ios calls are not counted: two pass
        // although count is 1.
        context("u1", "ios");
        assertFalse(rpcApi.isLimit("order"));
        assertFalse(rpcApi.isLimit("order"));
        // Counting starts here for pin u1: the first call passes and the second is past count 1.
        context("u1", "android");
        assertFalse(rpcApi.isLimit("order"));
        assertTrue(rpcApi.isLimit("order"));
        // Properties is pin, so u2 has its own count, starting from zero.
        context("u2", "android");
        assertFalse(rpcApi.isLimit("order"));
        assertTrue(rpcApi.isLimit("order"));
    }

    @Test
    public void neverLimitedWithoutRedisTokenOrLimits() throws Exception {
        // Count 0 would limit the first call if a Redis client were set.
        limit("zero", "1", "60", "0", null, null);
        // A trace node with no limit children.
        write(ZkUtil.concatTracePath(token, "unlimited"), null);
        start(null);
        assertFalse(rpcApi.isLimit("zero"));

        rpcApi.setRedisClient(new Cluster(TestRig.REDIS_HOST, TestRig.REDIS_PORT));
        assertFalse(rpcApi.isLimit("unlimited"));
        // No trace node by this name exists at all.
        assertFalse(rpcApi.isLimit("unknown"));
        // A blank token; the test expects the count-0 rule, which limits every call, to stop
        // limiting.
        config.setToken(" ");
        assertFalse(rpcApi.isLimit("zero"));
    }

    @Test
    public void aRedisThatDoesNotAnswerLetsTheCallThrough() throws Exception {
        limit("order", "1", "60", "1", null, null);
        // Port 1 has no Redis behind it; the test expects each call to pass, even the second one,
        // which count 1 would otherwise limit.
        start(new Cluster("127.0.0.1", 1));
        assertFalse(rpcApi.isLimit("order"));
        assertFalse(rpcApi.isLimit("order"));
    }
}
