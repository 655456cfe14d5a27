// Stand-in for the host platform (kd.bos.dataentity.utils): array concatenation.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public final class ArrayUtils {

	private ArrayUtils() {
	}

	@SafeVarargs
	public static <T> T[] addAll(T[] a, T... b) {
		T[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
