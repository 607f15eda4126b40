/*
 * Holds the JSON media type with UTF-8 charset for okhttp request bodies.
 */
package com.cynoria.scenes;

import okhttp3.MediaType;

public class HttpConstants {
	public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
}
