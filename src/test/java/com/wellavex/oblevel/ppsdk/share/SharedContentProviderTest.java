/*
 * Checks that the shared content provider lets other apps read the UID JSON stored by
 * UidGoStorage. The test reads it through the application's content resolver, and checks that any
 * other path gets null from both query and getType.
 */
package com.wellavex.oblevel.ppsdk.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.wellavex.oblevel.ppsdk.start.AppLauncher;
import com.wellavex.oblevel.ppsdk.storage.UidGoStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedContentProviderTest
{
    /**
     * The provider's authority; the paths below are appended to it.
     */
    private static final String Base = "content://group.com.kiwigame.loginwithpppoker.oblevel.provider/";

    @Test
    public void anotherAppReadsTheStoredUidInfos() throws Exception
    {
        AppLauncher.launch(new Intent(Intent.ACTION_MAIN));
        UidGoStorage.saveUidInfosToStorage("{\"uid\":\"10001\"}");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse(Base + "pplogindata/string");

        try (Cursor cursor = resolver.query(uri, null, null, null, null))
        {
            // The query returns one row, with the stored JSON in a column named "data".
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("{\"uid\":\"10001\"}", cursor.getString(cursor.getColumnIndexOrThrow("data")));
        }
        // getType on the same path returns the stored string itself, not a MIME type.
        assertEquals("{\"uid\":\"10001\"}", resolver.getType(uri));
        assertNull(resolver.query(Uri.parse(Base + "pplogindata/other"), null, null, null, null));
        assertNull(resolver.getType(Uri.parse(Base + "other")));
    }
}
