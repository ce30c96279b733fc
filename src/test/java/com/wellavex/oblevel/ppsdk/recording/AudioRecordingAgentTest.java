/*
 * Checks the record-audio permission check and request, and that the result reaches the named
 * Unity receiver. A location request made first shows that the start's open request cancels it and
 * reports -1 to its own receiver, which the audio agent does not hear.
 */
package com.wellavex.oblevel.ppsdk.recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.wellavex.oblevel.ppsdk.PermissionDialog;
import com.wellavex.oblevel.ppsdk.UnityMessages;
import com.wellavex.oblevel.ppsdk.app.UnityMainActivity;
import com.wellavex.oblevel.ppsdk.location.LocationAgent;
import com.wellavex.oblevel.ppsdk.start.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordingAgentTest
{
    @Test
    public void recordAudioPermissionIsCheckedAndRequested() throws Exception
    {
        UnityMainActivity activity = AppLauncher.launch(new Intent(Intent.ACTION_MAIN)).get();
        AudioRecordingAgent.Initialize("VoiceChat");
        LocationAgent.Initialize("GameManager");
        // Android cancels a request made while the start's notification request is open; the answer
        // to that one, under its own request code, reaches neither agent.
        LocationAgent.RequestLocationPermission();
        // This answer goes to the start's notification request; the cancelled location request has
        // already reported -1.
        PermissionDialog.answer(activity, 0);
        assertFalse(AudioRecordingAgent.CheckRecordAudioPermission());

        AudioRecordingAgent.RequestRecordAudioPermission();
        // The request asks only for RECORD_AUDIO, and a denial (-1) is sent on as -1.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, PermissionDialog.answer(activity, -1));
        AudioRecordingAgent.RequestRecordAudioPermission();
        // The permission is granted before the answer, so the later check also returns true.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionDialog.answer(activity, 0);

        assertTrue(AudioRecordingAgent.CheckRecordAudioPermission());
        assertEquals("[GameManager.ReceiveLocationPermissionResult: -1, VoiceChat.ReceiveRecordAudioPermissionResult: -1,"
                + " VoiceChat.ReceiveRecordAudioPermissionResult: 0]",
                UnityMessages.sent().toString());
    }
}
