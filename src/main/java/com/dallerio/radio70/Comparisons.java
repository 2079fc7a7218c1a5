/*
 * Equality helpers where two nulls match, but a null never equals a non-null object.
 */
package com.dallerio.radio70;

public final class Comparisons {

	public static boolean equalLongs(long first, long second) {
		return first == second;
	}

	public static boolean equalObjects(Object first, Object second) {
		return first == null ? second == null : first.equals(second);
	}

}
