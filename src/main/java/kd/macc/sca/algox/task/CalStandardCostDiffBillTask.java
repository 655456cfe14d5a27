/*
 * Runs as a scheduled task that reads a JSON array of maps, adjusts its unit data through
 * CalBillPushHelper.updateParamsUnit and passes the set to the remote
 * CalStandardCostDiffBillService.buildDiffBill. The JSON comes from the param_tag column of the
 * sca_parparam record whose id is given as paramId, or from the currBatchDms entry when paramId is
 * absent. A failure while loading or parsing, and a failure in the unit adjustment or service
 * call, is each logged and rethrown as KDBizException; the second uses a fixed localized message.
 */
package kd.macc.sca.algox.task;

import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CalBillPushHelper;
import kd.macc.sca.algox.utils.JsonUtils;

/**
 * 差异转出异步任务
 */
public class CalStandardCostDiffBillTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(CalStandardCostDiffBillTask.class);

	@Override
	public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
		// 参数json(来自sca_parparam或currBatchDms)转换为stdCostDiffBillSet，后续交给CalBillPushHelper.updateParamsUnit处理
		Set<Map<String, Object>> stdCostDiffBillSet = null;
		// Stays 0 when the JSON comes from currBatchDms, so the logs then show paramId:0.
		Long paramId = 0L;

		try {
			String json = null;
			// paramId takes precedence: when that key is present, currBatchDms is not read at all.
			if(paramMap.containsKey("paramId")) {
				paramId = (Long)paramMap.get("paramId");
				DynamicObjectCollection dyns = QueryServiceHelper.query("sca_parparam", "type,param_tag", new QFilter("id", "=", paramId).toArray());
				// If no sca_parparam record matches, json stays null.
				if(!dyns.isEmpty()) {
					json = dyns.get(0).getString("param_tag");
				}
			} else {
				json =  paramMap.get("currBatchDms").toString();
			}

			stdCostDiffBillSet = JsonUtils.jsonToObj(json, Set.class);

		}catch (Exception e) {
			logger.error("差异转出异步任务-失败", e);
			// Only the message is carried into the exception; the stack trace goes to the log
			// above.
			throw new KDBizException(e.getMessage());
		}

		String batchInfo = (String)paramMap.get("batchInfo");
		try {
			// 1.调用存货接口:CalStandardCostDiffBillService.buildDiffBill生成差异单
			if(!stdCostDiffBillSet.isEmpty()) {
				// 处理参数中的单位相关数据
				CalBillPushHelper.updateParamsUnit(stdCostDiffBillSet);
				// Receives the same set that updateParamsUnit has just adjusted. An empty set
				// skips both calls and still logs success.
				DispatchServiceHelper.invokeBizService("fi", "cal", "CalStandardCostDiffBillService",
						"buildDiffBill", new Object[] { stdCostDiffBillSet });
			}

			logger.info("差异转出调用存货标准成本差异单生成接口成功：当前批次：{}，paramId:{}", batchInfo, paramId);
		}catch (Exception ex) {
			logger.error("差异转出调用存货标准成本差异单生成接口:CalStandardCostDiffBillService.buildDiffBill失败。当前批次：" + batchInfo + ",paramId:" + paramId, ex);
			throw new KDBizException(ResManager.loadKDString("差异转出调用存货标准成本差异单生成接口:CalStandardCostDiffBillService.buildDiffBill失败。",
					"CalStandardCostDiffBillTask_0", "macc-sca-algox", new Object[0]));
		}
	}

}
