/*
 * Single-method callback taking an integer code and a string payload.
 */
package com.wellavex.oblevel.ppsdk.basic;

public interface CallbackHandler
{
    void OnInvoke(int code, String data);
}
