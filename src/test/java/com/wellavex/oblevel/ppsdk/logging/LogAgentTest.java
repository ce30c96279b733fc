/*
 * Checks that each LogAgent level writes to Logcat and forwards the same text, with a numeric log
 * type, to the native handler set from Unity. It also pins down LogType.FromValue: 0 is Error, 4
 * is Exception, and any value outside 0 to 4 throws.
 */
package com.wellavex.oblevel.ppsdk.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Intent;

import com.wellavex.oblevel.ppsdk.start.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogAgentTest
{
    @Test
    public void eachLevelWritesTaggedTextAndForwardsItWithItsType() throws Exception
    {
        AppLauncher.launch(new Intent(Intent.ACTION_MAIN));
        List<String> forwarded = new ArrayList<>();
        LogAgent.SetNativeLogHandler((type, log) -> forwarded.add(type + " " + log));
        // Drops anything forwarded during launch or while the handler was being set, so the list
        // holds only the five calls below.
        forwarded.clear();

        LogAgent.d("Media", "picked");
        LogAgent.w("Billing", "slow");
        LogAgent.e("Share", "failed");
        LogAgent.d(null, "no tag");
        LogAgent.e("", "empty tag");

        // Debug forwards as 3, warning as 2 and error as 0. A non-empty tag is prefixed as "[tag]
        // ", while a null or empty tag leaves the text bare.
        assertEquals("[3 [Media] picked, 2 [Billing] slow, 0 [Share] failed, 3 no tag, 0 empty tag]", forwarded.toString());
        // Logcat gets the same prefixed text under the given tag.
        assertEquals("[Billing] slow", ShadowLog.getLogsForTag("Billing").get(0).msg);
    }

    @Test
    public void logTypeFromValueKnowsOnlyZeroToFour()
    {
        assertSame(LogType.Exception, LogType.FromValue(4));
        assertSame(LogType.Error, LogType.FromValue(0));
        assertThrows(IllegalArgumentException.class, () -> LogType.FromValue(5));
        assertThrows(IllegalArgumentException.class, () -> LogType.FromValue(-1));
    }
}
