/*
 * Single-method callback receiving four values, run by EventInvoker4 on each invoke.
 */
package com.wellavex.oblevel.ppsdk.basic.event;

@FunctionalInterface
public interface IEventHandler4<T0, T1, T2, T3> {

    void invoke(T0 arg0, T1 arg1, T2 arg2, T3 arg3);

}
