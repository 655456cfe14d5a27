package kd.macc.sca.algox.utils;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodHelper {

	/**
	 * 期间的开始与结束时间：[0] 开始日 0 点，[1] 结束日最后一毫秒，两端都可用闭区间比较
	 */
	public static Date[] getPeriodStartAndEndTime(Long periodId) {
		DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
				new QFilter("id", "=", periodId).toArray());
		if (period == null) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("期间不存在：%s", "PeriodHelper_0", "macc-sca-algox"), periodId));
		}
		Calendar end = Calendar.getInstance();
		end.setTime(period.getDate("enddate"));
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		end.set(Calendar.MILLISECOND, 999);
		return new Date[] { period.getDate("begindate"), end.getTime() };
	}
}
