/*
 * Builds ZooKeeper node paths under /mobile/rpc and names a service's settings. Project, trace and
 * config paths are keyed by project token. Trace and config paths then nest one more level, by
 * trace name or config key.
 */
package com.jd.m.njf.server.client.intef.rpcstat.zk;

public final class ZkUtil {

    private static final String ZK_MOBILE_PATH = "/mobile";

    private static final String ZK_RPC_PATH = ZK_MOBILE_PATH + "/rpc";

    private static final String ZK_SERVICE_PATH = ZK_RPC_PATH + "/service";

    private static final String ZK_PROJECT_PATH = ZK_RPC_PATH + "/project";

    private static final String ZK_TRACE_PATH = ZK_RPC_PATH + "/trace";

    private static final String ZK_CONFIG_PATH = ZK_RPC_PATH + "/config";

    /**
     * Setting names for a service entry, such as its type, degree flag and condition, URLs,
     * timeout and tokens.
     */
    public static final String SERVICE_TYPE = "type";

    public static final String SERVICE_DEGREE = "degree";

    public static final String SERVICE_DEGREE_CONDITION = "degreeCondition";

    public static final String SERVICE_TEST_URL = "testUrl";

    public static final String SERVICE_BETA_URL = "betaUrl";

    public static final String SERVICE_PRODUCTION_URL = "productionUrl";

    public static final String SERVICE_CLAZZ = "clazz";

    public static final String SERVICE_ALIAS = "alias";

    public static final String SERVICE_VERSION = "version";

    public static final String SERVICE_TIMEOUT = "timeout";

    public static final String SERVICE_METHOD = "method";

    public static final String SERVICE_ARGUMENTS = "arguments";

    public static final String SERVICE_PATH = "path";

    public static final String SERVICE_READ_TOKEN = "readToken";

    public static final String SERVICE_WRITE_TOKEN = "writeToken";

    public static final String SERVICE_CONFIG_ID = "configId";

    public static final String SERVICE_TOKEN = "token";

    /**
     * Examples: concatTracePath("p1", "t") gives /mobile/rpc/trace/p1/t, and
     * concatConfigPath("p1", "k") gives /mobile/rpc/config/p1/k. Arguments are not checked, so
     * null adds a "null" segment and a slash adds a level.
     */
    public static String concatProjectPath(String token) {
        return ZK_PROJECT_PATH + "/" + token;
    }

    public static String concatServicePath(String service) {
        return ZK_SERVICE_PATH + "/" + service;
    }

    public static String concatTraceProjectPath(String token) {
        return ZK_TRACE_PATH + "/" + token;
    }

    public static String concatTracePath(String projectToken, String traceName) {
        return concatTraceProjectPath(projectToken) + "/" + traceName;
    }

    public static String concatProjectConfigPath(String token) {
        return ZK_CONFIG_PATH + "/" + token;
    }

    public static String concatConfigPath(String projectToken, String configKey) {
        return concatProjectConfigPath(projectToken) + "/" + configKey;
    }
}
