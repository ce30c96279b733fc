/*
 * Writes tagged messages to Logcat at debug, warning or error level. Once SetNativeLogHandler has
 * supplied a handler, each message is also forwarded to it with the matching LogType value. A
 * non-empty tag is prefixed to the message as "[tag] ", so Logcat shows it twice while the handler
 * sees it inline. A null or empty tag yields an empty Logcat tag and no prefix.
 */
package com.wellavex.oblevel.ppsdk.logging;

import android.util.Log;

public class LogAgent
{
    private static final String Tag = "LogAgent";
    private static final String NativeLog = "NativeLog";

    private static INativeLogHandler _nativeLogHandler;

    public static void SetNativeLogHandler(INativeLogHandler logHandler)
    {
        _nativeLogHandler = logHandler;
        LogAgent.d(Tag, "LogAgent.SetNativeLogHandler# Done.");
    }

    public static void d(String tag, String message)
    {
        // Null is normalised to an empty string so the length test below cannot throw.
        if(tag == null || tag.length() == 0)
        {
            tag = "";
        }

        if(tag.length() > 0)
        {
            message = "[" + tag + "] " + message;
        }
        Log.d(tag, message);

        if(_nativeLogHandler != null)
        {
            _nativeLogHandler.OnNativeLog(LogType.Log.GetValue(), message);
        }
    }

    public static void w(String tag, String message)
    {
        if(tag == null || tag.length() == 0)
        {
            tag = "";
        }

        if(tag.length() > 0)
        {
            message = "[" + tag + "] " + message;
        }
        Log.w(tag, message);

        if(_nativeLogHandler != null)
        {
            _nativeLogHandler.OnNativeLog(LogType.Warning.GetValue(), message);
        }
    }

    public static void e(String tag, String message)
    {
        if(tag == null || tag.length() == 0)
        {
            tag = "";
        }

        if(tag.length() > 0)
        {
            message = "[" + tag + "] " + message;
        }
        Log.e(tag, message);

        if(_nativeLogHandler != null)
        {
            _nativeLogHandler.OnNativeLog(LogType.Error.GetValue(), message);
        }
    }
}
