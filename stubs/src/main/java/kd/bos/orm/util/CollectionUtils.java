// Stand-in for the host platform (kd.bos.orm.util): collection tests.
package kd.bos.orm.util;

import java.util.Collection;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
