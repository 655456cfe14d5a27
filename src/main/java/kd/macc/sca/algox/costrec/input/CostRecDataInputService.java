package kd.macc.sca.algox.costrec.input;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.macc.sca.algox.utils.IInfoMsgHandler;

/**
 * The data cost recovery reads. Material keys are "materialId-calckeycolId".
 */
public interface CostRecDataInputService {

	/**
	 * This period's finished products, one row per product and element / sub-element / sub-material
	 * line: invOrgId, materialId, materialVerId, materialAuxPropId, calckeycolId, subMaterialId,
	 * subMertialVerId, subMerialAuxPropId, subCalckeycolId, elementId, subElementId, isUnAbsorbd,
	 * subElementType, finishQty, finishAmount, productQty (the product's finished quantity).
	 */
	DataSet buildFinishDataSet(Long calOrgId, Long costaccountId, Set<String> matKeys, IInfoMsgHandler inMsgHandler);

	/**
	 * The saved half-product structures of the period: invOrgId, level, treepath, keytreepath, the
	 * material and sub-material keys, elementId, subElementId, isUnAbsorbd, qty (per unit of the
	 * material) and amountCoeff (share of the material's amount).
	 */
	DataSet buildPreConstrDataSet(Long calOrgId, Long costaccountId, long periodId, Set<String> matKeys,
			Map<String, Set<String>> matQueryLastMap);

	DataSet buildPreConstrDataSet(Long calOrgId, Long costaccountId, long periodId, Set<String> matKeys);

	/**
	 * The products' opening balance: invOrgId, the material key, preProQty and balanceAmount, one row
	 * per product.
	 */
	DataSet buildBalanceDataSet(Long calOrgId, Long costaccountId, Set<String> matKeys);

	/**
	 * Transfers into the org's inventory orgs: transInOrgId, transOutOrgId, the material key,
	 * transInQty, transInAmt, outPeriodId and getHalfHidePeriodId (the period the out org's
	 * structure was saved under).
	 */
	DataSet buildTransInDataSet(Long costaccountId, Long calOrgId, Set<String> matKeys);

	/**
	 * Purchases from other cal orgs of the run: calOrgId, invOrgId (receiving), salesCalOrgId, the
	 * material key, pursInQty and pursInAmt.
	 */
	DataSet buildPurInDataSet(Set<String> matKeys);

	/**
	 * The material keys to recover by low-level code, the lowest first; nest groups (materials that
	 * use each other) and their paths go to the two out parameters.
	 */
	List<Set<String>> getMatLvlList(List<List<String>> nestMatGroups, Set<String> nestMatTreePaths);
}
