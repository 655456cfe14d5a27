/*
 * Receives debug text; serializable so map functions can hold it.
 */
package kd.macc.sca.algox.utils;

import java.io.Serializable;

/**
 * 计算过程中的调试信息处理
 */
public interface IInfoMsgHandler extends Serializable {

	void dealInfoMsg(String msg);
}
