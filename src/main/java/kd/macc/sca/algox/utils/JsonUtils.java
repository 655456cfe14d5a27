/*
 * Parses JSON text into a given class with fastjson, treating blank text as absent.
 */
package kd.macc.sca.algox.utils;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

	/**
	 * JSON 文本转对象，空文本返回 null
	 */
	public static <T> T jsonToObj(String json, Class<T> cls) {
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		return JSON.parseObject(json, cls);
	}
}
