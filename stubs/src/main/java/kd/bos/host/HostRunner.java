// Stand-in for the host platform: the runner that does the host's part (creates the schema, loads data files, calls one start, prints entities).
package kd.bos.host;

import java.io.IOException;
import java.math.BigDecimal;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.OrmDatabase;
import kd.bos.orm.impl.OrmSchema;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.server.TaskDispatcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Command line: {@code HostRunner [--data FILE]... [--show ENTITY]... [--retry] [START [ARG]...]}.
 * <p>
 * Each data file is JSON: entity name to a list of objects, each with its fields (a reference is
 * given by the id of the object it names, a date as yyyy-MM-dd) and its entries as lists under the
 * entry names (sub-entries likewise inside an entry row); they are saved through SaveServiceHelper.
 * <p>
 * START is either the name of an {@link AbstractTask} class, the ARGs then being its params as
 * key=value (a whole number becomes a Long, anything else stays text); it runs through the
 * scheduler ({@link TaskDispatcher}) and is waited for; with --retry it is then run once more as the
 * scheduler's retry of it. Or it is {@code Class#method}: the one ARG
 * is the method's argument, JSON text or the path of a JSON file, parsed to the parameter type
 * (no ARG for a method without parameters); a static method is called as is, another on a new
 * instance. A returned DataSet is printed one JSON object a row, another non-null result as JSON.
 * Then each entity to show is printed, one JSON object a line, with its entries.
 */
public final class HostRunner {

	private HostRunner() {
	}

	public static void main(String[] args) throws Exception {
		OrmDatabase.connect().close();
		List<String> shows = new ArrayList<>();
		boolean retry = false;
		int i = 0;
		for (; i < args.length && args[i].startsWith("--"); i++) {
			if ("--data".equals(args[i])) {
				loadData(Files.readString(Path.of(args[++i]), StandardCharsets.UTF_8));
			} else if ("--show".equals(args[i])) {
				shows.add(args[++i]);
			} else if ("--retry".equals(args[i])) {
				retry = true;
			} else {
				throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		if (i < args.length) {
			Object result = start(args[i], Arrays.copyOfRange(args, i + 1, args.length));
			if (retry) {
				TaskDispatcher.retry((String) result);
				TaskDispatcher.await((String) result);
			}
			if (result instanceof DataSet) {
				for (Row row : (DataSet) result) {
					System.out.println(rowJson(((DataSet) result).getRowMeta(), row));
				}
			} else if (result != null && args[i].contains("#")) {
				System.out.println(JSON.toJSONString(result, SerializerFeature.WriteDateUseDateFormat));
			}
		}
		for (String entity : shows) {
			show(entity).forEach(System.out::println);
		}
	}

	/** Saves the objects of a data file (see the class comment). */
	public static void loadData(String json) {
		JSONObject data = JSON.parseObject(json, Feature.OrderedField);
		for (String entity : data.keySet()) {
			JSONArray objs = data.getJSONArray(entity);
			DynamicObject[] saved = new DynamicObject[objs.size()];
			for (int k = 0; k < objs.size(); k++) {
				saved[k] = BusinessDataServiceHelper.newDynamicObject(entity);
				fill(saved[k], objs.getJSONObject(k));
			}
			SaveServiceHelper.save(saved);
		}
	}

	private static void fill(DynamicObject obj, JSONObject values) {
		OrmSchema.Node type = obj.getType();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			String name = e.getKey();
			if (type.entry(name) != null) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
				for (Object row : (JSONArray) e.getValue()) {
					fill(rows.addNew(), (JSONObject) row);
				}
			} else if ("id".equalsIgnoreCase(name) || type.fields().containsKey(name.toLowerCase())) {
				obj.set(name, e.getValue());
			} else {
				throw new IllegalArgumentException(type.getName() + " has no field " + name);
			}
		}
	}

	/**
	 * Calls one start (see the class comment). Gives the sch_task id of a task, which has ended
	 * when this returns (what its execute threw is thrown here), or what the method returned.
	 */
	public static Object start(String start, String... args) {
		int hashPos = start.indexOf('#');
		if (hashPos < 0) {
			Map<String, Object> params = new HashMap<>();
			for (String arg : args) {
				int eq = arg.indexOf('=');
				String value = arg.substring(eq + 1);
				params.put(arg.substring(0, eq), value.matches("-?\\d+") ? Long.valueOf(value) : value);
			}
			String taskId = TaskDispatcher.dispatch(start, start, params);
			TaskDispatcher.await(taskId);
			return taskId;
		}
		try {
			Class<?> cls = Class.forName(start.substring(0, hashPos));
			Method method = findMethod(cls, start.substring(hashPos + 1), args.length);
			Object[] callArgs = new Object[method.getParameterCount()];
			if (callArgs.length == 1) {
				callArgs[0] = JSON.parseObject(jsonText(args[0]), method.getGenericParameterTypes()[0]);
			}
			return DispatchServiceHelper.invoke(cls, method, callArgs);
		} catch (ReflectiveOperationException | IOException e) {
			throw new IllegalStateException("cannot call " + start, e);
		}
	}

	private static Method findMethod(Class<?> cls, String name, int argCount) throws NoSuchMethodException {
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == argCount) {
				return m;
			}
		}
		throw new NoSuchMethodException(cls.getName() + "#" + name + " with " + argCount + " parameter(s)");
	}

	private static String jsonText(String arg) throws IOException {
		Path path = Path.of(arg);
		return !arg.trim().startsWith("{") && !arg.trim().startsWith("[") && Files.isRegularFile(path)
			? Files.readString(path, StandardCharsets.UTF_8) : arg;
	}

	/** Every object of the entity, by id, as one JSON object each with its entries. */
	public static List<String> show(String entity) {
		List<String> lines = new ArrayList<>();
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[0], "id", -1);
		for (DynamicObject obj : BusinessDataServiceHelper.load(ids.toArray(), entity)) {
			lines.add(JSON.toJSONString(plain(obj), SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteBigDecimalAsPlain));
		}
		return lines;
	}

	private static Map<String, Object> plain(DynamicObject obj) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				List<Object> rows = new ArrayList<>();
				for (DynamicObject row : (DynamicObjectCollection) v) {
					rows.add(plain(row));
				}
				v = rows;
			} else if (v instanceof DynamicObject) {
				v = ((DynamicObject) v).getPkValue();
			} else if (v instanceof BigDecimal) {
				v = ((BigDecimal) v).stripTrailingZeros();
			}
			map.put(e.getKey(), v);
		}
		return map;
	}

	private static String rowJson(RowMeta meta, Row row) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int k = 0; k < meta.getFieldCount(); k++) {
			map.put(meta.getField(k).getName(), row.get(k));
		}
		return JSON.toJSONString(map, SerializerFeature.WriteDateUseDateFormat);
	}
}
