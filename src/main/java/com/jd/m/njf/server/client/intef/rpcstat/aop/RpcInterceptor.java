/*
 * Wraps each intercepted method call so that it becomes a span. The interceptor reads RpcMonitor
 * from the invoked method and builds a project-qualified service name. It then opens a span
 * through RpcApi and either runs the method or, when RpcApi reports the service as degraded,
 * returns a primitive default; afterwards it reports the result or the exception. A per-thread
 * stack of span ids is pushed on entry and popped in a finally block on every path, so peekSpanId
 * lets code inside the call read the innermost monitored span. Both setters must be called before
 * anything is traced; until then calls pass straight through.
 */
package com.jd.m.njf.server.client.intef.rpcstat.aop;

import com.jd.m.njf.server.client.dto.rpcstat.RpcConfig;
import com.jd.m.njf.server.client.intef.rpcstat.RpcMonitor;
import com.jd.m.njf.server.client.intef.rpcstat.api.RpcApi;
import com.jd.m.njf.server.client.intef.rpcstat.api.RpcApi.SpanInfo;
import com.jd.m.njf.server.client.util.ExceptionUtil;
import com.jd.m.njf.server.client.util.JsonUtil;

import java.util.Stack;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RPC切面
 * 
 */
public class RpcInterceptor implements MethodInterceptor{
    private static final Log traceLog = LogFactory.getLog(RpcInterceptor.class);
    /**
     * One stack per thread; each invoke pushes exactly one entry and pops it in finally, so nested
     * intercepted calls keep the stack balanced.
     */
    private static ThreadLocal<Stack<String>> spanIdStack = new ThreadLocal<Stack<String>>();
    /**
     * Placeholder pushed for calls that have no real span, so stack depth still matches call
     * depth; peekSpanId turns it into null.
     */
    private static final String EMPTY_SPAN_ID = "EMPTY_SPAN_ID";

    private RpcApi rpcApi;
    private RpcConfig rpcConfig;

    public void setRpcApi(RpcApi rpcApi){
        this.rpcApi = rpcApi;
    }

    public void setRpcConfig(RpcConfig rpcConfig){
        this.rpcConfig = rpcConfig;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable{
        Object response = null;
        // Without collaborators nothing is traced or degraded, but a placeholder is still pushed
        // to keep the stack depth right.
        if(rpcApi == null || rpcConfig == null){
            pushEmptySpanId2Stack();
            try{
                response = invocation.proceed();
            }finally{
                popStack();
            }
            return response;
        }

        RpcMonitor rpcMonitor = invocation.getMethod().getAnnotation(RpcMonitor.class);
        // Methods without the annotation, or with a blank serviceName, are passed through the same
        // way.
        if(rpcMonitor == null || StringUtils.isBlank(rpcMonitor.serviceName())){
            pushEmptySpanId2Stack();
            try{
                response = invocation.proceed();
            }finally{
                popStack();
            }
            return response;
        }

        String serviceName = rpcMonitor.serviceName();
        
        String primitiveReturnDegreeValue = rpcMonitor.primitiveReturnDegreeValue();
        
        Object[] arguments = invocation.getArguments();
        if(rpcMonitor.isNamePrefix()){
            Object target = invocation.getThis();
            serviceName = target.getClass().getSimpleName() + "." + serviceName;
        }

        // Example: project "shop", class OrderService, serviceName "query" and isNamePrefix true
        // give "shop.OrderService.query"; with isNamePrefix false the result is "shop.query".
        serviceName = rpcConfig.getProjectName() + "." + serviceName;
        SpanInfo spanInfo = null;
        if(rpcMonitor.isMonitor()){
            // spanBegin returns a SpanInfo with a fresh id even when tracing is off, so an id is
            // pushed either way; only its start time tells spanEnd whether to record.
            spanInfo = rpcApi.spanBegin(serviceName, JsonUtil.write2JsonStr(arguments));
            if(!rpcMonitor.isLeaf()){
                spanInfo.setIsLeaf(0);
            }
            push2Stack(spanInfo, serviceName);
        }else{
            pushEmptySpanId2Stack();
        }
        
        try{
        	// The SpanInfo check also marks the span with the degree error type so spanEnd reports
        	// it; the serviceName check still applies when isMonitor is false or tracing is off.
        	if((spanInfo != null && rpcApi.isDegree(spanInfo))
        			|| rpcApi.isDegree(serviceName)){
        		
        		traceLog.debug(serviceName + " is degree!");
        	
	    		// The degraded path skips the real method and returns a value derived from the
	    		// return type and primitiveReturnDegreeValue.
	    		response = getPrimitiveDegreeVal(invocation.getMethod().getReturnType(), 
	    				primitiveReturnDegreeValue);
	    	
        	}else{
	            response = invocation.proceed();
        	}
            if(rpcMonitor.isMonitor()){
                rpcApi.spanEnd(spanInfo, JsonUtil.write2JsonStr(response));
            }
        }catch(Exception e){
            // Only Exception is caught here; other Throwables skip spanError but still pop the
            // stack. A blank message is replaced by the stack trace, cut to its first 5000
            // characters.
            if(rpcMonitor.isMonitor()){
                String errMsg = e.getMessage();
                if(StringUtils.isBlank(errMsg)){
                    errMsg = ExceptionUtil.getStackTrace(e);
                    if(errMsg != null && errMsg.length() > 5000){
                        errMsg = errMsg.substring(0, 5000);
                    }
                }
                rpcApi.spanError(spanInfo, errMsg);
            }

            // The original exception is rethrown after reporting, so callers see the same failure.
            throw e;
        }finally{
            popStack();
        }

        return response;
    }

    /**
     * Creates the thread's stack on first use.
     */
    private static Stack<String> getSpanStack(){
        Stack<String> stack = spanIdStack.get();
        if(stack == null){
            spanIdStack.set(new Stack<String>());
        }
        return spanIdStack.get();
    }

    private void push2Stack(SpanInfo spanInfo, String serviceName){
        if(spanInfo == null){
            pushEmptySpanId2Stack();
            return;
        }

        try{
            traceLog.debug("create spanId: " + serviceName + ": " + spanInfo.getSpanId());
            getSpanStack().push(spanInfo.getSpanId());
        }catch(Exception e){
            traceLog.error("push2Stack error", e);
        }
    }

    private void pushEmptySpanId2Stack(){
        try{
            getSpanStack().push(EMPTY_SPAN_ID);
        }catch(Exception e){
            traceLog.error("pushEmptySpanId2Stack error", e);
        }
    }

    /**
     * Popping an empty stack throws; this is logged and becomes a null return.
     */
    private String popStack(){
        try{
            return getSpanStack().pop();
        }catch(Exception e){
            traceLog.error("popStack error", e);
        }
        return null;
    }

    /**
     * Returns the current thread's innermost real span id, or null when the top is a placeholder
     * or the stack is empty.
     */
    public static String peekSpanId(){
        try{
            String spanId = getSpanStack().peek();
            if(!EMPTY_SPAN_ID.equals(spanId)){
                return spanId;
            }
        }catch(Exception e){
            traceLog.error("peekSpanId error", e);
        }
        return null;
    }
    
    /**
     * A void type yields null; other types get their value from primitiveValue. A value that fails
     * to parse, such as "abc" for int, is logged and also gives null.
     */
    private Object getPrimitiveDegreeVal(Class<?> returnType, String defaultVal){
    	Object val = null;
    	try{
    		String className = returnType.getName();
    		if(className.equals("void")){
    			return val;
    		}
    		
    		val = primitiveValue(defaultVal, className);
    	}catch(Exception e){
    		traceLog.error("getDefaultVal error", e);
    	}
    	return val;
    }

    /**
     * Maps a primitive type name to a boxed value parsed from defaultVal, with zero or false when
     * it is blank; a non-primitive name such as java.lang.String matches no branch and yields
     * null.
     */
    private Object primitiveValue(String defaultVal, String className) {
        Object val = null;
        if(className.equals("int")){
            val = Integer.parseInt(StringUtils.isBlank(defaultVal) 
                    ? "0" : defaultVal);
        }else if(className.equals("double")){
            val = Double.parseDouble(StringUtils.isBlank(defaultVal) 
                    ? "0" : defaultVal);
        }else if(className.equals("short")){
            val = Short.parseShort(StringUtils.isBlank(defaultVal) 
                    ? "0" : defaultVal);            
        }else if(className.equals("long")){
            val = Long.parseLong(StringUtils.isBlank(defaultVal) 
                    ? "0" : defaultVal);
        }else if(className.equals("float")){
            val = Float.parseFloat(StringUtils.isBlank(defaultVal) 
                    ? "0" : defaultVal);
        }else if(className.equals("boolean")){
            // parseBoolean yields true only for "true" in any letter case, so "yes" gives false.
            val = Boolean.parseBoolean(StringUtils.isBlank(defaultVal) 
                    ? "false" : defaultVal);
        }else if(className.equals("byte")){
            val = Byte.parseByte(StringUtils.isBlank(defaultVal) 
                    ? "0" : defaultVal);
        }else if(className.equals("char")){
            // A char takes the first character of the given text, e.g. "Y" gives 'Y'; blank text
            // gives the digit character '0', not the zero char.
            val = StringUtils.isBlank(defaultVal) 
                    ? "0".toCharArray()[0] : defaultVal.toCharArray()[0];
        }
        return val;
    }
    
    /**
     * Prints primitiveValue for each supported type, once with a given value and once with null to
     * show the blank default.
     */
    public static void main(String[] args){
    	RpcInterceptor rp = new RpcInterceptor();
    	System.out.println(rp.primitiveValue("-1", "int"));
    	System.out.println(rp.primitiveValue(null, "int"));
    	System.out.println(rp.primitiveValue("-1", "double"));
    	System.out.println(rp.primitiveValue(null, "double"));
    	System.out.println(rp.primitiveValue("-1", "short"));
    	System.out.println(rp.primitiveValue(null, "short"));
    	System.out.println(rp.primitiveValue("-1", "long"));
    	System.out.println(rp.primitiveValue(null, "long"));
    	System.out.println(rp.primitiveValue("-1", "float"));
    	System.out.println(rp.primitiveValue(null, "float"));
    	System.out.println(rp.primitiveValue("false", "boolean"));
    	System.out.println(rp.primitiveValue(null, "boolean"));
    	System.out.println(rp.primitiveValue("-1", "byte"));
    	System.out.println(rp.primitiveValue(null, "byte"));
    	System.out.println(rp.primitiveValue("0", "char"));
    	System.out.println(rp.primitiveValue(null, "char"));
    }
}
