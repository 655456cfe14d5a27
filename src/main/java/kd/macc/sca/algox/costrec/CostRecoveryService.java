/*
 * Entry point for cost recovery: costRecovery passes the given parameter object whole to a new
 * CostRecoveryV2Service. The class also holds a logger, a key prefix and two fixed lists of column
 * names that hold organisation, product, cost element and quantity/amount fields.
 */
package kd.macc.sca.algox.costrec;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 成本还原
 */
public class CostRecoveryService {
    private static final Log logger = LogFactory.getLog(CostRecoveryService.class);

    /**
     * A fixed string prefix, "CostRec-", kept as a constant.
     */
    private static final String ALGOKEY_PRE = "CostRec-";

    /**
     * The column order here is fixed by the array literal. It ends with quantity fields and
     * amountCoeff.
     */
    private static final String[] unionSelect = {
            // 核算组织
            "invOrgId",
            "level",
            "treepath",
            // 产品信息
            "materialId",
            "materialVerId",
            "materialAuxPropId",
            "subMaterialId",
            "subMertialVerId",
            "subMerialAuxPropId",
            // 要素
            "elementId",
            "subElementId",
            "isUnAbsorbd",

            // 期初数据
            "preQty",
            "preAmount",
            // 当期入库
            "finQty",
            "finAmount",

            // 待生产计划
            "preProQty",
            // 产出计划
            "proQty",
            "amountCoeff"
    };

    /**
     * Shares the leading columns of unionSelect but leaves out amountCoeff. It adds calOrgId,
     * periodId, transfer-in, adjustment, production transfer, subEntryType and transOutOrgId.
     */
    private static final String[] calOrgUnionFields = {
            // 核算组织
            "calOrgId",
            "invOrgId",
            "periodId",
            "level",
            "treepath",
            // 产品信息
            "materialId",
            "materialVerId",
            "materialAuxPropId",
            "subMaterialId",
            "subMertialVerId",
            "subMerialAuxPropId",
            // 要素
            "elementId",
            "subElementId",
            "isUnAbsorbd",

            // 期初
            "preQty",
            "preAmount",

            // 完工入库
            "finQty",
            "finAmount",

            // 调入
            "transInQty",
            "transInAmt",

            // 材料成本调差
            "actQtyForFinish",
            "actAmountForFinish",
            "actQtyForTrans",
            "actAmountForTrans",
            "actQtyForPurs",
            "actAmountForPurs",

            // 待生产
            "preProQty",
            // 生产投入
            "proQty",

            "proTransInQty",
            "proTransInAmt",

            "subEntryType",
            "transOutOrgId"
    };

    /**
     * A new CostRecoveryV2Service is built on each call, so this class keeps no state between
     * runs. The same params instance is passed on, and any KDBizException reaches the caller.
     */
    public void costRecovery(CostRecoveryParams crParams) throws KDBizException {
        new CostRecoveryV2Service().costRecovery(crParams);
    }

}
