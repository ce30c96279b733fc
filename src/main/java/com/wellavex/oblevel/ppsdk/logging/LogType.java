/*
 * Log severities with fixed integer codes, which LogAgent passes to INativeLogHandler; FromValue
 * maps 0 to 4 back to a constant and throws IllegalArgumentException otherwise.
 */
package com.wellavex.oblevel.ppsdk.logging;

public enum LogType
{
    Error(0),
    Assert(1),
    Warning(2),
    Log(3),
    Exception(4),
    ;

    private final int value;

    LogType(int value)
    {
        this.value = value;
    }

    public int GetValue()
    {
        return value;
    }

    public static LogType FromValue(int value)
    {
        for (LogType logType : LogType.values())
        {
            if (logType.GetValue() == value)
                return logType;
        }
        throw new IllegalArgumentException("Invalid value: " + value);
    }
}
