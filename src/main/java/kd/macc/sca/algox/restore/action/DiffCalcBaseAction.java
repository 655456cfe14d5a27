/*
 * Runs the difference allocation step over the context's material levels in list order. For each
 * non-empty level it collects the nest groups that touch the level and has the subclass transfer
 * differences out. It then allocates the level in batches and, when the level touches a nest
 * group, transfers out a second time. The nest groups collected so far carry over from level to
 * level, so each transfer-out sees the groups of the current and all earlier levels. Batches run
 * in this thread, or, when the background parameter is "1", as scheduled tasks that the method
 * waits for before the next level starts.
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.constants.TaskRecordProp;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.DiffCalcDataInputFactory;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.action.task.DiffAllocParam;
import kd.macc.sca.algox.restore.action.task.DiffAllocTaskAction;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;

/**
 * 差异分摊计算：按低阶码层级逐层处理，每层先差异转出，再差异分配；层级含嵌套组时，
 * 分配后把嵌套组内互相分配的差异再转出一次（返工）。
 */
public abstract class DiffCalcBaseAction extends AbstractDiffCalcAction {

    // 差异分配是否按批次并行（调度任务）执行
    private static final String DIFF_ALLOC_CONCURRENT_KEY = "ScaDiffAllocConCur";

    // 物料key -> 物料维度
    private Map<String, MaterialCodeDto> materialCodeMap = new HashMap<>(16);

    /**
     * Called with isRework false before the level is allocated, and again with isRework true after
     * allocation when the level touches a nest group; preNestMatGroups holds the groups of this
     * and every earlier level.
     */
    protected abstract void diffTransOutDeal(DiffCalcDataArgs args, List<MaterialCodeDto> curCalMats, List<List<String>> preNestMatGroups,
                                             boolean isRework, DebugInfoMsgHandler msgHander, int level);

    /**
     * Handles one batch of a level; batchNo starts at 1 within each level, and this class passes
     * isParallel false when it runs the batches itself.
     */
    public abstract void diffallocDeal(int level, DiffCalcDataArgs args, List<MaterialCodeDto> curCalMats,
                                       DebugInfoMsgHandler msgHander, int batchNo, boolean isParallel);

    @Override
    protected void doExecute() {
        // Nothing runs for a difference check or when the run does not calculate, and no task
        // record entry is written then.
        if (getContext().isDiffCheck() || !getContext().isCalc()) {
            return;
        }
        long time = System.currentTimeMillis();
        DiffCalcDataArgs args = getContext().getInputArgs();
        String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.DIFF_ALLOC.getValue());
        // The entry is saved as doing here and set to success only after the last level; this
        // method does not update it when a level throws.
        long taskEntryId = getResultManager().getTaskRecorder().saveTaskRecordEntry(curItem, DiffReportItemEnum.DIFF_ALLOC.getValue(), TaskRecordProp.TASKENTRY_DOING);
        DebugInfoMsgHandler msgHander = new DebugInfoMsgHandler(args.getTaskRecordId(), taskEntryId);
        List<List<MaterialCodeDto>> matLvlList = getContext().getMatLvlList();
        // The material map covers every level before any level runs; a key that appears on two
        // levels keeps the later level's object.
        for (List<MaterialCodeDto> mats : matLvlList) {
            for (MaterialCodeDto mat : mats) {
                materialCodeMap.put(mat.getMaterialKey(), mat);
            }
        }
        // Allocation is parallel only when the parameter is exactly "1"; a missing parameter falls
        // back to "0", which means serial.
        boolean isParallel = "1".equals(CadBgParamUtils.getCadBgParamForString(DIFF_ALLOC_CONCURRENT_KEY, "0"));
        // 本层及之前层级的嵌套组
        List<List<String>> preNestMatGroups = new ArrayList<>(10);
        // level is 1-based and also counts empty levels, so the number in logs and task names
        // matches the position in matLvlList.
        int level = 0;
        for (List<MaterialCodeDto> curCalMats : matLvlList) {
            level++;
            if (curCalMats.isEmpty()) {
                continue;
            }
            long start = System.currentTimeMillis();
            List<List<String>> curNestMatGroups = getLvlNestMatGroups(curCalMats);
            for (List<String> group : curNestMatGroups) {
                // contains compares lists by content, so a group that touches several levels is
                // kept only once.
                if (!preNestMatGroups.contains(group)) {
                    preNestMatGroups.add(group);
                }
            }
            // 差异转出
            diffTransOutDeal(args, curCalMats, preNestMatGroups, false, msgHander, level);
            // 差异分配
            diffAllocLevel(level, args, curCalMats, msgHander, isParallel);
            // 嵌套组内互相分配的差异返工转出
            if (!curNestMatGroups.isEmpty()) {
                // Levels that touch no nest group skip this second pass, so their differences are
                // transferred out once.
                diffTransOutDeal(args, curCalMats, preNestMatGroups, true, msgHander, level);
            }
            logger.info("差异分摊-第{}层耗时：{}", level, System.currentTimeMillis() - start);
        }
        // Reached only when every level has finished without an exception.
        getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.DIFF_ALLOC.getValue(), TaskRecordProp.TASKENTRY_SUCCESS);
        logger.info("差异分摊-差异转出和分配-结束：{}", System.currentTimeMillis() - time);
    }

    protected Map<String, MaterialCodeDto> getMaterialCodeMap() {
        return materialCodeMap;
    }

    /**
     * 含本层物料的嵌套组
     */
    private List<List<String>> getLvlNestMatGroups(List<MaterialCodeDto> curCalMats) {
        Set<String> curMatKeys = new HashSet<>(16);
        for (MaterialCodeDto mat : curCalMats) {
            curMatKeys.add(mat.getMaterialKey());
        }
        List<List<String>> curNestMatGroups = new ArrayList<>(10);
        for (List<String> group : getContext().getNestMatGroups()) {
            for (String matKey : group) {
                // The break adds each group once, even when several of its keys are on this level.
                // For example, groups [A,B] and [C] with level keys {B} give [[A,B]].
                if (curMatKeys.contains(matKey)) {
                    curNestMatGroups.add(group);
                    break;
                }
            }
        }
        return curNestMatGroups;
    }

    /**
     * 按批分配本层物料的差异：串行逐批执行；并行时先生成计算结果单，每批发一个调度任务并等待全部结束
     */
    private void diffAllocLevel(int level, DiffCalcDataArgs args, List<MaterialCodeDto> curCalMats, DebugInfoMsgHandler msgHander,
                                boolean isParallel) {
        // Lists.partition gives views of at most batchExecuteSize materials, e.g. 250 materials
        // with size 100 give batches of 100, 100 and 50; Guava rejects a size below 1.
        List<List<MaterialCodeDto>> batchMats = Lists.partition(curCalMats, getContext().getBatchExecuteSize());
        if (!isParallel) {
            int batchNo = 0;
            for (List<MaterialCodeDto> mats : batchMats) {
                diffallocDeal(level, args, mats, msgHander, ++batchNo, false);
            }
            return;
        }
        // The result documents are generated first so that the context's cost object to result id
        // map is filled before every task parameter takes it.
        generateDiffCalcResult(args, curCalMats);
        // One name per level, e.g. DiffAllocTask_2, shared by all batches of that level and used
        // in the failure message of waitTasks.
        String taskName = String.format("DiffAllocTask_%s", level);
        Set<String> taskIds = new HashSet<>(16);
        int batchNo = 0;
        for (List<MaterialCodeDto> mats : batchMats) {
            DiffAllocParam param = new DiffAllocParam();
            param.setArgs(args);
            param.setBatchExecuteSize(getContext().getBatchExecuteSize());
            param.setCostobjectDiffCalcResultIdMap(getContext().getCostobjectDiffCalcResultIdMap());
            param.setDiffProAllocStdMap(getContext().getDiffProAllocStdMap());
            param.setDiffMatLvlDim(getContext().getDiffMatLvlDim());
            param.setDiffAllocMatQuSize(getContext().getDiffAllocMatQuSize());
            param.setDiffCostadjBatch(getContext().isDiffCostadjBatch());
            param.setDiffAllocDealUAlloc(getContext().isDiffAllocDealUAlloc());
            param.setDiffAllocSaveCadjId(getContext().isDiffAllocSaveCadjId());
            // The task gets only the material keys of its batch, since sendTask serializes the
            // whole parameter to JSON.
            List<String> matKeys = new ArrayList<>(mats.size());
            for (MaterialCodeDto mat : mats) {
                matKeys.add(mat.getMaterialKey());
            }
            param.setCurCalMats(matKeys);
            param.setLevel(level);
            param.setMsgHander(msgHander);
            param.setBatchNo(++batchNo);
            taskIds.add(sendTask(taskName, param, batchMats.size(), batchNo, DiffAllocTaskAction.class.getName(), null, null));
        }
        // Blocks until every batch task has ended and throws if any did not complete, so the next
        // level never starts after a failed batch.
        waitTaskExecute(taskName, taskIds);
    }

    /**
     * 并行分配前，为本层物料的材料分配单、期初及本期差异分配单上的成本对象生成计算结果单
     */
    private void generateDiffCalcResult(DiffCalcDataArgs args, List<MaterialCodeDto> curCalMats) {
        // The three inputs are limited to this level's material ids; the cost objects they yield
        // are unioned into one id set.
        Set<Long> curCalMatIds = DiffCalcHelper.getDimMatIdMapFromLvl(curCalMats);
        DataSet[] costobjectDss = new DataSet[]{DiffCalcDataInputFactory.getCurMatAllocDataId(args, curCalMatIds),
                DiffCalcDataInputFactory.getEndPurchDiffAllocDsId(args, curCalMatIds),
                DiffCalcDataInputFactory.getCurPurchDiffAllocDsId(args, curCalMatIds)};
        DataSet dimMatDs = getContext().isContainsMaterialOtherDim() ? DiffCalcHelper.getDimMatDsFromLvl(curCalMats) : null;
        Set<Long> costobjectIds = new HashSet<>(16);
        for (DataSet costobjectDs : costobjectDss) {
            if (dimMatDs != null) {
                // Each join gets its own copy of the dimension data set, because the same data set
                // is joined three times and a data set is read only once.
                costobjectDs = DiffCalcHelper.joinDimMatDsToFilterDs(costobjectDs, dimMatDs.copy(), getContext().getDiffMatLvlDim());
            }
            costobjectIds.addAll(ScaCalcHelper.getLongIdSetFromDs(costobjectDs, "costobject", false));
        }
        // The generated ids go into the context's map that the parallel tasks receive; the
        // returned count is only logged.
        int size = DiffCalcHelper.generateCostobjectDiffCalcResult(args, getContext().getCostobjectDiffCalcResultIdMap(), costobjectIds,
                ScaCalcHelper.getMainJoinSideCalcResultInfo(args.getOrgId(), args.getCostaccountId(), args.getPeriodId(),
                        args.getPrePeriodId(), costobjectIds, args.getStartDate(), args.getEndDate(), args.isExtMarkup(),
                        args.getGroupAccountType()));
        logger.info("差异分摊-并行分配生成计算结果单数为{}", size);
    }
}
