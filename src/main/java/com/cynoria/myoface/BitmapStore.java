/*
 * Holds a single bitmap in a static slot for handing off within this package; delBitmap recycles
 * and clears it.
 */
package com.cynoria.myoface;

import android.graphics.Bitmap;

public class BitmapStore {

	private static Bitmap bmp;

	static void setBitmap(Bitmap bm) {
		bmp = bm;
	}

	static Bitmap getBitmap() {
		return bmp;
	}

	static void delBitmap() {
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
		bmp = null;
	}
}
