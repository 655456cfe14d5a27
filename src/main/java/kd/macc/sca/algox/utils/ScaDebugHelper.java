/*
 * Looks up the per-entity debug keyword among the background parameters through CadBgParamUtils.
 */
package kd.macc.sca.algox.utils;

import kd.macc.cad.common.utils.CadBgParamUtils;

public class ScaDebugHelper {

	/**
	 * 调试关键字，形如"列名=值"，由后台参数"debug_"+实体标识设置；未设置时返回 null
	 */
	public static String getDebugKeyword(String entity) {
		return CadBgParamUtils.getCadBgParamForString("debug_" + entity, null);
	}
}
