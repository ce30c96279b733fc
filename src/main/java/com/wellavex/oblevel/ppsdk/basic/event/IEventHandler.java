/*
 * Single-method callback taking no arguments, run by EventInvoker on each invoke.
 */
package com.wellavex.oblevel.ppsdk.basic.event;

@FunctionalInterface
public interface IEventHandler {

    void invoke();

}
