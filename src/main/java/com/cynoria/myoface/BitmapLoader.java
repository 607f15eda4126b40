package com.cynoria.myoface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a picture scaled down so that its longer side is at most maxSide.
 */
public class BitmapLoader {

	/**
	 * The picture is read from path when given, else from data, else from uri. Null when it can't
	 * be decoded. mutable asks for a bitmap that can be drawn on.
	 */
	public static Bitmap loadBitmap(String path, byte[] data, Context context, Uri uri, int maxSide, boolean mutable)
			throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		decode(path, data, context, uri, opts);
		int longer = Math.max(opts.outWidth, opts.outHeight);
		opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		// Halving while decoding keeps memory low; the exact size comes from the scaling below.
		while (longer / (opts.inSampleSize * 2) >= maxSide) {
			opts.inSampleSize *= 2;
		}
		Bitmap bitmap = decode(path, data, context, uri, opts);
		if (bitmap == null) {
			return null;
		}
		longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer > maxSide) {
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * maxSide / longer),
					Math.max(1, bitmap.getHeight() * maxSide / longer), true);
		}
		if (mutable && !bitmap.isMutable()) {
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		return bitmap;
	}

	private static Bitmap decode(String path, byte[] data, Context context, Uri uri, BitmapFactory.Options opts)
			throws IOException {
		if (path != null) {
			return BitmapFactory.decodeFile(path, opts);
		}
		if (data != null) {
			return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		}
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}
}
