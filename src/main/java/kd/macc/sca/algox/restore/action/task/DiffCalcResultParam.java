/*
 * Carries one batch's inputs as a mutable bean: the run arguments, the batch size and index, the
 * batch's cost object ids, the cost-object-to-result-id map, a set of material ids and a debug
 * message handler. Nothing is computed here. Callers fill it through the setters before handing it
 * on. Each getter returns the stored reference, so a collection shared with another object stays
 * the same instance in both.
 */
package kd.macc.sca.algox.restore.action.task;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;

/**
 * Parameters of one DiffCalcResultTaskAction: a batch of cost objects whose result entries are
 * built, with what the task needs of the run's context.
 */
public class DiffCalcResultParam implements Serializable {
    /**
     * Fixed at 1L so the serialized form keeps the same version id when fields change; default
     * serialization also needs every stored reference type to be serializable.
     */
    private static final long serialVersionUID = 1L;

    private DiffCalcDataArgs args;
    /**
     * Primitive, so it is 0 until set, unlike the context's default of 1000.
     */
    private int batchExecuteSize;
    // 成本对象id-计算结果id
    private Map<Long, Long> costobjectDiffCalcResultIdMap;
    private Set<Long> curCalMatIds;
    private List<Long> costobjectIds;
    private DebugInfoMsgHandler msgHander;
    /**
     * Primitive int, 0 until set, so an unset param reads as the first batch.
     */
    private int batchIndex;

    public DiffCalcDataArgs getArgs() {
        return args;
    }

    public void setArgs(DiffCalcDataArgs args) {
        this.args = args;
    }

    public int getBatchExecuteSize() {
        return batchExecuteSize;
    }

    public void setBatchExecuteSize(int batchExecuteSize) {
        this.batchExecuteSize = batchExecuteSize;
    }

    /**
     * Returns the stored map itself, not a copy, so entries added through it reach whoever else
     * holds the map.
     */
    public Map<Long, Long> getCostobjectDiffCalcResultIdMap() {
        return costobjectDiffCalcResultIdMap;
    }

    public void setCostobjectDiffCalcResultIdMap(Map<Long, Long> costobjectDiffCalcResultIdMap) {
        this.costobjectDiffCalcResultIdMap = costobjectDiffCalcResultIdMap;
    }

    public Set<Long> getCurCalMatIds() {
        return curCalMatIds;
    }

    public void setCurCalMatIds(Set<Long> curCalMatIds) {
        this.curCalMatIds = curCalMatIds;
    }

    public List<Long> getCostobjectIds() {
        return costobjectIds;
    }

    public void setCostobjectIds(List<Long> costobjectIds) {
        this.costobjectIds = costobjectIds;
    }

    public DebugInfoMsgHandler getMsgHander() {
        return msgHander;
    }

    public void setMsgHander(DebugInfoMsgHandler msgHander) {
        this.msgHander = msgHander;
    }

    public int getBatchIndex() {
        return batchIndex;
    }

    public void setBatchIndex(int batchIndex) {
        this.batchIndex = batchIndex;
    }
}
