package com.wellavex.oblevel.ppsdk.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.wellavex.oblevel.ppsdk.app.UnityMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Starts the app under Robolectric as Android starts its process: first the providers that the
 * manifest declares, Firebase's init provider among them, then UnityMainActivity with the launch
 * intent.
 */
public final class AppLauncher
{
    private AppLauncher() {}

    public static ActivityController<UnityMainActivity> launch(Intent intent) throws Exception
    {
        Context application = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
        for (ProviderInfo provider : providers)
        {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        return Robolectric.buildActivity(UnityMainActivity.class, intent).setup();
    }

    /**
     * Runs the main thread's tasks until the condition holds or ten seconds have passed, for answers
     * that the libraries post back from their own threads.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
