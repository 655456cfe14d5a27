package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.check.SingleCalcCheckContext;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.costrec.checker.InitMterialWriteInCheck;

/**
 * Runs the checks before cost recovery through the check framework and keeps their results in a
 * check result (sca_reductcheckresult), one entry per check with its detail rows.
 */
public class ReductCheckHelper {

	private static final String ENTITY = "sca_reductcheckresult";

	/**
	 * The run's parameters (as JSON) are the checks' params. The result id and the number of checks
	 * that did not pass are written back into crParams.
	 */
	public static void doCheck(String paramJson, CostRecoveryParams crParams) {
		CalcCheckContext context = new CalcCheckContext();
		context.setOrgId(crParams.getCalOrgId());
		context.setCostAccountId(crParams.getCostAccountId());
		context.setPeriodId(crParams.getPeriodId());
		context.setManuOrgId(crParams.getManuOrgId());
		context.setParams(JSON.parseObject(paramJson));

		DynamicObject result = crParams.getCheckResultId() == null ? BusinessDataServiceHelper.newDynamicObject(ENTITY)
				: BusinessDataServiceHelper.loadSingle(crParams.getCheckResultId(), ENTITY);
		result.set("org", crParams.getCalOrgId());
		result.set("costaccount", crParams.getCostAccountId());
		result.set("period", crParams.getPeriodId());
		DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
		entries.clear();
		int noPassCount = 0;
		for (AbstractSingleCalcCheckAction action : getCheckActions()) {
			SingleCalcCheckContext single = action.check(context);
			StringBuilder detail = new StringBuilder();
			for (CalcCheckDetailResultInfo info : single.getCheckDetailResult()) {
				if (detail.length() > 0) {
					detail.append('\n');
				}
				detail.append(info.getCheckDetailResult());
			}
			DynamicObject entry = entries.addNew();
			entry.set("checkitem", action.getClass().getName());
			entry.set("ispass", single.isPass());
			entry.set("checkresult", single.getCheckResult());
			entry.set("detail", detail.toString());
			if (!single.isPass()) {
				noPassCount++;
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { result });
		crParams.setCheckResultId(result.getLong("id"));
		crParams.setCheckNoPassCount(noPassCount);
	}

	/**
	 * item1 is the number of checks that did not pass, item2 the number of checks run.
	 */
	public static Tuple<Integer, Integer> getCostReductCalcReportEntryFailCount(Long checkResultId) {
		int failCount = 0;
		int count = 0;
		for (DynamicObject entry : getEntries(checkResultId)) {
			count++;
			if (!entry.getBoolean("ispass")) {
				failCount++;
			}
		}
		return Tuple.create(failCount, count);
	}

	/**
	 * "notPassMsg": the result and the detail rows of every check that did not pass.
	 */
	public static Map<String, String> getCostReductCalcReportEntryFailInfo(Long checkResultId) {
		StringBuilder msg = new StringBuilder();
		for (DynamicObject entry : getEntries(checkResultId)) {
			if (entry.getBoolean("ispass")) {
				continue;
			}
			if (msg.length() > 0) {
				msg.append('\n');
			}
			msg.append(entry.getString("checkresult")).append('\n').append(entry.getString("detail"));
		}
		Map<String, String> failInfo = new HashMap<>(2);
		failInfo.put("notPassMsg", msg.toString());
		return failInfo;
	}

	private static List<AbstractSingleCalcCheckAction> getCheckActions() {
		List<AbstractSingleCalcCheckAction> actions = new ArrayList<>(1);
		actions.add(new InitMterialWriteInCheck());
		return actions;
	}

	private static List<DynamicObject> getEntries(Long checkResultId) {
		if (checkResultId == null) {
			return new ArrayList<>(0);
		}
		return BusinessDataServiceHelper.loadSingle(checkResultId, ENTITY).getDynamicObjectCollection("entryentity");
	}
}
