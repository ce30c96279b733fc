/*
 * Tests the share intents that ShareAgent starts: an ACTION_SEND to a named package, a chooser
 * when no package is named, mail through a mailto selector, and SMS through an smsto view. An
 * image travels as a FileProvider content URI in EXTRA_STREAM, with read permission granted. Test
 * share targets are installed into the shadow package manager, and the launch's own started
 * activities are cleared before each test.
 */
package com.wellavex.oblevel.ppsdk.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import com.wellavex.oblevel.ppsdk.app.UnityMainActivity;
import com.wellavex.oblevel.ppsdk.start.AppLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareAgentTest
{
    /**
     * The file-provider authority, a "files" root and the file name, which is how a file in the
     * files dir is expected to map.
     */
    private static final String Image = "content://com.wellavex.oblevel.android.fileprovider/files/shot.png";

    private UnityMainActivity activity;
    private String imagePath;

    @Before
    public void launch() throws Exception
    {
        activity = AppLauncher.launch(new Intent(Intent.ACTION_MAIN)).get();
        imagePath = new File(activity.getFilesDir(), "shot.png").getPath();
        // Clears the activities started during launch, so the reads below see only what the shares
        // started.
        shadowOf(activity).clearNextStartedActivities();
    }

    private void installShareTarget(String packageName, String type) throws Exception
    {
        ComponentName target = new ComponentName(packageName, packageName + ".Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
        // A target answers ACTION_SEND for the given MIME type in the default category, which is
        // what the agent's intents must resolve to.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, type);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, filter);
    }

    // FileProvider keeps its roots from the first call, and Robolectric gives each test a files dir of
    // its own: the shares that carry an image stay in this one test.
    @Test
    public void sharesToAPackageByMailAndBySmsCarryTheImage() throws Exception
    {
        installShareTarget("com.example.chat", "image/*");

        ShareAgent.ExternalShare("com.example.chat", "https://oblevel.example/r/1", null, imagePath);
        ShareAgent.EmailShare("friend@example.com", imagePath);
        ShareAgent.SmsShare("+15550100", imagePath);

        // Started activities come back newest first, so the SMS share, which was made last, is
        // read first.
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("smsto:+15550100", sms.getDataString());
        assertEquals(Uri.parse(Image), sms.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((sms.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The mailto selector limits the choice to mail apps, while the intent itself still
        // carries the image type and stream.
        assertEquals("mailto:", email.getSelector().getDataString());
        assertArrayEquals(new String[]{"friend@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("image/*", email.getType());
        assertEquals(Uri.parse(Image), email.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, external.getAction());
        assertEquals("com.example.chat", external.getPackage());
        assertEquals("image/*", external.getType());
        assertEquals(Uri.parse(Image), external.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((external.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void externalShareOfTextGoesThroughTheChooserWithTheFacebookUrl() throws Exception
    {
        installShareTarget("com.example.chat", "text/plain");

        // An empty package name sends the text through a chooser instead of to one app.
        ShareAgent.ExternalShare("", "https://oblevel.example/r/1", "Join my table", null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", shared.getType());
        assertEquals("Join my table", shared.getStringExtra(Intent.EXTRA_TEXT));
        // The replacement extras give the package com.facebook.katana the URL as its text instead
        // of the message.
        Bundle facebook = shared.getBundleExtra(Intent.EXTRA_REPLACEMENT_EXTRAS).getBundle("com.facebook.katana");
        assertEquals("https://oblevel.example/r/1", facebook.getString(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesStartNothingWhenNoAppTakesThem()
    {
        // From here on, a start with no matching activity fails, so an intent that no app takes
        // starts nothing.
        shadowOf(activity.getApplication()).checkActivities(true);

        // These cover a package that is not installed, a null package with no text target, and
        // mail and SMS with no app that takes them.
        ShareAgent.ExternalShare("com.example.absent", "", "text", null);
        ShareAgent.ExternalShare(null, "", "text", null);
        ShareAgent.EmailShare("friend@example.com", "");
        ShareAgent.SmsShare("+15550102", "");

        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void smsShareWithoutImageIsOnlyAddressed()
    {
        // An empty image path leaves the SMS without a stream, addressed only by its smsto URI.
        ShareAgent.SmsShare("+15550101", "");

        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:+15550101", sms.getDataString());
        assertNull(sms.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
