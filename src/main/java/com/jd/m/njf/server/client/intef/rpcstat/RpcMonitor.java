package com.jd.m.njf.server.client.intef.rpcstat;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RPC上报注解
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RpcMonitor{
    /**
     * rpc方法名称
     *
     * @return
     */
    public String serviceName();

    /**
     * 方法名前是否需要类名，默认false
     *
     * @return
     */
    public boolean isNamePrefix() default false;

    /**
     * 该方法是否需要监控，默认true
     *
     * @return
     */
    public boolean isMonitor() default true;

    /**
     * 该方法是否叶子节点，默认true
     *
     * @return
     */
    public boolean isLeaf() default true;
    
    /**
     * 方法如为基本类型，并被熔断降级，返回给前台的默认值
     *
     * @return
     */
    public String primitiveReturnDegreeValue() default "";
}
