package com.wellavex.oblevel.ppsdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.wellavex.oblevel.ppsdk.app.UnityMainActivity;
import com.wellavex.oblevel.ppsdk.start.AppLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaAgentTest
{
    private UnityMainActivity activity;
    private final List<String> picks = new ArrayList<>();

    @Before
    public void launch() throws Exception
    {
        activity = AppLauncher.launch(new Intent(Intent.ACTION_MAIN)).get();
        MediaAgent.setPickImageCompletedHandler((code, path) -> picks.add(code + " " + path));
    }

    private File writeImage(String name) throws Exception
    {
        File file = new File(activity.getCacheDir(), name);
        // A 4x4 red bitmap keeps each test file small while still decoding as a valid image.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private ShadowActivity.IntentForResult pick()
    {
        MediaAgent.pickImageFromGallery();
        // Each pick must have started exactly one activity for result; its intent is what
        // receiveResult later matches.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        return request;
    }

    @Test
    public void pickedImageIsSavedUnderFilesGallery() throws Exception
    {
        File picked = writeImage("holiday.png");

        shadowOf(activity).receiveResult(pick().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The handler string is code, a space, then the path, so the path starts at index 2.
        String saved = picks.get(0).substring(2);
        assertEquals("0 ", picks.get(0).substring(0, 2));
        // The copy goes into a directory named fGallery under the app's private files dir.
        assertEquals(new File(activity.getFilesDir(), "fGallery").getPath(), new File(saved).getParent());
        assertTrue(saved.endsWith(".png"));
        assertTrue(new File(saved).length() > 0);
    }

    // A gallery app's provider: its row has no file path, as a null under the column that the URI's first
    // segment names, and it streams the file that the last segment names from the cache dir.
    public static class GalleryProvider extends ContentProvider
    {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            // The single column is named by the URI's first segment, either _data or
            // _display_name, and its only row holds null there.
            MatrixCursor cursor = new MatrixCursor(new String[]{uri.getPathSegments().get(0)});
            cursor.addRow(new Object[]{null});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            // Streams the cache-dir file named by the last segment, read-only, so the agent can
            // copy it even though the row gave no path.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() { return true; }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    // A file name without a dot, a null path and no path column give the saved copy no extension; data
    // that is no image gives -1, as a cancel does.
    @Test
    public void pickedImagesWithoutAFilePathOrExtensionAreSavedAndUndecodableDataGivesMinusOne() throws Exception
    {
        // Registers the provider under the authority used in the content URIs below.
        Robolectric.setupContentProvider(GalleryProvider.class, "com.example.gallery");
        writeImage("beach.png");
        File notes = new File(activity.getCacheDir(), "notes.png");
        // A file named .png that holds plain text, so decoding it fails.
        Files.write(notes.toPath(), "no image".getBytes());
        // The four picks are a file without an extension, a content row with a null _data, a
        // content row with a null _display_name, and the text-only file.
        for (Uri picked : new Uri[]{Uri.fromFile(writeImage("holiday")), Uri.parse("content://com.example.gallery/_data/beach.png"),
                Uri.parse("content://com.example.gallery/_display_name/beach.png"), Uri.fromFile(notes)})
        {
            shadowOf(activity).receiveResult(pick().intent, Activity.RESULT_OK, new Intent().setData(picked));
        }

        assertEquals(4, picks.size());
        for (String pick : picks.subList(0, 3))
        {
            // The saved name is only digits, with no extension, and the copy is not empty.
            assertTrue(pick, pick.matches("0 .*/fGallery/[0-9]+") && new File(pick.substring(2)).length() > 0);
        }
        assertEquals("-1 ", picks.get(3));
    }

    @Test
    public void cancelledPickGivesMinusOneAndTheListenerIsGone()
    {
        Intent request = pick().intent;

        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        // The second result for the same request adds nothing, because the listener was dropped
        // after the first.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);

        assertEquals("[-1 ]", picks.toString());
    }

    @Test
    public void imageIsSavedToTheGalleryOnlyWhenItsFileExists() throws Exception
    {
        assertTrue(MediaAgent.saveImageToGallery(writeImage("win.png").getPath(), "Big win"));
        assertTrue(MediaAgent.saveImageToGallery(writeImage("hand.jpg").getPath(), null));
        // An empty path, a null path and a path to a file that does not exist all return false;
        // the caption may be null.
        assertFalse(MediaAgent.saveImageToGallery("", "empty"));
        assertFalse(MediaAgent.saveImageToGallery(null, "null"));
        assertFalse(MediaAgent.saveImageToGallery(new File(activity.getCacheDir(), "gone.png").getPath(), "gone"));
    }

    @Test
    public void externalStorageNeedsItsMediaAndThePermission()
    {
        // A mounted state alone is not enough: access also needs WRITE_EXTERNAL_STORAGE.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(MediaAgent.isExternalStorageAvailable());
        assertFalse(MediaAgent.hasExternalStoragePermission());
        assertFalse(MediaAgent.canAccessExternalStorage());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(MediaAgent.canAccessExternalStorage());

        // Unmounting makes access fail even while the permission is still granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(MediaAgent.isExternalStorageAvailable());
        assertFalse(MediaAgent.canAccessExternalStorage());
    }
}
