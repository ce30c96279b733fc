/*
 * Single-method callback receiving two values, run by EventInvoker2 on each invoke.
 */
package com.wellavex.oblevel.ppsdk.basic.event;

@FunctionalInterface
public interface IEventHandler2<T0, T1> {

    void invoke(T0 arg0, T1 arg1);

}
