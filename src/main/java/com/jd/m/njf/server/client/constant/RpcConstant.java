/*
 * Shared constants: two distinct integer error-type codes and a one-character colon separator
 * string.
 */
package com.jd.m.njf.server.client.constant;

public class RpcConstant {

    public static final int RPC_ERROR_TYPE_ERROR = 1;

    public static final int RPC_ERROR_TYPE_DEGREE = 2;

    public static final String RPC_UDT_CONDITION_SPLIT = ":";
}
