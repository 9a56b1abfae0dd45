/*
 * Decides whether a service call is degraded by combining the service's degree flag with an
 * optional SpEL condition evaluated over the request context map.
 */
package com.jd.m.njf.server.client.intef.rpcstat.zk;

import com.jd.m.njf.server.client.dto.NjfContext;
import com.jd.m.njf.server.client.dto.rpcstat.zk.ServiceInfo;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.expression.Expression;

public final class DegreeHelper {

    private static final Log log = LogFactory.getLog(DegreeHelper.class);

    private DegreeHelper() {
    }

    /**
     * Cases: no info or degree 0 means no degrade; a degree with no expression degrades; a failed
     * parse never degrades. Otherwise the token is put into the context map as "project" before
     * evaluating. Any exception, including a null or non-Boolean result, is logged and returns
     * false.
     */
    public static boolean isDegree(ServiceInfo info, String token) {
        // 服务degree
        if (info == null || info.getDegree() == 0)
            return false;

        // 没有条件表达式时直接降级
        Expression expression = info.getExpression();
        if (expression == null)
            return true;
        if (expression == ExpressionUtil.ERROR_EXPRESSION)
            return false;

        boolean result = false;
        try {
            Map<String, Object> value = NjfContext.getContextValue();
            value.put("project", token);

            result = (Boolean) expression.getValue(ExpressionUtil.CONTEXT, value);
        } catch (Exception e) {
            log.error("isDegree error, service: " + info.getId(), e);
        }
        return result;
    }
}
