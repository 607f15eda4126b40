package com.cynoria.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.b.a.a_2;

import java.io.File;

public final class UriPermissionUtils {

    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, "com.cynoria.myoface.provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    public static void requestPermission(Activity activity, String permission, int requestCode, com.b.a.c.d.c callback) {
        a_2.a(activity)
                .a(true)
                .b(false)
                .a(new String[]{permission, })
                .a(new int[]{requestCode, })
                .a(callback)
                .b(1)
                .b(0)
                .m();
    }
}
