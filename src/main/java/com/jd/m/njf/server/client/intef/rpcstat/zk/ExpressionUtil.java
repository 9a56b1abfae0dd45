/*
 * Parses SpEL condition strings and provides one shared evaluation context in which map keys read
 * as properties. DegreeHelper and LimitHelper evaluate parsed expressions against this context.
 * They tell a failed parse (ERROR_EXPRESSION) from a missing condition (null) by identity.
 */
package com.jd.m.njf.server.client.intef.rpcstat.zk;

import com.jd.m.njf.server.client.intef.rpcstat.zk.exception.ErrorExpression;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.expression.AccessException;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.PropertyAccessor;
import org.springframework.expression.TypedValue;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class ExpressionUtil {

    private static final Log log = LogFactory.getLog(ExpressionUtil.class);

    /**
     * Static and shared by every evaluation; the static block below changes it once, when the
     * class loads.
     */
    public static final StandardEvaluationContext CONTEXT = new StandardEvaluationContext();

    public static final SpelExpressionParser PARSER = new SpelExpressionParser();

    public static final Expression ERROR_EXPRESSION = new ErrorExpression();

    static {
        // Registered for HashMap targets, so an expression such as project == 'p1' reads
        // map.get("project"). canRead accepts any name, so a missing key reads as null rather than
        // failing. Writes are refused: canWrite is false and write throws.
        CONTEXT.addPropertyAccessor(new PropertyAccessor() {
            @Override
            public Class[] getSpecificTargetClasses() {
                return new Class[] { HashMap.class };
            }

            @Override
            public boolean canRead(EvaluationContext context, Object target, String name)
                    throws AccessException {
                return true;
            }

            @Override
            public TypedValue read(EvaluationContext context, Object target, String name)
                    throws AccessException {
                Map map = (Map) target;
                Object result = map.get(name);
                return new TypedValue(result);
            }

            @Override
            public boolean canWrite(EvaluationContext context, Object target, String name)
                    throws AccessException {
                return false;
            }

            @Override
            public void write(EvaluationContext context, Object target, String name, Object newValue) throws AccessException {
                throw new AccessException("rpc properties are read-only");
            }
        });
    }

    /**
     * Blank input returns null, meaning "no condition". A parse failure is logged and returns the
     * shared ERROR_EXPRESSION, so callers must compare by identity before evaluating.
     */
    public static Expression parse(String expressString) {
        if (StringUtils.isBlank(expressString))
            return null;

        Expression result = ERROR_EXPRESSION;
        try {
            result = PARSER.parseExpression(expressString);
        } catch (Exception e) {
            log.error("parse error, express: " + expressString, e);
        }
        return result;
    }
}
