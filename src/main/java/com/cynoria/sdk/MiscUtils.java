package com.cynoria.sdk;

import java.io.Closeable;
import java.io.IOException;

public class MiscUtils {

	/**
	 * Closes c if it is not null, ignoring any IOException.
	 */
	public static void safeClose(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
		}
	}
}
