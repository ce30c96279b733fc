/*
 * Process-wide handler for uncaught exceptions. It writes the full stack trace to LogAgent under a
 * fixed prefix, then passes the same thread and exception to the handler it was built with, so
 * earlier crash handling still runs.
 */
package com.wellavex.oblevel.ppsdk.app;

import android.content.Context;

import com.wellavex.oblevel.ppsdk.logging.LogAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class AppExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private static final String Tag = "AppExceptionHandler";

    private final Context _context;

    // Previous handler, called after logging so the handlers are chained
    Thread.UncaughtExceptionHandler _defaultUncaughtExceptionHandler;

    private static final String LogTag = "[Native Exception] ";

    public AppExceptionHandler(
            Context context,
            Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler)
    {
        _context = context;
        // May be null, in which case an exception is only logged.
        _defaultUncaughtExceptionHandler = defaultUncaughtExceptionHandler;
    }

    private PrintWriter _printWriter = new PrintWriter(new StringWriter());

    @Override
    public void uncaughtException(Thread thread, Throwable exception)
    {
        final Writer stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // printStackTrace writes the trace, including its cause chain, into the StringWriter,
        // which then yields it as one string.
        exception.printStackTrace(printWriter);
        String stacktrace = stringWriter.toString();

        LogAgent.e(LogTag, "Fatal Error.");
        LogAgent.e(LogTag, stacktrace);

        if (_defaultUncaughtExceptionHandler != null)
        {
            _defaultUncaughtExceptionHandler.uncaughtException(thread, exception);
        }
    }
}
