/*
 * Stand-in for the outside permission library's callback, which can't be had here (see README).
 * Only the members the app calls.
 */
package com.permission.core.request.callback;

public interface PermissionCallback {
    void onGranted(int requestCode);

    void onDenied(int requestCode);

    void onNeverAskAgain(int requestCode);
}
