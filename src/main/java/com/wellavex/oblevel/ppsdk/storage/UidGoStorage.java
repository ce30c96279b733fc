/*
 * Keeps one text value in a file in the app's private files directory, with save, read and clear
 * operations, and tracks a launch tag taken from deep-link intents. The file name is a static
 * value shared by every operation, so changeGoStorageFileName redirects all later saves, reads and
 * clears. Most operations find the directory through AppDelegate's current activity and need a
 * live activity; readUidInfosFromStorageByContext works from any Context instead. The launch tag
 * is set by careTheIntentFromPPGo, read by getPPGoLaunchTag, and reset by clearPPGoLaunchTag and
 * at the start of JumpToPPGo, which opens a URI through an ACTION_VIEW intent.
 */
package com.wellavex.oblevel.ppsdk.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.wellavex.oblevel.ppsdk.app.AppDelegate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class UidGoStorage {
    private static final String TAG = "UidGoStorage";
    /**
     * Not final: changeGoStorageFileName replaces it, and every later save, read and clear
     * resolves the file under the new name.
     */
    private static String uidInfosFileName = "ppuidinfocache.conf";
    /**
     * An empty string means no tag, so getPPGoLaunchTag returns "" rather than null when none was
     * set.
     */
    private static String _launchFromPPGoTag = "";

    private static Activity getCurrentActivity() {
        return AppDelegate.getCurrentActivity();
    }

    private static File getAppFileDir() {
        return UidGoStorage.getCurrentActivity().getFilesDir();
    }

    /**
     * Returns false for null or empty content, and when the file can't be written. Otherwise the
     * whole file is overwritten, never appended to.
     */
    public static boolean saveUidInfosToStorage(String content) {
        if (content == null || content.isEmpty()) {
            return false;
        }
        File filesDir = getAppFileDir();
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }

        File file = new File(filesDir, uidInfosFileName);
        Log.d(TAG, "Save File Path: " + file.getPath());
        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            writer.write(content);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    public static String readUidInfosFromStorage() {
        File filesDir = getAppFileDir();
        return __getFileReaderContentByFile(filesDir);
    }

    public static String readUidInfosFromStorageByContext(Context context) {
        File filesDir = context.getFilesDir();
        return __getFileReaderContentByFile(filesDir);
    }

    /**
     * Returns null both when the file is missing and when reading fails, so callers can't tell
     * those apart; an existing empty file yields "".
     */
    public static String __getFileReaderContentByFile(File filesDir) {
        File file = new File(filesDir, uidInfosFileName);
        Log.d(TAG, "Read File Path: " + file.getPath());
        if (!file.exists()) {
            Log.d(TAG, "File Read RRRRRRRRRRRRRR >>>>>>> File not found.");
            return null;
        }

        StringBuilder builder = new StringBuilder();
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);
            String line;
            // readLine drops line terminators and nothing is put between lines, so a file holding
            // "ab\ncd" comes back as "abcd".
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            String content = builder.toString();
            Log.d(TAG, "Read Success Content >>>>>>>>>>>>>>>>>>: " + content);
            return content;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Truncates the file to zero length rather than deleting it, so a later read returns ""
     * instead of null; a missing file is left as it is.
     */
    public static void clearUidInfosStorage() {
        File filesDir = getAppFileDir();
        File file = new File(filesDir, uidInfosFileName);
        if (!file.exists()) {
            Log.d(TAG, "File Clear XXXXXXXXXX >>>>>>> File not found.");
            return;
        }

        FileWriter writer = null;
        try {
            writer = new FileWriter(file, false);
            writer.write("");
            writer.flush();
            Log.d(TAG, "Clear Success !");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does not move or copy an existing file; data saved under the old name stays there and is no
     * longer read.
     */
    public static void changeGoStorageFileName(String newName) {
        uidInfosFileName = newName;
    }

    /**
     * Only intents carrying a data URI are looked at; the tag is the value of its "pppokergo"
     * query parameter.
     */
    public static void careTheIntentFromPPGo(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            String pppokergoTag = data.getQueryParameter("pppokergo");
            setPPGoLaunchTag(pppokergoTag);
        } else {
            Log.d(TAG, "[care Intent] @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ No Intent ..");
        }
    }

    private static void setPPGoLaunchTag(String tag) {
        Log.d(TAG, "setPPGoLaunchTag @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@:" + tag);
        // A null or empty value keeps the previous tag, so an intent without the parameter does
        // not erase a tag set earlier.
        if (tag != null && !tag.isEmpty()) {
            _launchFromPPGoTag = tag;
        }
    }

    public static String getPPGoLaunchTag() {
        return _launchFromPPGoTag;
    }

    public static void clearPPGoLaunchTag() {
        _launchFromPPGoTag = "";
    }

    public static boolean JumpToPPGo(String oblevel) {

        boolean isSucceed = true;
        // The tag is cleared before the launch is tried and stays cleared even if the launch
        // fails.
        UidGoStorage.clearPPGoLaunchTag();

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(oblevel));
            Activity currentActivity = UidGoStorage.getCurrentActivity();
            currentActivity.startActivity(intent);
        } catch (Exception ex) {
            isSucceed = false;
            Log.w(TAG, "JumpToPPGo Fail: " + ex.getMessage());
        }

        return isSucceed;
    }
}
