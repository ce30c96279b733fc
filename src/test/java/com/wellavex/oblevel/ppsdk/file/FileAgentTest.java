/*
 * Checks FileAgent's path helpers on files under the launched app's files directory. One test
 * covers content URIs built under the manifest's file provider authority; the other covers file
 * names with only the last extension removed.
 */
package com.wellavex.oblevel.ppsdk.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import com.wellavex.oblevel.ppsdk.app.UnityMainActivity;
import com.wellavex.oblevel.ppsdk.start.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileAgentTest
{
    @Test
    public void fileGetsAContentUriUnderTheManifestsProviderAuthority() throws Exception
    {
        UnityMainActivity activity = AppLauncher.launch(new Intent(Intent.ACTION_MAIN)).get();
        File image = new File(activity.getFilesDir(), "fGallery/shot.png");

        // Called with a null context, yet it gives the same URI as the call with the activity
        // below.
        Uri uri = FileAgent.getUriFromFile(image.getPath(), null);

        // The authority, then "files" for the files directory root, then the path relative to that
        // directory.
        assertEquals("content://com.wellavex.oblevel.android.fileprovider/files/fGallery/shot.png", uri.toString());
        assertEquals(uri.toString(), FileAgent.getUriStringFromFile(image.getPath(), activity));
        // An empty or null path gives null from getUriFromFile, but an empty string from
        // getUriStringFromFile.
        assertNull(FileAgent.getUriFromFile("", activity));
        assertNull(FileAgent.getUriFromFile(null, activity));
        assertEquals("", FileAgent.getUriStringFromFile("", activity));
    }

    @Test
    public void fileNameLosesOnlyItsLastExtension() throws Exception
    {
        File dir = AppLauncher.launch(new Intent(Intent.ACTION_MAIN)).get().getFilesDir();
        File archive = new File(dir, "a.tar.gz");
        File hidden = new File(dir, ".nomedia");
        File plain = new File(dir, "README");
        // The files are created on disk because a file that doesn't exist gives null, as
        // missing.png shows.
        archive.createNewFile();
        hidden.createNewFile();
        plain.createNewFile();

        assertEquals("a.tar", FileAgent.getFileNameWithoutExtension(archive));
        // In ".nomedia" the only dot is the first character, so the whole name counts as extension
        // and "" is left. "README" has no dot and stays whole.
        assertEquals("", FileAgent.getFileNameWithoutExtension(hidden));
        assertEquals("README", FileAgent.getFileNameWithoutExtension(plain));
        assertNull(FileAgent.getFileNameWithoutExtension(new File(dir, "missing.png")));
        assertNull(FileAgent.getFileNameWithoutExtension(null));
    }
}
