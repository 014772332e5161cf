/*
 * Copies a set of strings into a new array, in the set's iteration order.
 */
package com.zentera.aws.core;

import java.util.Set;

public class Convert {

	public static String[] setToArray(Set<String> set) {
		return set.toArray(new String[0]);
	}
}
