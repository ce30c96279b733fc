/*
 * Single-method callback receiving five values, run by EventInvoker5 on each invoke.
 */
package com.wellavex.oblevel.ppsdk.basic.event;

@FunctionalInterface
public interface IEventHandler5<T0, T1, T2, T3, T4> {

    void invoke(T0 arg0, T1 arg1, T2 arg2, T3 arg3, T4 arg4);

}
