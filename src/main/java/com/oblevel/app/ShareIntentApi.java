/*
 * Sends images, links and text from the Lua side to other apps. It can go through the Facebook
 * ShareDialog, an ACTION_SEND intent aimed at one package or a chooser, or a send limited to mail
 * apps. setActivity must run first, since every method uses the stored activity and facebookShare
 * uses the dialog it creates. Files become content URIs through FileProvider on Android 7 and
 * later, and file URIs before that.
 */
package com.oblevel.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;

public class ShareIntentApi {
    private static final String TAG = "ShareIntentApi";
    private static Activity mActivity;
    private static int shareCompleteCallback;
    public static ShareDialog shareDialog;


    public static void setActivity(Activity activity) {
        mActivity = activity;
        shareDialog = new ShareDialog(mActivity);
    }

    public static Activity getActivity() {
        return mActivity;
    }

    private static void onLuaCallback(String parm) {
        if (shareCompleteCallback == 0)
            return;
    }

    private static Uri __getUriFromFile(File file) {
        Uri fileUri  = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(mActivity.getBaseContext(), "org.cocos2dx.lib.oblevel.provider", file);
        }
        else {
            fileUri = Uri.fromFile(file);
        }
        return fileUri;
    }

    /**
     * url wins over imageFile: an image is shared only when url is empty, and when both are empty
     * nothing happens. Neither argument may be null.
     */
    public static void facebookShare(String url, String imageFile) {
        Log.d(TAG, "facebookShare dialog.canShow : " + ShareDialog.canShow(SharePhotoContent.class));

        if (url.length() > 0) {
            /* SHARE URL */
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(url))
                        .build();
                shareDialog.show(content);
            }
        }
        else if (imageFile.length() > 0) {
            /* SHARE IMAGE */
            File file = new File(imageFile);
            // Unlike FacebookApi.share, the image goes out as a provider URI on Android 7 and
            // later.
            Uri uri = __getUriFromFile(file);
            if (ShareDialog.canShow(SharePhotoContent.class)) {
                SharePhoto photo = new SharePhoto.Builder()
                        .setImageUrl(uri)
                        .build();
                SharePhotoContent content = new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .build();
                shareDialog.show(content);
            }
        }
    }

    /**
     * apkPkgName, tm and imageFile are each skipped when empty; text is used only in the
     * replacement extras for the Facebook app.
     */
    public static void commonIntentShare(String apkPkgName, String tm, String text, String imageFile) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        if (imageFile.length() > 0) {
            File file = new File(imageFile);
            intent.putExtra(Intent.EXTRA_STREAM, __getUriFromFile(file));
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        if (tm.length() > 0) {
            // An image keeps its type; the text goes along with it.
            if (intent.getType() == null) intent.setType("text/plain");
            // From Lollipop on, the chooser swaps EXTRA_TEXT for the package com.facebook.katana.
            // For example, tm "Play now" with text "link" gives that app "link" and every other
            // app "Play now".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.putExtra(Intent.EXTRA_TEXT, tm);
                Bundle bundle = new Bundle();
                bundle.putString(Intent.EXTRA_TEXT, text);
                Bundle fbExtras = new Bundle();
                fbExtras.putBundle("com.facebook.katana", bundle);
                intent.putExtra(Intent.EXTRA_REPLACEMENT_EXTRAS, fbExtras);
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, tm);
            }
        }

        // With a package, the intent goes straight to that app; if the app is absent, nothing
        // happens and nothing is reported. Without a package, the user picks a target from a
        // chooser titled Share to.
        if (apkPkgName.length() > 0) {
            intent.setPackage(apkPkgName);
            if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                mActivity.startActivity(intent);
            }
        } else {
            if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                mActivity.startActivity(Intent.createChooser(intent, "Share to"));
            }
        }
    }

    public static void emailShare(String text, String imageFile) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        if (text.length() > 0) {
            intent.putExtra(Intent.EXTRA_SUBJECT, text);
            intent.setType("text/plain");
        }
        if (imageFile.length() > 0) {
            File file = new File(imageFile);
            intent.putExtra(Intent.EXTRA_STREAM, __getUriFromFile(file));
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The mailto: selector lets only mail apps take the SEND intent, which keeps its type and image.
        intent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        try {
            // With no mail app installed, the exception is printed and the share does nothing.
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void smsShare(String phoneNo, String message) {
    }
}
