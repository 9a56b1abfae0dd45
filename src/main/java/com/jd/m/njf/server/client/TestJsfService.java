/*
 * Declares one remote call that takes a pin string and returns a string.
 */
package com.jd.m.njf.server.client;

public interface TestJsfService {

    String echoHello(String pin);

}
