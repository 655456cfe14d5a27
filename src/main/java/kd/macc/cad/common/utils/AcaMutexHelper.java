/*
 * Releases a cost lock by deleting its cad_mutexlock rows, matched on the enum's name() and the
 * cost account id.
 */
package kd.macc.cad.common.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.enums.AcaMutexEnum;

/**
 * 实际成本的互斥锁（cad_mutexlock：locktype 为锁类型名、lockkey 为成本账簿），计算结束后释放
 */
public class AcaMutexHelper {

	public static void releaseMutex(AcaMutexEnum type, long costAccountId) {
		QFilter filter = new QFilter("locktype", "=", type.name());
		filter.and("lockkey", "=", costAccountId);
		// When no lock row exists, nothing is deleted.
		DeleteServiceHelper.delete("cad_mutexlock", filter.toArray());
	}
}
