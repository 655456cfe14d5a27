/*
 * Carries what one parallel difference allocation task needs for one batch of one level: the run
 * arguments, settings and maps taken from the context, the batch's material keys, and the level
 * and batch numbers. DiffCalcBaseAction fills one per batch and hands it to sendTask, which
 * serializes it to JSON under "param", so every field travels through its getter and setter.
 */
package kd.macc.sca.algox.restore.action.task;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;

/**
 * 差异分配并行任务（DiffAllocTaskAction）的参数：一个层级的一批物料及分摊上下文
 */
public class DiffAllocParam implements Serializable {

    private static final long serialVersionUID = 1L;
    // 入参
    private DiffCalcDataArgs args;
    // 每批执行数量
    private int batchExecuteSize;
    // 成本对象id -> 计算结果id
    private Map<Long, Long> costobjectDiffCalcResultIdMap;
    // 在产品分配标准
    private Map<String, String> diffProAllocStdMap;
    // 差异计算物料维度
    private Set<String> diffMatLvlDim;
    // 差异计算每批物料分摊合格品数量阀值
    private int diffAllocMatQuSize;
    // 是否分批取差异调整单
    private boolean diffCostadjBatch;
    // 是否处理共耗分配
    private boolean diffAllocDealUAlloc;
    // 是否保存差异调整单id
    private boolean diffAllocSaveCadjId;
    // 本批物料（物料key）
    private List<String> curCalMats;
    // 层级
    private int level;
    // 调试信息
    private DebugInfoMsgHandler msgHander;
    // 批次号
    private int batchNo;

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

    public Map<Long, Long> getCostobjectDiffCalcResultIdMap() {
        return costobjectDiffCalcResultIdMap;
    }

    /**
     * DiffCalcBaseAction passes the context's map only after it has generated the level's result
     * documents, so the map already holds those cost objects.
     */
    public void setCostobjectDiffCalcResultIdMap(Map<Long, Long> costobjectDiffCalcResultIdMap) {
        this.costobjectDiffCalcResultIdMap = costobjectDiffCalcResultIdMap;
    }

    public Map<String, String> getDiffProAllocStdMap() {
        return diffProAllocStdMap;
    }

    public void setDiffProAllocStdMap(Map<String, String> diffProAllocStdMap) {
        this.diffProAllocStdMap = diffProAllocStdMap;
    }

    public Set<String> getDiffMatLvlDim() {
        return diffMatLvlDim;
    }

    public void setDiffMatLvlDim(Set<String> diffMatLvlDim) {
        this.diffMatLvlDim = diffMatLvlDim;
    }

    public int getDiffAllocMatQuSize() {
        return diffAllocMatQuSize;
    }

    public void setDiffAllocMatQuSize(int diffAllocMatQuSize) {
        this.diffAllocMatQuSize = diffAllocMatQuSize;
    }

    public boolean isDiffCostadjBatch() {
        return diffCostadjBatch;
    }

    public void setDiffCostadjBatch(boolean diffCostadjBatch) {
        this.diffCostadjBatch = diffCostadjBatch;
    }

    public boolean isDiffAllocDealUAlloc() {
        return diffAllocDealUAlloc;
    }

    public void setDiffAllocDealUAlloc(boolean diffAllocDealUAlloc) {
        this.diffAllocDealUAlloc = diffAllocDealUAlloc;
    }

    public boolean isDiffAllocSaveCadjId() {
        return diffAllocSaveCadjId;
    }

    public void setDiffAllocSaveCadjId(boolean diffAllocSaveCadjId) {
        this.diffAllocSaveCadjId = diffAllocSaveCadjId;
    }

    public List<String> getCurCalMats() {
        return curCalMats;
    }

    /**
     * Material keys of this batch only, at most batchExecuteSize of them; one level is split
     * across several parameters.
     */
    public void setCurCalMats(List<String> curCalMats) {
        this.curCalMats = curCalMats;
    }

    public int getLevel() {
        return level;
    }

    /**
     * The level is 1-based and is the same number that appears in the task name.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public DebugInfoMsgHandler getMsgHander() {
        return msgHander;
    }

    /**
     * Every batch of the allocation step gets a handler for the same task record entry, so all
     * batches report to one entry.
     */
    public void setMsgHander(DebugInfoMsgHandler msgHander) {
        this.msgHander = msgHander;
    }

    public int getBatchNo() {
        return batchNo;
    }

    /**
     * The batch number is 1-based and restarts at 1 for each level.
     */
    public void setBatchNo(int batchNo) {
        this.batchNo = batchNo;
    }
}
