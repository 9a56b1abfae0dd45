/*
 * An expression object that evaluates to nothing: every getValue, getValueType and
 * getValueTypeDescriptor overload returns null, every isWritable overload returns false, and every
 * setValue overload returns without acting. None of its methods reads its arguments or throws, so
 * it can be passed wherever a Spring Expression is expected and callers get a null result instead
 * of an evaluation. It holds no fields, so one instance can be shared.
 */
package com.jd.m.njf.server.client.intef.rpcstat.zk.exception;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.EvaluationException;
import org.springframework.expression.Expression;

//定义一个错误的Expression
public class ErrorExpression implements Expression {
    /**
     * Returns null whatever the arguments are; the same holds for every getValue overload below,
     * including the generic ones, so callers asking for a typed result get null rather than a cast
     * or conversion failure.
     */
    public Object getValue() throws EvaluationException {
        return null;
    }

    public Object getValue(Object rootObject) throws EvaluationException {
        return null;
    }

    public <T> T getValue(Class<T> desiredResultType) throws EvaluationException {
        return null;
    }

    public <T> T getValue(Object rootObject, Class<T> desiredResultType) throws EvaluationException {
        return null;
    }

    public Object getValue(EvaluationContext context) throws EvaluationException {
        return null;
    }

    @Override
    public Object getValue(EvaluationContext context, Object rootObject) throws EvaluationException {
        return null;
    }

    public <T> T getValue(EvaluationContext context, Class<T> desiredResultType) throws EvaluationException {
        return null;
    }

    public <T> T getValue(EvaluationContext context, Object rootObject, Class<T> desiredResultType) throws EvaluationException {
        return null;
    }

    /**
     * Type queries give no type: callers that branch on the value's class must handle null here
     * and in the other getValueType overloads.
     */
    public Class getValueType() throws EvaluationException {
        return null;
    }

    public Class getValueType(Object rootObject) throws EvaluationException {
        return null;
    }

    public Class getValueType(EvaluationContext context) throws EvaluationException {
        return null;
    }

    public Class getValueType(EvaluationContext context, Object rootObject) throws EvaluationException {
        return null;
    }

    /**
     * Returns null rather than a TypeDescriptor, so a conversion step that needs one has nothing
     * to work from.
     */
    public TypeDescriptor getValueTypeDescriptor() throws EvaluationException {
        return null;
    }

    public TypeDescriptor getValueTypeDescriptor(Object rootObject) throws EvaluationException {
        return null;
    }

    public TypeDescriptor getValueTypeDescriptor(EvaluationContext context) throws EvaluationException {
        return null;
    }

    public TypeDescriptor getValueTypeDescriptor(EvaluationContext context, Object rootObject) throws EvaluationException {
        return null;
    }

    /**
     * Every isWritable overload answers false, which tells callers not to assign through this
     * expression.
     */
    public boolean isWritable(EvaluationContext context) throws EvaluationException {
        return false;
    }

    public boolean isWritable(EvaluationContext context, Object rootObject) throws EvaluationException {
        return false;
    }

    public boolean isWritable(Object rootObject) throws EvaluationException {
        return false;
    }

    /**
     * The value is discarded, so a later getValue still returns null; the other setValue overloads
     * behave the same.
     */
    public void setValue(EvaluationContext context, Object value) throws EvaluationException {

    }

    public void setValue(Object rootObject, Object value) throws EvaluationException {

    }

    public void setValue(EvaluationContext context, Object rootObject, Object value) throws EvaluationException {

    }

    /**
     * No source text either, so logging or comparing by expression string sees null.
     */
    public String getExpressionString() {
        return null;
    }
}
