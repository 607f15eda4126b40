/*
 * Stand-in for the outside permission library, which can't be had here (see README). It asks the
 * Activity for one permission and answers through a PermissionCallback; the Activity hands its
 * onRequestPermissionsResult on to onRequestPermissionsResult below.
 */
package com.permission.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.permission.core.request.callback.PermissionCallback;

public final class PermissionHelper {

    private static final SparseArray<Object[]> pending = new SparseArray<Object[]>();

    private PermissionHelper() {
    }

    /**
     * Calls onGranted at once when the permission is already held; otherwise asks the Activity and
     * keeps the callback until the result comes back under the same request code.
     */
    public static void request(Activity activity, String permission, int requestCode, PermissionCallback callback) {
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted(requestCode);
            return;
        }
        synchronized (pending) {
            pending.put(requestCode, new Object[]{permission, callback});
        }
        activity.requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * Granted gives onGranted. A denial gives onDenied while the system would still ask again, and
     * onNeverAskAgain once the user has chosen not to be asked.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        Object[] request;
        synchronized (pending) {
            request = pending.get(requestCode);
            pending.remove(requestCode);
        }
        if (request == null) {
            return;
        }
        PermissionCallback callback = (PermissionCallback) request[1];
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted(requestCode);
        } else if (activity.shouldShowRequestPermissionRationale((String) request[0])) {
            callback.onDenied(requestCode);
        } else {
            callback.onNeverAskAgain(requestCode);
        }
    }
}
