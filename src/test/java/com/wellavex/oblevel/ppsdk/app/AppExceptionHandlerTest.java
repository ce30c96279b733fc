/*
 * Checks the crash handler that launch installs. A crash is logged through the native log handler
 * LogAgent holds, then handed to the default handler that was in place before launch. The previous
 * handler is set before AppLauncher.launch so the app's handler can pick it up; the log handler is
 * set after launch.
 */
package com.wellavex.oblevel.ppsdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.wellavex.oblevel.ppsdk.logging.LogAgent;
import com.wellavex.oblevel.ppsdk.logging.LogType;
import com.wellavex.oblevel.ppsdk.start.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppExceptionHandlerTest
{
    @Test
    public void crashIsLoggedWithItsTraceThenPassedOn() throws Exception
    {
        List<Throwable> passedOn = new ArrayList<>();
        // Must come before launch: the assertion on passedOn shows the app's handler keeps
        // whichever default handler is present when it is installed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        AppLauncher.launch(new Intent(Intent.ACTION_MAIN));
        List<String> errors = new ArrayList<>();
        LogAgent.SetNativeLogHandler((type, log) -> {
            if (type == LogType.Error.GetValue()) errors.add(log);
        });

        IllegalStateException crash = new IllegalStateException("broken state", new ArithmeticException("root cause"));
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        // The first Error entry is a fixed headline. The second carries the full stack trace,
        // including the "Caused by" line of the cause chain.
        assertEquals("[[Native Exception] ] Fatal Error.", errors.get(0));
        assertTrue(errors.get(1).contains("java.lang.IllegalStateException: broken state"));
        assertTrue(errors.get(1).contains("Caused by: java.lang.ArithmeticException: root cause"));
        assertSame(crash, passedOn.get(0));
    }

    @Test
    public void withoutPreviousHandlerTheCrashIsOnlyLogged()
    {
        List<Integer> types = new ArrayList<>();
        LogAgent.SetNativeLogHandler((type, log) -> types.add(type));

        // Built directly with null arguments, so there is no previous handler to pass the crash on
        // to, and the call must not throw.
        new AppExceptionHandler(null, null).uncaughtException(Thread.currentThread(), new RuntimeException("alone"));

        // Three log calls in a fixed order: one of type 3, then two of type 0.
        assertEquals("[3, 0, 0]", types.toString());
    }
}
