/*
 * Truncates a Date to midnight of its day.
 */
package kd.macc.cad.common.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/**
	 * 当天 0 点
	 */
	public static Date getDayStartTime(Date date) {
		// Uses the JVM default time zone, so 15:30:12.345 becomes 00:00:00.000 of the same day in
		// that zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
}
