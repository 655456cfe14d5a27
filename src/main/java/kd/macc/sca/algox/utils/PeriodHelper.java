/*
 * Reads accounting periods: the inclusive time range of one period, and the period just before it
 * by year and number.
 */
package kd.macc.sca.algox.utils;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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
		// Calendar.getInstance uses the default time zone, so the end is the last millisecond of
		// the end date in that zone; the begin date is returned as stored.
		Calendar end = Calendar.getInstance();
		end.setTime(period.getDate("enddate"));
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		end.set(Calendar.MILLISECOND, 999);
		return new Date[] { period.getDate("begindate"), end.getTime() };
	}

	/**
	 * 上一期间：年度*100+期间号小于本期的最大者；没有时为 null
	 */
	public static Long getPrePeriodId(long periodId) {
		DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
		// Year times 100 plus number orders periods across years: year 10 period 3 is 1003 and its
		// predecessor is 1002, while period 1 (1001) falls back to the prior year's highest, such
		// as 912.
		int periodNum = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
		Long prePeriodId = null;
		int preNum = 0;
		for (DynamicObject other : QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber", new QFilter[0])) {
			int num = other.getInt("periodyear") * 100 + other.getInt("periodnumber");
			if (num < periodNum && num > preNum) {
				preNum = num;
				prePeriodId = other.getLong("id");
			}
		}
		return prePeriodId;
	}
}
