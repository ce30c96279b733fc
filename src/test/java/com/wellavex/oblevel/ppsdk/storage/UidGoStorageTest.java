/*
 * Checks UidGoStorage's static methods against an activity launched before each test from a VIEW
 * intent carrying pppokergo=first. Saved UID info goes to a named file in the activity's files
 * directory. Reading gives null while that file is absent and drops line breaks, and clearing
 * leaves an empty string. The launch tag is the pppokergo query parameter of incoming VIEW
 * intents, and clearPPGoLaunchTag or JumpToPPGo empties it.
 */
package com.wellavex.oblevel.ppsdk.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.wellavex.oblevel.ppsdk.app.UnityMainActivity;
import com.wellavex.oblevel.ppsdk.start.AppLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class UidGoStorageTest
{
    private ActivityController<UnityMainActivity> controller;

    @Before
    public void launch() throws Exception
    {
        controller = AppLauncher.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("oblevel://open?pppokergo=first")));
    }

    @Test
    public void uidInfosAreSavedReadAndCleared()
    {
        // Nothing is saved yet, so read gives null rather than an empty string; empty and null
        // input are refused with false.
        assertNull(UidGoStorage.readUidInfosFromStorage());
        assertFalse(UidGoStorage.saveUidInfosToStorage(""));
        assertFalse(UidGoStorage.saveUidInfosToStorage(null));

        assertTrue(UidGoStorage.saveUidInfosToStorage("{\"uid\":1}"));
        assertEquals("{\"uid\":1}", UidGoStorage.readUidInfosFromStorage());
        assertTrue(UidGoStorage.saveUidInfosToStorage("{\"uid\":2}"));
        assertEquals("{\"uid\":2}", UidGoStorage.readUidInfosFromStorage());

        // After clearing, read gives "", not the null of the never-saved case.
        UidGoStorage.clearUidInfosStorage();
        assertEquals("", UidGoStorage.readUidInfosFromStorage());
    }

    @Test
    public void lineBreaksAreDroppedOnRead() throws Exception
    {
        // The default file is written directly so that only reading is tested: its two newlines
        // are removed, giving {"uid":3}.
        try (FileWriter writer = new FileWriter(new File(controller.get().getFilesDir(), "ppuidinfocache.conf")))
        {
            writer.write("{\"uid\":\n3}\n");
        }

        assertEquals("{\"uid\":3}", UidGoStorage.readUidInfosFromStorage());
    }

    @Test
    public void changedFileNameMovesLaterCalls()
    {
        UidGoStorage.saveUidInfosToStorage("old");

        UidGoStorage.changeGoStorageFileName("other.conf");

        // other.conf does not exist yet, so read gives null although "old" is still in the default
        // file.
        assertNull(UidGoStorage.readUidInfosFromStorage());
        UidGoStorage.saveUidInfosToStorage("new");
        assertTrue(new File(controller.get().getFilesDir(), "other.conf").exists());
        assertEquals("new", UidGoStorage.readUidInfosFromStorage());
        // Switching back reaches the untouched default file and its "old" value.
        UidGoStorage.changeGoStorageFileName("ppuidinfocache.conf");
        assertEquals("old", UidGoStorage.readUidInfosFromStorage());
    }

    @Test
    public void launchTagIsKeptUntilAnotherTagOrAJumpClearsIt()
    {
        assertEquals("first", UidGoStorage.getPPGoLaunchTag());

        // Neither a MAIN intent nor a VIEW intent without pppokergo replaces the tag.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("oblevel://open?other=1")));
        assertEquals("first", UidGoStorage.getPPGoLaunchTag());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("oblevel://open?pppokergo=second")));
        assertEquals("second", UidGoStorage.getPPGoLaunchTag());

        UidGoStorage.clearPPGoLaunchTag();
        assertEquals("", UidGoStorage.getPPGoLaunchTag());
    }

    @Test
    public void jumpToPPGoStartsAViewIntentAndClearsTheTag()
    {
        assertTrue(UidGoStorage.JumpToPPGo("pppokergo://login?from=oblevel"));

        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("pppokergo://login?from=oblevel", started.getDataString());
        assertEquals("", UidGoStorage.getPPGoLaunchTag());
    }

    @Test
    public void jumpToPPGoGivesFalseWhenTheIntentCannotStart()
    {
        // A null URI makes the jump fail with false, yet the tag is still emptied.
        assertFalse(UidGoStorage.JumpToPPGo(null));
        assertEquals("", UidGoStorage.getPPGoLaunchTag());
    }
}
