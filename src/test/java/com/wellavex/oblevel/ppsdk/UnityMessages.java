package com.wellavex.oblevel.ppsdk;

import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * What the Unity stand-in recorded: each UnitySendMessage as "receiver.method: message".
 */
public final class UnityMessages
{
    private UnityMessages() {}

    public static List<String> sent()
    {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
