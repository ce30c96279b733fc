/*
 * Picks images from the device gallery into app storage and saves app images back to the gallery.
 * pickImageFromGallery registers the shared activity-result listener and starts an ACTION_PICK
 * intent. When the result with the matching request code arrives, the listener unregisters itself,
 * resolves the picked URI to a path for its extension, decodes the image into a Bitmap and
 * re-encodes it under the app's files directory. It then reports code 0 with the saved path, or -1
 * with an empty one, through the pick handler. saveImageToGallery goes the other way, inserting an
 * existing file into MediaStore and asking the media scanner to index it.
 */
package com.wellavex.oblevel.ppsdk.media;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.wellavex.oblevel.ppsdk.Native.NativeAgent;
import com.wellavex.oblevel.ppsdk.app.AppDelegate;
import com.wellavex.oblevel.ppsdk.basic.ActivityResultListener;
import com.wellavex.oblevel.ppsdk.basic.CallbackHandler;
import com.wellavex.oblevel.ppsdk.file.FileAgent;
import com.wellavex.oblevel.ppsdk.logging.LogAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MediaAgent
{
    private static final String Tag = "MediaAgent";
    /**
     * Distinguishes this pick's result from other results delivered through
     * AppDelegate.ActivityResultEvent.
     */
    private static final int RQ_PICK_IMAGE_CODE = 20241127;

    private static CallbackHandler _pickImageCompletedHandler;

    private static ActivityResultListener _pickImageActivityResultListener = new ActivityResultListener()
    {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            switch(requestCode)
            {
                case RQ_PICK_IMAGE_CODE:
                {
                    // Removed first so a single pick yields one callback, whether it succeeded or
                    // was cancelled.
                    AppDelegate.ActivityResultEvent.removeListener(_pickImageActivityResultListener);
                    String pickedImagePath = "";
                    if (resultCode == Activity.RESULT_OK)
                    {
                        Uri pickedUri = data.getData();
                        // The source path is used only for its extension; the pixels come from the
                        // URI itself, so a missing path still saves, just without an extension.
                        String filePathDisplay = getFilePathFromUri(pickedUri);
                        Bitmap bitmap = TryGetBitmapFromUri(pickedUri);
                        pickedImagePath = SaveImageFileToApp(bitmap, filePathDisplay);
                    }

                    // A cancelled pick leaves the path empty, and a failed save returns empty, so
                    // both report -1.
                    int code = pickedImagePath != null && pickedImagePath.length() > 0 ? 0 : -1;
                    LogAgent.d(Tag, "onPickImageActivityResult# code:" + code + ", pickedImagePath: " + pickedImagePath);
                    if(_pickImageCompletedHandler != null)
                    {
                        _pickImageCompletedHandler.OnInvoke(code, pickedImagePath);
                    }
                    break;
                }
            }
        }
    };

    /**
     * The handler receives the code and path for each finished pick; set it before picking.
     */
    public static void setPickImageCompletedHandler(CallbackHandler callbackHandler)
    {
        _pickImageCompletedHandler = callbackHandler;
    }

    public static void pickImageFromGallery()
    {
        LogAgent.d(Tag, ".pickImageFromGallery");
        // Remove then add keeps the listener registered once even if a previous pick never
        // returned.
        AppDelegate.ActivityResultEvent.removeListener(_pickImageActivityResultListener);
        AppDelegate.ActivityResultEvent.addListener(_pickImageActivityResultListener);

        Activity currentActivity = getCurrentActivity();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        currentActivity.startActivityForResult(intent, RQ_PICK_IMAGE_CODE);
    }

    public static boolean saveImageToGallery(String imagePath, String imageName)
    {
        if(imagePath == null || imagePath.length() == 0)
        {
            LogAgent.d(Tag, ".SaveImageToGallery# Error. imagePath is null or empty");
            return false;
        }

        boolean result = true;
        File imageFile = new File(imagePath);
        if (!imageFile.exists())
        {
            LogAgent.d(Tag, ".SaveImageToGallery# Error. imageFile does not exist at " + imagePath);
            return false;
        }

        // Without a name, FileAgent.getFileNameWithoutExtension supplies one from the file.
        if(imageName == null || imageName.length() == 0)
        {
            imageName = FileAgent.getFileNameWithoutExtension(imageFile);
        }

        final Activity activity = getCurrentActivity();
        try
        {
            // insertImage returns null when the insert fails, so null maps to false; exceptions
            // also give false.
            result = MediaStore.Images.Media.insertImage(activity.getContentResolver(), imagePath, imageName, "") != null;
        }
        catch (Exception e)
        {
            result = false;
            e.printStackTrace();
            LogAgent.d(Tag, ".SaveImageToGallery# Error. MediaStore.Images.Media.insertImage failed. errorString: " + e.getMessage());
        }

        // The scan runs whether or not the insert succeeded, and its completion only broadcasts a
        // scan request for the returned URI; the method returns before the scan ends.
        String[] savedPath = new String[]{imageFile.getAbsolutePath()};
        MediaScannerConnection.scanFile(activity, savedPath, null, new MediaScannerConnection.OnScanCompletedListener()
        {
            @Override
            public void onScanCompleted(String path, Uri uri)
            {
                Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScannerIntent.setData(uri);
                activity.sendBroadcast(mediaScannerIntent);
            }
        });

        LogAgent.d(Tag, ".saveImageToGallery# ok: " + result);
        return result;
    }

    public static boolean isExternalStorageAvailable()
    {
        String state = Environment.getExternalStorageState();
        // Only a mounted volume counts; read-only and other states return false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean hasExternalStoragePermission()
    {
        Activity currentActivity = getCurrentActivity();
        return ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both the mount state and the write permission must hold.
     */
    public static boolean canAccessExternalStorage()
    {
        return isExternalStorageAvailable() && hasExternalStoragePermission();
    }

    public static void initialize()
    {
    }

    /**
     * Unlike the other agents, the activity always comes from AppDelegate, with no local override.
     */
    private static Activity getCurrentActivity()
    {
        return AppDelegate.getCurrentActivity();
    }

    /**
     * Resolves a file path. Content URIs are read through the DATA column and file URIs directly.
     * Returns null for a null URI, other schemes, a query with no row or a provider without that
     * column.
     */
    private static String getFilePathFromUri(Uri contentUri)
    {
        if (contentUri == null) {
            return null;
        }

        String filePath = null;

        Activity currentActivity = getCurrentActivity();
        if ("content".equalsIgnoreCase(contentUri.getScheme())) {
            String[] projection = { MediaStore.Images.Media.DATA };
            // try-with-resources closes the cursor on every path, and a null cursor is skipped.
            try (Cursor cursor = currentActivity.getContentResolver().query(contentUri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // getColumnIndex gives -1 when the provider lacks the column, which is mapped
                    // to null instead of reading a bad index.
                    filePath = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                }
            }
        } else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
            filePath = contentUri.getPath();
        }

        return filePath;
    }

    /**
     * Saves to <app files dir>/fGallery/<seconds><ext>. For example, 12345678 ms with ".png" gives
     * "12345.png". Two saves with the same extension in the same second get the same name.
     * Returns "" when the image can't be written.
     */
    private static String SaveImageFileToApp(Bitmap bitmap, String srcFilePath)
    {
        String galleryPath = NativeAgent.getAppFileDirPath() + "/fGallery/";
        File folder = new File(galleryPath);
        // mkdir creates only the last folder, so the app files directory must already exist.
        if (!folder.exists())
        {
            folder.mkdir();
        }

        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The extension keeps its dot and is taken from the last "." in the source file's name; a
        // source without a path or without a dot in its name gives none.
        String srcFileName = srcFilePath != null ? new File(srcFilePath).getName() : "";
        String fileFormat = srcFileName.contains(".") ? srcFileName.substring(srcFileName.lastIndexOf(".")) : "";
        galleryPath = galleryPath + timeStamp + fileFormat;
        LogAgent.d(Tag, "Save to cachePath :: " + galleryPath);


        File file = new File(galleryPath);
        FileOutputStream outputStream = null;
        try
        {
            file.createNewFile();
            outputStream = new FileOutputStream(file);

            // JPEG at quality 70 is the default, so an empty or unrecognised extension still
            // writes JPEG data, even under a name like .gif.
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            int quality = 70;
            if(fileFormat.equalsIgnoreCase(".jpg") || fileFormat.equalsIgnoreCase(".jpeg"))
            {
                format = Bitmap.CompressFormat.JPEG;
                quality = 70;
            }
            else if(fileFormat.equalsIgnoreCase(".png"))
            {
                format = Bitmap.CompressFormat.PNG;
            }

            // A null bitmap, from a failed decode, throws here and is caught below, giving an
            // empty path.
            if (bitmap.compress(format, quality, outputStream))
            {
                LogAgent.d(Tag, "Save to App Success !!!!!!!!!!!!!!!!!!!!!!!!");
                outputStream.flush();
                outputStream.close();
            }
            else
            {
                LogAgent.d(Tag, "Compress/ Save failed @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
                galleryPath = "";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            galleryPath = "";
        }
        finally
        {
            // This close covers the failure and exception paths; after the success branch it
            // repeats a close already done.
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return galleryPath;
    }

    /**
     * Returns null when the stream cannot be opened or the data is not a decodable image; errors
     * are printed, not thrown.
     */
    private static Bitmap TryGetBitmapFromUri(Uri uri)
    {
        Bitmap pickedImage = null;

        try
        {
            Activity currentActivity = getCurrentActivity();
            InputStream imageStream = currentActivity.getContentResolver().openInputStream(uri);
            pickedImage = BitmapFactory.decodeStream(imageStream);
            imageStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return  pickedImage;
    }

    private static Bitmap TryGetBitmapFromFilePath(String filePath)
    {
        return BitmapFactory.decodeFile(filePath);
    }
}
