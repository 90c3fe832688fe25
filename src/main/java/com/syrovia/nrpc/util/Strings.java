package com.syrovia.nrpc.util;

import java.util.ArrayList;
import java.util.List;

public class Strings {

	/**
	 * Splits s at every separator; empty pieces, such as the one before a leading '/', are left
	 * out. "/users/{id}" split at '/' gives "users" and "{id}".
	 */
	public static String[] splitStringToArray(String s, char separator) {
		List<String> pieces = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == separator) {
				if (i > start) {
					pieces.add(s.substring(start, i));
				}
				start = i + 1;
			}
		}
		return pieces.toArray(new String[pieces.size()]);
	}
}
