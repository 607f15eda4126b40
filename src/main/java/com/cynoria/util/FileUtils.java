/*
 * File and path helpers. At class load it resolves the external storage root and the camera folder
 * paths built from it. It also splits file names and extensions out of paths, registers an image
 * file with the media store, and turns strings into MD5 hex keys. AdActivity and ButtonFun use
 * hashKey to form cache keys.
 */
package com.cynoria.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {
    private static final String[] vendorPackages = {
            "com.htc",
            "com.meizu.mstore", // 魅族
            "com.sonyericsson.android.camera", // 索尼
            "com.yulong.android.settings.backup",
            "com.bbk.account", // VIvo
            "com.gionee.account", // 金立
    };

    /**
     * Static fields are initialised in textual order, so this must stay above dcimDir and
     * cameraDir. With no mounted storage it is "", and dcimDir becomes "/DCIM".
     */
    public final static String externalStorageDir = FileUtils.getExternalStorageDir();
    public final static String dcimDir = FileUtils.externalStorageDir + "/" + Environment.DIRECTORY_DCIM;
    public final static String cameraDir = FileUtils.dcimDir + "/Camera";

    public static String getExternalStorageDir() {
        String sdcardRootPath = "";

        File sdCardRoot = null;
        // Only the MEDIA_MOUNTED state counts; read-only or removed storage gives an empty path.
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);

        if (sdCardExist) {
            sdCardRoot = Environment.getExternalStorageDirectory();
        }
        if (sdCardRoot != null) {
            sdcardRootPath = sdCardRoot.toString();
        }
        return sdcardRootPath;
    }

    public static String getFileName(String path) {
        if (!TextUtils.isEmpty(path)) {
            // Keeps the text after the last '/': "a/b/c.jpg" gives "c.jpg" and a path ending in
            // '/' gives "". A path with no slash, or a null or empty one, comes back unchanged.
            int slash = path.lastIndexOf('/');
            if (slash > -1 && slash < path.length())
                path = path.substring(slash + 1);
        }
        return path;
    }

    public static void insertImageIntoMediaStore(ContentResolver resolver, String filename) {
        String name = getFileName(filename);
        String ext = getFileExtension(filename);
        // Falls back to jpg, so the MIME type becomes "image/jpg", while "x.png" gives
        // "image/png".
        if (CommonUtils.isNullOrEmpty(ext)) {
            ext = "jpg";
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, name);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/" + ext);
        values.put(MediaStore.Images.ImageColumns.DATA, filename);
        // The time stored is the moment of insertion, not when the image was made.
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

        try {
            // Any failure of the insert is swallowed, so the caller gets no sign that it didn't
            // happen.
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
        }
    }

    public static String getFileExtension(String path) {
        if (!TextUtils.isEmpty(path)) {
            // Needs a '.' that is not the last character: "a.jpg" gives "jpg", while "a." and "a"
            // give null.
            int dot = path.lastIndexOf('.');
            if (dot > -1 && dot < path.length() - 1) {
                return path.substring(dot + 1);
            }
        }
        return null;
    }

    public static String hashKey(String input) {
        // The MD5 hex is 32 lowercase hex digits, which fits DiskLruCache's key rules of lowercase
        // letters, digits, '_' and '-'.
        return md5Hex(input);
    }

    public static String md5Hex(String input) {
        byte[] digest;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // A null input throws NullPointerException here.
            digest = md.digest(input.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder sb = new StringBuilder(2 * digest.length);
        for (byte b : digest) {
            // Masking with 0xff turns the signed byte into 0-255, so -1 becomes "ff" rather than
            // "ffffffff". Single digits get a leading zero, so 10 becomes "0a".
            String hex = Integer.toHexString(b & 0xff);
            if (hex.length() < 2) {
                sb.append("0");
            }
            sb.append(hex);
        }

        return sb.toString();
    }
}
