/*
 * Single-method callback receiving one value, run by EventInvoker1 on each invoke.
 */
package com.wellavex.oblevel.ppsdk.basic.event;

@FunctionalInterface
public interface IEventHandler1<T> {

    void invoke(T arg);

}
