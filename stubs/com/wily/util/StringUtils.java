/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.util;

public class StringUtils {
	private StringUtils() {
	}

	/** Replaces each of the illegal characters in value with the replacement. */
	public static String replaceIllegalChars(String value, char[] illegalChars, char replacement) {
		if (value == null) {
			return null;
		}
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			for (char illegal : illegalChars) {
				if (chars[i] == illegal) {
					chars[i] = replacement;
				}
			}
		}
		return new String(chars);
	}
}
