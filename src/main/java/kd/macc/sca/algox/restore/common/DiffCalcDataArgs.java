/*
 * Stays a passive holder: no method computes or checks anything, each setter stores its argument
 * as given, and each getter returns the stored value or reference. Initialized fields keep their
 * defaults until set: amount precision 2, the common group account type, element and subelement
 * ids 0, and empty id sets and maps. Every other field starts null or false. Because the
 * collections are returned by reference, callers that add to them change this object directly.
 */
package kd.macc.sca.algox.restore.common;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;

/**
 * Arguments of one difference allocation run: org, cost account, period and the switches the
 * actions read. Serializable and a plain bean, so that AlgoX functions hold it and the scheduled
 * tasks read it back from JSON.
 */
public class DiffCalcDataArgs implements Serializable {
    /**
     * Fixed at 1L so the serialized form keeps its version id when fields are added or removed,
     * which a computed id would not.
     */
    private static final long serialVersionUID = 1L;

    /**
     * orgId, costaccountId and periodId are boxed Longs that start null; nothing here requires
     * them to be set.
     */
    private Long orgId;
    private Long costaccountId;
    private Long periodId;
    // 上期
    private Long prePeriodId;
    /**
     * startDate and endDate start null, and nothing in this class ties them to periodId.
     */
    private Date startDate;
    private Date endDate;
    // 本位币
    private Long currencyId;
    // 任务记录id
    private Long taskRecordId;
    // 计算报告id
    private Long calcReportId;
    // 金额精度
    private int amtPrecision = 2;
    // 组织核算类型 @see GroupCostaccountTypeEnum
    private String groupAccountType = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue();
    // 是否扩展倍率计算
    private boolean extMarkup;
    // 是否为集团计算
    private boolean groupCalc;
    // 关联子账套id-父账套id
    private Map<Long, Long> groupSubCostaccountMap;
    // 是否启用工厂
    private boolean enableFactory;
    // 生产组织-成本类型
    private Map<Long, Long> manuorgToCosttypeMap = new HashMap<>(16);
    // 调试列
    private String debugColName;
    /**
     * Read together with debugColName; both stay null until set.
     */
    private String debugColValue;
    // 默认成本要素
    private Long defElementId = 0L;
    // 默认成本子要素
    private Long defSubElementId = 0L;
    // 日志唯一标识(%s为步骤)
    private String logUniqueKey;
    // 指定物料
    private Set<Long> specifyMatIds = new HashSet<>(16);
    // 是否指定物料计算
    private boolean specifyMatCalc;
    // 是否重试
    private boolean retryMode;
    // 差异未分摊的成本对象
    private Set<Long> unAllocDiffCostobjectIds = new HashSet<>(16);

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getPrePeriodId() {
        return prePeriodId;
    }

    public void setPrePeriodId(Long prePeriodId) {
        this.prePeriodId = prePeriodId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public Long getCalcReportId() {
        return calcReportId;
    }

    public void setCalcReportId(Long calcReportId) {
        this.calcReportId = calcReportId;
    }

    /**
     * Defaults to 2 when never set.
     */
    public int getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(int amtPrecision) {
        this.amtPrecision = amtPrecision;
    }

    /**
     * Defaults to the string value of GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON, stored as
     * a String rather than the enum.
     */
    public String getGroupAccountType() {
        return groupAccountType;
    }

    public void setGroupAccountType(String groupAccountType) {
        this.groupAccountType = groupAccountType;
    }

    public boolean isExtMarkup() {
        return extMarkup;
    }

    public void setExtMarkup(boolean extMarkup) {
        this.extMarkup = extMarkup;
    }

    public boolean isGroupCalc() {
        return groupCalc;
    }

    public void setGroupCalc(boolean groupCalc) {
        this.groupCalc = groupCalc;
    }

    /**
     * No initializer, so this returns null unless setGroupSubCostaccountMap ran, unlike
     * manuorgToCosttypeMap, which starts as an empty map.
     */
    public Map<Long, Long> getGroupSubCostaccountMap() {
        return groupSubCostaccountMap;
    }

    public void setGroupSubCostaccountMap(Map<Long, Long> groupSubCostaccountMap) {
        this.groupSubCostaccountMap = groupSubCostaccountMap;
    }

    public boolean isEnableFactory() {
        return enableFactory;
    }

    public void setEnableFactory(boolean enableFactory) {
        this.enableFactory = enableFactory;
    }

    /**
     * Starts as an empty HashMap; the setter replaces the reference and does not merge.
     */
    public Map<Long, Long> getManuorgToCosttypeMap() {
        return manuorgToCosttypeMap;
    }

    public void setManuorgToCosttypeMap(Map<Long, Long> manuorgToCosttypeMap) {
        this.manuorgToCosttypeMap = manuorgToCosttypeMap;
    }

    public String getDebugColName() {
        return debugColName;
    }

    public void setDebugColName(String debugColName) {
        this.debugColName = debugColName;
    }

    public String getDebugColValue() {
        return debugColValue;
    }

    public void setDebugColValue(String debugColValue) {
        this.debugColValue = debugColValue;
    }

    /**
     * Defaults to 0L rather than null; defSubElementId has the same default.
     */
    public Long getDefElementId() {
        return defElementId;
    }

    public void setDefElementId(Long defElementId) {
        this.defElementId = defElementId;
    }

    public Long getDefSubElementId() {
        return defSubElementId;
    }

    public void setDefSubElementId(Long defSubElementId) {
        this.defSubElementId = defSubElementId;
    }

    public String getLogUniqueKey() {
        return logUniqueKey;
    }

    public void setLogUniqueKey(String logUniqueKey) {
        this.logUniqueKey = logUniqueKey;
    }

    /**
     * Starts as an empty set, stored apart from specifyMatCalc, which stays false until set.
     */
    public Set<Long> getSpecifyMatIds() {
        return specifyMatIds;
    }

    public void setSpecifyMatIds(Set<Long> specifyMatIds) {
        this.specifyMatIds = specifyMatIds;
    }

    public boolean isSpecifyMatCalc() {
        return specifyMatCalc;
    }

    public void setSpecifyMatCalc(boolean specifyMatCalc) {
        this.specifyMatCalc = specifyMatCalc;
    }

    /**
     * False until set, like every other boolean switch here.
     */
    public boolean isRetryMode() {
        return retryMode;
    }

    public void setRetryMode(boolean retryMode) {
        this.retryMode = retryMode;
    }

    /**
     * Starts empty; the returned set is the field itself, so cost object ids added through it stay
     * in these args.
     */
    public Set<Long> getUnAllocDiffCostobjectIds() {
        return unAllocDiffCostobjectIds;
    }

    public void setUnAllocDiffCostobjectIds(Set<Long> unAllocDiffCostobjectIds) {
        this.unAllocDiffCostobjectIds = unAllocDiffCostobjectIds;
    }
}
