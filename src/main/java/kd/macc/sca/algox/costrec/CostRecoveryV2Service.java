/*
 * Runs a cost recovery calculation for one cost account and optional manufacturing organization,
 * and saves the recovered cost structures and recovery bills. costRecovery is the entry point. It
 * calls init to fill the shared CostRecoveryParams with debug, key-column, group, nest-ratio and
 * source-account settings, then calls costRecoveryCalc. costRecoveryCalc checks, clears earlier
 * results, gets the material low-level layers and processes them in index order. For each layer
 * and batch, costRecAccountCalc builds one result DataSet per cost account in its own AlgoX
 * session. costRecPurAndSave then unions these results, optionally adds cross-organization
 * purchase receipts, and saves through a reduce function. In every case the finally block records
 * metrics, closes the task record and releases the calculation mutexes.
 */
package kd.macc.sca.algox.costrec;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.MaccBizMetricsServiceHelper;
import kd.macc.cad.common.utils.AcaMutexHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.constants.FactCostReductCalcCheck;
import kd.macc.sca.algox.constants.TaskRecordProp;
import kd.macc.sca.algox.costrec.function.CostRecoveryCalculateForPursFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryCalculateForTransInFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryCalculateForTransSumFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryCalculateFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryFlagEquationFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryNestDeleteFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryNotRecFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryPreConstrBillSaveFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryProMatAmtProcessFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryStructMergeFunction;
import kd.macc.sca.algox.costrec.function.CostRecoverySubMatAmtProcessFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryTransCalcFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryTransStructFunction;
import kd.macc.sca.algox.costrec.input.AcaCostRecDataInputService;
import kd.macc.sca.algox.costrec.input.CostRecBaseDataInputService;
import kd.macc.sca.algox.costrec.input.CostRecDataInputService;
import kd.macc.sca.algox.costrec.input.ScaCostRecDataInputService;
import kd.macc.sca.algox.enums.FactCostReductItemEnum;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CostAccountHelper;
import kd.macc.sca.algox.utils.CostRecoveryHelper;
import kd.macc.sca.algox.utils.DataSetHelper;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.DataSetXLogUtil;
import kd.macc.sca.algox.utils.FactCostReductTaskHelper;
import kd.macc.sca.algox.utils.IInfoMsgHandler;
import kd.macc.sca.algox.utils.ReductCheckHelper;
import kd.macc.sca.algox.utils.ScaDebugHelper;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.sdk.macc.sca.extpoint.ICostRecoveryCalcPlugin;
import kd.sdk.macc.sca.extpoint.ICostRecoverySourceAccountPlugin;

public class CostRecoveryV2Service {
	/**
	 * Prefix for the AlgoX session names and query keys created here, so each job can be traced
	 * back to cost recovery in logs.
	 */
	private static final String ALGOKEY_PRE = "CostRec-";
	private static final Log logger = LogFactory.getLog(CostRecoveryV2Service.class);

	/**
	 * Shared column layout of the finish, sub-material and product streams in costRecAccountCalc.
	 * All three are projected to exactly this list before they are unioned, so a new column must
	 * be added to every stream and to this array together.
	 */
	private static final String[] unionSelect = { "invOrgId", "level", "treepath", "keytreepath", "materialId",
			"materialVerId", "materialAuxPropId", "calckeycolId", "subMaterialId", "subMertialVerId",
			"subMerialAuxPropId", "subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd", "preQty", "preAmount",
			"finQty", "finAmount", "preProQty", "proQty", "amountCoeff" };
	
	/**
	 * Column layout of a per-account result after costRecAccountCalc has added the period,
	 * transfer and calOrgId columns. getRsDataSet projects the first account's result to this
	 * list, and the other results are unioned onto that layout.
	 */
	private static final String[] calOrgUnionFields = { "calOrgId","invOrgId", "periodId","level", "treepath", "keytreepath", "materialId",
			 "materialVerId", "materialAuxPropId", "calckeycolId", "subMaterialId", "subMertialVerId",
			"subMerialAuxPropId", "subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd", "preQty", "preAmount",
			"finQty", "finAmount","transInQty","transInAmt","actQtyForFinish","actAmountForFinish",
			"actQtyForTrans", "actAmountForTrans","actQtyForPurs","actAmountForPurs", "preProQty", "proQty", "proTransInQty",
			"proTransInAmt","subEntryType","transOutOrgId"};

	/**
	 * Never rethrows. Any exception from init or the calculation is logged, written to the task
	 * record and turned into a failed run, and the finally block then reports and unlocks
	 * regardless of outcome.
	 */
	public void costRecovery(CostRecoveryParams crParams) {
		boolean isFail = false;
		long start = System.currentTimeMillis();
		// Metric result code. It is "00" for a normal run and "01" when an exception was caught.
		// The finally block turns a normal run into "02" when the check report still has failed
		// entries.
		String resultCode = "00";
		try {
			init(crParams);
			costRecoveryCalc(crParams);
		} catch (Exception e) {
			resultCode = "01";
			logger.error(crParams.getCalcReportId() + ":成本还原出现错误", e);
			isFail = true;
			FactCostReductTaskHelper.writeErroToTaskRecordEntry(crParams.getTaskRecordId(), e);
		} finally {
			// item1 is read as the failed-entry count of the check result. For example, a run that
			// did not throw but left 3 failed check entries is recorded with code "02" rather than
			// "00".
			Tuple<Integer, Integer> failAndTotalCount = ReductCheckHelper
					.getCostReductCalcReportEntryFailCount(crParams.getCheckResultId());
			recordBizMetrics(crParams, (!isFail && failAndTotalCount.item1 > 0) ? "02" : resultCode,
					System.currentTimeMillis() - start);
			// Post-processing and the final 100 progress update run even after a failure, so the
			// task record always ends in either the fail or the success state.
			CostRecoveryHelper.afterCalc(isFail, crParams, crParams.getCheckResultId());
			FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), 100, isFail ? TaskRecordProp.TASKENTRY_FAIL : TaskRecordProp.TASKENTRY_SUCCESS);

			// The exclusive-mutex key is the hash of the account id's decimal text, with the
			// manufacturing org id's text appended when that id is positive. For example, account
			// 101 and org 7 give the string "1017"; with org 0 the string is just "101".
			long costAccountId = crParams.getCostAccountId();
			long manuOrgId = crParams.getManuOrgId();
			String lockStr = String.valueOf(costAccountId);
			if (manuOrgId > 0) {
				lockStr += manuOrgId;
			}

			CalcMutexHelper.releaseXMutex("reductcalc", lockStr.hashCode());
			AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_COSTREDC, costAccountId);
			// A current-period run also releases a second reductcalc mutex keyed by the bare
			// account id, in addition to the composite key released above.
			String periodIsCurrent = crParams.getPeriodIsCurrent();
			if (!CadEmptyUtils.isEmpty(periodIsCurrent) && "Y".equals(periodIsCurrent)) {
				CalcMutexHelper.releaseXMutex("reductcalc", costAccountId);
			}

		}
	}

	/**
	 * The steps run in the order given by the block comment. The before-plugins run only after the
	 * check passes. The after-plugins run only when at least one non-empty material layer was
	 * found and every layer finished without throwing.
	 */
	private void costRecoveryCalc(CostRecoveryParams crParams) {
		/*
		 * 1.计算前检查， 2.清除已有数据， 3.生成半成品结构， 4.获取低阶码层级，
		 * 5.按层级分批次计算， 6.保存成本还原单
		 */

		if (!costRecCheck(crParams)) {
			// A failed check returns before any data is cleared, so results from an earlier run
			// stay in place. The caller's finally block still updates the task and releases the
			// locks.
			return;
		}
		
		// One proxy serves both plugin calls, before and after the calculation, so plugins are
		// looked up once per run.
		PluginProxy<ICostRecoveryCalcPlugin> calcPluginProxy = PluginProxy.create(null,
				ICostRecoveryCalcPlugin.class, "MACC_SCA_COSTREC_CALC", null);
		executeCalcPlugin(calcPluginProxy, crParams, true);

		CostRecDataInputService dataInputService = getDataInputService(crParams);
		
		// The default element id must be on crParams before the cost accounts and later
		// calculation functions read it.
		CostRecoveryHelper.setDefaultElementId(crParams);

		// The returned cost accounts drive every per-account calculation loop below and also feed
		// setOrgParam.
		DynamicObject[] costaccountColl = CostRecoveryHelper.setCommonAttribute(crParams);
		// A null material set means a full clear: next-period hidden structures, unmodified
		// structures, and current-period recovery bills, each with its own task entry.
		clearData(crParams, null);
		reCalcReductParam(crParams);

		// Filled by getMatLvlList as an output parameter. Each inner list is one nest group of
		// "materialId-keycolId" keys.
		List<List<String>> nestMatGroupsIds = new ArrayList<>();
		List<Set<String>> matList = getMatLvlList(crParams, dataInputService, nestMatGroupsIds);
		// No layers means there is nothing to recover. The failure entry was already written by
		// getMatLvlList, and the after-plugins are skipped.
		if (CollectionUtils.isEmpty(matList)) {
			return;
		}
		// Must run before costRecCalc, because pursInProcess and the save function read the org
		// maps it stores on crParams.
		setOrgParam(crParams, costaccountColl);
		costRecCalc(crParams, dataInputService, matList, nestMatGroupsIds, costaccountColl);
		executeCalcPlugin(calcPluginProxy, crParams, false);
	}

	/**
	 * Builds two lookup maps on crParams. The first maps each accounting org to its cost account;
	 * if two accounts share an org, the later one in the array wins. The second maps inventory
	 * orgs to accounting orgs and is filled only when the calculation range contains PURINBILL;
	 * otherwise it stays empty.
	 */
	private void setOrgParam(CostRecoveryParams crParams, DynamicObject[] costaccountColl) {
		Map<Long, Long> keyCalOrgIdValCostAccountIdMap = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject costaccountDyo : costaccountColl) {
			keyCalOrgIdValCostAccountIdMap.put(costaccountDyo.getLong("calorg.id"), costaccountDyo.getLong("id"));
		}
		crParams.setKeyCalOrgIdValCostAccountIdMap(keyCalOrgIdValCostAccountIdMap);
		Map<Long, Long> keyInvOrgIdValCalOrgIdMap = Maps.newHashMapWithExpectedSize(16);
		if(crParams.getCalRange() != null && crParams.getCalRange().indexOf("PURINBILL") > -1) {
			for(Long calOrgId : crParams.getRelationCalOrgIds()) {
				// Every target org returned for an accounting org is mapped back to it. An
				// inventory org listed under several accounting orgs ends up mapped to whichever
				// is iterated last.
				List<Long> invOrgIdList = OrgUnitServiceHelper.getAllToOrg("10", "05", calOrgId, true);
				for(Long invOrgId : invOrgIdList) {
					keyInvOrgIdValCalOrgIdMap.put(invOrgId, calOrgId);
				}
			}
		}
		crParams.setKeyInvOrgIdValCalOrgIdMap(keyInvOrgIdValCalOrgIdMap);
	}

	/**
	 * Walks the layers in list order. For each layer it widens the material set with the nest
	 * groups it touches, splits it into batches, and computes and saves every batch across all
	 * cost accounts. In nest mode B it then recomputes and resaves the nest-group materials, and
	 * finally marks the layer's task entry as done.
	 */
	private void costRecCalc(CostRecoveryParams crParams, CostRecDataInputService dataInputService,
			List<Set<String>> matList, List<List<String>> nestMatGroupsIds, DynamicObject[] costaccountColl) {
		// Per-layer progress value, floor(57 / (layers + 1)). For example, 4 layers give
		// floor(57/5) = 11, and the last layer reports 11 + 10 = 21.
		int progess = (int) Math.floor(57.0 / (matList.size() + 1));
		Map<String, Set<Long>> unRecoveryMaterialIdMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Set<String>> unRecoverySubMaterialIdParternMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Set<String>> matQueryLastMap = new HashMap<>(10);
		// Fills three maps: not-recovered materials, not-recovered sub-material patterns, and
		// material-key prefixes for the query-last setting. They are built once and reused for
		// every layer.
		buildMatNotRecMap(crParams, costaccountColl, unRecoveryMaterialIdMap, unRecoverySubMaterialIdParternMap,
				matQueryLastMap);
		String lvlMatMsg = ResManager.loadKDString("第%s层物料", "CostRecoveryV2Service_0", "macc-sca-algox",
				new Object[0]);
		// A single material query input covering every layer and nest group. It is passed to each
		// save session to look up base unit and precision by sub-material.
		OrmInput materialDs = getMaterialDs(matList, nestMatGroupsIds);
		
		// Nest mode "B" turns on the second pass for nest groups, and mode "A" makes the
		// calculation skip reading rework structures. Any other value, including null, leaves both
		// flags false.
		boolean costRecNestTwoCalc = crParams.getNestmode() != null && crParams.getNestmode().equals("B");
		boolean nestModeNotRecovery = "A".equals(crParams.getNestmode());
		
		// Number of batches to split a layer into. The default of 1 keeps each layer whole.
		int costRecLevelBatch = CadBgParamUtils.getCadParamForInt("costRecLevelBatch", 1);
		
		// Creates a not-started task entry for every layer up front, so the task view lists all
		// layers before any layer begins. The map keeps each layer's entry sequence for later
		// updates.
		Map<Integer, Integer> preCreatedSeqMap = new HashMap<>(matList.size());
		for (int idx = 0; idx < matList.size(); idx++) {
			String preCalcItem = String.format(lvlMatMsg, idx + 1)
					+ FactCostReductItemEnum.getName(FactCostReductItemEnum.COSTREDUCT.getValue());
			int preSeq = FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(),
					FactCostReductCalcCheck.COSTREDUCT, preCalcItem, TaskRecordProp.TASKENTRY_NOSTART, null);
			preCreatedSeqMap.put(idx, preSeq);
		}
		
		for (int i = 0; i < matList.size(); i++) {
			Set<String> materialIdSet = matList.get(i);

			List<Set<String>> curNestGroupIdList = new ArrayList<>();
			// The returned set is the same instance held in matList, and the nest-group members
			// are added to it in place. Later reads of this layer's set therefore include them.
			materialIdSet = getLvlNestGroupMatList(materialIdSet, nestMatGroupsIds, curNestGroupIdList);// 本层内部领料嵌套组
			
			// Union of all nest groups touching this layer. It is empty when no group intersects
			// the layer, which skips the second pass.
			Set<String> nestMatIds = getNestGroupMats(curNestGroupIdList);

			StringBuilder tipMsg = getReportRowTipMsg(materialIdSet, curNestGroupIdList, crParams.getCalcKeys());
			int seq = preCreatedSeqMap.get(i);

			FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(),
					FactCostReductCalcCheck.COSTREDUCT, seq, TaskRecordProp.TASKENTRY_DOING, tipMsg.toString());
			IInfoMsgHandler inMsgHandler = new DebugInfoMsgHandler(crParams.getTaskRecordId(), seq);
			// 计算
			int productCount = materialIdSet.size();
			logger.info("{}:****setup {},productCount {}****",
					new Object[] { crParams.getCalcReportId(), Integer.valueOf(i), Integer.valueOf(productCount) });
			CostRecoveryHelper.logInfoIdSet(logger,
					String.format("%s:materialRange %s", crParams.getCalcReportId(), Integer.valueOf(i)),
					materialIdSet);
			
			// Each batch is computed across all cost accounts and saved before the next batch
			// starts.
			List<Set<String>> batchList = getBatchList(materialIdSet, costRecLevelBatch);
			for (Set<String> batchMaterial : batchList) {
				List<DataSet> dataSetList = Lists.newArrayList();
				// One AlgoX session per cost account. Empty or null results are dropped, so
				// getRsDataSet only sees accounts that produced rows.
				for (DynamicObject costaccountDyo : costaccountColl) {
					DataSet ds = costRecAccountCalc(dataInputService, crParams, costaccountDyo, batchMaterial,
							curNestGroupIdList, i, inMsgHandler, costRecNestTwoCalc, matQueryLastMap, false, nestModeNotRecovery);
					if (ds != null && !ds.isEmpty()) {
						dataSetList.add(ds);
					}
				}
				// getRsDataSet returns null when no account produced rows, and costRecPurAndSave
				// then returns without saving.
				costRecPurAndSave(crParams, unRecoveryMaterialIdMap, unRecoverySubMaterialIdParternMap, batchMaterial, getRsDataSet(dataSetList), materialDs,
						inMsgHandler, i, dataInputService);	
			}
			
			// The second pass covers only the nest-group materials, with reCalc true, so
			// costRecAccountCalc prunes structure rows the first pass already saved.
			if (!nestMatIds.isEmpty() && costRecNestTwoCalc) {
				List<DataSet> dataSetList = Lists.newArrayList();
				for (DynamicObject costaccountDyo : costaccountColl) {
					DataSet ds = costRecAccountCalc(dataInputService, crParams, costaccountDyo, nestMatIds,
							curNestGroupIdList, i, inMsgHandler, costRecNestTwoCalc, matQueryLastMap, true, nestModeNotRecovery);
					if (ds != null && !ds.isEmpty()) {
						dataSetList.add(ds);
					}
				}
				//第二遍，重新计算修正第一遍计算结果，故需要重新清数据
				clearData(crParams, nestMatIds);
				// Saves the recalculated nest-group results in place of the rows just deleted.
				costRecPurAndSave(crParams, unRecoveryMaterialIdMap, unRecoverySubMaterialIdParternMap, nestMatIds, getRsDataSet(dataSetList), materialDs,
						inMsgHandler, i, dataInputService);	
			}
			
			// With key columns in use, the product structures of this layer get their key-column
			// information updated once all batches are saved.
			if (crParams.isCalcKeycol()) {
				CostRecCalcHelper.updatePrdStructCalcKeycolInfo(crParams, materialIdSet, crParams.getCalcKeys());
			}
			// The last layer reports ten more progress points than the others; see the example at
			// the top of this method.
			if (i == matList.size() - 1) {
				progess += 10;
			}
			FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), progess, TaskRecordProp.TASKENTRY_DOING);
			FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(),
					FactCostReductCalcCheck.COSTREDUCT, seq, TaskRecordProp.TASKENTRY_SUCCESS);

		}

	}
	
	/**
	 * Splits a layer into about batch parts. For batch 1 or less, or when size/batch is 1 or less,
	 * the original set instance is returned as the only element. Otherwise Guava partitions a list
	 * copy into chunks of size/batch, and the chunk at index batch is merged into the one before
	 * it. For example, 10 materials with batch 3 give chunks 3,3,3,1 and batches of 3,3,4.
	 */
	private List<Set<String>> getBatchList(Set<String> materialSet, int batch) {
		List<Set<String>> batchList = new ArrayList<>(10);
		if (batch <= 1) {
			batchList.add(materialSet);
		} else {
			int batchSize = materialSet.size() / batch;
			if (batchSize <= 1) {
				batchList.add(materialSet);
			} else {
				List<List<String>> splitList = Lists.partition(new ArrayList<>(materialSet), batchSize);
				for (int i = 0; i < splitList.size(); i++) {
					if (i == batch) {
						// Absorbs the remainder chunk into the previous batch instead of creating
						// an extra small batch.
						batchList.get(i - 1).addAll(splitList.get(i));
					} else {
						batchList.add(new HashSet<>(splitList.get(i)));

					}
				}

			}
		}
		return batchList;

	}

	/**
	 * Builds the layer's task-entry text in three parts: the key-column header when key columns
	 * are set, each nest group in brackets, then the comma-separated material list with a trailing
	 * comma. Material numbers come from bd_material, the raw id is used when no number is found,
	 * and key-column names are appended when known.
	 */
	private StringBuilder getReportRowTipMsg(Set<String> materialIdSet, List<Set<String>> curNestGroupIdList, Set<String> calcKeys) {
		Set<Long> materialIds = new HashSet<>(10);
		Set<Long> calckeyIds = new HashSet<>(10);
		// Splits each "materialId-keycolId" key into the two id sets, which are then resolved to
		// material numbers and key-column names.
		CostRecCalcHelper.getMaterialIdFromKey(materialIdSet, materialIds, calckeyIds);
		Map<Long, String> curCalMatNumbers = getMateralMap(materialIds);
		Map<Long, String> keyColNameMap = null;
		// Key-column names are looked up only when key columns are configured; otherwise the map
		// stays null and no suffixes are written.
		if (!calcKeys.isEmpty()) {
			keyColNameMap = CostRecCalcHelper.getKeyColNameMap(calckeyIds, calcKeys);
		}
		StringBuilder tipMsg = new StringBuilder();
		
		if (!calcKeys.isEmpty()) {
			tipMsg.append("calcKeys:material");
			for (String key : calcKeys) {
				tipMsg.append(",").append(key);
			}
			tipMsg.append("\n");
		}
		
		if (!CadEmptyUtils.isEmpty(curNestGroupIdList)) {
			tipMsg.append(ResManager.loadKDString("本层嵌套组：", "CostRecoveryV2Service_6", "macc-sca-algox", new Object[0]));
			tipMsg.append("\n");
			for (Set<String> nestGroup : curNestGroupIdList) {
				int i = 0;
				tipMsg.append("[");
				for (String mat : nestGroup) {
					if (i != 0) {
						tipMsg.append(",");
					}
					Tuple2<Long, Long> materialTuple = CostRecCalcHelper.getMaterialKeyId(mat);
					tipMsg.append(
							curCalMatNumbers.get(materialTuple.t1) == null ? materialTuple.t1
									: curCalMatNumbers.get(materialTuple.t1));
					if (keyColNameMap != null) {
						if (keyColNameMap.containsKey(materialTuple.t2)) {
							tipMsg.append(keyColNameMap.get(materialTuple.t2));
						}
					}
					i++;
				}
				tipMsg.append("]\n");

			}
		}
		

		tipMsg.append(ResManager.loadKDString("本层计算物料编码范围：", "CostRecoveryV2Service_1", "macc-sca-algox", new Object[0]));
		tipMsg.append("\n");

		for (String matKey : materialIdSet) {
			Tuple2<Long, Long> materialTuple = CostRecCalcHelper.getMaterialKeyId(matKey);
			tipMsg.append(
					curCalMatNumbers.get(materialTuple.t1) == null ? materialTuple.t1 : curCalMatNumbers.get(materialTuple.t1));
			if (keyColNameMap != null) {
				if (keyColNameMap.containsKey(materialTuple.t2)) {
					tipMsg.append(keyColNameMap.get(materialTuple.t2));
				}
			}
			tipMsg.append(",");

		}
		return tipMsg;
	}

	/**
	 * Flattens the nest groups of one layer into one set; duplicates across groups collapse.
	 */
	private Set<String> getNestGroupMats(List<Set<String>> curNestGroupIdList) {
		Set<String> nestGroupMatIds = Sets.newHashSetWithExpectedSize(10);
		for (Set<String> matIds : curNestGroupIdList) {
			nestGroupMatIds.addAll(matIds);
		}
		return nestGroupMatIds;
		
	}

	/**
	 * If any member of a nest group is in the layer, the whole group joins the layer, and a copy
	 * of the group is appended to curNestGroupIdList. For example, layer {"1-0"} and group
	 * ["1-0","2-0"] make the layer {"1-0","2-0"}. The input set is changed in place and returned.
	 */
	private Set<String> getLvlNestGroupMatList(Set<String> lvlmats, List<List<String>> nestMatGroupsIds,
			List<Set<String>> curNestGroupIdList) {
		if (nestMatGroupsIds == null || nestMatGroupsIds.isEmpty()) {
			return lvlmats;
		}
		for (List<String> nestGroup : nestMatGroupsIds) {
			boolean isNeedAdd = false;
			for (String matId : nestGroup) {
				if (lvlmats.contains(matId)) {
					isNeedAdd = true;
					break;
				}
			}
			if (isNeedAdd) {
				lvlmats.addAll(nestGroup);
				curNestGroupIdList.add(new HashSet<>(nestGroup));
			}

		}
		return lvlmats;

	}

	/**
	 * Collects the material ids from all "materialId-keycolId" keys by taking the text before the
	 * first "-". For example, "1001-0" yields 1001. It returns a lazy ORM input of id, base unit
	 * and unit precision for those materials.
	 */
	public static OrmInput getMaterialDs(List<Set<String>> matList, List<List<String>> nestMatGroupsIds) {

		Set<Long> allMatIds = Sets.newHashSet();
		for (Set<String> mats : matList) {
			for (String mat : mats) {
				allMatIds.add(Long.parseLong(mat.split("-")[0]));
			}
		}
		if (!CadEmptyUtils.isEmpty(nestMatGroupsIds)) {
			for (List<String> nestGroup : nestMatGroupsIds) {
				for (String mat : nestGroup) {
					allMatIds.add(Long.parseLong(mat.split("-")[0]));
				}

			}
		}

		return new OrmInput(ALGOKEY_PRE + "getMaterialInfo", "bd_material",
				"id,baseunit,baseunit.precision precision", new QFilter("id", "in", allMatIds).toArray());

	}

	/**
	 * Unions the per-account results into one DataSet. An empty list returns null.
	 */
	private DataSet getRsDataSet(List<DataSet> dataSetList) {
		DataSet rsDataSet = null;
		for (int j = 0; j < dataSetList.size(); j++) {
			if (j == 0) {
				// Only the first result is projected explicitly. The following ones are unioned
				// onto this calOrgUnionFields layout by DataSetHelper.
				rsDataSet = dataSetList.get(j).select(calOrgUnionFields);
			} else {
				rsDataSet = DataSetHelper.union(rsDataSet, dataSetList.get(j));
			}
		}
		return rsDataSet;
	}

	/**
	 * Runs one AlgoX session that takes the unioned layer result and optionally redistributes it
	 * over cross-org purchase receipts. It then applies the not-recovered settings, attaches
	 * material unit data, and saves per product group inside
	 * CostRecoveryPreConstrBillSaveFunction.
	 */
	private void costRecPurAndSave(CostRecoveryParams crParams, Map<String, Set<Long>> unRecoveryMaterialIdMap,
			Map<String, Set<String>> unRecoverySubMaterialIdParternMap, Set<String> materialIdSet, DataSet rsDataSet,
			OrmInput materialDs, IInfoMsgHandler inMsgHandler, int levelIndex, CostRecDataInputService dataInputService) {
		// Nothing to save when no account produced rows.
		if (rsDataSet == null || rsDataSet.isEmpty()) {
			return;
		}
		JobSession session = AlgoX.createSession(ALGOKEY_PRE + "purAndSave");

		DataSetX rsDataSetX = session.fromInput(new DataSetInput(rsDataSet));
		DataSetX materialDsX = session.fromInput(materialDs);
		// Purchase handling applies only when the calculation range contains PURINBILL. Otherwise
		// the five purchase columns are added as zeros so the later functions see one layout.
		if(crParams.getCalRange() != null && crParams.getCalRange().indexOf("PURINBILL") > -1) {
			// 调拨相关行（subEntryType>0）不参与采购处理
			DataSetX otherSubEntryTypeDsx = rsDataSetX.filter("subEntryType>0");
			// Transfer rows (subEntryType 1 and 11 from transInProcess) get zero purchase columns
			// and bypass pursInProcess. They are unioned back below.
			otherSubEntryTypeDsx = otherSubEntryTypeDsx
					.addFields(
							new Field[] { new Field("pursInQty", DataType.BigDecimalType),
									new Field("pursInAmt", DataType.BigDecimalType),
									new Field("proPursInQty", DataType.BigDecimalType),
									new Field("proPursInAmt", DataType.BigDecimalType),
									new Field("salesCalOrgId", DataType.LongType)},
							new Object[] { BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,0L });	
			rsDataSetX = rsDataSetX.filter("subEntryType=0");
			// Purchase receipts for this batch's materials. When there are none, the base rows
			// pass through unchanged.
			DataSet purInDataSet = dataInputService.buildPurInDataSet(materialIdSet);
			if(!purInDataSet.isEmpty()) {
				rsDataSetX = pursInProcess(crParams,crParams.getCalcReportId(),session,levelIndex,rsDataSetX,purInDataSet, crParams.getKeyInvOrgIdValCalOrgIdMap(),crParams.getDebugColName(), crParams.getDebugColValue(), inMsgHandler);
			}
			rsDataSetX = DataSetXHelper.unionIfRowDiff(otherSubEntryTypeDsx, rsDataSetX);
		}else {
			rsDataSetX = rsDataSetX
					.addFields(
							new Field[] { new Field("pursInQty", DataType.BigDecimalType),
									new Field("pursInAmt", DataType.BigDecimalType),
									new Field("proPursInQty", DataType.BigDecimalType),
									new Field("proPursInAmt", DataType.BigDecimalType),
									new Field("salesCalOrgId", DataType.LongType)},
							new Object[] { BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,0L });
		}

		// Structures the user has marked as modified, by key, for the save function to treat
		// separately.
		Map<Long, Set<String>> userModifyMaterialIdSetMap = CostRecoveryHelper.getModifyMaterialIdSet(crParams,
				materialIdSet);

		// Both maps are empty when no organization has not-recovered settings, and the grouping
		// pass is then skipped entirely.
		if (!unRecoveryMaterialIdMap.isEmpty() || !unRecoverySubMaterialIdParternMap.isEmpty()) {
			// 处理不还原的物料
			rsDataSetX = rsDataSetX
					.groupBy(
							new String[] { "calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId" })
					.reduceGroup(new CostRecoveryNotRecFunction(unRecoveryMaterialIdMap,
							unRecoverySubMaterialIdParternMap));
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, crParams.getDebugColName(),
					crParams.getDebugColValue(), "CostRecoveryNotRec-after:", inMsgHandler);

		}

		// Zero-valued working columns that CostRecoveryPreConstrBillSaveFunction reads and fills
		// per row.
		rsDataSetX = rsDataSetX
				.addFields(new Field[] { new Field("addPreQty", DataType.BigDecimalType),
						new Field("actQty", DataType.BigDecimalType), new Field("actAmount", DataType.BigDecimalType) },
						new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });

		// A left join by sub-material keeps rows whose sub-material has no bd_material row; their
		// base unit and precision stay null.
		rsDataSetX = rsDataSetX.leftJoin(materialDsX).on("subMaterialId", "id").select(rsDataSetX.getRowMeta().getFieldNames(),
				new String[] { "baseunit", "precision" });
		// The save function receives every row of one product key (accounting org, inventory org,
		// material, version, aux property, key column) together.
		rsDataSetX = rsDataSetX
				.groupBy(
						new String[] { "calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId" })
				.reduceGroup(new CostRecoveryPreConstrBillSaveFunction(rsDataSetX.getRowMeta(), crParams,
						userModifyMaterialIdSetMap, crParams.getKeyCalOrgIdValCostAccountIdMap()));
		// The save work happens inside the reduce function, so the output is discarded. Commit
		// runs the job and waits up to two hours.
		rsDataSetX.output(new IgnoreOutput());
		session.commit(2, TimeUnit.HOURS);
	}

	/**
	 * Computes one cost account's recovery rows for one material set and returns them as a
	 * materialized DataSet. It unions three streams: level-one finish rows from this period's
	 * completions, sub-material structure rows scaled by the consumption of each sub-material, and
	 * product structure rows scaled by the opening balance. It then sums them per path, runs
	 * CostRecoveryCalculateFunction per product, and optionally adds transfer-in data.
	 */
	private DataSet costRecAccountCalc(CostRecDataInputService dataInputService, CostRecoveryParams crParams,
			DynamicObject costaccountDyo, Set<String> materialIdSet, List<Set<String>> curNestGroupIdList,
			int levelIndex, IInfoMsgHandler inMsgHandler, boolean costRecNestTwoCalc, Map<String, Set<String>> matQueryLastMap, 
			boolean reCalc, boolean nestModeNotRecovery) {
		
		Long costaccountId = costaccountDyo.getLong("id");
		Long calOrgId = costaccountDyo.getLong("calorg.id");
		// Finish and balance data are read from the source account that an extension plugin may
		// have mapped in init. Structure data is always read under costaccountId.
		Long sourceCostaccountId = crParams.getSourceCostAccountId(costaccountId);
		DataSet finishDataSet = dataInputService.buildFinishDataSet(calOrgId, sourceCostaccountId, materialIdSet, inMsgHandler);

		DataSetXLogUtil.logDataSet(finishDataSet, crParams.getDebugColName(), crParams.getDebugColValue(), ResManager.loadKDString("完工取数：", "CostRecoveryV2Service_2", "macc-sca-algox", new Object[0]), inMsgHandler);

		// Completion rows with zero finish quantity, zero finish amount and zero product quantity
		// are dropped before any structure is derived.
		finishDataSet = finishDataSet.filter("!(finishQty=0 and finishAmount=0 and productQty=0)");
		// Pairs of product and sub-material that are absorbed ('A') and have sub-element type
		// '001'. These pairs decide which sub-material structures to read.
		DataSet subMaterialDataSet = finishDataSet.copy()
				.filter("isUnAbsorbd='A' and subElementType ='001'")
				.select("materialId,calckeycolId,subMaterialId,subCalckeycolId").distinct();

		DataSetXLogUtil.logDataSet(subMaterialDataSet, crParams.getDebugColName(), crParams.getDebugColValue(), ResManager.loadKDString("完工子项物料：", "CostRecoveryV2Service_3", "macc-sca-algox", new Object[0]), inMsgHandler);

		Set<String> subMaterialIdSet = Sets.newHashSet();
		Set<String> reWorkSubMaterialIdSet = Sets.newHashSet();
		// In two-pass mode every sub-material, including the product itself and members of its
		// nest group, is read from the next-period structure. Otherwise those cases are set aside
		// as rework.
		if(costRecNestTwoCalc) {
			for (Row row : subMaterialDataSet) {
				subMaterialIdSet.add(CostRecCalcHelper.getKeyIdStr(row.getLong("subMaterialId"), row.getLong("subCalckeycolId")));
			}
		}else {
			for (Row row : subMaterialDataSet) {
				String materialKey = CostRecCalcHelper.getKeyIdStr(row.getLong("materialId"), row.getLong("calckeycolId"));
				String subMaterialKey = CostRecCalcHelper.getKeyIdStr(row.getLong("subMaterialId"), row.getLong("subCalckeycolId"));
				// 子项为自身或同一嵌套组内的物料时按返工处理
				if (subMaterialKey.equals(materialKey) || CostRecCalcHelper.isNestMat(curNestGroupIdList, materialKey, subMaterialKey)) {					
					reWorkSubMaterialIdSet.add(subMaterialKey);
					continue;
				}
				subMaterialIdSet.add(subMaterialKey);
			}
		}  
		
		
		// Sums finish quantity and amount, and takes the largest product quantity, per product and
		// sub-material pair. The sub-material structures are scaled by these totals.
		DataSet tmpFinishDataSet = finishDataSet.copy()
				.filter("isUnAbsorbd='A' and subElementType ='001'")
				.groupBy(new String[] { "invOrgId", "materialId","materialVerId", "materialAuxPropId","calckeycolId", "subMaterialId","subMertialVerId","subMerialAuxPropId","subCalckeycolId","isUnAbsorbd"})
				.sum("finishQty").sum("finishAmount").max("productQty")
				.finish();
		
		// Structures already saved for next period for the sub-materials, filtered by the
		// query-last prefixes. In this layer order they hold the results of lower-level materials.
		DataSet preConstrDataSet = dataInputService.buildPreConstrDataSet(calOrgId, costaccountId, crParams.getNextPeriodId(), subMaterialIdSet, matQueryLastMap);
		// Rework sub-materials read their structure from the current period instead. Nest-group
		// entries are pruned by CostRecoveryNestDeleteFunction before the union. This is skipped
		// in two-pass mode and in nest mode A.
		if(!costRecNestTwoCalc && !nestModeNotRecovery && !reWorkSubMaterialIdSet.isEmpty()) {
			// 返工子项取本期半成品结构数据
			DataSet reWorkPreConstrDataSet = dataInputService.buildPreConstrDataSet(calOrgId, costaccountId, crParams.getPeriodId(), reWorkSubMaterialIdSet);
			reWorkPreConstrDataSet = reWorkPreConstrDataSet.groupBy(new String[] { "invOrgId", "materialId", "calckeycolId"}).reduceGroup(new CostRecoveryNestDeleteFunction(reWorkPreConstrDataSet.getRowMeta(),curNestGroupIdList));
			preConstrDataSet = preConstrDataSet.union(reWorkPreConstrDataSet);
		}else if(reCalc){
			//第二遍计算时，表中数据已经存在了第一遍计算结果，故需要删减，排除子项的。
			preConstrDataSet = preConstrDataSet.groupBy(new String[] { "invOrgId", "materialId", "calckeycolId"})
					.reduceGroup(new CostRecoveryNestDeleteFunction(preConstrDataSet.getRowMeta(),curNestGroupIdList));
		}
		

		//获取子项各期金额和数量	
		DataSet subPreConstrDataSet = preConstrDataSet
				.leftJoin(tmpFinishDataSet).on("invOrgId", "invOrgId").on("materialId", "subMaterialId").on("materialVerId", "subMertialVerId").on("materialAuxPropId", "subMerialAuxPropId").on("calckeycolId", "subCalckeycolId")
				.select(preConstrDataSet.getRowMeta().getFieldNames(),new String[] { "finishQty as tmpQty", "finishAmount as tmpAmount", 
						"materialId as tmpMaterialId", "materialVerId as tmpMaterialVerId","materialAuxPropId as tmpMaterialAuxPropId","calckeycolId as tmpCalckeycolId","productQty as tmpProductQty" }).finish();

		// Level-one rows come straight from completions. treepath is "material@submaterial", and
		// keytreepath also carries the key columns. For example, material 10 with keycol 0
		// consuming 20 with keycol 0 gives "10@20" and "10-0@20-0". Rows that are not material
		// elements use "10@0" and "10-0@0-0". preProQty gets the placeholder minimum.
		DataSet levelOneFinishDataSet = finishDataSet.select("invOrgId,1 as level,case when subElementType ='001' then concat(cast(materialId as String),'@',cast(subMaterialId as String)) else concat(cast(materialId as String),'@0') end as treepath,case when subElementType ='001' then concat(cast(materialId as String),'-',cast(calckeycolId as String),'@',cast(subMaterialId as String),'-',cast(subCalckeycolId as String)) else concat(cast(materialId as String),'-',cast(calckeycolId as String),'@0-0') end as keytreepath,materialId,materialVerId,materialAuxPropId,calckeycolId,subMaterialId,subMertialVerId,subMerialAuxPropId,subCalckeycolId,elementId,subElementId,isUnAbsorbd,0.00 as preQty,0.00 as preAmount,0.00 as amountCoeff,finishQty as finQty,finishAmount as finAmount,-9999999999999.00 as preProQty,productQty as proQty");

		// 期初数据
		DataSet balDataSet = dataInputService.buildBalanceDataSet(calOrgId, sourceCostaccountId, materialIdSet);
		DataSetXLogUtil.logDataSet(balDataSet, crParams.getDebugColName(), crParams.getDebugColValue(), ResManager.loadKDString("期初数据：", "CostRecoveryV2Service_4", "macc-sca-algox", new Object[0]), inMsgHandler);

		// The products' own current-period structures, which are spread by the opening balance
		// below.
		DataSet productPreConstrDataSet = dataInputService
				.buildPreConstrDataSet(calOrgId, costaccountId, crParams.getPeriodId(), materialIdSet);

		
		// Session name carries the account id and layer index, so each call runs its own job.
		JobSession subSession = AlgoX.createSession(ALGOKEY_PRE + "Lvl-" + String.valueOf(costaccountId) + "-" + levelIndex);
		DataSetX subMatFinishDataSetX = subSession.fromInput(new DataSetInput(subPreConstrDataSet));
		subMatFinishDataSetX = subMatFinishDataSetX.addFields(
				new Field[] { new Field("finQty", DataType.BigDecimalType),
						new Field("finAmount", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO });
		
		subMatFinishDataSetX = DataSetXLogUtil.logDataSetX(subMatFinishDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(), "subMatFinishDataSetX-before:", inMsgHandler);

		// Grouped per consuming product and sub-material, so the function scales each
		// sub-material's structure by that product's finish totals.
		subMatFinishDataSetX = subMatFinishDataSetX
				.groupBy(new String[] { "invOrgId", "tmpMaterialId","tmpMaterialVerId","tmpMaterialAuxPropId", "tmpCalckeycolId","materialId", "materialVerId","materialAuxPropId","calckeycolId" })
				.reduceGroup(new CostRecoverySubMatAmtProcessFunction(subMatFinishDataSetX.getRowMeta(),crParams));

		
		subMatFinishDataSetX = DataSetXLogUtil.logDataSetX(subMatFinishDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(), "subMatFinishDataSetX-after:", inMsgHandler);

		// Drops the join helpers and the structure's own unit quantity, so that the stream matches
		// unionSelect.
		subMatFinishDataSetX = subMatFinishDataSetX.removeFields(new String[] { "tmpQty","tmpAmount","tmpMaterialId","tmpMaterialVerId","tmpMaterialAuxPropId","tmpCalckeycolId","qty","tmpProductQty"});

		DataSetX balDataSetX = subSession.fromInput(new DataSetInput(balDataSet));
		DataSetX productPreConstrDataSetX = subSession.fromInput(new DataSetInput(productPreConstrDataSet));
		// An inner join, so products without an opening-balance row contribute no
		// product-structure rows.
		DataSetX proMatDataSetX = productPreConstrDataSetX
				.join(balDataSetX).on("invOrgId", "invOrgId").on("materialId", "materialId").on("materialVerId", "materialVerId").on("materialAuxPropId", "materialAuxPropId").on("calckeycolId", "calckeycolId")
				.select(productPreConstrDataSetX.getRowMeta().getFieldNames(),
						new String[] { "preProQty", "balanceAmount" });
		proMatDataSetX = proMatDataSetX.addFields(
				new Field[] { new Field("preQty", DataType.BigDecimalType),
						new Field("preAmount", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO });
		// Tells CostRecoveryProMatAmtProcessFunction which columns hold the driving quantity and
		// amount, the unit quantity, the amount coefficient, and the output columns. The same
		// function is reused for transfers and purchases with other mappings.
		Map<String, String> fieldKey = Maps.newHashMapWithExpectedSize(16);
		fieldKey.put("proQtyKey", "preProQty");
		fieldKey.put("proAmtKey", "balanceAmount");
		fieldKey.put("unitQtyKey", "qty");
		fieldKey.put("unitAmountCoeffKey", "amountCoeff");
		fieldKey.put("saveQtyKey", "preQty");
		fieldKey.put("saveAmtKey", "preAmount");
		proMatDataSetX = DataSetXLogUtil.logDataSetX(proMatDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(), "proMatDataSetX-before", inMsgHandler);
		proMatDataSetX = proMatDataSetX
				.groupBy(new String[] { "invOrgId", "materialId","materialVerId", "materialAuxPropId", "calckeycolId" })
				.reduceGroup(new CostRecoveryProMatAmtProcessFunction(proMatDataSetX.getRowMeta(), crParams,fieldKey));
		proMatDataSetX = DataSetXLogUtil.logDataSetX(proMatDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(), "proMatDataSetX-after", inMsgHandler);

		proMatDataSetX = proMatDataSetX.removeFields(new String[] { "qty" });

		DataSetX finishDataSetX = subSession.fromInput(new DataSetInput(levelOneFinishDataSet));

		// Placeholder minimum for quantity columns that a stream has no value for. Taking max
		// across streams then lets any real quantity win. For example, a placeholder and 50 give
		// 50.
		BigDecimal minBigDecimal = new BigDecimal(-9999999999999L);
		proMatDataSetX = proMatDataSetX
				.addFields(
						new Field[] { new Field("finQty", DataType.BigDecimalType),
								new Field("finAmount", DataType.BigDecimalType),
								new Field("proQty", DataType.BigDecimalType) },
						new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, minBigDecimal });

		subMatFinishDataSetX = subMatFinishDataSetX.addFields(
				new Field[] { new Field("preQty", DataType.BigDecimalType),
						new Field("preAmount", DataType.BigDecimalType),
						new Field("preProQty", DataType.BigDecimalType),
						new Field("proQty", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, minBigDecimal, minBigDecimal });

		proMatDataSetX = proMatDataSetX.removeFields(new String[] { "balanceAmount" });

		// All three streams must have the same columns in the same order before the union.
		finishDataSetX = finishDataSetX.select(unionSelect);
		proMatDataSetX = proMatDataSetX.select(unionSelect);
		subMatFinishDataSetX = subMatFinishDataSetX.select(unionSelect);

		DataSetX rsDataSetX = finishDataSetX.union(subMatFinishDataSetX).union(proMatDataSetX);
		
		rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(), "rsDataSetX-befer:", inMsgHandler);

		// One preProQty and one proQty per product. Any product that only ever had the placeholder
		// gets 0 from the map below.
		DataSetX groupByDataSetXForQty = rsDataSetX
				.groupBy(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId" })
				.max("preProQty").max("proQty");

		// 占位的最小值还原为0
		groupByDataSetXForQty = groupByDataSetXForQty.map(new MapFunction() {
			// Same placeholder as the outer one. compareTo ignores scale, so the literal
			// -9999999999999.00 from the SQL select still matches.
			BigDecimal minBigDecimal = new BigDecimal(-9999999999999L);

			@Override
			public RowMeta getResultRowMeta() {
				return sourceRowMeta;
			}

			@Override
			public RowX map(RowX row) {
				BigDecimal preProQty = BigDecimalUtils
						.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("preProQty")));
				BigDecimal proQty = BigDecimalUtils
						.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("proQty")));

				if (preProQty.compareTo(minBigDecimal) == 0) {
					row.set(sourceRowMeta.getFieldIndex("preProQty"), BigDecimal.ZERO);
				}

				if (proQty.compareTo(minBigDecimal) == 0) {
					row.set(sourceRowMeta.getFieldIndex("proQty"), BigDecimal.ZERO);
				}

				return row;
			}
		});

		// The quantities are removed before summing and joined back afterwards, so that product
		// quantities repeated on each path row are not added together.
		rsDataSetX = rsDataSetX.removeFields(new String[] { "preProQty", "proQty" });

		// Merges the three streams' rows for the same path and element. Pre and finish amounts add
		// up, and the largest amount coefficient is kept.
		rsDataSetX = rsDataSetX
				.groupBy(new String[] { "invOrgId", "level", "treepath", "keytreepath", "materialId", "materialVerId",
						"materialAuxPropId", "calckeycolId", "subMaterialId", "subMertialVerId",
						"subMerialAuxPropId", "subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd" })
				.sum("preQty").sum("preAmount").max("amountCoeff").sum("finQty").sum("finAmount");

		rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(), "rsDataSetX-after:", inMsgHandler);

		rsDataSetX = rsDataSetX.leftJoin(groupByDataSetXForQty)
				.on("invOrgId", "invOrgId").on("materialId", "materialId").on("materialVerId", "materialVerId")
				.on("materialAuxPropId", "materialAuxPropId").on("calckeycolId", "calckeycolId")
				.select(rsDataSetX.getRowMeta().getFieldNames(), new String[] { "preProQty", "proQty" });

		// Rows are ordered by product, level and path before the per-product calculation.
		rsDataSetX = rsDataSetX
				.orderBy(new String[] { "invOrgId", "materialId", "level", "treepath", "keytreepath", "subMaterialId" });
		// Zero-valued output columns that CostRecoveryCalculateFunction fills with unit and actual
		// quantities and amounts.
		rsDataSetX = rsDataSetX.addFields(
				new Field[] { new Field("unitQty", DataType.BigDecimalType),
						new Field("unitAmt", DataType.BigDecimalType),
						new Field("actQtyForFinish", DataType.BigDecimalType),
						new Field("actAmountForFinish", DataType.BigDecimalType),
						new Field("actQtyForTrans", DataType.BigDecimalType),
						new Field("actAmountForTrans", DataType.BigDecimalType),
						new Field("actQtyForPurs", DataType.BigDecimalType),
						new Field("actAmountForPurs", DataType.BigDecimalType),
						new Field("transInQty", DataType.BigDecimalType),
						new Field("transInAmt", DataType.BigDecimalType),
						new Field("proActAmt", DataType.BigDecimalType),
						new Field("proActQty", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO });

		rsDataSetX = rsDataSetX
				.groupBy(new String[] { "invOrgId", "materialId","materialVerId", "materialAuxPropId", "calckeycolId" })
				.reduceGroup(new CostRecoveryCalculateFunction(rsDataSetX.getRowMeta(), crParams));
		rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(), "CostRecoveryCalculate-after:", inMsgHandler);
	
		// Period is needed here because transInProcess groups and unions by periodId.
		rsDataSetX = rsDataSetX.addFields(
				new Field[] { new Field("periodId", DataType.LongType) },
				new Object[] { crParams.getPeriodId()});
		boolean isContainsTransIn = false;
		// Transfer-in handling applies only when the range contains TRANSDIRBILL and this account
		// actually has transfer-ins for the materials.
		if(crParams.getCalRange() != null && crParams.getCalRange().indexOf("TRANSDIRBILL") > -1) {
			DataSet transInDataSet = dataInputService.buildTransInDataSet(costaccountId, calOrgId, materialIdSet);
			if(!transInDataSet.isEmpty()) {
				isContainsTransIn = true;
				rsDataSetX = transInProcess(crParams,crParams.getCalcReportId(),calOrgId, subSession,levelIndex,rsDataSetX,transInDataSet,crParams.getDebugColName(), crParams.getDebugColValue(), inMsgHandler);
				
				rsDataSetX = rsDataSetX
						.groupBy(
								new String[] { "periodId", "invOrgId", "materialId","materialVerId", "materialAuxPropId", "calckeycolId" })
						.reduceGroup(new CostRecoveryCalculateForTransInFunction(rsDataSetX.getRowMeta(), crParams));
				rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(), String.format("index:%s@reportId:%s@calOrgId:%s@trans-xxxxx-final",levelIndex,crParams.getCalcReportId(),calOrgId), inMsgHandler);
			}
		}
		// Without transfer handling, the transfer columns are added with neutral values, so every
		// result has the calOrgUnionFields columns.
		if(!isContainsTransIn) {
			rsDataSetX = rsDataSetX.addFields(
					new Field[] { new Field("subEntryType", DataType.IntegerType),new Field("transOutOrgId", DataType.LongType),new Field("proTransInQty", DataType.BigDecimalType),new Field("proTransInAmt", DataType.BigDecimalType)},
					new Object[] { 0,0L,BigDecimal.ZERO,BigDecimal.ZERO});
		}
		
		rsDataSetX = rsDataSetX
				.addFields(
						new Field[] { new Field("calOrgId", DataType.LongType) },
						new Object[] { calOrgId });
		
		// The result is written to a named output and read back after commit, so the returned
		// DataSet stays usable after the session's job has finished.
		DataSetOutput resultSet = new DataSetOutput(rsDataSetX.getRowMeta());
		String resultId = resultSet.getId();
		rsDataSetX.output(resultSet);
		subSession.commit(2, TimeUnit.HOURS);
		return subSession.readDataSet(resultId);
	}
	/**
	 * 调拨调入处理
	 * 
	 * @param calOrgId 本组织
	 * @param transInDataSet 调入信息
	 */
	private DataSetX transInProcess(CostRecoveryParams crParams,Long reportId,Long calOrgId, JobSession session,int index,DataSetX rsDataSetX,DataSet transInDataSet,String debugColName, String debugValue, IInfoMsgHandler inMsgHandler) {
		// Three lookups keyed by "org@material@version@aux@keycol". One maps the receiving key to
		// the sending org's [qty, amount], one maps the sending key to the receiving org's [qty,
		// amount], and one holds the set of receiving orgs per sending key. For example, a
		// transfer from org 3 to org 5 of material 100 (version, aux and keycol 0) gives
		// "5@100@0@0@0" and "3@100@0@0@0". A repeated org pair replaces the earlier amounts.
		Map<String, Map<Long, BigDecimal[]>> invOrgRelationMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Map<Long, BigDecimal[]>> keyOutOrgIdValInInvMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Set<Long>> keyOutOrgIdValInInvOrgSetMap = Maps.newHashMapWithExpectedSize(16);
		// Transfers shipped this period use the freshly computed structures, while transfers
		// shipped in earlier periods are handled further down using the saved hidden structures of
		// their sending period.
		DataSet nowTransInDataSet = transInDataSet.copy().filter("outPeriodId="+crParams.getPeriodId());
		DataSet preTransInDataSet = transInDataSet.copy().filter("outPeriodId<"+crParams.getPeriodId());
	
		for (Row row : nowTransInDataSet.copy()) {
			Long materialId = row.getLong("materialId");
			Long materialVerId = row.getLong("materialVerId");
			Long materialAuxPropId = row.getLong("materialAuxPropId");
			Long calckeycolId = row.getLong("calckeycolId");
			Long inInvOrgId = row.getLong("transInOrgId");
			Long outInvOrgId = row.getLong("transOutOrgId");
			String inKey = inInvOrgId + "@" + materialId + "@" + materialVerId + "@" + materialAuxPropId + "@"
					+ calckeycolId;
			String outKey = outInvOrgId + "@" + materialId + "@" + materialVerId + "@" + materialAuxPropId + "@"
					+ calckeycolId;
			BigDecimal transInQty = row.getBigDecimal("transInQty");
			BigDecimal transInAmt = row.getBigDecimal("transInAmt");

			BigDecimal[] qtyAmt = new BigDecimal[] { transInQty, transInAmt };
			Map<Long, BigDecimal[]> inMap = invOrgRelationMap.computeIfAbsent(inKey,
					key -> Maps.newHashMapWithExpectedSize(16));
			inMap.put(outInvOrgId, qtyAmt);
			Map<Long, BigDecimal[]> outMap = keyOutOrgIdValInInvMap.computeIfAbsent(outKey,
					key -> Maps.newHashMapWithExpectedSize(16));
			outMap.put(inInvOrgId, qtyAmt);
			
			Set<Long> inInvOrgSet = keyOutOrgIdValInInvOrgSetMap.computeIfAbsent(outKey,
					key -> Sets.newHashSetWithExpectedSize(16));
			inInvOrgSet.add(inInvOrgId);
		}
		
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-00000",inMsgHandler);
		}

		// Merges the structures of all inventory orgs per material, using the receiving-org sets.
		rsDataSetX = rsDataSetX.groupBy(new String[] { "materialId", "materialVerId", "materialAuxPropId", "calckeycolId" })
				.reduceGroup(new CostRecoveryStructMergeFunction(rsDataSetX.getRowMeta(), keyOutOrgIdValInInvOrgSetMap,false));
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@trans-StructMerge",inMsgHandler);
		}


		// Flags set by CostRecoveryFlagEquationFunction. The false argument and the 0 default
		// differ from the purchase path, which passes true and 1.
		rsDataSetX = rsDataSetX.addFields(
				new Field[] { new Field("isLeaf", DataType.IntegerType),new Field("isFlagEquation",  DataType.IntegerType)},
				new Object[] { 0, 0});
		
		rsDataSetX = rsDataSetX.groupBy(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId" })
				.reduceGroup(new CostRecoveryFlagEquationFunction(rsDataSetX.getRowMeta(), false));
		
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-FlagEquation",inMsgHandler);

		}
		
		// Grouped per path and element across orgs, so CostRecoveryTransCalcFunction can spread
		// quantities using the receiving-to-sending amounts.
		rsDataSetX = rsDataSetX.groupBy(new String[] { "level", "treepath", "keytreepath", "materialId","materialVerId", "materialAuxPropId", "calckeycolId", "subMaterialId","subMertialVerId","subMerialAuxPropId","subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd" })
				.reduceGroup(new CostRecoveryTransCalcFunction(rsDataSetX.getRowMeta(), invOrgRelationMap, false));
		
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-11111-pre",inMsgHandler);
		}
		
		// Structure of the sending side with unit quantities, which is expanded below into one row
		// set per receiving org.
		DataSetX transOutDataSetX = rsDataSetX.select(new String[] { "periodId", "invOrgId", "level", "treepath", "keytreepath", "materialId",
				"materialVerId","materialAuxPropId", "calckeycolId", "subMaterialId","subMertialVerId", "subMerialAuxPropId", "subCalckeycolId","elementId", "subElementId", "isUnAbsorbd",
				"unitQty", "amountCoeff" });
		
		transOutDataSetX = transOutDataSetX.addFields(new Field[] { new Field("transOutOrgId", DataType.LongType),new Field("proTransInQty", DataType.BigDecimalType),new Field("proTransInAmt", DataType.BigDecimalType) }, new Object[] { 0L,BigDecimal.ZERO,BigDecimal.ZERO});
		transOutDataSetX = transOutDataSetX.groupBy(new String[] { "materialId", "materialVerId", "materialAuxPropId", "calckeycolId" }).reduceGroup(new CostRecoveryTransStructFunction(transOutDataSetX.getRowMeta(),keyOutOrgIdValInInvMap,false));
		
		if (StringUtils.isNotEmpty(debugValue)) {
			transOutDataSetX = DataSetXLogUtil.logDataSetX(transOutDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-22222",inMsgHandler);
		}
		
		transOutDataSetX = transOutDataSetX
				.addFields(
						new Field[] { new Field("transInQty", DataType.BigDecimalType),
								new Field("transInAmt", DataType.BigDecimalType) },
						new Object[] { BigDecimal.ZERO, BigDecimal.ZERO });
		// Drives the transferred quantity and amount by proTransInQty and proTransInAmt, and
		// writes the scaled results to transInQty and transInAmt.
		Map<String, String> fieldKey = Maps.newHashMapWithExpectedSize(16);
		fieldKey.put("proQtyKey", "proTransInQty");
		fieldKey.put("proAmtKey", "proTransInAmt");
		fieldKey.put("unitQtyKey", "unitQty");
		fieldKey.put("unitAmountCoeffKey", "amountCoeff");
		fieldKey.put("saveQtyKey", "transInQty");
		fieldKey.put("saveAmtKey", "transInAmt");
		transOutDataSetX = transOutDataSetX
				.groupBy(new String[] { "invOrgId", "transOutOrgId","materialId", "materialVerId", "materialAuxPropId", "calckeycolId" })
				.reduceGroup(new CostRecoveryProMatAmtProcessFunction(transOutDataSetX.getRowMeta(), crParams,fieldKey));
		
		if (StringUtils.isNotEmpty(debugValue)) {
			transOutDataSetX = DataSetXLogUtil.logDataSetX(transOutDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-33333",inMsgHandler);
		}
		
		//处理往期调出的调入数据
		Set<Long> outMatIdSet = Sets.newHashSetWithExpectedSize(16);
		Set<Long> outPerIdSet = Sets.newHashSetWithExpectedSize(16);
		Set<Long> outInvOrgIdSet = Sets.newHashSetWithExpectedSize(16);
		for (Row row : preTransInDataSet.copy()) {
			outMatIdSet.add(row.getLong("materialId"));
			outInvOrgIdSet.add(row.getLong("transOutOrgId"));
			outPerIdSet.add(row.getLong("getHalfHidePeriodId"));
			logger.info("分布调入存在往期的物料："+outMatIdSet.toString());
		}
		QFilter preHalfprdhideFilter = new QFilter("storageorgunit.id", "in", outInvOrgIdSet);
		preHalfprdhideFilter.and("period.id", "in", outPerIdSet);
		preHalfprdhideFilter.and("material.id", "in", outMatIdSet);
		DataSet preHalfprdhideDataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "halfprdhide", "sca_halfprdhide", "storageorgunit.id as invOrgId,entryentity.level as level,entryentity.treepath as treepath,entryentity.keytreepath as keytreepath,period.id as periodId,material.id as materialId,materialversion.id as materialVerId,auxprop.id as materialAuxPropId,calckeycol.id as calckeycolId,entryentity.submaterial.id as subMaterialId,entryentity.submaterialversion.id as subMertialVerId,entryentity.submaterialauxprop.id as subMerialAuxPropId,entryentity.subcalckeycol.id as subCalckeycolId,entryentity.element.id as elementId,entryentity.subelement.id as subElementId,entryentity.isunabsorb as isUnAbsorbd,entryentity.qty as unitQty,entryentity.amountcoeff as amountCoeff", preHalfprdhideFilter.toArray(), null);
		
		// Joins the saved structures to earlier transfers by sending org, material and structure
		// period. The output takes the shipping period as periodId and the receiving org as
		// invOrgId, and the transfer qty and amount become the driving columns.
		DataSet preTransOutDataSet = preHalfprdhideDataSet.join(preTransInDataSet).on("invOrgId", "transOutOrgId")
				.on("materialId", "materialId").on("materialVerId", "materialVerId")
				.on("materialAuxPropId", "materialAuxPropId").on("calckeycolId", "calckeycolId").on("periodId", "getHalfHidePeriodId")
				.select(new String[] { "level", "treepath", "keytreepath","materialId", "materialVerId", "materialAuxPropId", 
						"calckeycolId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId",
						"subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd", "unitQty", "amountCoeff" },
						new String[] { "outPeriodId periodId","transInOrgId invOrgId", "transOutOrgId",
						 "transInQty proTransInQty", "transInAmt proTransInAmt" }).finish();

		if (StringUtils.isNotEmpty(debugValue)) {
			DataSetXLogUtil.logDataSet(preTransOutDataSet, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-preTransOutData",inMsgHandler);
		}
		
		DataSetX preTransOutDataSetX = session.fromInput(new DataSetInput(preTransOutDataSet));
		preTransOutDataSetX = preTransOutDataSetX.addFields(
				new Field[] { new Field("transInQty", DataType.BigDecimalType),
						new Field("transInAmt", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO });
		preTransOutDataSetX = preTransOutDataSetX
				.groupBy(new String[] { "invOrgId", "transOutOrgId","materialId", "materialVerId", "materialAuxPropId", "calckeycolId" })
				.reduceGroup(new CostRecoveryProMatAmtProcessFunction(preTransOutDataSetX.getRowMeta(), crParams,fieldKey));
		if (StringUtils.isNotEmpty(debugValue)) {
			preTransOutDataSetX = DataSetXLogUtil.logDataSetX(preTransOutDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-preTransOutDataSetX",inMsgHandler);
		}
		// Current and earlier transfer structures are combined before the totals are taken.
		transOutDataSetX = DataSetXHelper.union(transOutDataSetX, preTransOutDataSetX);
		if (StringUtils.isNotEmpty(debugValue)) {
			transOutDataSetX = DataSetXLogUtil.logDataSetX(transOutDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-preTransOutDataSetX-merge",inMsgHandler);
		}
		// Transferred quantity repeats on every structure row of a shipment, so max keeps one
		// value per period, receiving org, sending org and material. The sum below adds the
		// senders: 30 from one org and 20 from another give 50.
		DataSetX transInQtyAmtForProDsx = transOutDataSetX
				.groupBy(new String[] { "periodId","invOrgId","transOutOrgId", "materialId","materialVerId", "materialAuxPropId", "calckeycolId"}).max("proTransInQty")
				.max("proTransInAmt");	
		if (StringUtils.isNotEmpty(debugValue)) {
			transInQtyAmtForProDsx = DataSetXLogUtil.logDataSetX(transInQtyAmtForProDsx, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-44444",inMsgHandler);
		}
		DataSetX sumGroupByTransInQtyDataSetX = transInQtyAmtForProDsx
				.groupBy(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId" })
				.sum("proTransInQty").sum("proTransInAmt");
		if (StringUtils.isNotEmpty(debugValue)) {
			sumGroupByTransInQtyDataSetX = DataSetXLogUtil.logDataSetX(sumGroupByTransInQtyDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-55555",inMsgHandler);
		}
		
		DataSetX sumTransOutDataSetX = transOutDataSetX
				.groupBy(new String[] { "invOrgId", "level", "treepath", "keytreepath", "materialId", "materialVerId",
						"materialAuxPropId","calckeycolId", "subMaterialId", "subMertialVerId",
						"subMerialAuxPropId", "subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd" })
				.sum("transInQty").sum("transInAmt");
		if (StringUtils.isNotEmpty(debugValue)) {
			sumTransOutDataSetX = DataSetXLogUtil.logDataSetX(sumTransOutDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-66666",inMsgHandler);
		}
		// Product quantities are captured before the union, because the transfer rows being added
		// do not carry them.
		DataSetX cacheProQtyDataSetX = rsDataSetX.groupBy(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId" })
				.max("preProQty").max("proQty");

		// Adds the transfer amounts to the base rows, then re-sums per path so each path has one
		// row.
		rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, sumTransOutDataSetX);
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-77777",inMsgHandler);
		}
		rsDataSetX = rsDataSetX
				.groupBy(new String[] { "invOrgId", "level", "treepath", "keytreepath", "materialId", "materialVerId",
						"materialAuxPropId","calckeycolId", "subMaterialId", "subMertialVerId",
						"subMerialAuxPropId", "subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd" })
				.sum("preQty").sum("preAmount").sum("finQty").sum("finAmount").sum("transInQty").sum("transInAmt").sum("actQtyForFinish").sum("actAmountForFinish").sum("actQtyForTrans").sum("actAmountForTrans").sum("actQtyForPurs").sum("actAmountForPurs");

		rsDataSetX = rsDataSetX.leftJoin(cacheProQtyDataSetX)
				.on("invOrgId", "invOrgId").on("materialId", "materialId").on("materialVerId", "materialVerId").on("materialAuxPropId", "materialAuxPropId").on("calckeycolId", "calckeycolId")
				.select(rsDataSetX.getRowMeta().getFieldNames(),
						new String[] { "preProQty", "proQty"  });
		rsDataSetX = rsDataSetX.leftJoin(sumGroupByTransInQtyDataSetX)
				.on("invOrgId", "invOrgId").on("materialId", "materialId").on("materialVerId", "materialVerId").on("materialAuxPropId", "materialAuxPropId").on("calckeycolId", "calckeycolId")
				.select(rsDataSetX.getRowMeta().getFieldNames(),
						new String[] { "proTransInQty", "proTransInAmt" });
		// Base rows are tagged subEntryType 0, sending-structure rows 1 and per-sender totals 11.
		// costRecPurAndSave later separates them by this value.
		rsDataSetX = rsDataSetX.addFields(
				new Field[] { new Field("subEntryType", DataType.IntegerType),new Field("transOutOrgId", DataType.LongType),new Field("periodId", DataType.LongType) },
				new Object[] { 0, 0L, crParams.getPeriodId()});
		transOutDataSetX = transOutDataSetX.addFields(new Field[] { new Field("subEntryType", DataType.IntegerType) },new Object[] { 1 });
		rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, transOutDataSetX);
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-88888",inMsgHandler);
		}

		transInQtyAmtForProDsx = transInQtyAmtForProDsx.addFields(new Field[] { new Field("subEntryType", DataType.IntegerType) },new Object[] { 11 });
		rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, transInQtyAmtForProDsx);
		
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-99999",inMsgHandler);
		}
		// Zero columns so the combined rows match what CostRecoveryCalculateForTransInFunction
		// reads.
		rsDataSetX = rsDataSetX.addFields(
				new Field[] { new Field("addPreQty", DataType.BigDecimalType),
						new Field("unitQty", DataType.BigDecimalType), new Field("amountCoeff", DataType.BigDecimalType), new Field("proActAmt", DataType.BigDecimalType), new Field("proActQty", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });
		return rsDataSetX;
		
	}
	/**
	 * 跨组织采购入库处理
	 */
	private DataSetX pursInProcess(CostRecoveryParams crParams, Long reportId, JobSession session,
			int index, DataSetX rsDataSetX, DataSet purInDataSet,
			Map<Long, Long> keyInvOrgIdValCalOrgIdMap, 
			String debugColName, String debugValue,IInfoMsgHandler inMsgHandler) {
		// Same pattern as transfers, but between accounting orgs. Receipts are keyed by the
		// selling accounting org, and each receiving inventory org is mapped to its accounting org
		// through keyInvOrgIdValCalOrgIdMap.
		long start = System.currentTimeMillis();
		logger.info(reportId + "@" + index + "@:****跨组织采购  step1 -> start****");
		// invOrgRelationMap keeps the last [qty, amount] per receiving inventory org and seller.
		// calOrgRelationMap and the sending-side quantity map add up receipts per receiving
		// accounting org. For example, 10 and 4 received from one seller into two inventory orgs
		// of the same accounting org give [14, ...].
		Map<String, Map<Long, BigDecimal[]>> invOrgRelationMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Map<Long, BigDecimal[]>> calOrgRelationMap = Maps.newHashMapWithExpectedSize(16);
		
		Map<String, Map<Long, BigDecimal[]>> keyOutOrgIdValInInvMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Set<Long>> keyOutCalOrgIdValInCalOrgMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Map<Long, BigDecimal[]>> keyOutCalOrgIdValInCalOrgQtyAmtMap = Maps.newHashMapWithExpectedSize(16);

		for (Row row : purInDataSet.copy()) {
			Long materialId = row.getLong("materialId");
			Long materialVerId = row.getLong("materialVerId");
			Long materialAuxPropId = row.getLong("materialAuxPropId");
			Long calckeycolId = row.getLong("calckeycolId");
			Long inInvOrgId = row.getLong("invOrgId");
			Long outCalOrgId = row.getLong("salesCalOrgId");
			// An inventory org absent from the map gives a null accounting org, which then appears
			// as "null" in the keys built below.
			Long inCalOrgId = keyInvOrgIdValCalOrgIdMap.get(inInvOrgId); // 收货库存组织对应的核算组织
			
			String materialKey = materialId + "@" + materialVerId + "@" + materialAuxPropId + "@" + calckeycolId;
			String inKey = inInvOrgId + "@" + materialKey;
			String outKey = outCalOrgId + "@" + materialKey;
			String calOrgInKey = inCalOrgId + "@" + materialKey;
			
			
			BigDecimal pursInQty = row.getBigDecimal("pursInQty");
			BigDecimal pursInAmt = row.getBigDecimal("pursInAmt");
			
			BigDecimal[] qtyAmt = new BigDecimal[] { pursInQty, pursInAmt };
			Map<Long, BigDecimal[]> inMap = invOrgRelationMap.computeIfAbsent(inKey,
					key -> Maps.newHashMapWithExpectedSize(16));
			inMap.put(outCalOrgId, qtyAmt);
			
			Map<Long, BigDecimal[]> calOrgInMap = calOrgRelationMap.computeIfAbsent(calOrgInKey,
					key -> Maps.newHashMapWithExpectedSize(16));
			// merge builds a new array for the sum, so the qtyAmt array shared with the other maps
			// is not changed.
			calOrgInMap.merge(outCalOrgId, qtyAmt, (sum, add) -> new BigDecimal[] { sum[0].add(add[0]), sum[1].add(add[1]) });
			
			Map<Long, BigDecimal[]> outMap = keyOutOrgIdValInInvMap.computeIfAbsent(outKey,
					key -> Maps.newHashMapWithExpectedSize(16));
			outMap.put(inInvOrgId, qtyAmt);
			
			Set<Long> inCalOrgSet = keyOutCalOrgIdValInCalOrgMap.computeIfAbsent(outKey,
					key -> Sets.newHashSetWithExpectedSize(16));
			inCalOrgSet.add(inCalOrgId);
			Map<Long, BigDecimal[]> outQtyAmtMap = keyOutCalOrgIdValInCalOrgQtyAmtMap.computeIfAbsent(outKey,
					key -> Maps.newHashMapWithExpectedSize(16));
			BigDecimal[] inCalOrgQtyAmt = outQtyAmtMap.computeIfAbsent(inCalOrgId,
					key -> new BigDecimal[2]);
			// The array from computeIfAbsent starts with nulls, so getBigDecimalOrZero lets the
			// first receipt start the running total from zero.
			inCalOrgQtyAmt[0] = BigDecimalUtils.getBigDecimalOrZero(inCalOrgQtyAmt[0]).add(pursInQty);
			inCalOrgQtyAmt[1] = BigDecimalUtils.getBigDecimalOrZero(inCalOrgQtyAmt[1]).add(pursInAmt);
			outQtyAmtMap.put(inCalOrgId, inCalOrgQtyAmt);
		}
		DataSetX calOrgIdRsDsx = rsDataSetX;
		
		// First takes one quantity per inventory org, then sums over the inventory orgs of each
		// accounting org. For example, product quantities 6 and 4 in two inventory orgs give 10
		// for the accounting org.
		DataSetX proQtyRsDsx = calOrgIdRsDsx
				.groupBy(new String[] { "calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId" })
				.max("preProQty").max("proQty")
				.max("proTransInQty").max("proTransInAmt");
		if (StringUtils.isNotEmpty(debugValue)) {
			proQtyRsDsx = DataSetXLogUtil.logDataSetX(proQtyRsDsx, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-aaaaa",inMsgHandler);
		}
		proQtyRsDsx = proQtyRsDsx
				.groupBy(new String[] { "calOrgId", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId" })
				.sum("preProQty").sum("proQty")
				.sum("proTransInQty").sum("proTransInAmt");
		if (StringUtils.isNotEmpty(debugValue)) {
			proQtyRsDsx = DataSetXLogUtil.logDataSetX(proQtyRsDsx, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-aaaaa-1",inMsgHandler);
		}
		
		// Rolls the structure rows up to accounting-org level by dropping the inventory org from
		// the key.
		calOrgIdRsDsx = calOrgIdRsDsx
				.groupBy(new String[] { "calOrgId","level", "treepath", "keytreepath", "materialId", "materialVerId",
						"materialAuxPropId","calckeycolId", "subMaterialId", "subMertialVerId",
						"subMerialAuxPropId", "subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd" })
				.sum("preQty").sum("preAmount").sum("finQty").sum("finAmount").sum("transInQty").sum("transInAmt").sum("actQtyForFinish").sum("actAmountForFinish").sum("actQtyForTrans").sum("actAmountForTrans").sum("actQtyForPurs").sum("actAmountForPurs");
		if (StringUtils.isNotEmpty(debugValue)) {
			calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-bbbbb-0",inMsgHandler);
		}
		
		// An inner join on accounting org and material attaches the rolled-up quantities from the
		// step above.
		calOrgIdRsDsx = calOrgIdRsDsx.join(proQtyRsDsx).on("calOrgId", "calOrgId")
				.on("materialId", "materialId").on("materialVerId", "materialVerId")
				.on("materialAuxPropId", "materialAuxPropId")
				.on("calckeycolId", "calckeycolId")
				.select(calOrgIdRsDsx.getRowMeta().getFieldNames(),
						new String[] { "preProQty","proQty", "proTransInQty", "proTransInAmt" });
		
		
		if (StringUtils.isNotEmpty(debugValue)) {
			calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-bbbbb-1",inMsgHandler);
		}
		calOrgIdRsDsx = calOrgIdRsDsx.addFields(
				new Field[] { new Field("addPreQty", DataType.BigDecimalType),
						new Field("unitQty", DataType.BigDecimalType), new Field("amountCoeff", DataType.BigDecimalType), new Field("proActAmt", DataType.BigDecimalType),new Field("proActQty", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,BigDecimal.ZERO});
		
		// Recomputes unit quantities and amounts at accounting-org level before they are spread to
		// receivers.
		calOrgIdRsDsx = calOrgIdRsDsx.groupBy(new String[] { "calOrgId", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId"}).reduceGroup(new CostRecoveryCalculateForTransSumFunction(calOrgIdRsDsx.getRowMeta(), crParams));
		if (StringUtils.isNotEmpty(debugValue)) {
			calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-ccccc-CalculateForTransSum",inMsgHandler);
		}
		// Merges the sellers' structures into the receivers, using the set of receiving accounting
		// orgs per selling key.
		calOrgIdRsDsx = calOrgIdRsDsx.groupBy(new String[] { "materialId", "materialVerId", "materialAuxPropId", "calckeycolId" })
				.reduceGroup(
				new CostRecoveryStructMergeFunction(calOrgIdRsDsx.getRowMeta(), keyOutCalOrgIdValInCalOrgMap, true));
		
		if (StringUtils.isNotEmpty(debugValue)) {
			calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-ccccc-StructMerge",inMsgHandler);
		}
		calOrgIdRsDsx = calOrgIdRsDsx.addFields(
				new Field[] { new Field("isLeaf", DataType.IntegerType),new Field("isFlagEquation",  DataType.IntegerType)},
				new Object[] { 0, 1});
		
		calOrgIdRsDsx = calOrgIdRsDsx.groupBy(new String[] { "calOrgId", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId" }).reduceGroup(
				new CostRecoveryFlagEquationFunction(calOrgIdRsDsx.getRowMeta(), true));
		if (StringUtils.isNotEmpty(debugValue)) {
			calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-ccccc-FlagEquation",inMsgHandler);
		}
		// Spreads the quantities over receivers, using the summed accounting-org receipt amounts.
		calOrgIdRsDsx = calOrgIdRsDsx
				.groupBy(new String[] { "level", "treepath", "keytreepath", "materialId", "materialVerId",
						"materialAuxPropId", "calckeycolId","subMaterialId", "subMertialVerId","subMerialAuxPropId", "subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd" })
				.reduceGroup(new CostRecoveryTransCalcFunction(calOrgIdRsDsx.getRowMeta(), calOrgRelationMap, true));
		
		if (StringUtils.isNotEmpty(debugValue)) {
			calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-ddddd-pre",inMsgHandler);
		}
		
		// Structure of the selling side, expanded below per receiving accounting org with the
		// summed receipt quantities.
		DataSetX salesOutDataSetX = calOrgIdRsDsx.select(new String[] { "calOrgId", "level", "treepath", "keytreepath", "materialId",
				"materialVerId", "materialAuxPropId","calckeycolId", "subMaterialId", "subMertialVerId","subMerialAuxPropId", "subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd",
				"unitQty", "amountCoeff" });
		salesOutDataSetX = salesOutDataSetX.addFields(
				new Field[] {new Field("salesCalOrgId", DataType.LongType), new Field("proPursInQty", DataType.BigDecimalType), new Field("proPursInAmt", DataType.BigDecimalType) },
				new Object[] {0L, BigDecimal.ZERO, BigDecimal.ZERO });
		
		salesOutDataSetX = salesOutDataSetX.groupBy(new String[] { "materialId", "materialVerId", "materialAuxPropId", "calckeycolId" }).reduceGroup(new CostRecoveryTransStructFunction(salesOutDataSetX.getRowMeta(), keyOutCalOrgIdValInCalOrgQtyAmtMap, true));
		if (StringUtils.isNotEmpty(debugValue)) {
			salesOutDataSetX = DataSetXLogUtil.logDataSetX(salesOutDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-eeeee-pre",inMsgHandler);
		}
		DataSetX pursDataSetX = session.fromInput(new DataSetInput(purInDataSet));//采购入库
		if (StringUtils.isNotEmpty(debugValue)) {
			pursDataSetX = DataSetXLogUtil.logDataSetX(pursDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-eeeee-pre-2",inMsgHandler);
		}
		// Joins each selling structure to the matching receipts by seller and material. This
		// brings in the receiving org and uses the receipt qty and amount as drivers.
		salesOutDataSetX = salesOutDataSetX
				.join(pursDataSetX).on("salesCalOrgId", "salesCalOrgId")
				.on("materialId", "materialId").on("materialVerId", "materialVerId")
				.on("materialAuxPropId", "materialAuxPropId").on("calckeycolId", "calckeycolId")
				.select(new String[] { "level", "treepath", "keytreepath", "materialId",
						"materialVerId", "materialAuxPropId","calckeycolId", "subMaterialId", "subMertialVerId",
						"subMerialAuxPropId", "subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd",
						"unitQty", "amountCoeff" },
						new String[] { "calOrgId", "invOrgId","salesCalOrgId", "pursInQty proPursInQty", "pursInAmt proPursInAmt" });

		if (StringUtils.isNotEmpty(debugValue)) {
			salesOutDataSetX = DataSetXLogUtil.logDataSetX(salesOutDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-eeeee-final",inMsgHandler);
		}
		salesOutDataSetX = salesOutDataSetX
				.addFields(new Field[] { new Field("pursInQty", DataType.BigDecimalType),
						new Field("pursInAmt", DataType.BigDecimalType) }, new Object[] { BigDecimal.ZERO, BigDecimal.ZERO });
		// Drives the purchased quantity and amount by proPursInQty and proPursInAmt, and writes
		// the scaled results to pursInQty and pursInAmt.
		Map<String, String> fieldKey = Maps.newHashMapWithExpectedSize(16);
		fieldKey.put("proQtyKey", "proPursInQty");
		fieldKey.put("proAmtKey", "proPursInAmt");
		fieldKey.put("unitQtyKey", "unitQty");
		fieldKey.put("unitAmountCoeffKey", "amountCoeff");
		fieldKey.put("saveQtyKey", "pursInQty");
		fieldKey.put("saveAmtKey", "pursInAmt");
		salesOutDataSetX = salesOutDataSetX
				.groupBy(new String[] { "calOrgId", "invOrgId","salesCalOrgId","materialId", "materialVerId","materialAuxPropId", "calckeycolId" })
				.reduceGroup(new CostRecoveryProMatAmtProcessFunction(salesOutDataSetX.getRowMeta(), crParams,fieldKey));
		if (StringUtils.isNotEmpty(debugValue)) {
			salesOutDataSetX = DataSetXLogUtil.logDataSetX(salesOutDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-fffff",inMsgHandler);
		}
		// Max keeps one receipt quantity per seller, and the sum then adds the sellers per
		// receiving inventory org, as for transfers.
		DataSetX pursInQtyAmtForProDsx = salesOutDataSetX
				.groupBy(new String[] { "calOrgId", "invOrgId", "salesCalOrgId", "materialId","materialVerId", "materialAuxPropId", "calckeycolId"}).max("proPursInQty")
				.max("proPursInAmt");
		if (StringUtils.isNotEmpty(debugValue)) {
			pursInQtyAmtForProDsx = DataSetXLogUtil.logDataSetX(pursInQtyAmtForProDsx, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-ggggg",inMsgHandler);
		}
		DataSetX sumGroupByPursInQtyDataSetX = pursInQtyAmtForProDsx
				.groupBy(new String[] { "calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId" })
				.sum("proPursInQty").sum("proPursInAmt");
		if (StringUtils.isNotEmpty(debugValue)) {
			sumGroupByPursInQtyDataSetX = DataSetXLogUtil.logDataSetX(sumGroupByPursInQtyDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-hhhhh",inMsgHandler);
		}
		DataSetX sumSalesOutDataSetX = salesOutDataSetX
				.groupBy(new String[] { "calOrgId", "invOrgId", "level", "treepath", "keytreepath", "materialId",
						"materialVerId", "materialAuxPropId", "calckeycolId", "subMaterialId", "subMertialVerId",
						"subMerialAuxPropId", "subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd" })
				.sum("pursInQty").sum("pursInAmt");
		if (StringUtils.isNotEmpty(debugValue)) {
			sumSalesOutDataSetX = DataSetXLogUtil.logDataSetX(sumSalesOutDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-iiiii",inMsgHandler);
		}
		rsDataSetX = rsDataSetX
				.addFields(new Field[] { new Field("pursInQty", DataType.BigDecimalType),
						new Field("pursInAmt", DataType.BigDecimalType) }, new Object[] { BigDecimal.ZERO, BigDecimal.ZERO });

		// Product and transfer quantities are captured before the union, because the purchase rows
		// do not carry them.
		DataSetX cacheProQtyDataSetX = rsDataSetX
				.groupBy(new String[] { "calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId" })
				.max("preProQty").max("proQty").max("proTransInQty").max("proTransInAmt");
		
		rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, sumSalesOutDataSetX);
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-jjjjj",inMsgHandler);
		}
		rsDataSetX = rsDataSetX
				.groupBy(new String[] { "calOrgId", "invOrgId", "level", "treepath", "keytreepath", "materialId", "materialVerId",
						"materialAuxPropId", "calckeycolId", "subMaterialId", "subMertialVerId",
						"subMerialAuxPropId", "subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd" })
				.sum("preQty").sum("preAmount").sum("finQty").sum("finAmount").sum("transInQty").sum("transInAmt").sum("pursInQty").sum("pursInAmt")
				.sum("actQtyForFinish").sum("actAmountForFinish").sum("actQtyForTrans").sum("actAmountForTrans").sum("actQtyForPurs").sum("actAmountForPurs");

		rsDataSetX = rsDataSetX.leftJoin(cacheProQtyDataSetX)
				.on("calOrgId", "calOrgId").on("invOrgId", "invOrgId")
				.on("materialId", "materialId").on("materialVerId", "materialVerId")
				.on("materialAuxPropId", "materialAuxPropId").on("calckeycolId", "calckeycolId")
				.select(rsDataSetX.getRowMeta().getFieldNames(),
						new String[] { "preProQty", "proQty", "proTransInQty", "proTransInAmt" });
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-kkkkk",inMsgHandler);
		}
		rsDataSetX = rsDataSetX.leftJoin(sumGroupByPursInQtyDataSetX)
				.on("calOrgId", "calOrgId").on("invOrgId", "invOrgId")
				.on("materialId", "materialId").on("materialVerId", "materialVerId")
				.on("materialAuxPropId", "materialAuxPropId").on("calckeycolId", "calckeycolId")
				.select(rsDataSetX.getRowMeta().getFieldNames(), new String[] { "proPursInQty", "proPursInAmt"  });
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-lllll",inMsgHandler);
		}
		// Base rows are tagged 0, selling-structure rows 2 and per-seller receipt totals 22, next
		// to the transfer tags 1 and 11.
		rsDataSetX = rsDataSetX.addFields(new Field[] { new Field("subEntryType", DataType.IntegerType) },new Object[] { 0});
		rsDataSetX = rsDataSetX.addFields(new Field[] { new Field("salesCalOrgId", DataType.LongType) },new Object[] { 0L});
		salesOutDataSetX = salesOutDataSetX.addFields(new Field[] { new Field("subEntryType", DataType.IntegerType) },new Object[] { 2});
		rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, salesOutDataSetX);
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-mmmmm",inMsgHandler);
		}

		pursInQtyAmtForProDsx = pursInQtyAmtForProDsx.addFields(new Field[] { new Field("subEntryType", DataType.IntegerType) },new Object[] { 22 });
		rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, pursInQtyAmtForProDsx);
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-nnnnn",inMsgHandler);
		}

		rsDataSetX = rsDataSetX.addFields(
				new Field[] { new Field("addPreQty", DataType.BigDecimalType),
						new Field("unitQty", DataType.BigDecimalType), new Field("amountCoeff", DataType.BigDecimalType),  new Field("proActAmt", DataType.BigDecimalType), new Field("proActQty", DataType.BigDecimalType)},
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });
		// Final per-product calculation that includes the purchase columns before the rows go to
		// saving.
		rsDataSetX = rsDataSetX
						.groupBy(
								new String[] { "calOrgId", "invOrgId", "materialId","materialVerId", "materialAuxPropId", "calckeycolId" })
						.reduceGroup(new CostRecoveryCalculateForPursFunction(rsDataSetX.getRowMeta(), crParams));
		
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,"index:" + index + "@reportId:" + reportId + "@purins-xxxxx",inMsgHandler);
		}
		logger.info(reportId + "@" + index + "@:****跨组织采购  step1 -> end****" + (System.currentTimeMillis() - start));
		
		return rsDataSetX;

	}
	
	private void buildMatNotRecMap(CostRecoveryParams crParams, DynamicObject[] costaccountColl,
			Map<String, Set<Long>> unRecoveryMaterialIdMap,
			Map<String, Set<String>> unRecoverySubMaterialIdParternMap, Map<String, Set<String>> matQueryLastMap) {
		Map<String, Set<Long>> unRecoverySubMaterialIdMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Set<Long>> matIdQueryLastMap = Maps.newHashMapWithExpectedSize(16);
		HashSet<String> conflict = new HashSet<>(16);

		CostRecoveryHelper.setUnRecoveryOrgMaterialIdSetting(logger, crParams, crParams.getCalcReportId(),
				costaccountColl, unRecoveryMaterialIdMap, unRecoverySubMaterialIdMap, matIdQueryLastMap, conflict);

		for (Map.Entry<String, Set<Long>> entry : unRecoverySubMaterialIdMap.entrySet()) {
			Set<String> subMaterialPatterns = new HashSet<>(entry.getValue().size());
			for (Long materialId : entry.getValue()) {
				subMaterialPatterns.add(String.format("@%s@", materialId));
			}
			unRecoverySubMaterialIdParternMap.put(entry.getKey(), subMaterialPatterns);
		}

		for (Map.Entry<String, Set<Long>> entry : matIdQueryLastMap.entrySet()) {
			Set<String> matKeyPrefixes = new HashSet<>(entry.getValue().size());
			for (Long materialId : entry.getValue()) {
				matKeyPrefixes.add(String.format("%s-", materialId));
			}
			matQueryLastMap.put(entry.getKey(), matKeyPrefixes);
		}

		if (!conflict.isEmpty()) {
			StringBuilder tipMsg = new StringBuilder();
			for (String s : conflict) {
				if (tipMsg.length() == 0) {
					tipMsg.append(s);
				} else {
					tipMsg.append('\n').append(s);
				}
			}

			int seq = FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(),
					FactCostReductItemEnum.COSTREDUCT.getValue(),
					ResManager.loadKDString("获取物料还原参数", "CostRecoveryV2Service_10", "macc-sca-algox", new Object[0]), TaskRecordProp.TASKENTRY_DOING,
					tipMsg.toString());
			FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), 0, TaskRecordProp.TASKENTRY_DOING);
			FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(),
					FactCostReductItemEnum.COSTREDUCT.getValue(), seq, TaskRecordProp.TASKENTRY_ALERT);
		}
	}

	/**
	 * Gets the low-level layers and nest groups from the input service and drops empty layers. It
	 * writes a failed task entry when no layer is left, or a success entry with the nest tip
	 * otherwise.
	 */
	private List<Set<String>> getMatLvlList(CostRecoveryParams crParams, CostRecDataInputService dataInputService, List<List<String>> nestMatGroupsIds) {
		String curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.GETMATLOWLEVEL.getValue());
		int seq = FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(),
				FactCostReductCalcCheck.GETMATLOWLEVEL, curItem, TaskRecordProp.TASKENTRY_DOING, null);
		
		Set<String> nestMatTreePaths = new HashSet<>(10);
		List<Set<String>> matList = dataInputService.getMatLvlList(nestMatGroupsIds, nestMatTreePaths);
		if (matList != null) {
			//去除空层级
			List<Set<String>> removeList = Lists.newArrayList();
			for (Set<String> set : matList) {
				if (set.isEmpty()) {
					removeList.add(set);
				}
			}
			// Emptied layers are removed so that layer indices, progress steps and task entries
			// count only layers with materials.
			matList.removeAll(removeList);
		}
		
		FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), 10, TaskRecordProp.TASKENTRY_DOING);

		if (CollectionUtils.isEmpty(matList)) {
			String errorMsg = ResManager.loadKDString("未获取到低阶码层级数据。", "CostRecoveryV2Service_5", "macc-sca-algox",
					new Object[0]);
			FactCostReductTaskHelper.upateTaskRecordEntryWithMsg(crParams.getTaskRecordId(),
					FactCostReductCalcCheck.GETMATLOWLEVEL, seq, errorMsg, 0L, TaskRecordProp.TASKENTRY_FAIL);

		} else {
			String tipStr = getNestGroupTip(nestMatTreePaths, nestMatGroupsIds);
			FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(),
					FactCostReductCalcCheck.GETMATLOWLEVEL, seq, TaskRecordProp.TASKENTRY_SUCCESS, tipStr);
		}
		return matList;
	}

	/**
	 * Returns null when there are no nest paths. Otherwise it lists every path, then every group
	 * as bracketed material numbers. A key column is appended as "-id" only when CadEmptyUtils
	 * does not treat it as empty.
	 */
	private String getNestGroupTip(Set<String> nestMatTreePaths, List<List<String>> nestMatGroupsIds) {
		if (CadEmptyUtils.isEmpty(nestMatTreePaths)) {
			return null;
		}
		StringBuilder nestGroupTip = new StringBuilder();
		nestGroupTip.append(ResManager.loadKDString("嵌套路径Num：", "CostRecoveryV2Service_7", "macc-sca-algox", new Object[0]));
		nestGroupTip.append("\n");
		for (String path : nestMatTreePaths) {
			nestGroupTip.append(path).append('\n');
		}
		if (CadEmptyUtils.isEmpty(nestMatGroupsIds)) {
			return nestGroupTip.toString();
		}
		Set<Long> materialIdSet = Sets.newHashSetWithExpectedSize(10);
		for (List<String> nestGroup : nestMatGroupsIds) {
			for (String matKey : nestGroup) {
				materialIdSet.add(Long.parseLong(matKey.split("-")[0]));
			}
		}

		Map<Long, String> curCalMatNumbers = getMateralMap(materialIdSet);
		nestGroupTip.append(ResManager.loadKDString("嵌套组：", "CostRecoveryV2Service_8", "macc-sca-algox", new Object[0]));
		nestGroupTip.append("\n");
		for (List<String> nestGroup : nestMatGroupsIds) {
			int i = 0;
			nestGroupTip.append("[");
			for (String matKey : nestGroup) {
				String[] cols = matKey.split("-");
				Long matId = Long.parseLong(cols[0]);
				Long keycolId = Long.parseLong(cols[1]);
				if (i != 0) {
					nestGroupTip.append(",");
				}
				nestGroupTip.append(
						curCalMatNumbers.get(matId) == null ? matId : curCalMatNumbers.get(matId));
				if (!CadEmptyUtils.isEmpty(keycolId)) {
					nestGroupTip.append("-").append(keycolId);
				}
				i++;
			}
			nestGroupTip.append("]\n");
		}
		return nestGroupTip.toString();
	}

	/**
	 * Regenerates the half-product structures before the layers are read, and only when the
	 * parameters ask for prepared structures.
	 */
	private void reCalcReductParam(CostRecoveryParams crParams) {
		if (!crParams.isUsePreConstr()) {
			return;
		}
		String curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.RECALCREDUCTPARAM.getValue());
		int seq = FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(),
				FactCostReductItemEnum.COSTREDUCT.getValue(), curItem, TaskRecordProp.TASKENTRY_DOING, null);
		new BopHalfprdStructureEngineV2().genBopHalfprdStructure(crParams);
		FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), 1, TaskRecordProp.TASKENTRY_DOING);
		FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(),
				FactCostReductItemEnum.COSTREDUCT.getValue(), seq, TaskRecordProp.TASKENTRY_SUCCESS);
	}

	/**
	 * An empty or null material set clears all data in scope and writes task entries for both
	 * steps. A non-empty set limits every delete to those material keys and writes no task
	 * entries.
	 */
	private void clearData(CostRecoveryParams crParams, Set<String> materialIds) {
		String curItem = null;
		int seq = 0;
		if (CadEmptyUtils.isEmpty(materialIds)) {
			curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.CLEARPREDATA.getValue());
			seq = FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(),
					FactCostReductCalcCheck.CLEARPREDATA, curItem, TaskRecordProp.TASKENTRY_DOING, null);
		}

		int batchSize = CadBgParamUtils.getCadParamForInt("costRecDelBatchSize", 200);
		QFilter clearFilter = new QFilter("org.id", "in", crParams.getRelationCalOrgIds());
		clearFilter.and("costaccount.id", "in", crParams.getRelationCostAccountIds());
		if (crParams.getManuOrgId() != 0) {
			clearFilter.and("prdorg.id", "=", crParams.getManuOrgId());
		}
		// The structure tables are cleared for the next period, which is where this run saves its
		// structures. Recovery bills are cleared for the current period further down.
		clearFilter.and("period.id", "=", crParams.getNextPeriodId());
		if (!CadEmptyUtils.isEmpty(materialIds)) {
			clearFilter.and(CostRecCalcHelper.getMatKeyQFilter(materialIds, "material.id", "calckeycol.id"));
		}

		batchDelete(clearFilter, "sca_halfprdhide", batchSize);
		// The filter is changed in place, so hidden structures are deleted first. The ismodify
		// condition then limits the structure delete to rows not marked as modified, which keeps
		// user changes.
		clearFilter.and("ismodify", "=", Boolean.FALSE);
		batchDelete(clearFilter, "sca_halfprdstructure", batchSize);
		if (CadEmptyUtils.isEmpty(materialIds)) {
			FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), 10, TaskRecordProp.TASKENTRY_DOING);
			FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(),
					FactCostReductCalcCheck.CLEARPREDATA, seq, TaskRecordProp.TASKENTRY_SUCCESS);
			curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.CLEARCURRDATA.getValue());
			seq = FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(),
					FactCostReductCalcCheck.CLEARCURRDATA, curItem, TaskRecordProp.TASKENTRY_DOING, null);

		}

		// A new filter is needed because recovery bills use manuorg rather than prdorg and belong
		// to the current period.
		clearFilter = new QFilter("org.id", "in", crParams.getRelationCalOrgIds());
		clearFilter.and("costaccount.id", "in", crParams.getRelationCostAccountIds());
		if (crParams.getManuOrgId() != 0) {
			clearFilter.and("manuorg.id", "=", crParams.getManuOrgId());
		}
		clearFilter.and("period.id", "=", crParams.getPeriodId());
		if (!CadEmptyUtils.isEmpty(materialIds)) {
			clearFilter.and(CostRecCalcHelper.getMatKeyQFilter(materialIds, "material.id", "calckeycol.id"));
		}
		batchDelete(clearFilter, "sca_costrecovry", batchSize);
		if (CadEmptyUtils.isEmpty(materialIds)) {
			FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), 10, TaskRecordProp.TASKENTRY_DOING);
			FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(),
					FactCostReductCalcCheck.CLEARCURRDATA, seq, TaskRecordProp.TASKENTRY_SUCCESS);
		}

	}

	/**
	 * Loads all matching ids first, closes the query, then deletes in chunks of batchSize. For
	 * example, 450 ids with size 200 give deletes of 200, 200 and 50, and no ids means no delete
	 * call.
	 */
	private void batchDelete(QFilter clearFilter, String entity, int batchSize) {
		List<Long> idList = Lists.newArrayListWithCapacity(1000);
		DataSet ds = QueryServiceHelper.queryDataSet("batchDelete", entity, "id", clearFilter.toArray(), null);
		for (Row row : ds) {
			idList.add(row.getLong("id"));
		}
		ds.close();
		logger.info("成本还原单据删除：{},{},{}", new Object[] { clearFilter, entity, Integer.valueOf(idList.size()) });
		for (List<Long> batchIds : Lists.partition(idList, batchSize)) {
			DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(entity), batchIds.toArray());
		}
	}

	/**
	 * 计算前检查
	 */
	private boolean costRecCheck(CostRecoveryParams crParams) {
		// The parameters go to the check as JSON after CostRecoveryHelper adjusts some values. The
		// check records its failures on crParams and under the check result id.
		String curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.CALCTASKCHECK.getValue());
		int seq = FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(),
				FactCostReductCalcCheck.CALCTASKCHECK, curItem, TaskRecordProp.TASKENTRY_DOING, null);

		String param = SerializationUtils.toJsonString(crParams);
		param = CostRecoveryHelper.changeSomeValue(param);
		ReductCheckHelper.doCheck(param, crParams);
		int failCount = crParams.getCheckNoPassCount();
		FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), 10, TaskRecordProp.TASKENTRY_DOING, false);
		if (failCount == 0) {
			FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(),
					FactCostReductCalcCheck.CALCTASKCHECK, seq, TaskRecordProp.TASKENTRY_SUCCESS);
		} else {
			Map<String, String> failMap = ReductCheckHelper
					.getCostReductCalcReportEntryFailInfo(crParams.getCheckResultId());
			// On failure, the entry shows the summarized not-passed message from the check report
			// and links to the check result id.
			String notPassMsg = String.valueOf(failMap.get("notPassMsg"));
			FactCostReductTaskHelper.upateTaskRecordEntryWithMsg(crParams.getTaskRecordId(),
					FactCostReductCalcCheck.CALCTASKCHECK, seq, notPassMsg, crParams.getCheckResultId(), TaskRecordProp.TASKENTRY_FAIL);
		}
		return failCount == 0;
	}

	/**
	 * Fills crParams before any calculation: debug column, material precision, key columns,
	 * cost-element mode, negative-amount setting, group settings, nest-ratio settings and
	 * source-account mapping.
	 */
	private void init(CostRecoveryParams crParams) {
		// 调试列
		String debugString = ScaDebugHelper.getDebugKeyword("sca_costrecovery");
		if (StringUtils.isNotEmpty(debugString)) {
			// The debug keyword has the form "column=value". For example, "materialId=1001"
			// filters debug logs to rows where materialId is 1001, and text without "=" is
			// ignored.
			String[] colAndValue = debugString.split("=");
			if (colAndValue.length > 1) {
				crParams.setDebugColName(colAndValue[0]);
				crParams.setDebugColValue(colAndValue[1]);
			}
		}
		QFilter filter = new QFilter("key", "=", "costrec_matpreci");
		DynamicObject param = QueryServiceHelper.queryOne("im_invdbparam", "value", new QFilter[] { filter });
		// A value that cannot be read as an int is logged, and the existing precision on crParams
		// is kept.
		if (param != null) {
			try {
				crParams.setMatPricise(param.getInt("value"));
			} catch (Exception ex) {
				logger.error("后台参数维护的类型不匹配：{}", "costrec_matpreci");
			}
		}
		Set<String> calcKeys = CalcKeycolHelper.getCostaccountReductKeyCols(crParams.getCalOrgId(),
				crParams.getCostAccountId(), crParams.getAppnum());
		// No key-column setting becomes an empty sorted set, and the key-column mode is on only
		// when at least one key is configured.
		if (calcKeys == null) {
			calcKeys = new TreeSet<>();
		}
		crParams.setCalcKeys(calcKeys);
		crParams.setCalcKeycol(!calcKeys.isEmpty());
		
		crParams.setExKeycols(CalcKeycolHelper.getExtendKeyCol(calcKeys));
		
		crParams.setCalbyCostElement(CostAccountHelper.getCostElementByCostAccount(crParams.getCostAccountId()));

		// Only the text "1" turns on negative amounts; a missing parameter defaults to "0".
		crParams.setRecIncludeNegAmt("1".equals(CadBgParamUtils.getCadBgParamForString(Long.valueOf(crParams.getCalOrgId()), "recIncludeNegAmt", "0")));
		
		initGroupCalcParam(crParams);
		
		initCalcRadioParam(crParams);
		initSourceDataAccountMap(crParams);

	}

	/**
	 * Type "0" sets no ratios. Type "1" sets the range (default 0.3) and the discount (default
	 * 0.7). Any other type, with "2" as the default, sets only the discount with default 0.5.
	 * Ratios outside (0, 1] are not set.
	 */
	private void initCalcRadioParam(CostRecoveryParams args) {
		String recNestRadioType = CadBgParamUtils.getCadBgParamForString(Long.valueOf(args.getCalOrgId()), "recNestRadioType", "2");
		if (!"0".equals(recNestRadioType)) {
			if ("1".equals(recNestRadioType)) {
				String recNestRadioRange = CadBgParamUtils.getCadBgParamForString(Long.valueOf(args.getCalOrgId()), "recNestRadioRange",
						"0.3");
				BigDecimal calcRadio = getCalcRadio(recNestRadioRange);
				if (calcRadio != null) {
					args.setRecNestRadioRange(calcRadio);
				}

			}

			String recNestRadioDisCount = CadBgParamUtils.getCadBgParamForString(Long.valueOf(args.getCalOrgId()), "recNestRadioDisCount",
					"1".equals(recNestRadioType) ? "0.7" : "0.5");
			BigDecimal calcRadio = getCalcRadio(recNestRadioDisCount);
			if (calcRadio != null) {
				args.setRecNestRadioDisCount(calcRadio);
			}

		}
		args.setRecNestRadioType(recNestRadioType);
	}
	
	/**
	 * Accepts only values in (0, 1]. For example, "0.5" and "1" pass, while "0", "1.2" and text
	 * that is not a number give null; the last case is logged.
	 */
	private BigDecimal getCalcRadio(String ratioText) {
		try {
			BigDecimal radio = new BigDecimal(ratioText);// (0,1]
			if (radio.compareTo(BigDecimal.ZERO) <= 0 || radio.compareTo(BigDecimal.ONE) > 0) {
				return null;
			}
			return radio;
		} catch (Exception e) {
			logger.error("转换失败",e);
			return null;
		}
	}
	/**
	 * Lets extension plugins redirect where finish and balance data are read for each cost
	 * account. The first plugin to return a positive id different from the account wins for that
	 * account. The mapping is kept only if the source account exists and belongs to the same
	 * accounting org.
	 */
	private void initSourceDataAccountMap(CostRecoveryParams crParams) {
		PluginProxy<ICostRecoverySourceAccountPlugin> pluginProxy = PluginProxy.create(null, ICostRecoverySourceAccountPlugin.class,
				"MACC_SCA_COSTREC_SOURCEACCOUNT", null);
		List<ICostRecoverySourceAccountPlugin> extPlugins = pluginProxy.getPlugins();
		if (CadEmptyUtils.isEmpty(extPlugins)) {
			return;
		}
		
		Map<Long, Long> costaccountOrgMap = new HashMap<>(4);
		costaccountOrgMap.put(crParams.getCostAccountId(), crParams.getCalOrgId());
		if (!CadEmptyUtils.isEmpty(crParams.getRelationCostAccountIds())) {
			DynamicObjectCollection relationAccounts = QueryServiceHelper.query("cal_bd_costaccount", "calorg.id,id",
					new QFilter[] { new QFilter("id", "in", crParams.getRelationCostAccountIds()) });
			for (DynamicObject row : relationAccounts) {
				costaccountOrgMap.put(row.getLong("id"), row.getLong("calorg.id"));
			}
		}
		
		// Candidate source accounts per account id, before they are checked against the database.
		Map<Long, Long> candidateMap = new HashMap<>(4);
		for (ICostRecoverySourceAccountPlugin extPlugin : extPlugins) {
			for (Map.Entry<Long, Long> entry : costaccountOrgMap.entrySet()) {
				Long costaccountId = entry.getKey();
				if (candidateMap.containsKey(costaccountId)) {
					continue;
				}
				long sourceCostAccountId = extPlugin.getSourceCostAccountId(costaccountId);
				// Zero, negative or self ids mean "no redirect" and leave the account for later
				// plugins.
				if (sourceCostAccountId <= 0 || sourceCostAccountId == costaccountId) {
					continue;
				}
				candidateMap.put(costaccountId, sourceCostAccountId);
			}
		}
		
		if (candidateMap.isEmpty()) {
			return;
		}
		
		Set<Long> sourceAccountIds = new HashSet<>(candidateMap.values());
		DynamicObjectCollection sourceAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,calorg.id",
					new QFilter[] { new QFilter("id", "in", sourceAccountIds) });
		Map<Long, Long> sourceAccountOrgMap = new HashMap<>(sourceAccounts.size());
		for (DynamicObject row : sourceAccounts) {
			sourceAccountOrgMap.put(row.getLong("id"), row.getLong("calorg.id"));
		}
		
		
		Map<Long, Long> sourceDataAccountMap = new HashMap<>(4);
		for (Map.Entry<Long, Long> entry : candidateMap.entrySet()) {
			long costaccountId = entry.getKey();
			long sourceCostAccountId = entry.getValue();
			Long sourceCalOrgId = sourceAccountOrgMap.get(sourceCostAccountId);
			if (sourceCalOrgId == null) {
				logger.warn("成本还原扩展点：来源成本账簿不存在，sourceCostAccountId={}", Long.valueOf(sourceCostAccountId));
				continue;
			}
			// A source account from another accounting org is logged and skipped, so data are
			// never read across orgs.
			if (!sourceCalOrgId.equals(costaccountOrgMap.get(costaccountId))) {
				logger.warn("成本还原扩展点：来源成本账簿的核算组织({})与当前核算组织({})不一致，忽略该映射，sourceCostAccountId={}",
						new Object[] { sourceCalOrgId, Long.valueOf(crParams.getCalOrgId()), Long.valueOf(sourceCostAccountId) });
				continue;
			}
			sourceDataAccountMap.put(costaccountId, sourceCostAccountId);
		}
		
		// crParams keeps its previous mapping when no candidate passes the checks.
		if (!sourceDataAccountMap.isEmpty()) {
			crParams.setSourceDataAccountMap(sourceDataAccountMap);
			logger.info("成本还原扩展点：来源账簿映射已设置，sourceDataAccountMap={}", sourceDataAccountMap);
		}
	}
	/**
	 * Without a type, the account is treated as common. External markup is read only for
	 * non-common types. When it is on, group calculation is enabled and a non-empty legal-entity
	 * account map is required. The map is stored on crParams before the emptiness check throws,
	 * and costRecovery turns the exception into a failed run.
	 */
	public void initGroupCalcParam(CostRecoveryParams args) {
		Map<String, Object> caParamMap = GroupCostHelper.getCostaccountGroupParam(args.getCostAccountId());
		boolean isExtMarkup = false;
		String costaccuntType = (String) caParamMap.get("costaccuntType");
		if (costaccuntType == null) {
			costaccuntType = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue();
		}
		if (!GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue().equals(costaccuntType) && caParamMap.containsKey("isExtMarkup")) {
			isExtMarkup = (Boolean) caParamMap.get("isExtMarkup");
		}
		args.setGroupAccountType(costaccuntType);
		args.setExtMarkup(isExtMarkup);
		if (isExtMarkup) {
			args.setGroupCalc(true);
			Map<Long, Long> corpCostaccounMap = (Map<Long, Long>) caParamMap.get("corpCostaccounMap");
			args.setGroupSubCostaccountMap(corpCostaccounMap);
			if (corpCostaccounMap == null || corpCostaccounMap.isEmpty()) {
				throw new IllegalArgumentException(ResManager.loadKDString("未找到集团成本下的法人账簿。", "CostRecoveryV2Service_9",
						"macc-sca-algox", new Object[0]));
			}
		}
	}
	/**
	 * Maps material ids to their numbers for display. The query is closed even if reading fails,
	 * and ids without a material row are simply missing from the result.
	 */
	private Map<Long, String> getMateralMap(Set<Long> allMaterialIdSet) {
		Map<Long, String> result = Maps.newHashMapWithExpectedSize(10);

		DataSet matDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE, "bd_material", "id,number",
				new QFilter[] { new QFilter("id", "in", allMaterialIdSet) }, null);
		try {
			for (Row row : matDs) {
				result.put(row.getLong("id"), String.format("%s", row.getString("number")));
			}
		} finally {
			if (matDs != null)
				matDs.close();
		}
		return result;

	}

	/**
	 * Appnum "aca" reads data through the ACA input service, and every other value uses the SCA
	 * one. Both get crParams before use.
	 */
	private CostRecDataInputService getDataInputService(CostRecoveryParams crParams) {
		CostRecBaseDataInputService service = null;
		if ("aca".equals(crParams.getAppnum())) {
			service = new AcaCostRecDataInputService();
		} else {
			service = new ScaCostRecDataInputService();
		}
		service.setCrParams(crParams);
		return service;
	}
	/**
	 * No proxy or no plugins means no call. The JSON is built once and passed to every plugin,
	 * which gets the before or after hook, with timing logged per plugin.
	 */
	private void executeCalcPlugin(PluginProxy<ICostRecoveryCalcPlugin> pluginProxy, CostRecoveryParams crParams, boolean isBefore)
	{
	    if (pluginProxy == null) return;
	    if (CadEmptyUtils.isEmpty(pluginProxy.getPlugins()))
	    {
	      return;
	    }
	  
	    final String calcJson = toCalcJson(crParams);
	    pluginProxy.callReplace(plugin -> {
	        long start = System.currentTimeMillis();
	        if (isBefore) {
				logger.info("成本还原计算前：插件类-{}开始执行", plugin.getClass().getName());
	        } else {
				logger.info("成本还原计算后：插件类-{}开始执行", plugin.getClass().getName());
	        }
	        if (isBefore) {
	          plugin.costRecoveryCalcBefore(calcJson);
	        } else {
	          plugin.costRecoveryCalcAfter(calcJson);
	        }
	        if (isBefore) {
				logger.info("成本还原计算前：插件类-{}结束执行，耗时：{}ms", plugin.getClass().getName(),
	        		Long.valueOf(System.currentTimeMillis() - start));
	        } else {
				logger.info("成本还原计算后：插件类-{}结束执行，耗时：{}ms", plugin.getClass().getName(),
	        		Long.valueOf(System.currentTimeMillis() - start));
	        }
	        return null;
	    });
	  }
	  /**
	   * Gives plugins only the listed scalar settings. The report and task ids are added only when
	   * they are not null.
	   */
	  private String toCalcJson(CostRecoveryParams crParams)
	  {
	    if (crParams == null) return null;
	    Map<String, Object> params = new HashMap<>(16);
	    params.put("costAccountId", Long.valueOf(crParams.getCostAccountId()));
	    params.put("calOrgId", Long.valueOf(crParams.getCalOrgId()));
	    params.put("periodId", Long.valueOf(crParams.getPeriodId()));
	    params.put("manuOrgId", Long.valueOf(crParams.getManuOrgId()));
	    params.put("currencyId", Long.valueOf(crParams.getCurrencyId()));
	    params.put("amtScale", Integer.valueOf(crParams.getAmtScale()));
	    params.put("priceScale", Integer.valueOf(crParams.getPriceScale()));
	    params.put("groupCalc", Boolean.valueOf(crParams.isGroupCalc()));
	    params.put("calcKeycol", Boolean.valueOf(crParams.isCalcKeycol()));
	    params.put("nestmode", crParams.getNestmode());
	    params.put("calRange", crParams.getCalRange());
	    params.put("calDimension", crParams.getCalDimension());
	    params.put("groupAccountType", crParams.getGroupAccountType());
	    if (crParams.getCalcReportId() != null) {
	      params.put("calcReportId", crParams.getCalcReportId());
	    }
	    if (crParams.getTaskRecordId() != null) {
	      params.put("taskRecordId", crParams.getTaskRecordId());
	    }
	    return SerializationUtils.toJsonString(params);
	  }

	/**
	 * Builds metric labels from the org, account and period names, using empty text when a lookup
	 * finds nothing. The saved recovery-bill count is taken only for result "00". Any exception is
	 * logged and swallowed, so metrics cannot break the finally block of costRecovery.
	 */
	private void recordBizMetrics(CostRecoveryParams crParams, String resultCode, long elapsed) {
		try {
			Map<String, String> labels = new HashMap<>();
			String orgName = "";
			DynamicObject orgDyn = BusinessDataServiceHelper
					.loadSingleFromCache(Long.valueOf(crParams.getCalOrgId()), "bos_org");
			if (orgDyn != null) {
				orgName = orgDyn.getString("name");
			}
			labels.put("orgName", orgName);
			
			String costAccountName = "";
			DynamicObject costAccountDyn = CostAccountHelper.getCostAccount(crParams.getCostAccountId());
			if (costAccountDyn != null) {
				costAccountName = costAccountDyn.getString("name");
			}
			labels.put("costAccountName", costAccountName);
			
			String periodName = "";
			DynamicObject periodDyn = BusinessDataServiceHelper
					.loadSingleFromCache(Long.valueOf(crParams.getPeriodId()), "bd_period");
			if (periodDyn != null) {
				periodName = periodDyn.getString("name");
			}
			labels.put("periodName", periodName);
			
			labels.put("resultCode", resultCode);
			
			int costRecCount = 0;
			if ("00".equals(resultCode)) {
				QFilter costRecFilter = new QFilter("org", "=", crParams.getCalOrgId());
				costRecFilter.and("costaccount", "=", Long.valueOf(crParams.getCostAccountId()));
				costRecFilter.and("manuorg", "=", Long.valueOf(crParams.getManuOrgId()));
				costRecFilter.and("period", "=", Long.valueOf(crParams.getPeriodId()));
				// A limit of -1 is passed for the key query, and the count is the number of
				// recovery bills for this org, account, manufacturing org and period.
				List<Object> costRecIds = QueryServiceHelper.queryPrimaryKeys("sca_costrecovry", costRecFilter.toArray(),
						null, -1);
				if (costRecIds != null) {
					costRecCount = costRecIds.size();
				}
			}
			
			labels.put("dataCount", String.valueOf(costRecCount));
			labels.put("cost", String.valueOf(elapsed));
			
			MaccBizMetricsServiceHelper.record("sca", "sca_costrecovery", "sca_costrec",
					new Date(), labels, elapsed);				
			
		} catch (Exception e) {
			logger.error("recordBizMetrics error", e);
		}
	}
}
