/*
 * Decides whether a project's trace call is rate-limited. isLimit picks the first enabled
 * TraceLimitInfo whose condition matches the request context. It then builds a Redis key from the
 * token, the rule's settings and the selected context values. Calls are counted against that key
 * in a window of getTime() seconds. Missing input, no match or a Redis failure all mean "not
 * limited".
 */
package com.jd.m.njf.server.client.intef.rpcstat.zk;

import com.jd.jim.cli.Cluster;
import com.jd.m.njf.server.client.dto.NjfContext;
import com.jd.m.njf.server.client.dto.rpcstat.zk.TraceLimitInfo;
import com.jd.m.njf.server.client.util.JsonUtil;
import com.jd.m.njf.server.client.util.SerializeUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.expression.Expression;
import org.springframework.util.CollectionUtils;

public final class LimitHelper {

    private static final Log log = LogFactory.getLog(LimitHelper.class);

    /**
     * Splits the comma-separated property list of a rule; entries are not trimmed, so "uid, ip"
     * looks up " ip".
     */
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    private LimitHelper() {
    }

    public static boolean isLimit(Map<String, TraceLimitInfo> limitInfos, String projectToken, Cluster redisClient) {
        if (StringUtils.isBlank(projectToken) || CollectionUtils.isEmpty(limitInfos) || redisClient == null)
            return false;
        // 1. 从limitInfos中过滤出一个命中的
        TraceLimitInfo limitInfo = matchCondition(limitInfos.values());
        if (limitInfo == null)
            return false;

        // 2. 联同projectToken生成一个cacheKey
        String cacheKey = cacheKey(limitInfo, projectToken);

        // 3. checkCacheCount
        return checkCacheCount(limitInfo, redisClient, cacheKey);
    }

    /**
     * The first matching enabled rule wins, so the iteration order of the map's values decides
     * between several matches.
     */
    private static TraceLimitInfo matchCondition(Collection<TraceLimitInfo> limitInfos) {
        if (CollectionUtils.isEmpty(limitInfos))
            return null;

        for (TraceLimitInfo limitInfo : limitInfos) {
            boolean result = checkCondition(limitInfo);
            if (result && limitInfo.getIsLimit() == 1)
                return limitInfo;
        }
        return null;
    }

    /**
     * An enabled rule with neither condition nor properties matches every request. A rule with
     * only one of the two, or with a failed parse, never matches. An evaluation exception,
     * including a null or non-Boolean result, logs a warning and gives false.
     */
    private static boolean checkCondition(TraceLimitInfo limitInfo) {
        if (limitInfo.getIsLimit() == 0)
            return false;

        Expression condition = limitInfo.getCondition();
        if (condition == null && StringUtils.isBlank(limitInfo.getProperties()))
            return true;
        if (condition == null || StringUtils.isBlank(limitInfo.getProperties()) || condition == ExpressionUtil.ERROR_EXPRESSION)
            return false;

        boolean result = false;
        try {
            Map<String, Object> value = NjfContext.getContextValue();

            result = (Boolean) condition.getValue(ExpressionUtil.CONTEXT, value);
        } catch (Exception e) {
            log.warn("checkCondition error, limitInfo: " + JsonUtil.write2JsonStr(limitInfo) + e.getMessage());
        }
        return result;
    }

    /**
     * Example: token "p1", trace "t", time 60, count 100 and no properties give "p1_t_60_100_ALL".
     * With properties "uid", the suffix is a JSON string of uid's context value. Because time and
     * count are part of the key, changing either starts a fresh counter.
     */
    private static String cacheKey(TraceLimitInfo limitInfo, String projectToken) {
        StringBuilder sb = new StringBuilder(projectToken);
        sb.append("_" + limitInfo.getTraceName());
        sb.append("_" + limitInfo.getTime());
        sb.append("_" + limitInfo.getCount());

        String properties = limitInfo.getProperties();
        if (StringUtils.isBlank(properties)) {
            sb.append("_ALL");
        } else {
            Map<String, Object> value = NjfContext.getContextValue();
            String[] propArr = COMMA_PATTERN.split(properties);
            Map<String, Object> condition = new HashMap<String, Object>();
            for (String prop : propArr)
                condition.put(prop, value.get(prop));

            sb.append("_" + JsonUtil.write2JsonStr(condition));
        }
        return sb.toString();
    }

    private static boolean checkCacheCount(TraceLimitInfo limitInfo, Cluster redisClient, String cacheKey) {
        byte[] cacheKeyByte = SerializeUtil.serializeKey(cacheKey);
        try {
            // Time 0 means the rule has no window, so it never limits.
            if (limitInfo.getIsLimit() == 0 || limitInfo.getTime() == 0L)
                return false;
            // 计数为0表示只要在时间范围内使用就要熔断
            if (limitInfo.getCount() == 0L)
                return true;

            // 1. INCR
            long value = redisClient.incr(cacheKeyByte);
            // 2. 首次计数或key未设置过期时间
            if (value == 1L || redisClient.ttl(cacheKeyByte) == -1L) {
                // 第一次设置过期时间
                redisClient.expire(cacheKeyByte, limitInfo.getTime(), TimeUnit.SECONDS);
                // Example with time 60, count 3: call 1 sets the expiry and passes, calls 2 and 3
                // pass, and call 4 within 60 seconds gets 4 > 3 and is limited. When the key has
                // lost its expiry (ttl -1), the expiry is set again and the call passes, whatever
                // the count.
                return false;
            } else if (value > limitInfo.getCount()) {
                return true;
            }
            // 按字符串key再计数一次, 与字节key同一时间窗口过期
            if (redisClient.incr(cacheKey) == 1L || redisClient.ttl(cacheKey) == -1L)
                redisClient.expire(cacheKey, limitInfo.getTime(), TimeUnit.SECONDS);
            // The string-key counter never changes the result; only the byte-key count decides.
            return false;
        } catch (Exception e) {
            // 降级为不熔断
            log.error("缓存incr失败", e);
            return false;
        }
    }
}
