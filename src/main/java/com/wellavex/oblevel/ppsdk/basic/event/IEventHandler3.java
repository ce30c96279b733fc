/*
 * Single-method callback receiving three values, run by EventInvoker3 on each invoke.
 */
package com.wellavex.oblevel.ppsdk.basic.event;

@FunctionalInterface
public interface IEventHandler3<T0, T1, T2> {

    void invoke(T0 arg0, T1 arg1, T2 arg2);

}
