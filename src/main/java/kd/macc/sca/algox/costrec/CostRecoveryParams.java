/*
 * Holds the settings and running counters of one cost recovery run as a serializable object. Each
 * field has a plain getter and setter that store and return the given value or reference without
 * checks, copies or derived values. The one exception is getSourceCostAccountId, which reads
 * sourceDataAccountMap to turn a cost account id into the id to read data from, and falls back to
 * the id it was given. Most references start null and primitives start at zero or false. Only the
 * nesting ratio settings and groupAccountType have non-null defaults.
 */
package kd.macc.sca.algox.costrec;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;

/**
 * 成本还原参数
 */
public class CostRecoveryParams implements Serializable {

    /**
     * The fixed serialVersionUID keeps serialized instances readable across builds. Changing it
     * makes Java reject streams written with the old value with InvalidClassException.
     */
    private static final long serialVersionUID = -8141190398416053209L;

    /**
     * As a primitive long this reads 0 until setCostAccountId is called, so 0 cannot be told apart
     * from an unset id.
     */
    private long costAccountId;
    // 相关成本账簿id
    private Set<Long> relationCostAccountIds;
    /**
     * Like costAccountId, this is 0 until set.
     */
    private long calOrgId;
    private Set<Long> relationCalOrgIds;

    /**
     * Stays null until its setter runs, so readers must allow for a missing map.
     */
    private Map<Long, Long> relaOrgCostAccountMap;

    /**
     * Both String settings stay null until set. There is no default value or check on their
     * content.
     */
    private String calRange;

    private String calDimension;
    /**
     * periodId and nextPeriodId are set on their own. Neither is derived from the other, so a
     * caller that changes one must also set the other.
     */
    private long periodId;
    private long nextPeriodId;
    /**
     * Date is mutable and only the reference is kept here. A later change to the Date object
     * passed in shows through getStartDate and getEndDate.
     */
    private Date startDate;
    private Date endDate;
    private long manuOrgId;
    // 本位币
    private long currencyId;

    /**
     * taskId is 0 and both flags are false until set.
     */
    private long taskId;
    private boolean isDebug;
    private boolean isUsePreConstr;

    /**
     * The setter for this flag is named setIncludPreStruct, not setIsIncludPreStruct.
     */
    private boolean isIncludPreStruct;
    private String nestmode;

    private boolean checkMaterial;

    /**
     * The three scale settings are 0 if never set, which gives zero decimal places to any rounding
     * that uses them.
     */
    private int amtScale;
    private int priceScale;
    private int priceSaveScale;
    private long defaultElementId;
    private long defaultSubElementId;
    // 核算结果检查结果报表ID
    private Long checkResultId;
    // 核算结果检查方案ID
    private Long checkConfigId;

    /**
     * The report ids are boxed Longs, so unlike the primitive ids they read null, not 0, when
     * unset.
     */
    private Long calcReportId;

    private Long checkReportId;
    // 计算任务批次ID
    private Long taskRecordId;

    /**
     * This is a primitive long with no unit or conversion applied here. It reads 0 until setTime
     * is called.
     */
    private long time;
    // 总成本中心个数
    private int totalCcCount;
    // 总成本对象个数
    private int totalCoCount;
    // 成功成本中心个数
    private int successCcCount;
    // 成功成本对象个数
    private Long successCoCount;

    /**
     * The check counters start at 0 and only change through their setters. Nothing here increments
     * them.
     */
    private int checkfailCount;
    private int checkNoPassCount;
    private int checkRemindCount;

    /**
     * The set is kept by reference and is null until set.
     */
    private Set<Long> leafMatIdsSet;
    // 计算月份是否为当前期间
    private String periodIsCurrent;
    private String appnum;

    private String debugColName;
    private String debugColValue;

    private List<Long> calcManuOrgIds;
    /**
     * A null value means no precision was supplied. Unboxing it into an int before it is set
     * throws NullPointerException.
     */
    private Integer matPricise = null; // 计算精度
    /**
     * These two maps have no access modifier, so classes in the same package can read or replace
     * them directly without the setters. Both start null.
     */
    Map<Long, Long> keyCalOrgIdValCostAccountIdMap = null;
    Map<Long, Long> keyInvOrgIdValCalOrgIdMap = null;
    /**
     * calcKeys and exKeycols start null, not empty. Callers that iterate them must check for null
     * first.
     */
    private Set<String> calcKeys = null;
    // 选填字段
    private List<String> exKeycols = null;
    /**
     * calcKeycol starts false.
     */
    private boolean calcKeycol = false;

    // 按要素还原
    private boolean calbyCostElement = false;

    // 区分普通和分步的核算类型
    private String groupAccountType = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue();


    /**
     * Starts false, as do groupCalc and recIncludeNegAmt below.
     */
    private boolean extMarkup = false;

    // KEY 父 VALUE子
    private Map<Long, Long> groupSubCostaccountMap = null;

    /**
     * groupCalc starts false until set.
     */
    private boolean groupCalc = false;

    /**
     * The ratio type defaults to the string "0". Nothing here restricts which strings the setter
     * may store.
     */
    private String recNestRadioType = "0";
    /**
     * These defaults are built from strings, so they are exactly 0.3 and 0.7 with scale 1. new
     * BigDecimal(0.3) would carry the binary error of the double. Sharing them is harmless because
     * BigDecimal is immutable.
     */
    private BigDecimal recNestRadioRange = new BigDecimal("0.3");
    private BigDecimal recNestRadioDisCount = new BigDecimal("0.7");

    /**
     * recIncludeNegAmt starts false.
     */
    private boolean recIncludeNegAmt = false;

    public String getRecNestRadioType() {
        return recNestRadioType;
    }

    public void setRecNestRadioType(String recNestRadioType) {
        this.recNestRadioType = recNestRadioType;
    }

    public BigDecimal getRecNestRadioRange() {
        return recNestRadioRange;
    }

    /**
     * The setter accepts null and then replaces the 0.3 default entirely.
     */
    public void setRecNestRadioRange(BigDecimal recNestRadioRange) {
        this.recNestRadioRange = recNestRadioRange;
    }

    public BigDecimal getRecNestRadioDisCount() {
        return recNestRadioDisCount;
    }

    public void setRecNestRadioDisCount(BigDecimal recNestRadioDisCount) {
        this.recNestRadioDisCount = recNestRadioDisCount;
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

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public String getPeriodIsCurrent() {
        return periodIsCurrent;
    }

    public void setPeriodIsCurrent(String periodIsCurrent) {
        this.periodIsCurrent = periodIsCurrent;
    }


    public Long getCalcReportId() {
        return calcReportId;
    }

    public void setCalcReportId(Long calcReportId) {
        this.calcReportId = calcReportId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getTotalCcCount() {
        return totalCcCount;
    }

    public void setTotalCcCount(int totalCcCount) {
        this.totalCcCount = totalCcCount;
    }

    public int getTotalCoCount() {
        return totalCoCount;
    }

    public void setTotalCoCount(int totalCoCount) {
        this.totalCoCount = totalCoCount;
    }

    public int getSuccessCcCount() {
        return successCcCount;
    }

    public void setSuccessCcCount(int successCcCount) {
        this.successCcCount = successCcCount;
    }

    /**
     * This counter is a boxed Long while the other counts are int, so it is null until set.
     * Unboxing it into a long before then throws NullPointerException.
     */
    public Long getSuccessCoCount() {
        return successCoCount;
    }

    public void setSuccessCoCount(Long successCoCount) {
        this.successCoCount = successCoCount;
    }

    public long getCostAccountId() {
        return costAccountId;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public Long getCheckConfigId() {
        return checkConfigId;
    }

    public void setCheckConfigId(Long checkConfigId) {
        this.checkConfigId = checkConfigId;
    }

    public void setCostAccountId(long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getNextPeriodId() {
        return nextPeriodId;
    }

    public void setNextPeriodId(long nextPeriodId) {
        this.nextPeriodId = nextPeriodId;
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

    public long getCalOrgId() {
        return calOrgId;
    }

    public void setCalOrgId(long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(long manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    public boolean isUsePreConstr() {
        return isUsePreConstr;
    }

    public void setUsePreConstr(boolean isUsePreConstr) {
        this.isUsePreConstr = isUsePreConstr;
    }


    public int getAmtScale() {
        return amtScale;
    }

    public void setAmtScale(int amtScale) {
        this.amtScale = amtScale;
    }

    public int getPriceScale() {
        return priceScale;
    }

    public void setPriceScale(int priceScale) {
        this.priceScale = priceScale;
    }

    public int getPriceSaveScale() {
        return priceSaveScale;
    }

    public void setPriceSaveScale(int priceSaveScale) {
        this.priceSaveScale = priceSaveScale;
    }

    public long getDefaultElementId() {
        return defaultElementId;
    }

    public void setDefaultElementId(long defaultElementId) {
        this.defaultElementId = defaultElementId;
    }

    public long getDefaultSubElementId() {
        return defaultSubElementId;
    }

    public void setDefaultSubElementId(long defaultSubElementId) {
        this.defaultSubElementId = defaultSubElementId;
    }

    public Set<Long> getLeafMatIdsSet() {
        return leafMatIdsSet;
    }

    public void setLeafMatIdsSet(Set<Long> leafMatIdsSet) {
        this.leafMatIdsSet = leafMatIdsSet;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public Set<Long> getRelationCostAccountIds() {
        return relationCostAccountIds;
    }

    public void setRelationCostAccountIds(Set<Long> relationCostAccountIds) {
        this.relationCostAccountIds = relationCostAccountIds;
    }

    public Set<Long> getRelationCalOrgIds() {
        return relationCalOrgIds;
    }

    public void setRelationCalOrgIds(Set<Long> relationCalOrgIds) {
        this.relationCalOrgIds = relationCalOrgIds;
    }

    public String getCalRange() {
        return calRange;
    }

    public void setCalRange(String calRange) {
        this.calRange = calRange;
    }

    public String getCalDimension() {
        return calDimension;
    }

    public void setCalDimension(String calDimension) {
        this.calDimension = calDimension;
    }

    public Map<Long, Long> getRelaOrgCostAccountMap() {
        return relaOrgCostAccountMap;
    }

    public void setRelaOrgCostAccountMap(Map<Long, Long> relaOrgCostAccountMap) {
        this.relaOrgCostAccountMap = relaOrgCostAccountMap;
    }

    public boolean isCheckMaterial() {
        return checkMaterial;
    }

    public void setCheckMaterial(boolean checkMaterial) {
        this.checkMaterial = checkMaterial;
    }

    public List<Long> getCalcManuOrgIds() {
        return calcManuOrgIds;
    }

    public void setCalcManuOrgIds(List<Long> calcManuOrgIds) {
        this.calcManuOrgIds = calcManuOrgIds;
    }

    public Long getCheckReportId() {
        return checkReportId;
    }

    public void setCheckReportId(Long checkReportId) {
        this.checkReportId = checkReportId;
    }

    public int getCheckfailCount() {
        return checkfailCount;
    }

    public void setCheckfailCount(int checkfailCount) {
        this.checkfailCount = checkfailCount;
    }

    public int getCheckNoPassCount() {
        return checkNoPassCount;
    }

    public void setCheckNoPassCount(int checkNoPassCount) {
        this.checkNoPassCount = checkNoPassCount;
    }

    public int getCheckRemindCount() {
        return checkRemindCount;
    }

    public void setCheckRemindCount(int checkRemindCount) {
        this.checkRemindCount = checkRemindCount;
    }

    public Integer getMatPricise() {
        return matPricise;
    }

    public void setMatPricise(Integer matPricise) {
        this.matPricise = matPricise;
    }

    public Map<Long, Long> getKeyCalOrgIdValCostAccountIdMap() {
        return keyCalOrgIdValCostAccountIdMap;
    }

    public void setKeyCalOrgIdValCostAccountIdMap(Map<Long, Long> keyCalOrgIdValCostAccountIdMap) {
        this.keyCalOrgIdValCostAccountIdMap = keyCalOrgIdValCostAccountIdMap;
    }

    public Map<Long, Long> getKeyInvOrgIdValCalOrgIdMap() {
        return keyInvOrgIdValCalOrgIdMap;
    }

    public void setKeyInvOrgIdValCalOrgIdMap(Map<Long, Long> keyInvOrgIdValCalOrgIdMap) {
        this.keyInvOrgIdValCalOrgIdMap = keyInvOrgIdValCalOrgIdMap;
    }

    public Set<String> getCalcKeys() {
        return calcKeys;
    }

    public void setCalcKeys(Set<String> calcKeys) {
        this.calcKeys = calcKeys;
    }

    public boolean isCalcKeycol() {
        return calcKeycol;
    }

    public void setCalcKeycol(boolean calcKeycol) {
        this.calcKeycol = calcKeycol;
    }

    public List<String> getExKeycols() {
        return exKeycols;
    }

    public void setExKeycols(List<String> exKeycols) {
        this.exKeycols = exKeycols;
    }

    public boolean isCalbyCostElement() {
        return calbyCostElement;
    }

    public void setCalbyCostElement(boolean calbyCostElement) {
        this.calbyCostElement = calbyCostElement;
    }

    /**
     * Defaults to the value of GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON. The setter can
     * overwrite it with any string, including null.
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

    public Map<Long, Long> getGroupSubCostaccountMap() {
        return groupSubCostaccountMap;
    }

    public void setGroupSubCostaccountMap(Map<Long, Long> groupSubCostaccountMap) {
        this.groupSubCostaccountMap = groupSubCostaccountMap;
    }

    public boolean isGroupCalc() {
        return groupCalc;
    }

    public void setGroupCalc(boolean groupCalc) {
        this.groupCalc = groupCalc;
    }

    public String getNestmode() {
        return nestmode;
    }

    public void setNestmode(String nestmode) {
        this.nestmode = nestmode;
    }

    public boolean isIncludPreStruct() {
        return isIncludPreStruct;
    }

    /**
     * The parameter name differs from the field, so the assignment needs no this.
     */
    public void setIncludPreStruct(boolean includPreStruct) {
        isIncludPreStruct = includPreStruct;
    }

    public boolean isRecIncludeNegAmt() {
        return recIncludeNegAmt;
    }

    public void setRecIncludeNegAmt(boolean recIncludeNegAmt) {
        this.recIncludeNegAmt = recIncludeNegAmt;
    }

    /**
     * 成本账簿映射：KEY 还原使用的成本账簿，VALUE 取数来源的成本账簿
     */
    private Map<Long, Long> sourceDataAccountMap;

    /**
     * The map is returned as stored, so changes made through it also change what
     * getSourceCostAccountId resolves.
     */
    public Map<Long, Long> getSourceDataAccountMap() {
        return sourceDataAccountMap;
    }

    public void setSourceDataAccountMap(Map<Long, Long> sourceDataAccountMap) {
        this.sourceDataAccountMap = sourceDataAccountMap;
    }

    /**
     * Resolves an account id through sourceDataAccountMap. For example, with the map {100=200}, an
     * input of 100 returns 200, while 300 is not a key and returns 300 unchanged.
     */
    public long getSourceCostAccountId(long costAccountId) {
        // The null check lets an unset map act as identity, so every id is returned as given.
        if (sourceDataAccountMap != null && sourceDataAccountMap.containsKey(costAccountId)) {
            return sourceDataAccountMap.get(costAccountId);
        }
        // Reached when the map is null or has no entry for the id. The caller's own id is then the
        // source.
        return costAccountId;
    }
}
