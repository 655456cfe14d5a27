/*
 * Serialisable argument holder for a difference check: org, cost account, current and previous
 * period, date range, task record, currency and group accounting settings, exposed through plain
 * getters and setters that do no validation.
 */
package kd.macc.sca.algox.restore.action.task;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;

public class DiffCheckArgs implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialised instances readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The id and date fields have no initialiser, so each is null until its setter is called.
     */
    private Long orgId;
    private Long costaccountId;
    private Long periodId;
    /**
     * prePeriodId is stored independently of periodId; nothing here derives one from the other or
     * checks their order.
     */
    private Long prePeriodId;
    /**
     * startDate and endDate are kept as given, with no check that the start precedes the end.
     */
    private Date startDate;
    private Date endDate;
    // 任务记录id
    private Long taskRecordId;
    // 本位币
    private Long currencyId;
    // 组织核算类型 @see GroupCostaccountTypeEnum
    private String groupAccountType = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue();
    // 是否扩展倍率计算
    private boolean extMarkup = false;
    // 关联子账套id-父账套id
    private Map<Long, Long> groupSubCostaccountMap = null;
    // 是否为集团计算
    private boolean groupCalc = false;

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

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * Returns the common accounting type value from GroupCostaccountTypeEnum unless the setter
     * replaced it.
     */
    public String getGroupAccountType() {
        return groupAccountType;
    }

    public void setGroupAccountType(String groupAccountType) {
        this.groupAccountType = groupAccountType;
    }

    /**
     * false unless set, so extended markup calculation is off by default.
     */
    public boolean isExtMarkup() {
        return extMarkup;
    }

    public void setExtMarkup(boolean extMarkup) {
        this.extMarkup = extMarkup;
    }

    /**
     * Null by default rather than empty, and the same map object is handed back, so callers must
     * check for null and any change they make alters these arguments.
     */
    public Map<Long, Long> getGroupSubCostaccountMap() {
        return groupSubCostaccountMap;
    }

    public void setGroupSubCostaccountMap(Map<Long, Long> groupSubCostaccountMap) {
        this.groupSubCostaccountMap = groupSubCostaccountMap;
    }

    /**
     * false unless set, so an instance describes a non-group calculation by default.
     */
    public boolean isGroupCalc() {
        return groupCalc;
    }

    public void setGroupCalc(boolean groupCalc) {
        this.groupCalc = groupCalc;
    }
}
