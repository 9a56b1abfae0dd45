/*
 * Tests that RpcZkData reads a project's config, services and trace limits from ZooKeeper, and
 * that RpcApi and RpcInterceptor act on the service degrade rules. Each test makes a fresh project
 * whose token is also its project name, so a condition can compare project with the token.
 * service() writes a service's nodes the way the admin does and links it under the project.
 * TestRig.start then reads all of it, and the follow tests write after start and await each change
 * as the watches bring it in. The context set by a test is cleared after it.
 */
package com.jd.m.njf.server.client.intef.rpcstat.zk;

import static com.jd.m.njf.server.client.TestRig.await;
import static com.jd.m.njf.server.client.TestRig.delete;
import static com.jd.m.njf.server.client.TestRig.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jd.m.njf.server.client.TestRig;
import com.jd.m.njf.server.client.dto.NjfContext;
import com.jd.m.njf.server.client.dto.NjfContextBuilder;
import com.jd.m.njf.server.client.dto.rpcstat.RpcConfig;
import com.jd.m.njf.server.client.dto.rpcstat.SpanDto;
import com.jd.m.njf.server.client.dto.rpcstat.zk.HttpInfo;
import com.jd.m.njf.server.client.dto.rpcstat.zk.SafInfo;
import com.jd.m.njf.server.client.dto.rpcstat.zk.TraceLimitInfo;
import com.jd.m.njf.server.client.intef.rpcstat.RpcMonitor;
import com.jd.m.njf.server.client.intef.rpcstat.aop.RpcInterceptor;
import com.jd.m.njf.server.client.intef.rpcstat.api.RpcApi;
import com.jd.m.njf.server.collect.CollectJsfServiceStub;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;

/**
 * Jobs 4, 6 and 7: project config and service degrade rules read from ZooKeeper, and followed
 * live as the admin changes them.
 */
public class ZkRulesTest {

    /**
     * Target of the degrade test: calls counts how often a method body really ran, so the test can
     * show that degraded calls never reach it.
     */
    public static class StockService {
        /**
         * Package-private so the test reads it on the target, not through the proxy.
         */
        int calls;

        @RpcMonitor(serviceName = "count", primitiveReturnDegreeValue = "-1")
        public int count() {
            return ++calls;
        }

        @RpcMonitor(serviceName = "total")
        public int total() {
            return ++calls;
        }

        @RpcMonitor(serviceName = "name")
        public String name() {
            return "called " + ++calls;
        }
    }

    private String token;
    private RpcConfig config;

    @Before
    public void project() throws Exception {
        token = TestRig.newProject();
        config = TestRig.config(token);
        // Lets the conditional rule compare project with the token.
        config.setProjectName(token);
    }

    @After
    public void clear() {
        NjfContext.clear();
    }

    /**
     * Writes every attribute of a service, as the admin does, then links it to the project.
     */
    private String service(String method, int type, int degree, String condition) throws Exception {
        // The service path comes from the name alone; the service belongs to this project only
        // through the link written at the end.
        String name = token + "." + method;
        String path = ZkUtil.concatServicePath(name);
        // Type 1 reads back as HttpInfo and type 2 as SafInfo; degree 1 degrades the service and 0
        // does not.
        write(path + "/type", String.valueOf(type));
        write(path + "/degree", String.valueOf(degree));
        // No condition node at all means the degree applies to every call.
        if (condition != null) {
            write(path + "/degreeCondition", condition);
        }
        // Each attribute holds the service name plus the attribute's own name, so a test can tell
        // which node a read value came from.
        for (String attribute : new String[] { "testUrl", "betaUrl", "productionUrl", "clazz", "alias", "version", "timeout", "method" }) {
            write(path + "/" + attribute, name + "." + attribute);
        }
        // Written with no value; it reads back as null arguments.
        write(path + "/arguments", null);
        // Written last, so when the project lists the service all its attributes are already
        // present.
        write(ZkUtil.concatProjectPath(token) + "/" + name, null);
        return name;
    }

    /**
     * No Redis or collect service is set; isDegree needs only config and ZooKeeper data.
     */
    private RpcApi api(RpcZkData rpcZkData) {
        RpcApi rpcApi = new RpcApi();
        rpcApi.setRpcConfig(config);
        rpcApi.setRpcZkData(rpcZkData);
        return rpcApi;
    }

    @Test
    public void configIsReadAtStartAndDefaultsWhenMissingOrUnparsable() throws Exception {
        String configPath = ZkUtil.concatProjectConfigPath(token);
        write(configPath + "/greeting", "hello");
        write(configPath + "/count", "12");
        write(configPath + "/ratio", "1.5");
        write(configPath + "/enabled", "true");
        // Not a number, so the typed getters give their defaults for it.
        write(configPath + "/broken", "x");
        write(configPath + "/empty", null);
        RpcZkData rpcZkData = TestRig.start(config);

        assertEquals("hello", rpcZkData.getConfig("greeting"));
        // One stored string can be read as int or as long; ratio likewise as float or double.
        assertEquals(12, rpcZkData.getConfigInt("count", 0));
        assertEquals(12L, rpcZkData.getConfigLong("count", 0L));
        assertEquals(1.5f, rpcZkData.getConfigFloat("ratio", 0f), 0f);
        assertEquals(1.5d, rpcZkData.getConfigDouble("ratio", 0d), 0d);
        assertTrue(rpcZkData.getConfigBoolean("enabled", false));

        // An unparsable value gives the default just as a missing key does: x reads as 7 for int
        // and 2.5 for double.
        assertEquals(7, rpcZkData.getConfigInt("broken", 7));
        assertEquals(8L, rpcZkData.getConfigLong("missing", 8L));
        assertEquals(2.5d, rpcZkData.getConfigDouble("broken", 2.5d), 0d);
        assertEquals(3f, rpcZkData.getConfigFloat("missing", 3f), 0f);
        assertTrue(rpcZkData.getConfigBoolean("missing", true));
        // a key that holds no value reads as missing
        assertNull(rpcZkData.getConfig("empty"));
        assertEquals(5, rpcZkData.getConfigInt("empty", 5));
    }

    @Test
    public void servicesAreDegradedByTheirRules() throws Exception {
        String http = service("http", 1, 1, null);
        String saf = service("saf", 2, 0, null);
        String conditional = service("conditional", 1, 1, "pin == 'u1' and project == '" + token + "'");
        String unparsable = service("unparsable", 1, 1, "pin ==");
        RpcZkData rpcZkData = TestRig.start(config);
        RpcApi rpcApi = api(rpcZkData);

        assertEquals(http + ".productionUrl", ((HttpInfo) rpcZkData.getServiceInfo(http)).getProductionUrl());
        SafInfo safInfo = (SafInfo) rpcZkData.getServiceInfo(saf);
        assertEquals(saf + ".clazz", safInfo.getClazz());
        assertNull(safInfo.getArguments());

        // Type 1 with degree 1 and no condition: degraded with no context set.
        assertTrue(rpcApi.isDegree(http));
        assertFalse(rpcApi.isDegree(saf));
        // No context yet, so the condition on pin cannot match.
        assertFalse(rpcApi.isDegree(conditional));
        NjfContext.init(new NjfContextBuilder().withFunctionId("f").withPin("u2"));
        assertFalse(rpcApi.isDegree(conditional));
        NjfContext.init(new NjfContextBuilder().withFunctionId("f").withPin("u1"));
        // Pin u1 and project equal to the token satisfy both parts of the condition.
        assertTrue(rpcApi.isDegree(conditional));
        // The condition pin == cannot be parsed, and the service is then not degraded.
        assertFalse(rpcApi.isDegree(unparsable));
        assertFalse(rpcApi.isDegree(token + ".unknown"));
    }

    @Test
    public void aDegradedMonitoredCallIsNotMadeAndGivesTheDegradeValue() throws Exception {
        service("count", 1, 1, null);
        service("total", 2, 1, null);
        service("name", 1, 1, null);
        RpcApi rpcApi = api(TestRig.start(config));
        // Records each span it receives, so the test can count them.
        CollectJsfServiceStub collect = new CollectJsfServiceStub();
        rpcApi.setCollectJsfService(collect);
        RpcInterceptor interceptor = new RpcInterceptor();
        interceptor.setRpcApi(rpcApi);
        interceptor.setRpcConfig(config);
        StockService target = new StockService();
        // StockService has no interfaces, so Spring builds a class proxy, which is why the proxy
        // can be cast to StockService.
        ProxyFactory factory = new ProxyFactory(target);
        factory.addAdvice(interceptor);
        StockService stock = (StockService) factory.getProxy();

        NjfContext.init(new NjfContextBuilder().withFunctionId("order.submit"));
        // Degraded, so the proxy returns primitiveReturnDegreeValue, -1, instead of calling the
        // method.
        assertEquals(-1, stock.count());
        // No degrade value is given, so an int method returns 0; type 2 degrades the same as type
        // 1.
        assertEquals(0, stock.total());
        // An object return type gets null when degraded.
        assertNull(stock.name());

        assertEquals(0, target.calls);
        // Each degraded call still records a span, and each span carries error 2.
        assertEquals(3, collect.getSpans().size());
        for (SpanDto span : collect.getSpans()) {
            assertEquals(2, span.getError());
        }
    }

    @Test
    public void configFollowsChanges() throws Exception {
        RpcZkData rpcZkData = TestRig.start(config);
        // One config key under the project config path.
        String key = ZkUtil.concatConfigPath(token, "color");

        write(key, "red");
        await("added", () -> "red".equals(rpcZkData.getConfig("color")));
        write(key, "blue");
        await("changed", () -> "blue".equals(rpcZkData.getConfig("color")));
        // A node emptied of its value reads as missing, the same as after the delete below.
        write(key, null);
        await("emptied", () -> rpcZkData.getConfig("color") == null);
        // Each step awaits its own change before the next write, so each event is checked on its
        // own.
        write(key, "green");
        await("changed again", () -> "green".equals(rpcZkData.getConfig("color")));
        delete(key);
        await("deleted", () -> rpcZkData.getConfig("color") == null);
    }

    @Test
    public void servicesFollowChanges() throws Exception {
        String live = service("live", 1, 0, null);
        RpcZkData rpcZkData = TestRig.start(config);
        RpcApi rpcApi = api(rpcZkData);
        String path = ZkUtil.concatServicePath(live);
        // Degree 0 at start.
        assertFalse(rpcApi.isDegree(live));

        write(path + "/degree", "1");
        await("degree changed", () -> rpcApi.isDegree(live));
        // With no context, pin == u1 cannot match, so adding the condition lifts the degrade.
        write(path + "/degreeCondition", "pin == 'u1'");
        await("condition added", () -> !rpcApi.isDegree(live));
        delete(path + "/degreeCondition");
        await("condition deleted", () -> rpcApi.isDegree(live));
        // Changing type replaces the service info with one of the other kind.
        write(path + "/type", "2");
        await("type changed", () -> rpcZkData.getServiceInfo(live) instanceof SafInfo);

        // Linked after start: the project's child watch must pick it up.
        String linked = service("linked", 1, 1, null);
        await("service linked", () -> rpcApi.isDegree(linked));
        delete(ZkUtil.concatProjectPath(token) + "/" + linked);
        // Removing the link drops the service info, though the service nodes stay.
        await("service unlinked", () -> rpcZkData.getServiceInfo(linked) == null);
    }

    @Test
    public void aServiceLinkedToAProjectWithoutServicesIsFollowed() throws Exception {
        // The project has no services at start; the test checks that the project is still watched
        // for links.
        RpcZkData rpcZkData = TestRig.start(config);
        RpcApi rpcApi = api(rpcZkData);
        String linked = service("linked", 1, 0, null);
        await("service linked", () -> rpcZkData.getServiceInfo(linked) != null);
        // The new service's own nodes are watched as well, not only its link.
        write(ZkUtil.concatServicePath(linked) + "/degree", "1");
        await("degree changed", () -> rpcApi.isDegree(linked));
    }

    @Test
    public void traceLimitsFollowChanges() throws Exception {
        RpcZkData rpcZkData = TestRig.start(config);
        String tracePath = ZkUtil.concatTracePath(token, "order");
        // The trace is created after start, with no limits yet.
        write(tracePath, null);
        await("trace added", () -> rpcZkData.getTraceLimitInfo("order") != null);

        for (String limitToken : new String[] { "l1", "l2", "l3" }) {
            write(tracePath + "/" + limitToken + "/isLimit", "1");
            write(tracePath + "/" + limitToken + "/time", "60");
            write(tracePath + "/" + limitToken + "/count", "5");
        }
        // Awaiting all three first makes sure l1 exists before it is taken.
        await("limitTokens added", () -> rpcZkData.getTraceLimitInfo("order").size() == 3);
        // The same l1 object is checked below after each write, so attribute changes are expected
        // to update it in place.
        TraceLimitInfo l1 = rpcZkData.getTraceLimitInfo("order").get("l1");
        await("attributes added", () -> l1.getIsLimit() == 1 && l1.getTime() == 60 && l1.getCount() == 5);

        write(tracePath + "/l1/count", "9");
        await("attribute changed", () -> l1.getCount() == 9);
        write(tracePath + "/l1/condition", "client == 'ios'");
        await("condition added", () -> "client == 'ios'".equals(l1.getConditionStr()));
        delete(tracePath + "/l1/condition");
        // Removing the condition clears both its text and its parsed form.
        await("condition deleted", () -> l1.getConditionStr() == null && l1.getCondition() == null);
        delete(tracePath + "/l1/isLimit");
        // A deleted isLimit reads as 0, which turns the limit off.
        await("isLimit deleted", () -> l1.getIsLimit() == 0);

        // both limitTokens deleted in one multi come in one event
        delete(tracePath + "/l2", tracePath + "/l3");
        await("limitTokens deleted", () -> rpcZkData.getTraceLimitInfo("order").keySet().equals(Collections.singleton("l1")));
        // Deleting the trace itself removes its whole entry, not just its limits.
        delete(tracePath);
        await("trace deleted", () -> rpcZkData.getTraceLimitInfo("order") == null);
    }

    @Test
    public void startStopsWithoutTheProjectAndStaysEmptyWithoutZooKeeper() throws Exception {
        // A fresh token with no project made for it; it shadows the field.
        String token = TestRig.unique("p");
        // Only the trace project path exists, so the project lookup at start fails.
        write(ZkUtil.concatTraceProjectPath(token), null);
        try {
            TestRig.start(TestRig.config(token));
            fail("a missing project must stop the start");
        } catch (InstantiationError e) {
            assertEquals("project not found, token: " + token, e.getMessage());
        }

        // The same token without its project, but with no ZooKeeper to reach: the project check
        // cannot run, and start gives empty data rather than throwing.
        RpcConfig unreachable = TestRig.config(token);
        unreachable.setZkServer("127.0.0.1:1");
        // A short timeout keeps the failed connection quick.
        unreachable.setConnectionTimeout(300);
        RpcZkData rpcZkData = TestRig.start(unreachable);
        assertNull(rpcZkData.getConfig("isTrace"));
        assertNull(rpcZkData.getTraceLimitInfo("order"));
    }
}
