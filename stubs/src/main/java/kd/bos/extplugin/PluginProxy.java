// Stand-in for the host platform (kd.bos.extplugin): the extension plugins of an interface and extension point (scene); the stand-in deploys no extensions, so a proxy holds only the default plugin given (none when it is null).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

	private final List<T> plugins = new ArrayList<>(1);

	private PluginProxy(T defaultPlugin) {
		if (defaultPlugin != null) {
			plugins.add(defaultPlugin);
		}
	}

	public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String scene, Object filter) {
		return new PluginProxy<>(defaultPlugin);
	}

	public List<T> getPlugins() {
		return plugins;
	}

	/** Calls the function on every plugin in turn and gives their results. */
	public <R> List<R> callReplace(Function<T, R> call) {
		List<R> results = new ArrayList<>();
		for (T p : plugins) {
			results.add(call.apply(p));
		}
		return results;
	}
}
