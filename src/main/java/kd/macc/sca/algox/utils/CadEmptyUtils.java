package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.sdk.annotation.SdkDeprecated;

import net.sf.json.JSONArray;

/**
 * Null-or-empty checks. The String, Long, Integer, BigDecimal, DynamicObject and JSONArray
 * overloads also treat zero as empty.
 */
public class CadEmptyUtils {
	/**
	 * 判断 Collection 是否为空
	 *
	 * @param collection
	 * @return 如果为空，返回true，否则false
	 */
	@SdkDeprecated
	public static boolean isEmpty(Collection collection) {
		return collection == null || collection.isEmpty();
	}

	/**
	 * 判断 List 是否为空
	 *
	 * @param list
	 * @return 如果为空，返回true，否则false
	 */
	@SdkDeprecated
	public static boolean isEmpty(List list) {
		return list == null || list.isEmpty();
	}

	/**
	 * 判断 字符串 是否 为空/ 0
	 *
	 * @param str
	 * @return 如果为空/0，返回true，否则false
	 */
	@SdkDeprecated
	public static boolean isEmpty(String str) {
		// "0" counts as empty, the same as a zero id. " 0 " does not, because trim is applied only
		// to the length test.
		return str == null || str.trim().length() == 0 || "0".equals(str);
	}

	/**
	 * 判断 Map 是否为空
	 *
	 * @param map
	 * @return 如果为空，返回true，否则false
	 */
	@SdkDeprecated
	public static boolean isEmpty(Map map) {
		return map == null || map.isEmpty();
	}

	/**
	 * 判断 set是否为空
	 *
	 * @param set
	 * @return 如果为空，返回true，否则false
	 */
	@SdkDeprecated
	public static boolean isEmpty(Set set) {
		return set == null || set.isEmpty();
	}

	/**
	 * 判断 Long 是否为空
	 *
	 * @param item
	 * @return 如果为空/0，返回true，否则false
	 */
	@SdkDeprecated
	public static boolean isEmpty(Long item) {
		return item == null || item == 0;
	}

	/**
	 * 判断 DynamicObjectCollection 是否为空
	 *
	 * @param item
	 * @return 如果为空，返回true，否则false
	 */
	@SdkDeprecated
	public static boolean isEmpty(DynamicObjectCollection item) {
		return item == null || item.isEmpty();
	}

	/**
	 * 判断 objects数组 是否为空
	 *
	 * @param item
	 * @return 如果为空，返回true，否则false
	 */
	@SdkDeprecated
	public static boolean isEmpty(Object[] item) {
		return item == null || item.length == 0;
	}

	/**
	 * 判断 int数组 是否为空
	 *
	 * @param arr
	 * @return 如果为空，返回true，否则false
	 */
	@SdkDeprecated
	public static boolean isEmpty(int[] arr) {
		return arr == null || arr.length < 1;
	}

	/**
	 * 判断 ListSelectedRowCollection 是否为空
	 *
	 * @param rows
	 * @return 如果为空，返回true，否则false
	 */
	@SdkDeprecated
	public static boolean isEmpty(ListSelectedRowCollection rows) {
		return rows == null || rows.size() == 0;
	}

	/**
	 * 判断 DynamicObject 是否为空
	 *
	 * @param object
	 * @return 如果为空，返回true，否则false
	 */
	@SdkDeprecated
	public static boolean isEmpty(DynamicObject object) {
		// An object whose "id" is 0 counts as empty even if its other fields are filled.
		return object == null || isEmpty(object.getLong("id"));
	}

	/**
	 * 判断 Integer 是否为空
	 *
	 * @param object
	 * @return 如果object == null ||  0,返回true，否则false
	 */
	@SdkDeprecated
	public static boolean isEmpty(Integer object) {
		return object == null || object == 0;
	}

	/**
	 * 判断 JSONArray 是否为空
	 *
	 * @param object
	 * @return 如果object == null || size == 0 || 仅有一个元素且[0]的值为空/"0" 则为空，返回true，否则false
	 */
	@SdkDeprecated
	public static boolean isEmpty(JSONArray object) {
		// A single blank or "0" element counts as empty, e.g. [""] or ["0"]. ["0","0"] is not
		// empty.
		return object == null || object.size() == 0 || (object.size() == 1 && isEmpty(object.getString(0)));
	}

	/**
	 * 判断 BigDecimal 是否为空
	 *
	 * @param object
	 * @return 如果 object == null ||  0,返回true，否则false
	 */
	@SdkDeprecated
	public static boolean isEmpty(BigDecimal object) {
		// The comparison goes through doubleValue, so 0.00 and 0E-10 both count as zero whatever
		// their scale.
		return object == null || object.doubleValue() == 0;
	}

}
