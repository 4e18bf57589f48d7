/*
 * Static helpers for null-tolerant equality of objects and object arrays, and for chaining hash
 * codes from a seed.
 */
package com.evvofen.writer.internal.utils.http;

public final class LangUtils {

	public static final int HASH_SEED = 17;
	public static final int HASH_OFFSET = 37;

	private LangUtils() {
	}

	public static int hashCode(final int seed, final boolean value) {
		return hashCode(seed, value ? 1 : 0);
	}

	public static int hashCode(final int seed, final Object obj) {
		return hashCode(seed, obj != null ? obj.hashCode() : 0);
	}

	public static boolean equals(final Object obj1, final Object obj2) {
		return obj1 == null ? obj2 == null : obj1.equals(obj2);
	}

	public static boolean equals(final Object[] a1, final Object[] a2) {
		if (a1 == null) {
			return a2 == null;
		} else {
			if (a2 == null || a1.length != a2.length) {
				return false;
			}
			for (int i = 0; i < a1.length; i++) {
				if (!equals(a1[i], a2[i])) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Every hashCode overload ends here: the seed times 37 plus the value, wrapping on int
	 * overflow. For example, hashCode(17, true) gives 17*37+1 = 630, and a null object adds 0.
	 */
	public static int hashCode(final int seed, final int hashcode) {
		return seed * HASH_OFFSET + hashcode;
	}

}
