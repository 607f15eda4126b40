package com.cynoria.sdk;

/**
 * Holders that let a method hand a value back through a parameter.
 */
public class Wrapper {
	public static class WLong {
		public long value;
	}
}
