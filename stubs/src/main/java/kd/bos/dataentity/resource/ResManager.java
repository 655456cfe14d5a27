// Stand-in for the host platform (kd.bos.dataentity.resource): multilingual texts; returns the given text, formatted with String.format when arguments are given.
package kd.bos.dataentity.resource;

public final class ResManager {

	private ResManager() {
	}

	public static String loadKDString(String text, String resId, String project, Object... args) {
		if (args == null || args.length == 0) {
			return text;
		}
		return String.format(text, args);
	}
}
