/*
 * Receives each LogAgent message with its LogType integer code.
 */
package com.wellavex.oblevel.ppsdk.logging;

public interface INativeLogHandler
{
    void OnNativeLog(int logType, String log);
}
