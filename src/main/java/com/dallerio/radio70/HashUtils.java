/*
 * Mixes values into a running hash by multiplying it by 37 and adding each hash code, with null
 * adding 0.
 */
package com.dallerio.radio70;

import java.lang.reflect.Array;

public final class HashUtils {

	public static int hashCombine(int hash, Object value) {

		if (value == null) 
			return 0 + (hash * 37);

		if (!value.getClass().isArray()) {
			return value.hashCode() + (hash * 37);
		}

		// An array adds no term of its own. Each element is folded in turn, and nested arrays are
		// folded recursively, so an empty array returns hash unchanged.
		int length = Array.getLength(value);
		for (int i = 0; i < length; i++) {
			Object element = Array.get(value, i);
			hash = hashCombine(hash, element);
		}

		return hash;
	}

}
