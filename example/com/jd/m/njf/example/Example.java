/*
 * Builds the monitoring library's beans by hand in a Spring configuration and drives one request
 * through them, against ZooKeeper and Redis at addresses taken from system properties. main first
 * writes a degrade rule, a trace limit and a config key into ZooKeeper. It then starts the
 * container, opens a request context, calls three monitored methods through the intercepting
 * proxy, checks the limit three times and ends the trace. The configuration, ZooKeeper data, Redis
 * client and collect stub all feed RpcApi, which the interceptor uses around the annotated methods
 * of the proxied PriceService.
 */
package com.jd.m.njf.example;

import com.jd.jim.cli.Cluster;
import com.jd.m.njf.server.client.dto.NjfContext;
import com.jd.m.njf.server.client.dto.NjfContextBuilder;
import com.jd.m.njf.server.client.dto.rpcstat.RpcConfig;
import com.jd.m.njf.server.client.intef.rpcstat.RpcMonitor;
import com.jd.m.njf.server.client.intef.rpcstat.aop.RpcInterceptor;
import com.jd.m.njf.server.client.intef.rpcstat.api.RpcApi;
import com.jd.m.njf.server.client.intef.rpcstat.zk.RpcZkData;
import com.jd.m.njf.server.client.intef.rpcstat.zk.ZkUtil;
import com.jd.m.njf.server.collect.CollectJsfServiceStub;
import com.jd.saf.zookeeper.ZkClient;

import java.nio.charset.StandardCharsets;

import org.springframework.aop.framework.ProxyFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The library wired in a Spring container as an application wires it, and one request through
 * it, against the local ZooKeeper and Redis. Not library code and not a test.
 */
@Configuration
public class Example {

    /**
     * Names this project's nodes in ZooKeeper; writeRules and rpcConfig use the same token, so the
     * rules written land under the project the library reads.
     */
    private static final String TOKEN = "example";

    private static final String ZK_SERVER = System.getProperty("zk.server", "127.0.0.1:2181");

    /**
     * A plain class with no interface, so ProxyFactory builds a subclass proxy and the cast in
     * priceService works. A span name is the project name and the service name joined by a dot,
     * which is how example.getStock in writeRules refers to getStock.
     */
    public static class PriceService {
        @RpcMonitor(serviceName = "getPrice", isLeaf = false)
        public int getPrice(String sku) {
            return 42;
        }

        @RpcMonitor(serviceName = "getStock", primitiveReturnDegreeValue = "-1")
        public int getStock(String sku) {
            return 7;
        }

        @RpcMonitor(serviceName = "pay")
        public void pay(String sku) {
            throw new IllegalStateException("card declined");
        }
    }

    @Bean
    public RpcConfig rpcConfig() {
        RpcConfig rpcConfig = new RpcConfig();
        rpcConfig.setToken(TOKEN);
        rpcConfig.setProjectName("example");
        rpcConfig.setZkServer(ZK_SERVER);
        rpcConfig.setOn(true);
        return rpcConfig;
    }

    @Bean
    public RpcZkData rpcZkData() {
        RpcZkData rpcZkData = new RpcZkData();
        rpcZkData.setRpcConfig(rpcConfig());
        return rpcZkData;
    }

    @Bean
    public Cluster redisClient() {
        return new Cluster(System.getProperty("redis.host", "127.0.0.1"), Integer.getInteger("redis.port", 6379));
    }

    @Bean
    public CollectJsfServiceStub collectJsfService() {
        return new CollectJsfServiceStub();
    }

    @Bean
    public RpcApi rpcApi() {
        RpcApi rpcApi = new RpcApi();
        rpcApi.setRpcConfig(rpcConfig());
        rpcApi.setRpcZkData(rpcZkData());
        rpcApi.setRedisClient(redisClient());
        rpcApi.setCollectJsfService(collectJsfService());
        return rpcApi;
    }

    @Bean
    public RpcInterceptor rpcInterceptor() {
        RpcInterceptor rpcInterceptor = new RpcInterceptor();
        rpcInterceptor.setRpcApi(rpcApi());
        rpcInterceptor.setRpcConfig(rpcConfig());
        return rpcInterceptor;
    }

    @Bean
    public PriceService priceService() {
        // Wraps a new target rather than a container bean, so the interceptor sees only calls made
        // through the returned proxy; a PriceService method calling another directly would skip
        // it.
        ProxyFactory factory = new ProxyFactory(new PriceService());
        factory.addAdvice(rpcInterceptor());
        return (PriceService) factory.getProxy();
    }

    public static void main(String[] args) {
        // Runs before the container starts, so the nodes already exist when the beans are created.
        writeRules();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Example.class)) {
            RpcApi rpcApi = context.getBean(RpcApi.class);
            PriceService prices = context.getBean(PriceService.class);

            // The context is opened before traceBegin; its functionId order.submit is also the
            // trace name under which writeRules stored the limit.
            NjfContext.init(new NjfContextBuilder().withFunctionId("order.submit").withPin("u1").withClient("android"));
            rpcApi.traceBegin();
            System.out.println("getPrice: " + prices.getPrice("sku1"));
            System.out.println("getStock, degraded: " + prices.getStock("sku1"));
            try {
                prices.pay("sku1");
            } catch (IllegalStateException e) {
                System.out.println("pay failed: " + e.getMessage());
            }
            // Three checks against the count of 2 written by writeRules, one more than the count,
            // all well inside the 5-second window.
            for (int i = 1; i <= 3; i++) {
                System.out.println("isLimit call " + i + ": " + rpcApi.isLimit("order.submit"));
            }
            System.out.println("config greeting: " + context.getBean(RpcZkData.class).getConfig("greeting"));
            rpcApi.traceEnd("{\"sku\":\"sku1\"}", "{\"price\":42}");
        }
    }

    /**
     * Writes what the rules' admin would: the project, one degraded service, one trace limit (2
     * calls in 5 seconds) and one config key.
     */
    private static void writeRules() {
        ZkClient zkClient = new ZkClient(ZK_SERVER, 5000, 30000);
        String service = ZkUtil.concatServicePath("example.getStock");
        // Type 1 marks an http service, per ServiceInfo, and the three url nodes below go with it.
        write(zkClient, service + "/type", "1");
        write(zkClient, service + "/degree", "1");
        for (String url : new String[] { "testUrl", "betaUrl", "productionUrl" }) {
            write(zkClient, service + "/" + url, "http://localhost/stock");
        }
        write(zkClient, ZkUtil.concatProjectPath(TOKEN) + "/example.getStock", null);
        // limit1 is one limit rule under the trace order.submit; time 5 and count 2 give the two
        // calls per five seconds.
        String limit = ZkUtil.concatTracePath(TOKEN, "order.submit") + "/limit1";
        write(zkClient, limit + "/isLimit", "1");
        write(zkClient, limit + "/time", "5");
        write(zkClient, limit + "/count", "2");
        write(zkClient, limit + "/properties", null);
        write(zkClient, limit + "/condition", null);
        write(zkClient, ZkUtil.concatConfigPath(TOKEN, "greeting"), "hello");
    }

    private static void write(ZkClient zkClient, String path, String value) {
        // Creates the node first so that setData has a node to write to; version -1 makes
        // ZooKeeper overwrite whatever version is there. A null value is stored as the single byte
        // 0, the same empty value TestRig writes.
        zkClient.createPersistent(path);
        try {
            zkClient.getZooKeeper().setData(path, value == null ? new byte[] { 0 } : value.getBytes(StandardCharsets.UTF_8), -1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
