/*
 * Writes a business metric as one info log line, with cost printed as milliseconds.
 */
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 业务指标：记录到日志
 */
public class MaccBizMetricsServiceHelper {

	private static final Log logger = LogFactory.getLog(MaccBizMetricsServiceHelper.class);

	public static void record(String appnum, String entity, String metric, Date time, Map<String, String> labels,
			long cost) {
		// The whole labels map fills a single placeholder.
		logger.info("业务指标：{} {} {} {} {} 耗时{}ms", appnum, entity, metric, time, labels, cost);
	}
}
