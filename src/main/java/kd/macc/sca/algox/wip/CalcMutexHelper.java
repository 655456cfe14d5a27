/*
 * Releases a calculation mutex by deleting each cad_mutexlock row whose locktype and lockkey both
 * equal the given pair.
 */
package kd.macc.sca.algox.wip;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 计算互斥锁（cad_mutexlock：locktype、lockkey），由发起计算的一方加锁，计算结束后释放
 */
public class CalcMutexHelper {

	public static void releaseXMutex(String type, long key) {
		QFilter filter = new QFilter("locktype", "=", type);
		filter.and("lockkey", "=", key);
		DeleteServiceHelper.delete("cad_mutexlock", filter.toArray());
	}
}
