/*
 * Builds file URIs that can be shared with other apps, and passes runtime permission requests on
 * to PermissionHelper.
 */
package com.cynoria.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.permission.core.PermissionHelper;
import com.permission.core.request.callback.PermissionCallback;

import java.io.File;

public final class UriPermissionUtils {

    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, "com.cynoria.myoface.provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    public static void requestPermission(Activity activity, String permission, int requestCode, PermissionCallback callback) {
        PermissionHelper.request(activity, permission, requestCode, callback);
    }
}
