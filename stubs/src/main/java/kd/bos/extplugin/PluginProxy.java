// Stand-in for the host platform (kd.bos.extplugin): the extension plugins registered for an interface and an extension point (scene); none are registered by default.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class PluginProxy<T> {

	private static final Map<String, List<Object>> REGISTRY = new ConcurrentHashMap<>();

	private final List<T> plugins;

	private PluginProxy(List<T> plugins) {
		this.plugins = plugins;
	}

	/** Registers a plugin of the given interface for an extension point (what deploying an extension does). */
	public static <T> void register(Class<T> type, String scene, T plugin) {
		REGISTRY.computeIfAbsent(key(type, scene), k -> new CopyOnWriteArrayList<>()).add(plugin);
	}

	/** The plugins of the interface and extension point; the default plugin is used when none is registered. */
	public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String scene, Object filter) {
		List<T> list = new ArrayList<>();
		for (Object p : REGISTRY.getOrDefault(key(type, scene), List.of())) {
			list.add(type.cast(p));
		}
		if (list.isEmpty() && defaultPlugin != null) {
			list.add(defaultPlugin);
		}
		return new PluginProxy<>(list);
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

	private static String key(Class<?> type, String scene) {
		return type.getName() + "#" + scene;
	}
}
