// Stand-in for the host platform (kd.bos.util): string tests; a blank text (the platform's empty
// value, as the code sends " " for an empty field) counts as empty.
package kd.bos.util;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}
}
