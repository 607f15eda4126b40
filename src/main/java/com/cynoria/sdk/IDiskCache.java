package com.cynoria.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A disk cache of one stream per key. A stream from newOutputStream is only kept once
 * completeOutput(os, true) commits it; completeOutput(os, false) drops it.
 */
public interface IDiskCache {
	/**
	 * Null on a miss. len, when given, receives the entry's length on a hit.
	 */
	public InputStream getInputStream(String key, Wrapper.WLong len);

	public OutputStream newOutputStream(String key) throws IOException;

	public void completeOutput(OutputStream os, boolean isSuccess) throws IOException;

	public String getCacheIdentity();
}
