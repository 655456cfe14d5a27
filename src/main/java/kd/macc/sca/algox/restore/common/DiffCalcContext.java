/*
 * Holds the mutable state of one run: the input args, switches read by later actions, two batch
 * thresholds, and collections the level step fills. Most collections start as empty instances, so
 * their getters return non-null values until a setter replaces them. Getters hand out the stored
 * references, so a change made through one is seen by every action holding this context.
 */
package kd.macc.sca.algox.restore.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.sca.algox.calc.input.LevelMatCode;

/**
 * State shared by the actions of one difference allocation run: the arguments, the switches and
 * what the level step leaves for the later steps.
 */
public class DiffCalcContext {

    // 入参
    private DiffCalcDataArgs inputArgs;
    // 是否计算
    private boolean calc;
    // 是否差异检查
    private boolean diffCheck;
    // 每批执行数量
    private int batchExecuteSize = 1000;
    // 差异计算每批物料分摊合格品数量阀值
    private int diffAllocMatQuSize = 1000;
    // 是否分批取差异调整单
    private boolean diffCostadjBatch;
    // 是否处理共耗分配
    private boolean diffAllocDealUAlloc;
    // 是否保存差异调整单id
    private boolean diffAllocSaveCadjId;
    // 汇总计算结果map 成本对象id 计算结果id
    private Map<Long, Long> costobjectDiffCalcResultIdMap = new HashMap<>(16);
    // 在产品分配标准
    private Map<String, String> diffProAllocStdMap;
    // 差异计算物料维度
    private Set<String> diffMatLvlDim = new HashSet<>(16);
    // 物料-辅助属性
    private Map<Long, Set<Long>> matAuxptysMap = new HashMap<>(16);
    // 嵌套组
    private List<List<String>> nestMatGroups = new ArrayList<>(10);
    /**
     * Has no initializer, so it stays null until setLegalCheckLvlMats runs.
     */
    private Set<LevelMatCode> legalCheckLvlMats;
    // 低阶码层级
    private List<List<MaterialCodeDto>> matLvlList = new ArrayList<>(10);
    // 是否加入了携带的第2层
    private boolean addSpecialLevel;

    public DiffCalcDataArgs getInputArgs() {
        return inputArgs;
    }

    public void setInputArgs(DiffCalcDataArgs inputArgs) {
        this.inputArgs = inputArgs;
    }

    public boolean isCalc() {
        return calc;
    }

    public void setCalc(boolean calc) {
        this.calc = calc;
    }

    public boolean isDiffCheck() {
        return diffCheck;
    }

    /**
     * Defaults to 1000 unless set; diffAllocMatQuSize has its own default of 1000 and is set
     * separately.
     */
    public int getBatchExecuteSize() {
        return batchExecuteSize;
    }

    public void setBatchExecuteSize(int batchExecuteSize) {
        this.batchExecuteSize = batchExecuteSize;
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

    /**
     * Starts as an empty HashMap; the setter swaps the reference rather than merging entries.
     */
    public Map<Long, Long> getCostobjectDiffCalcResultIdMap() {
        return costobjectDiffCalcResultIdMap;
    }

    public void setCostobjectDiffCalcResultIdMap(Map<Long, Long> costobjectDiffCalcResultIdMap) {
        this.costobjectDiffCalcResultIdMap = costobjectDiffCalcResultIdMap;
    }

    /**
     * This map has no initializer, so the getter returns null until the setter runs.
     */
    public Map<String, String> getDiffProAllocStdMap() {
        return diffProAllocStdMap;
    }

    public void setDiffProAllocStdMap(Map<String, String> diffProAllocStdMap) {
        this.diffProAllocStdMap = diffProAllocStdMap;
    }

    /**
     * Starts empty; an empty set makes isContainsMaterialOtherDim return false.
     */
    public Set<String> getDiffMatLvlDim() {
        return diffMatLvlDim;
    }

    public void setDiffMatLvlDim(Set<String> diffMatLvlDim) {
        this.diffMatLvlDim = diffMatLvlDim;
    }

    /**
     * Returns the live field, so callers fill the material-to-auxpty sets in place.
     */
    public Map<Long, Set<Long>> getMatAuxptysMap() {
        return matAuxptysMap;
    }

    public List<List<String>> getNestMatGroups() {
        return nestMatGroups;
    }

    public void setNestMatGroups(List<List<String>> nestMatGroups) {
        this.nestMatGroups = nestMatGroups;
    }

    public void setLegalCheckLvlMats(Set<LevelMatCode> legalCheckLvlMats) {
        this.legalCheckLvlMats = legalCheckLvlMats;
    }

    public List<List<MaterialCodeDto>> getMatLvlList() {
        return matLvlList;
    }

    public void setMatLvlList(List<List<MaterialCodeDto>> matLvlList) {
        this.matLvlList = matLvlList;
    }

    public void setAddSpecialLevel(boolean addSpecialLevel) {
        this.addSpecialLevel = addSpecialLevel;
    }

    /**
     * True when the material dimensions of the run hold more than the material itself (auxpty,
     * lot, ...); then every query by material id is filtered again by the level's dimensions.
     */
    public boolean isContainsMaterialOtherDim() {
        // A null set, reachable through setDiffMatLvlDim(null), is treated as material only.
        if (diffMatLvlDim == null) {
            return false;
        }
        for (String dim : diffMatLvlDim) {
            // The first entry other than "material" decides: {"material", "auxpty"} gives true,
            // while {"material"} or an empty set gives false.
            if (!"material".equals(dim)) {
                return true;
            }
        }
        return false;
    }
}
