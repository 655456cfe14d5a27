/*
 * Builds the material level lists that difference allocation uses to order its work. It gathers
 * "consumer dims consumed sub-material dims" rows from several sources: allocated material
 * allocation bills, prior-period purchase difference allocations, main/joint product relations and
 * cost-record group records. It then clears the dimensions the org does not compute on,
 * deduplicates the rows and hands them to MaterialLevelHelper to derive levels and nested groups.
 * Afterwards it may insert a second level for materials that must be carried, and it fills the
 * material-to-auxpty map. Results pass through the shared context in a fixed order: diffMatLvlDim
 * and nestMatGroups are set before the steps that read them back from getContext().
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.calc.input.LevelMatCode;
import kd.macc.sca.algox.constants.TaskRecordProp;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.enums.CalcReportEntryEnum;
import kd.macc.sca.algox.restore.CalServiceHelper;
import kd.macc.sca.algox.restore.DiffCalcDataInputFactory;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.restore.function.DiffMaterialLvlDealGroupFunction;
import kd.macc.sca.algox.utils.DataSetHelper;
import kd.macc.sca.algox.utils.MaterialLevelHelper;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;

/**
 * <code>DiffMaterialLvlCalcAction</code>
 * <p>差异分摊-低阶码计算Action</p>
 *
 */
public class DiffMaterialLvlCalcAction extends AbstractDiffCalcAction {

    private static final Log logger = LogFactory.getLog(DiffMaterialLvlCalcAction.class);


    /**
     * Prefix for the algo keys of this class's queries, so they can be told apart in platform
     * logs.
     */
    private static final String ALGO_KEY_PRE = "DiffMatLvl-";

    /**
     * Common 18-column layout of a level edge. The first nine columns are the consuming side (the
     * cost object's material dims) and the last nine are the consumed side. Every source is
     * projected to this shape before it is unioned and grouped.
     */
    private static final String LVL_COL[] = {
            "material", "materialnumber", "auxpty", "matversion", "configuredcode", "tracknumber", "project", "lot", "wbs",
            "submaterial", "submaterialnumber", "subauxpty", "submatversion", "subconfiguredcode", "subtracknumber", "subproject", "sublot", "subwbs"
    };


    /**
     * Runs only for a calculation run that is not a difference check. It records the step,
     * computes the levels into the context, then closes the report entry and sets the task
     * progress to 5.
     */
    @Override
    protected void doExecute() {
        // A difference-check run returns here before any report status or task record is written.
        if (getContext().isDiffCheck()) {
            return;
        }
        if (!getContext().isCalc()) {
            return;
        }
        // 低阶码计算
        RestoreCalcReportHelper.changeEntryStatusById(CalcReportEntryEnum.lowLevelCodeCalc.id);
        logger.info("差异分摊-低阶码计算-开始");
        String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.MATERIAL_LVL_CALC.getValue());
        // Stays 0 in retry mode, so the debug handler is built without a new task entry.
        long taskEntryId = 0L;
        // 提前记录
        if (!getContext().getInputArgs().isRetryMode()) {
            // The entry is saved as "doing" before the work starts; the success update further
            // down marks it finished.
            taskEntryId = this.getResultManager().getTaskRecorder().saveTaskRecordEntry(curItem, DiffReportItemEnum.MATERIAL_LVL_CALC.getValue(), TaskRecordProp.TASKENTRY_DOING);
        }
        long time = System.currentTimeMillis();
        DiffCalcDataArgs args = getContext().getInputArgs();
        DebugInfoMsgHandler msgHander = new DebugInfoMsgHandler(getContext().getInputArgs().getTaskRecordId(), taskEntryId);
        // 低阶码计算
        materialLvlDeal(args,msgHander);
        // Clearing the report entry comes after materialLvlDeal, so a failure there leaves the
        // entry in its changed status.
        RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.lowLevelCodeCalc.id);
        // 更新任务记录
        this.getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.MATERIAL_LVL_CALC.getValue(), TaskRecordProp.TASKENTRY_SUCCESS);
        updateTaskRecordProcess(5, TaskRecordProp.TASKENTRY_DOING);
        logger.info("差异分摊-低阶码计算-结束：{}", (System.currentTimeMillis() - time));
    }


    /**
     * Main pipeline. It refreshes the group records, builds the edge dataset, derives levels and
     * nested groups, converts both to material keys, and adds the carried second level unless only
     * specified materials are recalculated. It adds auxpty data when auxpty is a computed
     * dimension, logs sizes, and stores the final level list on the context.
     */
    private void materialLvlDeal(DiffCalcDataArgs args, DebugInfoMsgHandler msgHander) {
        long start = System.currentTimeMillis();
        // Called first, before dealCalMatGroup reads the account group records while the source
        // dataset is built.
        CalServiceHelper.refreshGroupRecord(args);
        logger.info("差异分摊-低阶码-刷新账薄成组耗时:{}", (System.currentTimeMillis() - start));
        start = System.currentTimeMillis();
        Set<String> diffMatLvlDim = CalServiceHelper.getDiffMaterialCalcDim(args.getOrgId());
        // Stored on the context because logNestMatGroup reads the dimension set back from there
        // rather than taking it as a parameter.
        getContext().setDiffMatLvlDim(diffMatLvlDim);
        // Filled by dealMainJoinDataSet with each main/joint pair in both directions, then passed
        // to the level calculation.
        Map<String, String> relaMatMainJoinMap = Maps.newHashMapWithExpectedSize(10);
        DataSet allocDataSet = this.getMatLvlSourceDs(args, diffMatLvlDim, relaMatMainJoinMap, msgHander);
        logger.info("差异分摊-低阶码-获取低阶码数据源耗时:{}", (System.currentTimeMillis() - start));
        start = System.currentTimeMillis();
        // nestMatGroups and nestMatTreePaths are out-parameters that getMatLevelList fills.
        List<List<String>> nestMatGroups = new ArrayList<>(10);
        Set<String> nestMatTreePaths = new HashSet<>(10);
        Set<LevelMatCode> legalCheckLvlMats = null;

        List<List<LevelMatCode>> matLvlList = MaterialLevelHelper.getMatLevelList(allocDataSet,
                args.getSpecifyMatIds(),
                relaMatMainJoinMap,
                legalCheckLvlMats,
                nestMatGroups,
                nestMatTreePaths, true);
        StringBuilder infoMsg = new StringBuilder();
        infoMsg.append("\nCalcMatlvlSize:").append(matLvlList.size());
        // Converts every level to DTOs built from the consumed-side columns; the level order and
        // the order within each level are kept.
        List<List<MaterialCodeDto>> matCodeLvlList = transferMaterialCode(matLvlList);
        // Replaces the group strings with MaterialCodeDto.getMaterialKey() values, the same key
        // form that dealNeedCarryMatLevel compares with the level DTOs.
        nestMatGroups = transferMaterialCodeGroup(nestMatGroups);
        getContext().setNestMatGroups(nestMatGroups);
        getContext().setLegalCheckLvlMats(legalCheckLvlMats);
        // Logs the nesting only when getMatLevelList reported at least one nested tree path.
        if (!CadEmptyUtils.isEmpty(nestMatTreePaths)) {
            logNestMatGroup(nestMatTreePaths, nestMatGroups, msgHander);
        }
        logger.info("差异分摊-低阶码-计算低阶码层级:{}", (System.currentTimeMillis() - start));
        start = System.currentTimeMillis();
        // With no levels, two empty ones are added so that dealNeedCarryMatLevel can read index 0
        // and insert at index 1. For example, [[],[]] becomes [[],[X],[]] when X must be carried,
        // and stays [[],[]] when nothing is carried.
        if (matLvlList.isEmpty()) {
            logger.info("差异分摊-低阶码计算无层级数据，加入空的两层");
            matCodeLvlList.add(Lists.newArrayList());
            matCodeLvlList.add(Lists.newArrayList());

        }
        // 选择物料重算，暂不处理携带2层级
        if (!args.isSpecifyMatCalc()) {
            // 处理2层级
            dealNeedCarryMatLevel(args, matCodeLvlList, nestMatGroups, diffMatLvlDim);
        }
        logger.info("差异分摊-低阶码-处理第2层数据耗时:{}", (System.currentTimeMillis() - start));
        // Must run after setNestMatGroups, because dealMatLvlAuxpty reads the groups from the
        // context.
        if (diffMatLvlDim.contains("auxpty")) {
            dealMatLvlAuxpty(args, matCodeLvlList);
        }
        infoMsg.append(",MatFinalLvlSize:").append(matCodeLvlList.size());
        logger.info("差异分摊-低阶码层级：{}", matCodeLvlList.size());
        // Adds one entry per level to the debug text. For a first level with 3 dimension entries
        // whose map from getDimMatIdMapFromLvl has 2 keys, it appends ",lvl-1_matDim:3_mat:2".
        int i = 0;
        for (List<MaterialCodeDto> mats : matCodeLvlList) {
            ++i;
            // 层级上的维度物料个数和物料个数
            int matsize = DiffCalcHelper.getDimMatIdMapFromLvl(mats).size();
            infoMsg.append(",lvl-").append(i).append("_matDim:").append(mats.size()).append("_mat:").append(matsize);
        }
        msgHander.dealInfoMsg(infoMsg.toString());
        getContext().setMatLvlList(matCodeLvlList);

    }

    /**
     * 处理成组数据为字符串
     *
     * @param nestMatGroups
     * @return
     */
    private List<List<String>> transferMaterialCodeGroup(List<List<String>> nestMatGroups) {
        List<List<String>> newNestMatGroups = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(nestMatGroups)) {
            return newNestMatGroups;
        }
        for (List<String> group : nestMatGroups) {
            List<String> newGroup = new ArrayList<>(10);
            for (String mat : group) {
                MaterialCodeDto dto = DiffCalcHelper.getDiffMaterialDtoFromString(mat);
                newGroup.add(dto.getMaterialKey());
            }
            newNestMatGroups.add(newGroup);
        }
        return newNestMatGroups;
    }


    /**
     * 获取低阶码的数据源
     *
     * @param args
     * @param diffMatLvlDim
     * @param relaMatMainJoinMap
     * @param msgHander
     * @return
     */
    private DataSet getMatLvlSourceDs(DiffCalcDataArgs args, Set<String> diffMatLvlDim, Map<String, String> relaMatMainJoinMap,
                                      DebugInfoMsgHandler msgHander) {
        long start = System.currentTimeMillis();
        //领用分配单
        DataSet allocDataSet = buildMatAllocDataSet(args);
        // 期初库存分配单
        DataSet prePurDs = getEndPurchDiffAllocDs(args);
        // Both queries select the same twenty columns in the same order (costcenter, sub dims,
        // costobject, consumer dims, productgroup, srcbillnumber), so their rows line up in the
        // union.
        allocDataSet = DataSetHelper.union(allocDataSet, prePurDs);
        logger.info("差异分摊-低阶码-处理差异分配单耗时:{}", (System.currentTimeMillis() - start));
        // 去重
        allocDataSet = allocDataSet.distinct();
        // 补充调整为0
        allocDataSet = allocDataSet.addFields(new String[]{"0L", "''", "''", "''"}, new String[]{"mainmaterial", "mainmaterialnumber", "submaterialnumber", "materialnumber"});
        logger.info("差异分摊-低阶码-获取领料数据集耗时:{}", (System.currentTimeMillis() - start));
        start = System.currentTimeMillis();
        logDataSet(allocDataSet, String.format(ResManager.loadKDString("%s【低阶码-材料分配单-领料数据】",
                "DiffMaterialLvlCalcAction_0", "macc-sca-algox"), args.getLogUniqueKey()), msgHander);
        // 处理主联
        allocDataSet = dealMainJoinDataSet(allocDataSet, args, relaMatMainJoinMap, diffMatLvlDim, msgHander);
        // Narrows to LVL_COL before the union with the group-record rows, which dealCalMatGroup
        // also reduces to LVL_COL.
        allocDataSet = allocDataSet.select(LVL_COL);
        logger.info("差异分摊-低阶码-处理主联领用耗时:{}", (System.currentTimeMillis() - start));
        start = System.currentTimeMillis();
        // 处理成组关系
        DataSet matGroupDataSet = dealCalMatGroup(args);
        // dealCalMatGroup returns a session dataset, which may have no rows when there are no
        // matching group records.
        if (matGroupDataSet != null && !matGroupDataSet.isEmpty()) {
            // 辅助属性业务
            if (diffMatLvlDim.contains("auxpty")) {
                Map<Long, Set<Long>> matAuxptysMap = getContext().getMatAuxptysMap();
                matGroupDataSet = dealMaterialAuxpty(matGroupDataSet, matAuxptysMap);
            }
            allocDataSet = DataSetHelper.union(allocDataSet, matGroupDataSet);
            logDataSet(allocDataSet, String.format(ResManager.loadKDString("%s【低阶码-成组领料数据】",
                    "DiffMaterialLvlCalcAction_1", "macc-sca-algox"), args.getLogUniqueKey()), msgHander);
        }
        logger.info("差异分摊-低阶码-处理成组关系耗时:{}", (System.currentTimeMillis() - start));
        start = System.currentTimeMillis();
        // 清除维度值
        allocDataSet = DiffCalcHelper.clearDiffDimValue(allocDataSet, diffMatLvlDim);
        // 去重可降低数据量
        DataSet ds = allocDataSet.groupBy(LVL_COL).finish();
        logDataSet(ds, String.format(ResManager.loadKDString("%s【低阶码-领料数据】",
                "DiffMaterialLvlCalcAction_7", "macc-sca-algox"), args.getLogUniqueKey()), msgHander);
        logger.info("差异分摊-低阶码-清理维度值耗时:{}", (System.currentTimeMillis() - start));
        return ds;
    }


    /**
     * 处理低阶码辅助属性业务
     *
     * @param args
     * @param matCodeLvlList
     */
    private void dealMatLvlAuxpty(DiffCalcDataArgs args, List<List<MaterialCodeDto>> matCodeLvlList){
        // With null material ids, buildMatAllocAuxDataSet adds no material filter, so every
        // allocated bill of the period is read.
        DataSet matallocDs = this.buildMatAllocAuxDataSet(args, null);
        // Grouping on the two columns leaves one row per submaterial/auxpty pair.
        matallocDs = matallocDs.groupBy(new String[]{"submaterial", "srcauxpty"}).finish();
        Map<Long, Set<Long>> matAuxptysMap = getContext().getMatAuxptysMap();
        for (Row row :matallocDs){
            Long srcauxpty = row.getLong("srcauxpty");
            if (srcauxpty != null){
                matAuxptysMap.computeIfAbsent(row.getLong("submaterial"), t -> new HashSet<>(16)).add(srcauxpty);
            }
        }
        // 低阶码领料数据 + 成组数据 提取维度物料id
        Set<Long> materialIds = new HashSet<>(16);
        for (List<MaterialCodeDto> mats : matCodeLvlList) {
            for (MaterialCodeDto material : mats) {
                materialIds.add(material.getMaterial());
            }
        }
        // These groups are key strings after transferMaterialCodeGroup, so each is parsed back to
        // a DTO to get its material id.
        List<List<String>> nestMatGroups = getContext().getNestMatGroups();
        for (List<String> nestMatGroup : nestMatGroups) {
            for (String mat : nestMatGroup) {
                MaterialCodeDto material = DiffCalcHelper.getDiffMaterialDtoFromString(mat);
                materialIds.add(material.getMaterial());
            }
        }
        DataSet affectAuxptyDs = CostObjectHelper.getHasAuxptyDimMatDs(getContext().getInputArgs().getOrgId(), 
                getContext().getInputArgs().getCostaccountId(), materialIds, true);
        Set<Long> affectAuxptyMatIds = new HashSet<>(16);
        for(Row row : affectAuxptyDs){
           affectAuxptyMatIds.add(row.getLong("effectpricemat"));
        }
        // Removing these ids here means the output-bill lookup below is limited to materials whose
        // auxpty does not affect cost.
        materialIds.removeAll(affectAuxptyMatIds);
        for (Long matId : affectAuxptyMatIds){
            matAuxptysMap.remove(matId);
        }
        // 处理代销&委外出库存在的辅助属性
        DataSet factDs =getTransOutMatFactDs(getContext().getInputArgs(),materialIds);
        Set<Long> sourceEntryIds = Sets.newHashSetWithExpectedSize(10);
        for (Row row : factDs){
           Long sourcebillentryId = row.getLong("sourcebillentry");
           // Entries that CadEmptyUtils reports as empty are skipped, so they never reach the
           // cost-record filter.
           if (!CadEmptyUtils.isEmpty(sourcebillentryId)){
               sourceEntryIds.add(sourcebillentryId);
           }
        }
        DataSet costRecordDs = getCalCostRecordInfoByBizEntryId(getContext().getInputArgs(),sourceEntryIds);
        // One row per material/auxpty pair; rows with a null auxpty are skipped below.
        costRecordDs = costRecordDs.groupBy(new String[]{"material", "auxpty"}).finish();
        for (Row row: costRecordDs){
            Long srcauxpty = row.getLong("auxpty");
            if (srcauxpty != null){
                matAuxptysMap.computeIfAbsent(row.getLong("material"), t -> new HashSet<>(16)).add(srcauxpty);
            }
        }
    }
    

    /**
     * 转换物料层级数据
     *
     * @param matLvlList
     * @return
     */
    private List<List<MaterialCodeDto>> transferMaterialCode(List<List<LevelMatCode>> matLvlList) {
        List<List<MaterialCodeDto>> matCodeLvlDtos = new ArrayList<>(matLvlList.size());
        for (List<LevelMatCode> srcList : matLvlList) {
            List<MaterialCodeDto> matCodeDtos = new ArrayList<>(srcList.size());
            for (LevelMatCode resMat : srcList) {
                MaterialCodeDto matCodeDto = new MaterialCodeDto();
                matCodeDto.setMaterial(resMat.getSubmaterial());
                matCodeDto.setMatversion(resMat.getSubmatversion());
                matCodeDto.setAuxpty(resMat.getSubauxpty());
                matCodeDto.setConfiguredcode(resMat.getSubconfiguredcode());
                matCodeDto.setTracknumber(resMat.getSubtracknumber());
                matCodeDto.setProject(resMat.getSubproject());
                matCodeDto.setLot(resMat.getSublot());
                matCodeDto.setWbs(resMat.getSubwbs());
                matCodeDtos.add(matCodeDto);
            }
            matCodeLvlDtos.add(matCodeDtos);
        }
        return matCodeLvlDtos;

    }

    /**
     * Looks up, for the material and submaterial of each group row, whether that material's auxpty
     * affects cost. When it does not, the material/auxpty pair is recorded in matAuxptysMap and
     * the auxpty is zeroed in the result. For example, row material 10/auxpty 7 with submaterial
     * 20/subauxpty 8, where only 20 affects cost, records 10→{7} and returns auxpty 0, subauxpty
     * 8.
     */
    private DataSet dealMaterialAuxpty(DataSet matGroupDataSet, Map<Long, Set<Long>> matAuxptysMap){
        // 成组分录来回维度唯一,仅处理辅助属性
        Set<Long> materialIds = new HashSet<>(16);
        // The rows are read from a copy so that matGroupDataSet stays available for the joins
        // below. The same pattern is used for matGroupAffectDataSetCopy.
        DataSet matGroupDataSetCopy = matGroupDataSet.copy();
        for(Row row : matGroupDataSetCopy){
            materialIds.add(row.getLong("material"));
            materialIds.add(row.getLong("submaterial"));
        }
        DataSet affectAuxptyDs = CostObjectHelper.getHasAuxptyDimMatDs(getContext().getInputArgs().getOrgId(), 
                getContext().getInputArgs().getCostaccountId(), materialIds, true);
        // The original column list is captured before the joins so that each select keeps exactly
        // these columns plus the one new match column.
        List<String> fieldNames = new ArrayList<>(Arrays.asList(matGroupDataSet.getRowMeta().getFieldNames()));
        // The first join consumes a copy so that affectAuxptyDs is still readable for the
        // submaterial join below.
        matGroupDataSet = matGroupDataSet.leftJoin(affectAuxptyDs.copy()).on("material", "effectpricemat")
                .select(fieldNames.toArray(new String[0]), new String[]{"effectpricemat affectmat"}).finish();
        // Added so the second join's select carries the material-side match forward.
        fieldNames.add("affectmat");
        matGroupDataSet = matGroupDataSet.leftJoin(affectAuxptyDs).on("submaterial", "effectpricemat")
                .select(fieldNames.toArray(new String[0]), new String[]{"effectpricemat subaffectmat"}).finish();
        DataSet matGroupAffectDataSetCopy = matGroupDataSet.copy();
        // 记录需排除的组合
        for(Row row : matGroupAffectDataSetCopy){
           // A left join with no match leaves affectmat empty, meaning this material's auxpty does
           // not affect cost.
           if (CadEmptyUtils.isEmpty(row.getLong("affectmat"))){
                matAuxptysMap.computeIfAbsent(row.getLong("material"), t -> new HashSet<>(16)).add(row.getLong("auxpty"));
           }
            if (CadEmptyUtils.isEmpty(row.getLong("subaffectmat"))){
                matAuxptysMap.computeIfAbsent(row.getLong("submaterial"), t -> new HashSet<>(16)).add(row.getLong("subauxpty"));
            }
        }
        // 按物料影响成本的辅助属性分配
        fieldNames.remove("subaffectmat");
        fieldNames.remove("affectmat");
        fieldNames.remove("auxpty");
        fieldNames.remove("subauxpty");
        // An empty match fails the comparison with 0, so the auxpty becomes 0L.
        fieldNames.add("case when subaffectmat>0 then subauxpty else 0L end subauxpty");
        fieldNames.add("case when affectmat>0 then auxpty else 0L end auxpty");
        return  matGroupDataSet.select(fieldNames.toArray(new String[0]));
    }

    /**
     * 打印成组关系
     *
     * @param nestMatTreePaths
     * @param nestMatGroups
     * @param msgHander
     */
    private void logNestMatGroup(Set<String> nestMatTreePaths, List<List<String>> nestMatGroups, DebugInfoMsgHandler msgHander) {
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("嵌套路径id：", "DiffMaterialLvlCalcAction_2", "macc-sca-algox"));
        sb.append("\n");
        for (String path : nestMatTreePaths) {
            sb.append(path).append('\n');
        }

        sb.append(ResManager.loadKDString("嵌套组id：", "DiffMaterialLvlCalcAction_4", "macc-sca-algox"));
        sb.append("\n");

        // All keys from every group are parsed together, so one getMaterialInfoMap call resolves
        // the names.
        List<MaterialCodeDto> dtos = new ArrayList<>(10);
        for (List<String> matGroup : nestMatGroups) {
            for (String mat : matGroup) {
                dtos.add(DiffCalcHelper.getDiffMaterialDtoFromString(mat));
            }
        }
        Map<String, String> matDimNames = DiffCalcDataInputFactory.getMaterialInfoMap(dtos, getContext().getDiffMatLvlDim());
        for (List<String> matGroup : nestMatGroups) {
            int i = 0;
            sb.append("[");
            for (String mat : matGroup) {
                if (i != 0) {
                    sb.append(",");
                }
                sb.append(matDimNames.get(mat) == null ? mat : matDimNames.get(mat));
                ++i;
            }
            sb.append("]\n");
        }
        msgHander.dealInfoMsg(sb.toString());


    }

    /**
     * 二层级携带物料SQL计算
     *
     * @param args
     * @param matLvlList
     * @param nestMatGroups
     * @param diffMatLvlDim
     */
    private void dealNeedCarryMatLevel(DiffCalcDataArgs args, List<List<MaterialCodeDto>> matLvlList, List<List<String>> nestMatGroups, Set<String> diffMatLvlDim) {
        Set<String> needInMats = Sets.newHashSet();
        DataSet factMatDs = getCurrFactMaterials(args);
        // 取上期期末数据
        DataSet purAllocMatDs = getDiffAllocData(args);
        // 计算差异结果
        DataSet calcMatDs = getCalcDiffData(args);
        // 未吸收差异
        DataSet unabsorbDiffMatDs = getUnAbsorbDiffData(args);
        // The four sources each select a single costobject column, so the union lines up.
        DataSet twoLvlDs = factMatDs.union(purAllocMatDs).union(calcMatDs).union(unabsorbDiffMatDs).distinct();
        List<Long> costobjectIds = ScaCalcHelper.getLongIdListFromDs(twoLvlDs, "costobject", false);
        // With no cost objects the levels are left as they are and addSpecialLevel is not set.
        if (costobjectIds.isEmpty()) {
            return;
        }
        twoLvlDs = getCostobjectMatDimDs(costobjectIds);
        twoLvlDs = DiffCalcHelper.clearDiffDimValue(twoLvlDs, diffMatLvlDim, false).distinct();
        for (Row row : twoLvlDs) {
            // These strings are compared with getMaterialKey() of the level DTOs and group
            // members, so both must use the same key form.
            needInMats.add(DiffCalcHelper.getRowDimString(row));
        }
        if (needInMats.isEmpty()) {
            return;
        }
        // 1）需要独立的组合不能拆成独立一层级 2) 需要独立的组合单独一层级成组 3) 嵌套时调其中一个
        for (List<String> nestGroup : nestMatGroups) {
            boolean isNeedAdd = false;
            for (String matKey : nestGroup) {
                if (needInMats.contains(matKey)) {
                    isNeedAdd = true;
                    break;
                }
            }
            if (isNeedAdd) {
                needInMats.removeAll(nestGroup);
                needInMats.add(nestGroup.get(0));
            }
        }
        List<MaterialCodeDto> oneMats = matLvlList.get(0);
        List<MaterialCodeDto> twoMats = new ArrayList<>(10);
        for (MaterialCodeDto calcMat : oneMats) {
            if (needInMats.contains(calcMat.getMaterialKey())) {
                twoMats.add(calcMat);
            }
        }
        if (!twoMats.isEmpty()) {
            // twoMats holds the same instances taken from oneMats, so removeAll finds them.
            oneMats.removeAll(twoMats);
        }
        matLvlList.add(1, twoMats);
        // Run after the insert, so materials just moved to level two also count as already placed.
        Set<String> allMats = getMatLvlMaterials(matLvlList);
        needInMats.removeAll(allMats);
        for (String matKey : needInMats) {
            MaterialCodeDto mat = DiffCalcHelper.getDiffMaterialDtoFromString(matKey);
            twoMats.add(mat);
        }
        // The inserted level is removed again when it stayed empty; otherwise the context is
        // flagged that an extra level exists.
        if (matLvlList.get(1).isEmpty()) {
            matLvlList.remove(1);
        } else {
            getContext().setAddSpecialLevel(true);
        }
    }

    /**
     * 根据成本对象获取差异明细
     *
     * @param costobjectIds
     * @return
     */
    private static DataSet getCostobjectMatDimDs(Collection<Long> costobjectIds) {
        QFilter qFilter = new QFilter("id", QCP.in, costobjectIds);
        return QueryServiceHelper.queryDataSet("getDiffCalcResult","cad_costobject",
                "material,calckeycol.matvers AS matversion,calckeycol.auxproperty AS auxpty," +
                        "calckeycol.configuredcode AS configuredcode," +
                        "calckeycol.tracknumber AS tracknumber," +
                        "calckeycol.project AS project," +
                        "calckeycol.lot AS lot," +
                        "calckeycol.wbs AS wbs",
                qFilter.toArray(), null);
    }


    /**
     * 差异采购分配单
     *
     * @param args
     * @return
     */
    private static DataSet getDiffAllocData(DiffCalcDataArgs args) {
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("costaccount", QCP.equals, args.getCostaccountId());
        filter.and("period", QCP.equals, args.getPrePeriodId());
        filter.and("biztype", QCP.equals, "01");
        String selectcoField = "becostobject costobject";
        return QueryServiceHelper.queryDataSet("getDiffAllocData", "sca_purchdiffalloc", selectcoField,
                new QFilter[]{filter}, null);
    }

    /**
     * 获取差异分摊计算结果的数据
     *
     * @param args
     * @return
     */
    private static DataSet getCalcDiffData(DiffCalcDataArgs args) {
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("costaccount", QCP.equals, args.getCostaccountId());
        filter.and("period", QCP.equals, args.getPeriodId());
        String selectcoField = "costobject";
        return QueryServiceHelper.queryDataSet("getDiffAllocData", "sca_finishdiffbill", selectcoField,
                new QFilter[]{filter}, null);


    }


    /**
     * 未吸收差异
     *
     * @param args
     * @return
     */
    private static DataSet getUnAbsorbDiffData(DiffCalcDataArgs args) {
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("costaccount", QCP.equals, args.getCostaccountId());
        filter.and("period", QCP.equals, args.getPeriodId());
        String selectcoField = "costobject";
        return QueryServiceHelper.queryDataSet("getDiffAllocData", "sca_unabsorbdiff", selectcoField,
                new QFilter[]{filter}, null);
    }

    /**
     * 获取可能需要携带的物料数据
     *
     * @param args
     * @return
     */
    public static DataSet getCurrFactMaterials(DiffCalcDataArgs args) {
        String algoKey = "CurrFactMaterials";
        QFilter orgIdFilter = ScaCalcHelper.getGroupOrgCostaccountQFilter(args.getOrgId(),
                args.getCostaccountId(), args.isExtMarkup(), args.getGroupAccountType(), "cad_factnedoutputbill");
        QFilter statusFilter = new QFilter("billstatus", QCP.equals, "C");
        QFilter beginDateFilter = new QFilter("bookdate", QCP.large_equals, args.getStartDate());
        QFilter endDateFilter = new QFilter("bookdate", QCP.less_equals, args.getEndDate());
        QFilter producttypeFilter = new QFilter("entryentity.costobject.producttype", QCP.not_equals, "B");
        String selectcoField = "entryentity.costobject costobject";
        QFilter[] filters = {orgIdFilter, beginDateFilter, endDateFilter, statusFilter, producttypeFilter};
        return QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", selectcoField,
                filters, null);
    }

    /**
     * 代销和委外的前序关系
     *
     * @param args
     * @param materialIds
     * @return
     */
    public static DataSet getTransOutMatFactDs(DiffCalcDataArgs args, Set<Long> materialIds) {
        QFilter qFilter = ScaCalcHelper.getGroupOrgCostaccountQFilter(args.getOrgId(),
                args.getCostaccountId(), args.isExtMarkup(), args.getGroupAccountType(), "cad_factnedoutputbill");
        qFilter.and("billstatus", QCP.equals, "C");
        qFilter.and("bookdate", QCP.large_equals, args.getStartDate());
        qFilter.and("bookdate", QCP.less_equals, args.getEndDate());
        qFilter.and("material", QCP.in, materialIds);
        String selectcoField = "id,material,sourcebill,sourcebillentry";
        return QueryServiceHelper.queryDataSet("TransOutMatCostObjects", "cad_factnedoutputbill", selectcoField,
                qFilter.toArray(), null);
    }

    /**
     * Cost-record sub-entries whose business bill entry id is in the set, in the run's cost
     * account and date range, with datatype not 'A'. It returns their material and assist (auxpty)
     * values.
     */
    public static DataSet getCalCostRecordInfoByBizEntryId(DiffCalcDataArgs args, Set<Long> costRecordEntryIds) {
        QFilter filter = new QFilter("entry.bizbillentryid", QCP.in, costRecordEntryIds);
        filter.and("costaccount", QCP.equals, args.getCostaccountId());
        filter.and("bookdate", QCP.large_equals, args.getStartDate());
        filter.and("bookdate", QCP.less_equals, args.getEndDate());
        filter.and("datatype", QCP.not_equals, 'A');
        String selectField = "entry.assist auxpty,entry.material material";
        return QueryServiceHelper.queryDataSet("getCalCostRecord", "cal_costrecord_subentity", selectField,
                filter.toArray(), null);
    }


    /**
     * 获取各层级中的全部物料维度键
     *
     * @param matLvls
     * @return
     */
    private Set<String> getMatLvlMaterials(List<List<MaterialCodeDto>> matLvls) {
        Set<String> materialKeys = Sets.newHashSet();
        for (List<MaterialCodeDto> matList : matLvls) {
            for (MaterialCodeDto mat : matList) {
                materialKeys.add(mat.getMaterialKey());
            }
        }
        return materialKeys;
    }

    /**
     * 构造物料分配辅助属性数据集
     *
     * @param args
     * @param materialIds
     * @return
     */
    private DataSet buildMatAllocAuxDataSet(DiffCalcDataArgs args, Set<Long> materialIds) {
        QFilter filter = new QFilter("allocstatus", "=", "2");
        filter.and("org", QCP.equals, args.getOrgId());
        filter.and("costaccount", QCP.equals, args.getCostaccountId());
        filter.and("period", QCP.equals, args.getPeriodId());
        if (!CadEmptyUtils.isEmpty(materialIds)) {
            filter.and("material", QCP.in, materialIds);
        }
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("material.id AS submaterial,");
        selectFields.append("srcauxpty");
        return QueryServiceHelper.queryDataSet(ALGO_KEY_PRE + "matalloc",
                "sca_matalloc", selectFields.toString(), filter.toArray(), null);
    }

    /**
     * 构造物料分配数据集
     *
     * @param args
     * @return
     */
    private DataSet buildMatAllocDataSet(DiffCalcDataArgs args) {
        QFilter filter = new QFilter("allocstatus", "=", "2");
        filter.and("appnum", "=", "sca");
        filter.and("org", QCP.equals, args.getOrgId());
        filter.and("costaccount", QCP.equals, args.getCostaccountId());
        filter.and("period", QCP.equals, args.getPeriodId());
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("costcenter");
        selectFields.append(",material.id AS submaterial");
        selectFields.append(",auxpty AS subauxpty");
        selectFields.append(",matversion AS submatversion");
        selectFields.append(",configuredcode AS subconfiguredcode");
        selectFields.append(",tracknumber AS subtracknumber");
        selectFields.append(",project AS subproject");
        selectFields.append(",lotcoderule AS sublot");
        selectFields.append(",wbs AS subwbs");
        selectFields.append(",entryentity.costobejctentry AS costobject");
        selectFields.append(",entryentity.costobejctentry.material AS material");
        selectFields.append(",entryentity.costobejctentry.calckeycol.auxproperty AS auxpty");
        selectFields.append(",entryentity.costobejctentry.calckeycol.matvers AS matversion");
        selectFields.append(",entryentity.costobejctentry.calckeycol.configuredcode AS configuredcode");
        selectFields.append(",entryentity.costobejctentry.calckeycol.tracknumber AS tracknumber");
        selectFields.append(",entryentity.costobejctentry.calckeycol.project AS project");
        selectFields.append(",entryentity.costobejctentry.calckeycol.lot AS lot");
        selectFields.append(",entryentity.costobejctentry.calckeycol.wbs AS wbs");
        selectFields.append(",entryentity.costobejctentry.productgroup AS productgroup");
        selectFields.append(",entryentity.costobejctentry.srcbillnumber AS srcbillnumber");
        return QueryServiceHelper.queryDataSet(ALGO_KEY_PRE + "matalloc", "sca_matalloc",
                selectFields.toString(), filter.toArray(), null);
    }


    /**
     * 期末库存的分配
     *
     * @param args
     * @return
     */
    public static DataSet getEndPurchDiffAllocDs(DiffCalcDataArgs args) {
        QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
        qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
        qFilter.and("period", QCP.equals, args.getPrePeriodId());
        qFilter.and("billstatus", QCP.equals, "C");
        qFilter.and("biztype", QCP.equals, "01");
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("costcenter");
        selectFields.append(",material submaterial");
        selectFields.append(",auxpty subauxpty");
        selectFields.append(",version submatversion");
        selectFields.append(",configuredcode subconfiguredcode");
        selectFields.append(",tracknumber subtracknumber");
        selectFields.append(",project subproject");
        selectFields.append(",lot sublot");
        selectFields.append(",wbs subwbs");
        selectFields.append(",becostobject AS costobject");
        selectFields.append(",becostobject.material AS material");
        selectFields.append(",becostobject.calckeycol.auxproperty AS auxpty");
        selectFields.append(",becostobject.calckeycol.matvers AS matversion");
        selectFields.append(",becostobject.calckeycol.configuredcode AS configuredcode");
        selectFields.append(",becostobject.calckeycol.tracknumber AS tracknumber");
        selectFields.append(",becostobject.calckeycol.project AS project");
        selectFields.append(",becostobject.calckeycol.lot AS lot");
        selectFields.append(",becostobject.calckeycol.wbs AS wbs");
        selectFields.append(",becostobject.productgroup AS productgroup");
        selectFields.append(",becostobject.srcbillnumber AS srcbillnumber");
        return QueryServiceHelper.queryDataSet(ALGO_KEY_PRE + "getSubMatUnAbsorbDiff", "sca_purchdiffalloc",
                selectFields.toString(), qFilter.toArray(), null);
    }


    /**
     * 处理主联
     *
     * @param mainMatAlloc
     * @param args
     * @param relaMatMainJoinMap
     * @param diffMatLvlDim
     * @param msgHander
     * @return
     */
    private DataSet dealMainJoinDataSet(DataSet mainMatAlloc, DiffCalcDataArgs args, Map<String, String> relaMatMainJoinMap, Set<String> diffMatLvlDim, DebugInfoMsgHandler msgHander) {
        // 1)主领用到联产品中 2）联产品领用到主产品中
        DataSet joinMatAlloc = mainMatAlloc.copy().filter("productgroup > 0");
        if (joinMatAlloc.isEmpty()) {
            return mainMatAlloc;
        }
        // The copy keeps joinMatAlloc readable for the join below.
        DataSet costobjectIdDs = joinMatAlloc.copy().select("costobject").distinct();
        Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(16);
        for (Row row : costobjectIdDs) {
            costobjectIds.add(row.getLong("costobject"));
        }
        DataSet relaCostobjectDs = null;
        if (!CollectionUtils.isEmpty(costobjectIds)) {
            // type: 1) "A" 包括主产品
            relaCostobjectDs = getMainJoinSideCostobjDsFromMainId(args.getOrgId(),
                    args.getCostaccountId(),
                    costobjectIds,
                    new String[]{"A"},
                    args.isExtMarkup(),
                    args.getGroupAccountType());
            // After this join, costobject and the consumer dims are those of the related cost
            // object, and the main* columns hold the dims of the allocation row's own cost object.
            joinMatAlloc = joinMatAlloc.join(relaCostobjectDs).on("costobject", "mainCostObjectId")
                    .select(new String[]{"costcenter", "submaterial", "submaterialnumber",
                                    "subauxpty", "submatversion", "subconfiguredcode", "subtracknumber", "subproject", "sublot", "subwbs",
                                    "material as mainmaterial", "materialnumber mainmaterialnumber", "auxpty as mainAuxpty",
                                    "matversion as mainMatversion", "configuredcode as mainConfiguredcode", "tracknumber as mainTracknumber",
                                    "project as mainProject", "lot as mainLot", "wbs as mainWbs"},
                            new String[]{"costObjectId costobject", "material", "materialnumber", "auxpty", "matversion", "productgroup", "srcbillnumber",
                                    "configuredcode", "tracknumber", "project", "lot", "wbs"})
                    .finish();

            // One row per distinct pair of related-product dims and original cost-object dims; it
            // feeds the map and the reverse join.
            DataSet joinMatAllocMain = joinMatAlloc.copy().select(new String[]{"material", "materialnumber",
                    "auxpty", "matversion", "configuredcode", "tracknumber", "project", "lot", "wbs",
                    "mainmaterial", "mainmaterialnumber", "mainauxpty", "mainmatversion", "mainconfiguredcode", "maintracknumber", "mainproject", "mainlot", "mainwbs"}).distinct();
            // The map is optional; a null map skips recording the pairs.
            if (relaMatMainJoinMap != null) {
                DataSet joinMatAllocMainCopyDs = joinMatAllocMain.copy();
                for (Row row : joinMatAllocMainCopyDs) {
                    String mainMat = DiffCalcHelper.getRowDimString(row, diffMatLvlDim, "main");
                    String subMat = DiffCalcHelper.getRowDimString(row, diffMatLvlDim, "");
                    // Each pair is stored in both directions; a key paired with several others
                    // keeps only the last value written.
                    relaMatMainJoinMap.put(mainMat, subMat);
                    relaMatMainJoinMap.put(subMat, mainMat);
                }
            }
            logDataSet(joinMatAllocMain.copy(), ResManager.loadKDString("联产品对应的主产品列表", "DiffMaterialLvlCalcAction_6", "macc-sca-algox"), msgHander);
            mainMatAlloc = DataSetHelper.union(mainMatAlloc, joinMatAlloc.removeFields(new String[]{"mainauxpty", "mainmatversion"}));

            // A row consumes a related product when its submaterial, auxpty, configuredcode,
            // tracknumber, project, lot and wbs equal that product's dims. The copy swaps the
            // consumed side to the original product and keeps the consumer.
            DataSet joinToMainDs = mainMatAlloc.copy().join(joinMatAllocMain).on("submaterial", "material")
                    .on("subauxpty", "auxpty")
                    .on("subconfiguredcode", "configuredcode")
                    .on("subtracknumber", "tracknumber").on("subproject", "project").on("sublot", "lot").on("subwbs", "wbs")
                    // costcenter costobject material materialnumber auxpty matversion productgroup srcbillnumber configuredcode tracknumber project lot wbs
                    .select(new String[]{"costcenter", "costobject", "material", "materialnumber", "auxpty", "matversion", "productgroup", "srcbillnumber",
                                    "configuredcode", "tracknumber", "project", "lot", "wbs"},
                            new String[]{"mainmaterial as submaterial", "mainmaterialnumber as submaterialnumber",
                                    "mainauxpty as subauxpty", "mainmatversion as submatversion",
                                    "mainconfiguredcode as subconfiguredcode",
                                    "maintracknumber as subtracknumber", "mainproject as subproject", "mainlot as sublot", "mainwbs as subwbs",
                                    "material as mainmaterial", "materialnumber as mainmaterialnumber"}).finish();

            // Union only when a reverse edge was found.
            if (!joinToMainDs.isEmpty()) {
                mainMatAlloc = DataSetHelper.union(mainMatAlloc, joinToMainDs);
            }
        }
        logDataSet(mainMatAlloc, String.format(ResManager.loadKDString("%s【低阶码-领料数据】", "DiffMaterialLvlCalcAction_7", "macc-sca-algox"), args.getLogUniqueKey()), msgHander);
        return mainMatAlloc;
    }


    /**
     * 获取主成本对象信息中主联对应数据信息
     *
     * @param orgId
     * @param costaccountId
     * @param mainCostobjectIds
     * @param productTypes
     * @param extMarkup
     * @param groupAccountType
     * @return
     */
    public DataSet getMainJoinSideCostobjDsFromMainId(Long orgId,
                                                      Long costaccountId,
                                                      Set<Long> mainCostobjectIds,
                                                      String[] productTypes,
                                                      boolean extMarkup,
                                                      String groupAccountType) {
        QFilter filter = new QFilter("id", QCP.in, mainCostobjectIds);
        DataSet mainCostobjectDs = QueryServiceHelper.queryDataSet("CalCadCostobject", "cad_costobject",
                "costcenter,costcenter mainCostCenterId,id mainCostObjectId,id costObjectId,billno,srcbillnumber,productgroup,producttype,material,'' AS materialnumber,material.baseunit.precision as matunitprecision,calckeycol.matvers AS matversion," +
                        "calckeycol.auxproperty as auxpty,weight,probill,isoutsource," +
                        "calckeycol.configuredcode as configuredcode,calckeycol.tracknumber as tracknumber," +
                        "calckeycol.project as project," +
                        "calckeycol.lot as lot," +
                        "calckeycol.wbs as wbs", filter.toArray(), null);
        DataSet mainJoinSideDs = null;
        if (Arrays.asList(productTypes).contains("C")) {
            // When "C" is requested, mainCostobjectDs is unioned again at the end, so it is
            // filtered through a copy to keep it readable.
            mainJoinSideDs = mainCostobjectDs.copy().filter("productgroup>0");
        } else {
            mainJoinSideDs = mainCostobjectDs.filter("productgroup>0");
        }
        // 联产品id
        Set<Long> productgroupIds = Sets.newHashSetWithExpectedSize(16);
        // 采购订单号
        Set<String> poNos = Sets.newHashSetWithExpectedSize(16);
        // Reading a copy keeps mainJoinSideDs available for the joins that follow.
        for (Row row : mainJoinSideDs.copy()) {
            productgroupIds.add(row.getLong("productgroup"));
            poNos.add(row.getString("srcbillnumber"));
        }
        DataSet relaCostobjectDs = null;
        // Both sets are empty only when no given cost object has productgroup > 0.
        if (productgroupIds.isEmpty() && poNos.isEmpty()) {
            relaCostobjectDs = (mainJoinSideDs);
        } else {
            List<String> productTypeList = new ArrayList<>();
            productTypeList.addAll(Arrays.asList(productTypes));
            // "C" stands for the given cost objects themselves, which are added by union below
            // rather than queried.
            productTypeList.remove("C");
            QFilter relaFilter = ScaCalcHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId, extMarkup, groupAccountType, "cad_costobject");
            relaFilter.and("productgroup", QCP.in, productgroupIds);
            relaFilter.and("srcbillnumber", QCP.in, poNos);
            relaFilter.and("producttype", QCP.in, productTypeList);
            relaCostobjectDs = QueryServiceHelper.queryDataSet("Calcresult", "cad_costobject",
                    "costcenter,id costObjectId,billno,srcbillnumber,productgroup,producttype,material,'' AS materialnumber,material.baseunit.precision as matunitprecision,calckeycol.matvers AS matversion," +
                            "calckeycol.auxproperty AS auxpty,weight,probill,isoutsource,mainproobj," +
                            "calckeycol.configuredcode as configuredcode,calckeycol.tracknumber as tracknumber," +
                            "calckeycol.project as project," +
                            "calckeycol.lot as lot," +
                            "calckeycol.wbs as wbs", relaFilter.toArray(), null);
            // Related cost objects with no main cost object id cannot join on mainproobj, so they
            // are matched separately.
            DataSet notHasRelaMainDs = relaCostobjectDs.copy().filter("mainproobj=0");


            if (!notHasRelaMainDs.isEmpty()) {
                // The main and related sides share productgroup and srcbillnumber, so each
                // matching related object is tagged with the main object's ids.
                notHasRelaMainDs = mainJoinSideDs.copy().join(notHasRelaMainDs).on("productgroup", "productgroup").on("srcbillnumber", "srcbillnumber").select(
                                new String[]{"mainCostCenterId", "mainCostObjectId"},
                                new String[]{
                                        "costcenter", "costObjectId", "billno", "srcbillnumber", "productgroup", "producttype", "material", "materialnumber",
                                        "matunitprecision", "matversion", "auxpty", "weight", "probill", "isoutsource",
                                        "configuredcode", "tracknumber", "project", "lot", "wbs"}).finish();
            } else {
                notHasRelaMainDs = null;
            }


            // This join also drops the mainproobj-0 rows, so the union below is what keeps them.
            relaCostobjectDs = (mainJoinSideDs.join(relaCostobjectDs).on("mainCostObjectId", "mainproobj")).select(
                            new String[]{"mainCostCenterId", "mainCostObjectId"},
                            new String[]{
                                    "costcenter", "costObjectId", "billno", "srcbillnumber", "productgroup", "producttype",
                                    "material", "materialnumber",
                                    "matunitprecision", "matversion", "auxpty", "weight", "probill", "isoutsource",
                                    "configuredcode", "tracknumber", "project", "lot", "wbs"}).
                    finish();

            if (notHasRelaMainDs != null) {
                relaCostobjectDs = relaCostobjectDs.union(notHasRelaMainDs);
            }
        }
        if (Arrays.asList(productTypes).contains("C")) {
            relaCostobjectDs = DataSetHelper.union(relaCostobjectDs, mainCostobjectDs);
        }
        return relaCostobjectDs;
    }

    /**
     * 获取成组关系
     *
     * @param args
     * @return
     */
    private static DataSet dealCalMatGroup(DiffCalcDataArgs args) {
        // 获取账薄成组关系
        OrmInput acctGrpRecordData = null;
        DataSet groupRecordDS = null;
        if (!CalServiceHelper.isBizGroupModel()) {
            QFilter acctGrpRecordFilter = new QFilter("entryentity.costaccount.id", QCP.equals, args.getCostaccountId());
            acctGrpRecordFilter.and("entryentity.period", QCP.equals, args.getPeriodId());
            acctGrpRecordData = new OrmInput(ALGO_KEY_PRE + "CalMatGroup",
                    "cal_account_grouprecord",
                    "entryentity.type as type,bizgrouprecordid,entryentity.costrecordentryid as billentryid,entryentity.material.id as materialid",
                    new QFilter[]{acctGrpRecordFilter});
        } else {
            // A single entry keyed by the run's cost account, with a null value, is passed with
            // the field list to the group record service.
            Map<Long, Set<Object>> costAccount2MaterialidMap = new HashMap(4);
            costAccount2MaterialidMap.put(args.getCostaccountId(), null);
            String selectFields = "type,period,groupid as bizgrouprecordid,costrecordentryid as billentryid,material as materialid";
            String cacheId = (String) DispatchServiceHelper.invokeBizService("fi",
                    "cal",
                    "CalGroupRecordService",
                    "getGroupRecordDS",
                    new Object[]{costAccount2MaterialidMap, selectFields});
            // The service returns a cache id; the cached data is loaded into a local dataset that
            // DataSetInput can feed to the session.
            groupRecordDS = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("MaterialLvl"), true);
            groupRecordDS = groupRecordDS.filter("period =" + args.getPeriodId());
        }


        QFilter filter = new QFilter("period.id", QCP.equals, args.getPeriodId());
        filter.and("bookdate", QCP.large_equals, args.getStartDate());
        filter.and("bookdate", QCP.less_equals, args.getEndDate());
        filter.and("costaccount.id", QCP.equals, args.getCostaccountId());
        filter.and("isinitbill", QCP.equals, Boolean.FALSE);
        filter.and("issplitcreate", QCP.equals, Boolean.FALSE);
        // exFilter is passed next to filter, so a cost record must match the period scope and also
        // either accounttype "D" or one of the four bill entities.
        QFilter exFilter = new QFilter("entry.accounttype", QCP.equals, "D");
        Set<String> billtypes = new HashSet<>(16);
        billtypes.add("im_mdc_ominbill");
        billtypes.add("im_mdc_omproorder");
        billtypes.add("im_mdc_omreturnorder");
        billtypes.add("im_mdc_omfeedorder");
        exFilter.or("bizentityobject", QCP.in, billtypes);
        OrmInput billData = new OrmInput(ALGO_KEY_PRE + "costrecord",
                "cal_costrecord_subentity",
                "entry.id as costrecordentryid,entry.assist auxpty,entry" +
                        ".configuredcode configuredcode,entry" +
                        ".tracknumber tracknumber,entry" +
                        ".project project,entry" +
                        ".lot lot,entry" +
                        ".wbs wbs,"
                        + "entry.noupdatecalfields noupdatecalfields",
                new QFilter[]{filter, exFilter});

        JobSession session = AlgoX.createSession("DiffMaterialLvl-CalcGroup");
        DataSetX acctGrpRecordDataX = null;
        if (acctGrpRecordData != null) {
            acctGrpRecordDataX = session.fromInput(acctGrpRecordData);
        } else {
            acctGrpRecordDataX = session.fromInput(new DataSetInput(groupRecordDS));
        }
        DataSetX billDataX = session.fromInput(billData);
        // Neither source supplies materialnum, so it is added as an empty string for the select.
        acctGrpRecordDataX = acctGrpRecordDataX.addFields(new Field[]{new Field("materialnum", DataType.StringType)}, new Object[]{""});
        DataSetX resultX = acctGrpRecordDataX.leftJoin(billDataX).on("billentryid", "costrecordentryid").select(new String[]{"bizgrouprecordid", "type",
                        "materialid", "materialnum"},
                new String[]{"costrecordentryid", "auxpty", "configuredcode", "tracknumber", "project", "lot", "wbs", "noupdatecalfields"});
        // Group entries with no matching cost record come out of the left join with a null id and
        // are removed here.
        resultX = resultX.filter("costrecordentryid is not null");
        resultX = resultX.groupBy(new String[]{"bizgrouprecordid"}).reduceGroup(new DiffMaterialLvlDealGroupFunction());
        // The reduce function's output must contain every LVL_COL column for this distinct and for
        // the union in getMatLvlSourceDs.
        resultX = resultX.distinct(LVL_COL);
        DataSetOutput resultSet = new DataSetOutput(resultX.getRowMeta());
        resultX.output(resultSet);
        try {
            long start = System.currentTimeMillis();
            // The job runs at commit with a 20-minute timeout; a failure is logged and rethrown,
            // so the whole level calculation stops.
            session.commit(20, TimeUnit.MINUTES);
            logger.info("成组关系转换为低阶码数据耗时：{}", (System.currentTimeMillis() - start));
        } catch (Exception e) {
            logger.error("成组关系转换为低阶码计算出错：", e);
            throw e;
        }
        // Readable only after the commit above, using the id of the output registered before it.
        return session.readDataSet(resultSet.getId());
    }


    private static DataSet addCalMatGroup(DiffCalcDataArgs args) {
        Set<String> matGroupSet = Sets.newHashSet();
        QFilter acctGrpRecordFilter = new QFilter("entryentity.costaccount.id", QCP.equals, args.getCostaccountId());
        acctGrpRecordFilter.and("entryentity.period", QCP.equals, args.getPeriodId());
        DataSet acctGrpRecordData = QueryServiceHelper.queryDataSet(ALGO_KEY_PRE + "CalMatGroup",
                "cal_account_grouprecord",
                "entryentity.type " +
                        "as type," +
                        "bizgrouprecordid," +
                        "entryentity.costrecordentryid " +
                        "as billentryid," +
                        "entryentity.material.id as materialid," +
                        "entryentity.material.number as materialnum",
                new QFilter[]{acctGrpRecordFilter}, null);


        QFilter costrecordFilter = new QFilter("period.id", QCP.equals, args.getPeriodId());
        costrecordFilter.and("costaccount.id", QCP.equals, args.getCostaccountId());
        costrecordFilter.and("isinitbill", QCP.equals, Boolean.FALSE);
        costrecordFilter.and("issplitcreate", QCP.equals, Boolean.FALSE);
        QFilter exFilter = new QFilter("entry.accounttype", QCP.equals, "D");
        Set<String> billtypes = new HashSet<>(16);
        billtypes.add("im_mdc_ominbill");
        billtypes.add("im_mdc_omproorder");
        billtypes.add("im_mdc_omreturnorder");
        billtypes.add("im_mdc_omfeedorder");
        exFilter.or("bizentityobject", QCP.in, billtypes);
        DataSet billData = QueryServiceHelper.queryDataSet(ALGO_KEY_PRE + "costrecord",
                "cal_costrecord_subentity",
                "entry.id as costrecordentryid,entry.assist auxpty,entry" +
                        ".configuredcode configuredcode,entry" +
                        ".tracknumber tracknumber,entry" +
                        ".project project,entry" +
                        ".lot lot,entry" +
                        ".wbs wbs",
                new QFilter[]{costrecordFilter, exFilter}, null);

        JoinDataSet joinDiffDataSet = acctGrpRecordData.leftJoin(billData)
                .on("billentryid", "costrecordentryid");
        DataSet data = joinDiffDataSet.select(
                        new String[]{"bizgrouprecordid", "type", "materialid", "materialnum"},
                        new String[]{"costrecordentryid", "auxpty", "configuredcode", "tracknumber", "project", "lot", "wbs"})
                .finish().filter(" costrecordentryid is not null").orderBy(new String[]{"bizgrouprecordid", "type"});
        Long lastBizgrouprecordid = Long.valueOf("0");
        Set<String> srcBillMatIDs = new HashSet<>(16);
        Set<String> targBillMatIDs = new HashSet<>(16);
        for (Row row : data) {
            Long currBizgrouprecordid = row.getLong("bizgrouprecordid");
            if (lastBizgrouprecordid.longValue() == 0L) {
                lastBizgrouprecordid = currBizgrouprecordid;
            }
            // 物料字符串
            String materialData = String.format("%s@%s@%s@%s@%s@%s@%s",
                    row.getLong("materialid"),//material
                    row.getLong("auxpty"),//auxpty
                    row.getLong("configuredcode"),//configuredcode
                    row.getLong("tracknumber"),//tracknumber
                    row.getLong("project"),//project
                    row.getString("lot"),//lot
                    row.getLong("wbs")); //wbs
            // 成组记录切换时生成上一组的物料组合字符串
            if (lastBizgrouprecordid.compareTo(currBizgrouprecordid) != 0) {
                for (String srcMatId : srcBillMatIDs) {
                    for (String tarMatId : targBillMatIDs) {
                        if (!srcMatId.equals(tarMatId)) {
                            matGroupSet.add(String.format("%s--%s",
                                    srcMatId,
                                    tarMatId));
                        }
                    }
                }
                srcBillMatIDs.clear();
                targBillMatIDs.clear();
            }
            if ("0".equals(row.getString("type"))) {
                srcBillMatIDs.add(materialData);
            } else {
                targBillMatIDs.add(materialData);
            }
            lastBizgrouprecordid = currBizgrouprecordid;

        }
        if ((!targBillMatIDs.isEmpty()) && (!srcBillMatIDs.isEmpty())) {
            for (String srcMatId : srcBillMatIDs) {
                for (String tarMatId : targBillMatIDs) {
                    if (!srcMatId.equals(tarMatId)) {
                        matGroupSet.add(String.format("%s---%s",
                                srcMatId,
                                tarMatId));
                    }
                }
            }
        }
        if (!matGroupSet.isEmpty()) {
            List<Object[]> matGroupList = Lists.newArrayList();
            String strs[];
            RowMeta targetRowMeta = new RowMeta(new Field[]{new Field("submaterial", DataType.LongType),
                    new Field("submaterialnumber", DataType.LongType),
                    new Field("subauxpty", DataType.LongType),
                    new Field("submatversion", DataType.LongType),
                    new Field("subconfiguredcode", DataType.LongType),
                    new Field("subtracknumber", DataType.LongType),
                    new Field("subproject", DataType.LongType),
                    new Field("sublot", DataType.StringType),
                    new Field("subwbs", DataType.LongType),
                    new Field("material", DataType.LongType),
                    new Field("materialnumber", DataType.LongType),
                    new Field("auxpty", DataType.LongType),
                    new Field("matversion", DataType.LongType),
                    new Field("configuredcode", DataType.LongType),
                    new Field("tracknumber", DataType.LongType),
                    new Field("project", DataType.LongType),
                    new Field("lot", DataType.StringType),
                    new Field("wbs", DataType.LongType)});
            for (String matGroupStr : matGroupSet) {
                strs = matGroupStr.split("---");
                String mat1[] = strs[0].split("@");
                String mat2[] = strs[1].split("@");
                if (strs.length > 1) {
                    matGroupList.add(new Object[]{Long.valueOf(mat1[0]), " ", Long.valueOf(mat1[1]), Long.valueOf(0), Long.valueOf(mat1[2]),
                            Long.valueOf(mat1[3]), Long.valueOf(mat1[4]), mat1[5], Long.valueOf(mat1[6]),
                            Long.valueOf(mat2[0]), " ", Long.valueOf(mat2[1]), Long.valueOf(0), Long.valueOf(mat2[2]), Long.valueOf(mat2[3]), Long.valueOf(mat2[4]), mat2[5], Long.valueOf(mat2[6])});
                }
            }
            return Algo.create("dataset").createDataSet(matGroupList.iterator(), targetRowMeta);
        }
        return null;

    }


}
