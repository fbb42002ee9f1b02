package com.peltanor.xreport;

public class Util {

	/**
	 * Replaces every occurrence of search in s, literally.
	 */
	public static String replaceAll(String s, String search, String replacement) {
		// String.replace matches literally, so regex characters in search or replacement need no
		// escaping.
		return s.replace(search, replacement);
	}
}
