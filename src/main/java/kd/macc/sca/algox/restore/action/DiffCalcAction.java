/*
 * Computes cost differences for one material level at a time and passes them on. diffallocDeal
 * joins cost adjustments to material allocation lines and adds opening balances. It splits the
 * amounts between in-process and completed output and between main and joint products, then saves
 * allocation bills and per-cost-object results in batches. diffTransOutDeal spreads the
 * differences that reach cost objects over completion receipts, deducts amounts already posted by
 * vouchers, and sends the result to the cost calculation system, split by whether a cost record
 * matched. Each method builds one AlgoX job, commits it with a two-hour limit and reads its
 * outputs back, sharing settings and caches through getContext().
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.CalServiceHelper;
import kd.macc.sca.algox.restore.DiffCalcDataInputFactory;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.restore.function.DiffAllocActAmtCalcSumFunction;
import kd.macc.sca.algox.restore.function.DiffAllocBillSaveFunction;
import kd.macc.sca.algox.restore.function.DiffAllocCostAdustIdCollectFunction;
import kd.macc.sca.algox.restore.function.DiffAllocInCostCalcSumFunction;
import kd.macc.sca.algox.restore.function.DiffAllocMainJoinAllocSumFunction;
import kd.macc.sca.algox.restore.function.DiffAllocMatBillStdCalcFunction;
import kd.macc.sca.algox.restore.function.DiffAllocPubMatAllocFunction;
import kd.macc.sca.algox.restore.function.DiffAllocResultSumDealFunction;
import kd.macc.sca.algox.restore.function.DiffAllocSubCalcResultSaveFunction;
import kd.macc.sca.algox.restore.function.DiffCommonDifftypeTranFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutCalcRadioFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutDealRightJoinFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutDealVouDataFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutDealVoucherAmtFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutReworkFilterFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutTransDiffTypeFunction;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.helper.ProAllocStdHelper;

/**
 * Inherits getContext(), logger, logDataSet, logDataSetX and getMaterialCodeMap from
 * DiffCalcBaseAction and uses them throughout. The two overridden entry points, diffTransOutDeal
 * and diffallocDeal, are each called once per level with that level's materials.
 */
public class DiffCalcAction extends DiffCalcBaseAction {
    //差异转出的汇总维度
    private static final String[] DIFF_TRANSOUT_GROUP_FIELDS = new String[]{"createtype", "sourcebillentry",
            "costobject", "product", "element", "subelement", "profitcenter"};

    /**
     * Transfers one level's differences out of cost objects. Every sum on this path uses
     * DIFF_TRANSOUT_GROUP_FIELDS as its key: createtype, sourcebillentry, costobject, product,
     * element, subelement and profitcenter. With isRework only allocation bills feed the job, and
     * the method returns early when there are none. Otherwise finished settlement differences and
     * unabsorbed differences are merged with the allocation bills. preNestMatGroups narrows the
     * allocation bills when it is not empty, and level only labels the log lines.
     */
    @Override
    protected void diffTransOutDeal(DiffCalcDataArgs args, List<MaterialCodeDto> curCalMats, List<List<String>> preNestMatGroups,
                                    boolean isRework, DebugInfoMsgHandler msgHander, int level) {
        long start = System.currentTimeMillis();
        // Ids of the level's materials, passed to every query below so that each one reads only
        // this level.
        Set<Long> curCalMatIds = DiffCalcHelper.getDimMatIdMapFromLvl(curCalMats);
        //如果是材料含其他维度，取维度数据
        DataSet matDimDs = null;
        // The dimension dataset is built only when materials carry extra dimensions. It is later
        // joined to the allocation, finished and unabsorbed rows so that they keep only this
        // level's dimension values.
        if (getContext().isContainsMaterialOtherDim()){
            matDimDs = DiffCalcHelper.getDimMatDsFromLvl(curCalMats);
        }
        // These four collections start empty and are filled by getFactDs. They hold the completion
        // receipts' source bill entries, used for the cost record query at the next step, the
        // grade field names, and the group field and weight maps that costobjectFactDsxDeal hands
        // to the ratio function.
        Set<Long> sourceEntryIds = new HashSet<>(10);
        Map<Long, String> groupFieldMap = new HashMap<>(10);
        Map<String, BigDecimal> groupWeightMap = new HashMap<>(10);
        Set<String> gradeFields = new HashSet<>(10);
        DataSet factDs = getFactDs(args, curCalMatIds, sourceEntryIds, gradeFields, groupFieldMap, groupWeightMap);
        //分配比例计算使用-取完工入库数据
        logDataSet(factDs, ResManager.loadKDString("本层的完工入库：", "DiffCalcAction_11", "macc-sca-algox"), msgHander);

        // The parameter diffCalcSplitType defaults to 0, and only the value 1 sets this flag. The
        // flag is passed to both the finished and the unabsorbed difference queries.
        boolean isSplitType = CadBgParamUtils.getCadParamForInt("diffCalcSplitType", 0) == 1;
        //完工入库和差异转出使用
        DataSet purAllocDs = DiffCalcDataInputFactory.getPurchDiffAllocElementInfo(args, curCalMatIds);
        logDataSet(purAllocDs, ResManager.loadKDString("差异分配单（完工）：", "DiffCalcAction_12", "macc-sca-algox"), msgHander);
        OrmInput finishDiffDs = null;
        OrmInput unAbsoubDiffDs = null;
        // In rework mode these two inputs stay null and are never turned into DataSetX, so each
        // later branch that touches them checks isRework first.
        if(!isRework){
            finishDiffDs = DiffCalcDataInputFactory.getFinishDiffElementInfo(args, curCalMatIds, isSplitType);
            unAbsoubDiffDs = DiffCalcDataInputFactory.getUnAbsorbDiffElementInfo(args, curCalMatIds, isSplitType);
        }
        // The return comes before any AlgoX session is created, so a rework pass with no
        // allocation bills runs no job and pushes nothing to the calculation system.
        if (isRework && purAllocDs.isEmpty()) {
            //返工 已分配的无，直接return
            return;
        }
        //关联计算成本单记录使用
        OrmInput costrecordDs = DiffCalcDataInputFactory.getCalCostRecordInfoByBizEntryId(args, sourceEntryIds);
        logger.info("差异分摊-差异转出-{}层-准备数据耗时：{}", level, System.currentTimeMillis() - start);

        // The DataSetX steps below only describe the job. Results exist after session.commit, when
        // the two DataSetOutput sinks are read back by their ids.
        JobSession session = AlgoX.createSession("DiffCalcAction-diffTransout");
        // 1.分摊差异构建
        DataSetX costobjectDiffDsX = null;
        DataSetX factDsX = session.fromInput(new DataSetInput(factDs));
        DataSetX purAllocDsX = session.fromInput(new DataSetInput(purAllocDs));
        DataSetX costrecordDsx = session.fromInput(costrecordDs);
        DataSetX matDimDsX = null;
        if (getContext().isContainsMaterialOtherDim()) {
            matDimDsX = session.fromInput(new DataSetInput(matDimDs));
        }

        DataSetX finishDiffDsX = null;
        DataSetX unAbsoubDiffDsX = null;
        if (!isRework) {
            finishDiffDsX = session.fromInput(finishDiffDs);
            finishDiffDsX = logDataSetX(finishDiffDsX, ResManager.loadKDString("完工结算差异数据：", "DiffCalcAction_36", "macc-sca-algox"), msgHander);
            unAbsoubDiffDsX = session.fromInput(unAbsoubDiffDs);
            unAbsoubDiffDsX = logDataSetX(unAbsoubDiffDsX, ResManager.loadKDString("未吸收差异数据：", "DiffCalcAction_37", "macc-sca-algox"), msgHander);
        }
        // Allocation bills are narrowed to the level's dimension rows before any merging, so later
        // sums never mix in rows with other dimension values.
        if (getContext().isContainsMaterialOtherDim() && matDimDsX != null) {
            matDimDsX = logDataSetX(matDimDsX, ResManager.loadKDString("维度数据：", "DiffCalcAction_45", "macc-sca-algox"), msgHander);
            //同步过滤下差异分配单的维度
            purAllocDsX = DiffCalcHelper.joinDimMatDsXToFilterDs(purAllocDsX, matDimDsX, getContext().getDiffMatLvlDim());
            purAllocDsX = logDataSetX(purAllocDsX, ResManager.loadKDString("过滤维度后的差异分配单数据：", "DiffCalcAction_46", "macc-sca-algox"), msgHander);
        }

        // Runs only when earlier nesting groups were passed. Their material codes are turned into
        // dimension groups, and allocation rows are regrouped by createtype, cost object and
        // material so the filter function judges each group as a whole. isRework, the debug value
        // and the message handler are passed in with the groups.
        if (!CadEmptyUtils.isEmpty(preNestMatGroups)) {
            //按前序嵌套组过滤差异分配单
            List<List<String>> preNestMatDimGroups = DiffCalcHelper.getLvlNestGroupDimList(preNestMatGroups, getMaterialCodeMap(), getContext().getDiffMatLvlDim());
            // The nesting groups are printed only when a debug column value is set.
            if (StringUtils.isNotEmpty(args.getDebugColValue())){
                msgHander.dealInfoMsg(String.format("preNestMatDimGroups：  %s%n", preNestMatDimGroups));
            }
            purAllocDsX = purAllocDsX.groupBy(new String[]{"createtype", "costobject", "material"})
                    .reduceGroup(new DiffTransOutReworkFilterFunction(preNestMatDimGroups, getContext().getDiffMatLvlDim(), isRework, args.getDebugColValue(), msgHander));
            purAllocDsX = logDataSetX(purAllocDsX, String.format(ResManager.loadKDString("嵌套组之间过滤：%s", "DiffCalcAction_47", "macc-sca-algox"), isRework), msgHander);
        }
        // sourcebillentry is added as 0 so that every rework difference falls into the
        // needAllocDsx branch of costobjectFactDsxDeal and is spread over its cost object's
        // completion receipts.
        if (isRework) {
            //分配完工的差异新增字段 sourcebillentry 完工入库单分录为0
            costobjectDiffDsX = purAllocDsX;
            costobjectDiffDsX = costobjectDiffDsX.addFields(new Field[]{new Field("sourcebillentry", DataType.LongType)}, new Object[]{0L});
        } else {
            // Finished rows are narrowed by dimension before their type conversion, and unabsorbed
            // rows get the same two steps just below, so both arrive at the union in the same
            // shape.
            if (getContext().isContainsMaterialOtherDim() && matDimDsX != null) {
                finishDiffDsX = DiffCalcHelper.joinDimMatDsXToFilterDs(finishDiffDsX, matDimDsX, getContext().getDiffMatLvlDim());
            }
            //将完工差异和未吸收差异差异类型转换
            finishDiffDsX = finishDiffDsX.map(new DiffTransOutTransDiffTypeFunction());
            if (getContext().isContainsMaterialOtherDim() && matDimDsX != null) {
                unAbsoubDiffDsX = DiffCalcHelper.joinDimMatDsXToFilterDs(unAbsoubDiffDsX, matDimDsX, getContext().getDiffMatLvlDim());
            }
            unAbsoubDiffDsX = unAbsoubDiffDsX.map(new DiffTransOutTransDiffTypeFunction());

            //合并完工差异和未吸收差异
            costobjectDiffDsX = DataSetXHelper.union(finishDiffDsX, unAbsoubDiffDsX);
            costobjectDiffDsX = logDataSetX(costobjectDiffDsX, ResManager.loadKDString("本阶差异数据：", "DiffCalcAction_13", "macc-sca-algox"), msgHander);
            //新增一组差异金额的空字段
            costobjectDiffDsX = DataSetXHelper.addBigDecimalFields(costobjectDiffDsX, DiffCalcHelper.DIFF_FIELD_ARR);
            // This mapping runs after the empty difference columns exist and before the select.
            // The select keeps only the transfer-out key and the difference columns, which is the
            // layout that lets these rows union with the summed allocation rows below.
            costobjectDiffDsX = costobjectDiffDsX.map(new DiffCommonDifftypeTranFunction("", "amount"));
            //按照预设的字段进行筛选
            costobjectDiffDsX = costobjectDiffDsX.select(DiffCalcHelper.stringArrUnion(DIFF_TRANSOUT_GROUP_FIELDS, DiffCalcHelper.DIFF_FIELD_ARR));

            //期初产生的分配差异
            purAllocDsX = purAllocDsX.addFields(new Field[]{new Field("sourcebillentry", DataType.LongType)}, new Object[]{0L});
            // Opening allocation rows get sourcebillentry 0 and are first summed on the
            // transfer-out key. Like rework rows, they are therefore spread over completion
            // receipts, while finished and unabsorbed rows keep whatever source entry their
            // queries returned.
            purAllocDsX = DataSetXHelper.groupBySum(purAllocDsX, DIFF_TRANSOUT_GROUP_FIELDS, DiffCalcHelper.DIFF_FIELD_ARR);
            //合并期初产生的分配差异
            costobjectDiffDsX = DataSetXHelper.union(purAllocDsX, costobjectDiffDsX);
        }
        costobjectDiffDsX = logDataSetX(costobjectDiffDsX, ResManager.loadKDString("差异数据：", "DiffCalcAction_14", "macc-sca-algox"), msgHander);
        // A second sum on the same key merges rows from both sources. For example, an allocation
        // row and a finished row with the same cost object, product, element, subelement, profit
        // center, createtype and source entry, holding 5 and 3 in one difference field, become one
        // row with 8.
        costobjectDiffDsX = DataSetXHelper.groupBySum(costobjectDiffDsX, DIFF_TRANSOUT_GROUP_FIELDS, DiffCalcHelper.DIFF_FIELD_ARR);
        costobjectDiffDsX = logDataSetX(costobjectDiffDsX, ResManager.loadKDString("汇总差异金额：", "DiffCalcAction_15", "macc-sca-algox"), msgHander);
        // 2,差异转出比例计算
        // 关联上事实数据
        DataSetX costobjectDiffAndFactDsx = costobjectFactDsxDeal(args, costobjectDiffDsX, factDsX, msgHander, gradeFields, groupFieldMap, groupWeightMap);
        //2.1 关联计算成本单记录-只要关联上，那么就走实际成本差异处理
        costobjectDiffAndFactDsx = costobjectDiffAndFactDsx.leftJoin(costrecordDsx).on("sourcebillentry", "srcbillentryid")
                .select(costobjectDiffAndFactDsx.getRowMeta().getFieldNames(), costrecordDsx.getRowMeta().getFieldNames());
        costobjectDiffAndFactDsx = logDataSetX(costobjectDiffAndFactDsx, ResManager.loadKDString("成本对象差异-关联核算成本记录：", "DiffCalcAction_38", "macc-sca-algox"), msgHander);

        // 2.2,区分关联核算和未关联核算的事实数据处理
        DataSetX costRecordCalcInDsx = costobjectDiffAndFactDsx.filter("id is not null");
        DataSetX notCostRecordCalcInDsx = costobjectDiffAndFactDsx.filter("id is null");

        // 3,差异转出调整数处理，返工不需要扣减对应的已分配成本单
        if (!isRework) {
            // When this returns null there is nothing to deduct, and both branches go to output
            // with their comp amounts unchanged.
            DataSetX costadjustDsx = DiffCalcDataInputFactory.getCostAdjustTranoutData(args, curCalMatIds, session);
            if (costadjustDsx != null) {
                // 返回所有凭证字段名称
                String[] vouDiffFields = getCostAdjustVouFields();
                // 凭证+差异减数据结构
                String[] vouAmtDiffFields = DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "excomp");
                // 按成本对象、要素 进行分组
                costadjustDsx = DataSetXHelper.groupBySum(costadjustDsx, new String[]{"createtype", "rentryid", "costobjectId", "relement", "rsubelement"}, vouAmtDiffFields);
                // Voucher amounts are summed per createtype, record entry, cost object, element
                // and subelement, which covers the keys of both joins below. The excomp prefix
                // keeps their columns apart from the comp columns they are set against.
                costadjustDsx = logDataSetX(costadjustDsx, ResManager.loadKDString("差异转出-已生成凭证的差异：", "DiffCalcAction_39", "macc-sca-algox"), msgHander);

                // 处理关联核算的凭证差异数据
                costRecordCalcInDsx = costRecordCalcInDealVou(costRecordCalcInDsx, costadjustDsx, vouDiffFields, msgHander);
                // 处理非关联核算的凭证差异数据
                notCostRecordCalcInDsx = notcostRecordCalcInDealVou(notCostRecordCalcInDsx, costadjustDsx, vouDiffFields, msgHander);
            }
        }

        // 4.结果保存
        costRecordCalcInDsx = costRecordCalcInDsx.orderBy(new String[]{"sourcebillentry"});
        // Linked rows are sorted by source entry and unlinked rows by cost object, and this fixes
        // the order in which each output is written.
        notCostRecordCalcInDsx = notCostRecordCalcInDsx.orderBy(new String[]{"costobject"});

        // Each sink takes the final row layout of its dataset, and the id it hands out is the only
        // way to read that result after commit.
        DataSetOutput costRecordCalcInResultSet = new DataSetOutput(costRecordCalcInDsx.getRowMeta());
        DataSetOutput notCostRecordCalcInResultSet = new DataSetOutput(notCostRecordCalcInDsx.getRowMeta());
        costRecordCalcInDsx.output(costRecordCalcInResultSet);
        notCostRecordCalcInDsx.output(notCostRecordCalcInResultSet);
        try {
            // The job gets at most two hours. Any failure is logged and rethrown, so no parameters
            // reach the calculation system for this level.
            session.commit(2, TimeUnit.HOURS);
            logger.info("差异分摊-差异转出-{}层algx计算：{}", level, System.currentTimeMillis() - start);
            start = System.currentTimeMillis();
        } catch (Exception e) {
            logger.error("差异转出比例计算出错：", e);
            throw e;
        }

        // Both datasets are read back only after a successful commit and then passed to
        // transOutCostDiffInfo, which turns them into push parameters.
        DataSet costRecordCalcInDs = session.readDataSet(costRecordCalcInResultSet.getId());
        DataSet notCostRecordCalcInDs = session.readDataSet(notCostRecordCalcInResultSet.getId());

        // 5.差异转出结果-推送计算系统
        transOutCostDiffInfo(args, costRecordCalcInDs, notCostRecordCalcInDs, msgHander);
        logger.info("差异分摊-差异转出-{}层调用转出耗时：{}", level, System.currentTimeMillis() - start);
    }

    /**
     * Loads completion receipt facts in two passes. The first pass runs with no grade fields. It
     * records every source bill entry into sourceEntryIds and collects the non-empty grade product
     * groups. If any groups exist, their field names and the field and weight maps are loaded. The
     * second query then returns facts that include those grade fields, so the columns match what
     * costobjectFactDsxDeal selects. Without grade groups the second call receives an empty set
     * rather than null.
     */
    private DataSet getFactDs(DiffCalcDataArgs args, Set<Long> calMatIds, Set<Long> sourceEntryIds, Set<String> gradeFields,
                              Map<Long, String> groupFieldMap, Map<String, BigDecimal> groupWeightMap) {
        DataSet factDs = DiffCalcDataInputFactory.getTransOutMatFactDs(args, calMatIds, null);
        Set<Long> gradeGroupIds = new HashSet<>(10);
        // This loop only gathers ids; the dataset returned at the end is a fresh query, not this
        // one reused.
        for (Row row : factDs) {
            Long gradeprodgroup = row.getLong("gradeprodgroup");
            if (!CadEmptyUtils.isEmpty(gradeprodgroup))
                gradeGroupIds.add(gradeprodgroup);
            //收集完工入库的源单分录
            sourceEntryIds.add(row.getLong("sourcebillentry"));
        }
        if (!gradeGroupIds.isEmpty()) {
            gradeFields.addAll(DiffCalcDataInputFactory.getGradeGroupFields(gradeGroupIds, groupFieldMap, groupWeightMap));
        }

        return DiffCalcDataInputFactory.getTransOutMatFactDs(args, calMatIds, gradeFields);
    }

    /**
     * Turns summed differences into transfer-out amounts in comp-prefixed columns. Rows with
     * source entry 0 are joined to their cost object's completion receipts, and a ratio function
     * fills their comp columns per createtype, cost object, product, element and subelement, using
     * the grade maps. Rows with a positive source entry already belong to one receipt and copy
     * their full amounts into comp. Rows with a negative source entry match neither filter. Both
     * kept sets are unioned and summed on the transfer-out key.
     */
    private DataSetX costobjectFactDsxDeal(DiffCalcDataArgs args, DataSetX costobjectDiffDsX, DataSetX factDsX, DebugInfoMsgHandler msgHander,
                                           Set<String> gradeFields, Map<Long, String> groupFieldMap, Map<String, BigDecimal> groupWeightMap) {
        //无源单分录的差异，需按完工入库分配
        DataSetX needAllocDsx = costobjectDiffDsX.filter("sourcebillentry=0");
        //已有源单分录的差异，无需分配
        DataSetX nonNeedAllocDsx = costobjectDiffDsX.filter("sourcebillentry>0");

        // 关联完工入库时取的字段
        String[] factArr = new String[]{"sourcebillentry", "qty"};
        // With grade fields, the fact columns become gradeprodgroup, sourcebillentry, one
        // fact-prefixed column per grade field, and then qty. For example, grade field lot gives
        // gradeprodgroup, sourcebillentry, factlot, qty. Without grade fields only sourcebillentry
        // and qty are taken.
        if (!gradeFields.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("gradeprodgroup,").append("sourcebillentry,");
            for (String field : gradeFields) {
                sb.append("fact").append(field).append(",");
            }
            sb.append("qty");
            factArr = sb.toString().split(",");
        }

        // sourcebillentry is dropped from the difference side, where it is 0, and taken from the
        // receipt side instead, so each joined row names the receipt it is charged to. A cost
        // object with three receipts yields three rows. With no receipt, the left join leaves the
        // fact columns null.
        DataSetX costobjectDiffAndFactDsx = needAllocDsx.leftJoin(factDsX).on("costobject", "costobject")
                .select(DiffCalcHelper.removeArr(costobjectDiffDsX.getRowMeta().getFieldNames(), new String[]{"sourcebillentry"}), factArr);
        costobjectDiffAndFactDsx = logDataSetX(costobjectDiffAndFactDsx, ResManager.loadKDString("关联完工入库单：", "DiffCalcAction_16", "macc-sca-algox"), msgHander);
        // The comp columns are added empty here and filled per group by the ratio function.
        costobjectDiffAndFactDsx = DataSetXHelper.addBigDecimalFields(costobjectDiffAndFactDsx, DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"));
        costobjectDiffAndFactDsx = costobjectDiffAndFactDsx
                .groupBy(new String[]{"createtype", "costobject", "product", "element", "subelement"})
                .reduceGroup(new DiffTransOutCalcRadioFunction(args, groupFieldMap, groupWeightMap));
        costobjectDiffAndFactDsx = logDataSetX(costobjectDiffAndFactDsx, ResManager.loadKDString("转出比例计算：", "DiffCalcAction_17", "macc-sca-algox"), msgHander);

        //无需分配的直接按总额转出
        nonNeedAllocDsx = DataSetXHelper.addBigDecimalFields(nonNeedAllocDsx, DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"));
        // Keeps the input layout and writes in place. For every difference field f, the column
        // comp f receives f's value, null included, so these rows transfer their whole amount.
        nonNeedAllocDsx = nonNeedAllocDsx.map(new MapFunction() {

            private static final long serialVersionUID = 1L;

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

            @Override
            public RowX map(RowX row) {
                //将总额字段设置给转出字段
                for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
                    row.set(sourceRowMeta.getFieldIndex("comp" + field), row.getBigDecimal(sourceRowMeta.getFieldIndex(field)));
                }
                return row;
            }
        });

        //合并比例计算和无需分配的
        costobjectDiffAndFactDsx = DataSetXHelper.unionIfRowDiff(costobjectDiffAndFactDsx, nonNeedAllocDsx);
        //重新汇总下
        costobjectDiffAndFactDsx = DataSetXHelper.groupBySum(costobjectDiffAndFactDsx, DIFF_TRANSOUT_GROUP_FIELDS, DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"));
        // The unioned rows carry comp amounts under the transfer-out key, with sourcebillentry now
        // naming a receipt or the original positive entry.
        return costobjectDiffAndFactDsx;
    }

    /**
     * Deducts voucher amounts from rows linked to a cost record, matching on record entry,
     * subelement and createtype. The left join keeps every calc row with any matching voucher
     * amounts. The right join, filtered to rows with no cost object, keeps voucher rows that no
     * calc row took, so the union acts as a full outer join. Voucher-only rows then take entryid
     * from rentryid, and after grouping the excomp amounts are set against the comp amounts.
     */
    private DataSetX costRecordCalcInDealVou(DataSetX costRecordCalcInDsx, DataSetX costadjustDsx, String[] vouDiffFields, DebugInfoMsgHandler msgHander) {
        DataSetX costRecordCalcInLeftDsx = costRecordCalcInDsx.leftJoin(costadjustDsx).on("entryid", "rentryid")
                .on("subelement", "rsubelement").on("createtype", "createtype")
                .select(costRecordCalcInDsx.getRowMeta().getFieldNames(), vouDiffFields);
        // Filtering on a null costobject keeps only voucher rows without a calc partner, because
        // matched pairs are already in the left result and would otherwise appear twice.
        DataSetX costRecordCalcInRightDsx = costRecordCalcInDsx.rightJoin(costadjustDsx).on("entryid", "rentryid")
                .on("subelement", "rsubelement").on("createtype", "createtype")
                .select(costRecordCalcInDsx.getRowMeta().getFieldNames(), vouDiffFields).filter("costobject is null");
        //关联核算的需要扣减凭证的数据合并
        costRecordCalcInDsx = costRecordCalcInLeftDsx.union(costRecordCalcInRightDsx);
        //将jion失败的数据补齐
        costRecordCalcInDsx = costRecordCalcInDsx.map(new DiffTransOutDealRightJoinFunction("rentryid", "entryid"));
        // Rows that exist only on the voucher side have had entryid filled from rentryid by the
        // mapping above. Without that, they could not share a group with their calc rows. Their
        // createtype stays null (the voucher side carries none), so it is no part of the key.
        costRecordCalcInDsx = costRecordCalcInDsx.groupBy(new String[]{"entryid", "rentryid"})
                .reduceGroup(new DiffTransOutDealVouDataFunction());
        costRecordCalcInDsx = logDataSetX(costRecordCalcInDsx, ResManager.loadKDString("差异转出关联已生成凭证的金额：", "DiffCalcAction_40", "macc-sca-algox"), msgHander);
        //扣减已生成凭证的金额
        costRecordCalcInDsx = costRecordCalcInDsx.map(new DiffTransOutDealVoucherAmtFunction());
        costRecordCalcInDsx = logDataSetX(costRecordCalcInDsx, ResManager.loadKDString("差异转出关联扣减已生成凭证的金额：", "DiffCalcAction_41", "macc-sca-algox"), msgHander);
        return costRecordCalcInDsx;
    }

    /**
     * Same steps as costRecordCalcInDealVou, but matched on cost object instead of record entry,
     * since these rows have no cost record. Voucher-only rows take costobject from costobjectId
     * before grouping. As in the linked branch, createtype is not part of the group key.
     */
    private DataSetX notcostRecordCalcInDealVou(DataSetX notCostRecordCalcInDsx, DataSetX costadjustDsx, String[] vouDiffFields, DebugInfoMsgHandler msgHander) {
        DataSetX notCostRecordCalcInLeftDsx = notCostRecordCalcInDsx.leftJoin(costadjustDsx).on("costobject", "costobjectId")
                .on("subelement", "rsubelement").on("createtype", "createtype")
                .select(notCostRecordCalcInDsx.getRowMeta().getFieldNames(), vouDiffFields);
        DataSetX notCostRecordCalcInRightDsx = notCostRecordCalcInDsx.rightJoin(costadjustDsx).on("costobject", "costobjectId")
                .on("subelement", "rsubelement").on("createtype", "createtype")
                .select(notCostRecordCalcInDsx.getRowMeta().getFieldNames(), vouDiffFields).filter("costobject is null");
        //未关联核算的需要扣减凭证的数据合并
        notCostRecordCalcInDsx = notCostRecordCalcInLeftDsx.union(notCostRecordCalcInRightDsx);
        //将jion失败的数据补齐
        notCostRecordCalcInDsx = notCostRecordCalcInDsx.map(new DiffTransOutDealRightJoinFunction("costobjectId", "costobject"));
        notCostRecordCalcInDsx = notCostRecordCalcInDsx.groupBy(new String[]{"costobject", "costobjectId"})
                .reduceGroup(new DiffTransOutDealVouDataFunction());
        notCostRecordCalcInDsx = logDataSetX(notCostRecordCalcInDsx, ResManager.loadKDString("差异转出-未分摊差异关联已生成凭证的金额：", "DiffCalcAction_42", "macc-sca-algox"), msgHander);
        //扣减已生成凭证的金额
        notCostRecordCalcInDsx = notCostRecordCalcInDsx.map(new DiffTransOutDealVoucherAmtFunction());
        notCostRecordCalcInDsx = logDataSetX(notCostRecordCalcInDsx, ResManager.loadKDString("差异转出-未分摊差异关联扣减已生成凭证的金额：", "DiffCalcAction_43", "macc-sca-algox"), msgHander);
        return notCostRecordCalcInDsx;
    }

    /**
     * The voucher-side columns used in both joins: the excomp difference columns plus rentryid,
     * costobjectId, relement and rsubelement. The keys are kept so
     * DiffTransOutDealRightJoinFunction can copy rentryid or costobjectId into rows the calc side
     * could not fill.
     */
    private String[] getCostAdjustVouFields() {
        List<String> vouDiffFields = DiffCalcHelper.fieldsAddPreToList(DiffCalcHelper.DIFF_FIELD_ARR, "excomp");
        vouDiffFields.add("rentryid");
        vouDiffFields.add("costobjectId");
        vouDiffFields.add("relement");
        vouDiffFields.add("rsubelement");
        return vouDiffFields.toArray(new String[0]);
    }

    /**
     * Pushes transfer-out parameters in at most two calls. Linked parameters are built first, and
     * if there are more than 5000 they are sent alone and the list is cleared. Unlinked parameters
     * are then appended, and whatever the list holds is sent. For example, 6000 linked and 100
     * unlinked give calls of 6000 and 100. 3000 and 100 give one call of 3100. Empty inputs give
     * no call.
     */
    private void transOutCostDiffInfo(DiffCalcDataArgs args, DataSet costRecordCalcInDs, DataSet notCostRecordCalcInDs, DebugInfoMsgHandler msgHander) {
        // 向计算系统反馈差异转出金额
        // 获取关联核算的转出参数
        List<Map<String, Object>> stdCostDiffBillSet = getDiffTransOutParam(args, costRecordCalcInDs);

        // 推送结果 关联核算的超过5000个数据先推一次
        if (stdCostDiffBillSet.isEmpty() == false && stdCostDiffBillSet.size() > 5000) {
            logger.info("差异分摊-差异转出参数个数-1：{}", stdCostDiffBillSet.size());
            CalServiceHelper.transOutCostDiffInfoToCalSystem(args, stdCostDiffBillSet);
            stdCostDiffBillSet.clear();
        }

        //未关联核算的差异转出
        if (!notCostRecordCalcInDs.isEmpty()) {
            // Every cost object in the unlinked result is added to args' unallocated set,
            // including cost objects whose rows are later skipped for zero amounts or an empty
            // material.
            Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(notCostRecordCalcInDs, "costobject", true);
            stdCostDiffBillSet.addAll(getDiffTransOutParamByNotFact(args, notCostRecordCalcInDs, costobjectIds, msgHander));
            args.getUnAllocDiffCostobjectIds().addAll(costobjectIds);//有差异的未分摊成本对象
        }

        // 推送结果
        if (stdCostDiffBillSet.isEmpty() == false) {
            logger.info("差异分摊-差异转出参数个数-2：{}", stdCostDiffBillSet.size());
            CalServiceHelper.transOutCostDiffInfoToCalSystem(args, stdCostDiffBillSet);
        }
    }

    /**
     * Enriches unlinked rows with their cost object's stock dimensions, then looks up the bill
     * type, department, warehouse and location of the production order entry each cost object
     * points to. The result is one parameter map per usable row.
     */
    private Set<Map<String, Object>> getDiffTransOutParamByNotFact(DiffCalcDataArgs args,
                                                            DataSet calcInDataSet, Set<Long> costobjectIds, DebugInfoMsgHandler msgHander) {
        String[] compDiffAmtArr = DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp");
        DataSet costobjectDs = DiffCalcDataInputFactory.getCostobjectDs(costobjectIds);
        // The copy is iterated for probill ids while the original feeds the join, so neither
        // dataset is asked for its rows twice.
        DataSet costobjectCopyDs = costobjectDs.copy();
        // A cost object missing from costobjectDs leaves material and the other right-side columns
        // null, and the builder below then skips that row because material is empty.
        calcInDataSet = calcInDataSet.leftJoin(costobjectDs).on("costobject", "id")
                .select(DiffCalcHelper.stringArrUnion(
                        new String[]{"costobject", "product", "element", "subelement", "createtype", "profitcenter"},
                        compDiffAmtArr),
                        new String[]{"manuorg", "costcenter", "probill", "material", "mversion", "auxpty", "baseunit", "configuredcode", "tracknumber", "project", "lot", "wbs", "billno", "srcbillnumber", "srcbillrow"})
                .finish();
        logDataSet(calcInDataSet, ResManager.loadKDString("未分摊的差异：", "DiffCalcAction_18", "macc-sca-algox"), msgHander);
        Set<Long> probills = Sets.newHashSetWithExpectedSize(10);

        for (Row row : costobjectCopyDs) {
            //收集成本对象的生产单据分录
            Long probillId = row.getLong("probill");
            if (!CadEmptyUtils.isEmpty(probillId)) {
                probills.add(probillId);
            }
        }
        // Keyed by production entry id, which is the value a cost object's probill holds. If two
        // rows share an entry id, the later one overwrites the earlier.
        Map<Long, Object[]> probillToBillInfoMap = Maps.newHashMapWithExpectedSize(10);
        if (!probills.isEmpty()) {
            //查询生产单据的单据类型、部门、仓库和仓位
            DataSet probillDs = DiffCalcDataInputFactory.getMftOrder(probills);
            for (Row row : probillDs) {
                Long entryId = row.getLong("entryid");
                Long warehouse = row.getLong("warehouse");
                Long billtype = row.getLong("billtype");
                Long inwardept = row.getLong("inwardept");
                Long location = row.getLong("location");
                Object[] billInfo = new Object[]{billtype, inwardept, warehouse, location};
                probillToBillInfoMap.put(entryId, billInfo);
            }
        }
        return getDiffTransOutParamByNotFact(args, calcInDataSet, probillToBillInfoMap);
    }

    /**
     * Builds one map per row that has a non-empty material and at least one non-zero comp amount;
     * rows failing either test are skipped. Org, account, period and currency come from args, and
     * stock dimensions come from the joined cost object. indexTmp counts only the kept rows, so
     * rows that are skipped, kept and kept get indexTmp 0 and 1.
     */
    private Set<Map<String, Object>> getDiffTransOutParamByNotFact(DiffCalcDataArgs args, DataSet calcInDataSet, Map<Long, Object[]> probillToBillInfoMap) {
        // 生成差异转出信息，全部塞进去
        Set<Map<String, Object>> stdCostDiffBillSet = Sets.newHashSetWithExpectedSize(16);
        int index = 0;
        for (Row row : calcInDataSet) {
            Long costobject = row.getLong("costobject");
            Long probill = row.getLong("probill");
            if (CadEmptyUtils.isEmpty(row.getLong("material"))) {
                logger.error("costobject is null,costobject:{}", costobject);
                continue;
            }
            if (isCompAmtZero(row)) {
                continue;
            }
            // billInfo holds billtype, inwardept, warehouse and location, in that order. It is read
            // by index below, and each value falls back to 0L when the cost object has no probill
            // entry.
            Object[] billInfo = probillToBillInfoMap.get(probill);
            Map<String, Object> stdCostDiffBill = new HashMap<>(16);
            stdCostDiffBill.put("indexTmp", index++);//单据行号，排序中，无实际意义，返回时根据key获取数据
            stdCostDiffBill.put("isupdatecost", false);
            stdCostDiffBill.put("calorg", args.getOrgId());
            stdCostDiffBill.put("costaccount", args.getCostaccountId());
            stdCostDiffBill.put("profitcenter", row.getLong("profitcenter"));//利润中心
            stdCostDiffBill.put("period", args.getPeriodId());
            stdCostDiffBill.put("billtype", billInfo == null ? 0L : billInfo[0]);
            stdCostDiffBill.put("biztype", "A");
            stdCostDiffBill.put("cstype", "bd_supplier");
            stdCostDiffBill.put("createtype", row.getString("createtype"));
            // bizdate and bookdate are both the start of the day of args' end date.
            stdCostDiffBill.put("bizdate", DateUtils.getDayStartTime(args.getEndDate()));//业务日期
            stdCostDiffBill.put("bookdate", DateUtils.getDayStartTime(args.getEndDate()));//入账日期
            stdCostDiffBill.put("currency", args.getCurrencyId());
            stdCostDiffBill.put("material", row.getLong("material"));//调整单据行-物料
            stdCostDiffBill.put("storageorgunit", billInfo == null ? 0L : billInfo[1]);//调整对象-库存组织
            stdCostDiffBill.put("mversion", row.getLong("mversion"));//物料版本-版本号
            stdCostDiffBill.put("assist", row.getLong("auxpty"));//调整对象-辅助属性
            stdCostDiffBill.put("baseunit", row.getLong("baseunit"));//调整对象-基本单位
            stdCostDiffBill.put("warehouse", billInfo == null ? 0L : billInfo[2]);
            stdCostDiffBill.put("location", billInfo == null ? 0L : billInfo[3]);
            stdCostDiffBill.put("lot", row.getString("lot"));//调整对象-批号
            //默认库存类型和库存状态
            stdCostDiffBill.put("invtype", 688884005529250816L);
            stdCostDiffBill.put("invstatus", 691928582720825344L);
            stdCostDiffBill.put("ownertype", "bos_org");
            stdCostDiffBill.put("owner", args.getOrgId());
            stdCostDiffBill.put("project", row.getLong("project"));//调整对象-项目
            stdCostDiffBill.put("invbizentityobject", "cal_costrecord_subentity");
            stdCostDiffBill.put("configuredcode", row.getLong("configuredcode"));//调整对象-配置
            stdCostDiffBill.put("tracknumber", row.getLong("tracknumber"));//调整对象-跟踪号
            stdCostDiffBill.put("wbs", row.getLong("wbs"));//调整对象-项目任务
            stdCostDiffBill.put("costelement", row.getLong("element"));//调整对象-成本要素（金额具体按照字段分配）
            stdCostDiffBill.put("costsubelement", row.getLong("subelement"));//调整对象-成本子要素
            // A single space here, whereas the linked path copies noupdatecalfields from the cost
            // record row.
            stdCostDiffBill.put("noupdatecalfields", " ");//不需要刷新的计算结果字段
            // 按差异类型设置不同的差异字段
            setDiffAmt(stdCostDiffBill, row);
            stdCostDiffBill.put("billsrctype", "D");//原始单据类别-成本中心
            stdCostDiffBill.put("srcbillid", costobject);//差异转出特殊处理 分摊差异单的成本对象
            stdCostDiffBill.put("srcbillnum", row.getString("srcbillnumber"));//差异转出特殊处理-源单编号
            stdCostDiffBill.put("srcentryseq", row.getString("srcbillrow"));//差异转出特殊处理-源单行号
            // With no bill entry to point to, the source is given as the cost object: srcbillid
            // holds its id, srcbillentryid is 0, and the bill number and row come from the cost
            // object.
            stdCostDiffBill.put("srcbillentryid", 0L);
            stdCostDiffBill.put("srcbizentityobject", "cad_costobject");
            stdCostDiffBill.put("ecostcenter", row.getLong("costcenter"));//差异转出特殊处理-扩展成本中心

            stdCostDiffBill.put("srcsys", "B");//业务来源系统
            stdCostDiffBillSet.add(stdCostDiffBill);
        }
        return stdCostDiffBillSet;
    }

    /**
     * Builds one parameter map per linked row. Stock, owner and inventory bill fields come from
     * the joined cost record, such as id, entryid, billno, seq and biztype, instead of fixed
     * values. Rows with an empty srcbillentryid or all-zero comp amounts are skipped, and indexTmp
     * counts the kept rows. The metadata property and the column index are looked up once per
     * call, not once per row.
     */
    private List<Map<String, Object>> getDiffTransOutParam(DiffCalcDataArgs args, DataSet calcInDataSet) {
        // 生成差异转出信息，全部塞进去
        List<Map<String, Object>> stdCostDiffBillSet = new ArrayList<>(16);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        IDataEntityProperty property = entityType.findProperty("ynzy_costcenter");
        // The index is checked against 0 below, so a row layout without ynzy_costcenter leaves
        // that key out of every map.
        int costcenterIndex = calcInDataSet.getRowMeta().getFieldIndex("ynzy_costcenter", false);
        int index = 0;
        for (Row row : calcInDataSet) {
            // srcbillentryid comes from the cost record join. Rows that arrive with it empty are
            // logged with their source entry and skipped.
            if (CadEmptyUtils.isEmpty(row.getLong("srcbillentryid"))) {
                logger.error("costrecordInfos is null,billentryid:{}", row.getLong("sourcebillentry"));
                continue;
            }
            // 转出金额全为0时跳过此行
            if (isCompAmtZero(row)) {
                continue;
            }
            Map<String, Object> stdCostDiffBill = new HashMap<>(16);
            stdCostDiffBill.put("indexTmp", index++);//单据行号，排序中，无实际意义，返回时根据key获取数据
            stdCostDiffBill.put("calorg", args.getOrgId());
            stdCostDiffBill.put("costaccount", args.getCostaccountId());
            stdCostDiffBill.put("profitcenter", row.getLong("profitcenter"));//利润中心
            stdCostDiffBill.put("period", args.getPeriodId());
            stdCostDiffBill.put("billtype", row.getLong("billtype"));
            stdCostDiffBill.put("biztype", "A");
            stdCostDiffBill.put("cstype", "bd_supplier");
            stdCostDiffBill.put("createtype", row.getString("createtype"));
            stdCostDiffBill.put("bizdate", DateUtils.getDayStartTime(args.getEndDate()));//业务日期
            stdCostDiffBill.put("bookdate", DateUtils.getDayStartTime(args.getEndDate()));//入账日期
            stdCostDiffBill.put("currency", args.getCurrencyId());
            stdCostDiffBill.put("material", row.getLong("material"));//调整单据行-物料
            stdCostDiffBill.put("storageorgunit", row.getLong("storageorgunit"));//调整对象-库存组织
            stdCostDiffBill.put("mversion", row.getLong("mversion"));//物料版本-版本号
            stdCostDiffBill.put("assist", row.getLong("auxpty"));//调整对象-辅助属性
            stdCostDiffBill.put("lot", row.getString("lot"));//调整对象-批号
            stdCostDiffBill.put("baseunit", row.getLong("baseunit"));//计量单位-基本单位
            stdCostDiffBill.put("warehouse", row.getLong("warehouse"));//仓库-库存组织-仓库字段
            stdCostDiffBill.put("location", row.getLong("location"));//仓库-货位
            stdCostDiffBill.put("invtype", row.getLong("invtype"));//库存状态-库存类型
            stdCostDiffBill.put("invstatus", row.getLong("invstatus"));//库存状态-库存状态
            stdCostDiffBill.put("ownertype", row.get("ownertype"));//货主-货主类型
            stdCostDiffBill.put("owner", row.getLong("owner"));//货主-货主
            stdCostDiffBill.put("project", row.getLong("project"));//调整对象-项目
            stdCostDiffBill.put("adminorg", row.getLong("adminorg"));//管理组织
            stdCostDiffBill.put("invbillnum", row.getString("billno"));//关联库存单据编号
            stdCostDiffBill.put("inventryseq", row.getString("seq"));//关联库存单据行号
            stdCostDiffBill.put("invbillid", row.getLong("id"));//关联库存单据id
            stdCostDiffBill.put("invbillentryid", row.getLong("entryid"));//关联库存单据分录id
            stdCostDiffBill.put("invbizentityobject", "cal_costrecord_subentity");//关联库存单据业务实体
            stdCostDiffBill.put("configuredcode", row.getLong("configuredcode"));//调整对象-配置
            stdCostDiffBill.put("tracknumber", row.getLong("tracknumber"));//调整对象-跟踪号
            stdCostDiffBill.put("wbs", row.getLong("wbs"));//调整对象-项目任务
            stdCostDiffBill.put("costelement", row.getLong("element"));//调整对象-成本要素（金额具体按照字段分配）
            stdCostDiffBill.put("costsubelement", row.getLong("subelement"));//调整对象-成本子要素
            stdCostDiffBill.put("noupdatecalfields", row.getString("noupdatecalfields"));//不需要刷新的计算结果字段

            // 按差异类型设置不同的差异字段
            setDiffAmt(stdCostDiffBill, row);
            stdCostDiffBill.put("billsrctype", "D");//原始单据类别-成本中心
            stdCostDiffBill.put("invbiztype", row.getLong("biztype"));//关联库存业务类型
            stdCostDiffBill.put("ecostcenter", row.getLong("ecostcenter"));//差异转出使用扩展成本中心
            stdCostDiffBill.put("srcsys", "B");//业务来源系统
            //扩展成本中心字段存在时赋值
            if (property != null && costcenterIndex >= 0) {
                // The key is the property's own name as read from the entity metadata.
                stdCostDiffBill.put(property.getName(), row.getLong("ynzy_costcenter"));
            }

            // Each finished map is logged only during debug runs.
            if (!StringUtils.isEmpty(getContext().getInputArgs().getDebugColValue())) {
                logger.info("stdCostDiffBill:info{}", stdCostDiffBill);
            }
            stdCostDiffBillSet.add(stdCostDiffBill);
        }
        return stdCostDiffBillSet;
    }

    /**
     * Writes each non-zero comp amount under the difference field that getDiffTypeField maps it
     * to, and stores their total as adjustamt. Null counts as zero, and an amount whose field maps
     * to null is neither written nor added. For example, comp amounts 10, 0 and -3 with mapped
     * fields give two entries and adjustamt 7. All zeros give adjustamt 0 and no difference
     * entries.
     */
    private void setDiffAmt(Map<String, Object> stdCostDiffBill, Row row) {
        BigDecimal adjustamt = BigDecimal.ZERO;
        // 按差异类型字段设置金额并汇总调整金额
        String[] fields = DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp");
        for (String field : fields) {
            BigDecimal amount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(field));
            String diffField = DiffCalcHelper.getDiffTypeField(field, "comp");
            if (diffField != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                stdCostDiffBill.put(diffField, amount);
                adjustamt = adjustamt.add(amount);
            }
        }
        stdCostDiffBill.put("adjustamt", adjustamt);
    }

    /**
     * True when every comp column is zero or null. compareTo ignores scale, so 0.00 counts as
     * zero. The first non-zero value ends the scan with false.
     */
    private boolean isCompAmtZero(Row row) {
        String[] fields = DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp");
        for (String field : fields) {
            BigDecimal amount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(field));
            if (amount.compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Allocates one level's cost adjustment differences to cost objects. Plain datasets are
     * queried and dimension-filtered first, then cost objects gathered and result headers and
     * in-process standards prepared. One AlgoX job joins adjustments to material allocation lines,
     * adds opening quantities and differences, and splits amounts between in-process and completed
     * output and between main and joint products. It then saves allocation bills and
     * per-cost-object result rows grouped by batchgroupId. batchNo only names the task, and
     * isParallel skips header generation.
     */
    @Override
    public void diffallocDeal(int level, DiffCalcDataArgs args, List<MaterialCodeDto> curCalMats,
                              DebugInfoMsgHandler msgHander, int batchNo, boolean isParallel) {
        // taskNo names the session and the log lines. For example, level 2 and batch 3 give
        // DiffCalc-dalloc_2_3.
        String taskNo = String.format("DiffCalc-dalloc_%s_%s", level, batchNo);

        long start = System.currentTimeMillis();
        Set<Long> curCalMatIds = DiffCalcHelper.getDimMatIdMapFromLvl(curCalMats);
        DataSet dimMatDs = null, matDimCopyDs = null;
        if (getContext().isContainsMaterialOtherDim()) {
            // dimMatDs filters the plain datasets below, while the copy is what the AlgoX session
            // receives later.
            dimMatDs = DiffCalcHelper.getDimMatDsFromLvl(curCalMats);
            matDimCopyDs = dimMatDs.copy();
        }
        // 0.获取跌价差异
        DataSet fallPriceData = DiffCalcDataInputFactory.getFallPrice(args, curCalMatIds);
        // 1.获取材料分配数据
        Input[] costRecordDs = DiffCalcDataInputFactory.getCalCostRecordInfoByMaterialId(args, curCalMatIds, getContext().getDiffAllocMatQuSize());
        DataSet curMatAllocDs = DiffCalcDataInputFactory.getCurMatAllocData(args, curCalMatIds);
        // 汇总过滤维度
        if (getContext().isContainsMaterialOtherDim() && dimMatDs != null){
            // Each of the three allocation datasets is narrowed by the same dimension rows before
            // its cost objects are collected, so cost objects of other dimension values are not
            // processed.
            curMatAllocDs = DiffCalcHelper.joinDimMatDsToFilterDs(curMatAllocDs, dimMatDs, getContext().getDiffMatLvlDim());
        }
        logDataSet(curMatAllocDs, ResManager.loadKDString("材料分配单:", "DiffCalcAction_20", "macc-sca-algox"), msgHander);

        // 获取差异分配数据
        DataSet curPurAllocDs = DiffCalcDataInputFactory.getEndPurchDiffAllocDs(args, curCalMatIds);
        // 汇总过滤维度
        if (getContext().isContainsMaterialOtherDim() && dimMatDs != null){
            curPurAllocDs = DiffCalcHelper.joinDimMatDsToFilterDs(curPurAllocDs, dimMatDs, getContext().getDiffMatLvlDim());
        }
        // 2.本期差异分配单
        DataSet curVouPurAllocDs = DiffCalcDataInputFactory.getCurPurchDiffAllocDs(args, curCalMatIds);
        // 汇总过滤维度
        if (getContext().isContainsMaterialOtherDim() && dimMatDs != null){
            curVouPurAllocDs = DiffCalcHelper.joinDimMatDsToFilterDs(curVouPurAllocDs, dimMatDs, getContext().getDiffMatLvlDim());
        }
        logDataSet(curPurAllocDs, ResManager.loadKDString("差异分配单（在产）:", "DiffCalcAction_21", "macc-sca-algox"), msgHander);

        // 获取成本对象信息
        Set<Long> costobjectIds = getCostobjectIds(curMatAllocDs, curPurAllocDs, curVouPurAllocDs);

        // Main and joint product info per cost object for the period. It drives the in-process and
        // main/joint splits and bill saving, and printObjectInfo prints it for a debug cost
        // object.
        Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap = ScaCalcHelper.getMainJoinSideCalcResultInfo(args.getOrgId(),
                args.getCostaccountId(), args.getPeriodId(), args.getPrePeriodId(),
                costobjectIds, args.getStartDate(), args.getEndDate(), args.isExtMarkup(), args.getGroupAccountType());
        printObjectInfo(args, mainJoinSideCostObjectInfoMap, msgHander);
        // Result headers are generated here only when not running in parallel. They go into the
        // context map that DiffAllocSubCalcResultSaveFunction receives when saving result rows.
        if (!isParallel) {
            long gstart = System.currentTimeMillis();
            int size = DiffCalcHelper.generateCostobjectDiffCalcResult(args, getContext().getCostobjectDiffCalcResultIdMap(),
                    costobjectIds, mainJoinSideCostObjectInfoMap);
            logger.info("差异分摊-第{}层物料生成计算结果单数为{}，耗时为{}", taskNo, size, System.currentTimeMillis() - gstart);
        }
        // Loaded on first use and kept in the context, so later levels and batches reuse it.
        if (getContext().getDiffProAllocStdMap() == null) {
            // 获取在产品分配标准
            getContext().setDiffProAllocStdMap(ProAllocStdHelper.getDiffProAllocStdMap(args.getOrgId(), args.getCostaccountId()));
        }
        //获取约当产量
        Map<String, BigDecimal> equivalentMap = ScaCalcHelper.getEquivalentMap(args.getOrgId(), args.getCostaccountId(), null,
                new ArrayList<>(costobjectIds), true, args.isExtMarkup(), args.getGroupAccountType());
        // 已计算的分摊结果
        OrmInput preDiffCalcResultDs = DiffCalcDataInputFactory.getPreDiffCalcResult(args, costobjectIds, curCalMatIds);

        // 物料对应的成本要素分析
        DataSet materialSubElementDs = DiffCalcDataInputFactory.getCostTypeMaterialSubElementMap(args, curCalMatIds);
        logDataSet(materialSubElementDs, ResManager.loadKDString("物料对应的子要素：", "DiffCalcAction_22", "macc-sca-algox"), msgHander);

        // 成本要素数据
        OrmInput elementDs = DiffCalcDataInputFactory.getElementDs();
        // 物料的基本单位数据
        OrmInput materialBUnitDs = DiffCalcDataInputFactory.getMaterialDs(curCalMatIds);
        logger.info("差异分摊-第{}层准备数据耗时：{}", taskNo, System.currentTimeMillis() - start);
        start = System.currentTimeMillis();

        // From here to commit only the job is described, and only its outputs are read back
        // afterwards.
        JobSession session = AlgoX.createSession(taskNo);
        // 基础数据获取
        DataSetX curMatAllocDsX = session.fromInput(new DataSetInput(curMatAllocDs));
        // 差异归集数据
        DataSetX costAjustDsX = DiffCalcDataInputFactory.getCostAdjustCollData(args, curCalMatIds, session, getContext().getDiffAllocMatQuSize(), getContext().isDiffCostadjBatch());
        DataSetX curPurAllocDsX = session.fromInput(new DataSetInput(curPurAllocDs));

        // 物料依赖的基础数据
        DataSetX materialBUnitDsX = session.fromInput(materialBUnitDs);
        DataSetX preDiffCalcResultDsX = session.fromInput(preDiffCalcResultDs);
        DataSetX curVouPurAllocDsX = session.fromInput(new DataSetInput(curVouPurAllocDs));
        DataSetX materialSubElementDsX = session.fromInput(new DataSetInput(materialSubElementDs));
        DataSetX elementDsX = session.fromInput(elementDs);
        DataSetX costRecordDsX = session.fromInput(costRecordDs);
        DataSetX matDimDsX = null;
        if (matDimCopyDs != null){
            //如果含其他维度则按维度过滤
            matDimDsX = session.fromInput(new DataSetInput(matDimCopyDs));
        }
        // A fixed subset of allocation columns, shared by the quantity sums below and by the
        // adjustment join.
        DataSetX curMatAllocNotHadDetailDsX = curMatAllocDsX.select(new String[]{"matallocid", "matallocentryid", "sourcebillentryid", "relacostobject", "material", "mversion", "auxpty",
                "configuredcode", "tracknumber", "project", "lot", "wbs", "keycol", "keycolid", "totalqty", "costcenter", "costobject", "manuorg",
                "qty", "standardcost", "standardamt"});
        // Per material dimension, cost object, manufacturing org and cost center, qty sums into
        // currqty and standardamt into curramt. For example, two allocation lines of 4 and 6 units
        // with amounts 40 and 60 become currqty 10 and curramt 100.
        DataSetX matAllocQtyStdDsx = curMatAllocNotHadDetailDsX.groupBy(new String[]{"material", "mversion", "auxpty",
                        "configuredcode", "tracknumber", "project", "lot", "wbs", "keycol", "keycolid", "costobject",
                        "manuorg", "costcenter"}).sum("qty", "currqty")
                .sum("standardamt", "curramt");
        // Earlier results are narrowed by dimension before both uses below, the opening quantity
        // rows and the rows later merged into the result.
        if (matDimDsX != null) {
            preDiffCalcResultDsX = DiffCalcHelper.joinDimMatDsXToFilterDs(preDiffCalcResultDsX, matDimDsX, getContext().getDiffMatLvlDim());
        }
        //从之前计算差异数据，取出主产品的期初产量和金额数据
        DataSetX preresultMainStdDsx = preDiffCalcResultDsX.filter("costobject=relacostobject")
                .select(new String[]{"material", "mversion", "auxpty",
                        "configuredcode", "tracknumber", "project", "lot", "wbs", "keycol", "keycolid",
                        "costobject", "costcenter", "manuorg", "startqty", "startamt"});


        // Must follow the filter above, which still reads startqty and startamt;
        // dealPreDiffCalcResultDs removes those columns.
        preDiffCalcResultDsX = dealPreDiffCalcResultDs(preDiffCalcResultDsX, materialSubElementDsX, elementDsX);

        // Current rows get zero opening columns so they can be unioned with the opening rows and
        // summed per key. For example, an opening row with startqty 5 and a current row with
        // currqty 10 for one cost object become one row holding both.
        matAllocQtyStdDsx = DataSetXHelper.addBigDecimalFields(matAllocQtyStdDsx, new String[]{"startqty", "startamt"});

        // 合并期初数量、金额
        matAllocQtyStdDsx = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(matAllocQtyStdDsx, preresultMainStdDsx);
        matAllocQtyStdDsx = matAllocQtyStdDsx.groupBy(new String[]{"material", "mversion", "auxpty",
                        "configuredcode", "tracknumber", "project", "lot", "wbs", "keycol", "keycolid",
                        "costobject", "costcenter", "manuorg"}).sum("startqty").sum("startamt")
                .sum("currqty").sum("curramt");


        costAjustDsX = logDataSetX(costAjustDsX, ResManager.loadKDString("差异归集单-数据", "DiffCalcAction_19", "macc-sca-algox"), msgHander);
        // An inner join. Adjustment rows whose record and entry match no cost record row are
        // dropped, and the rest gain the business bill ids used to reach allocation lines.
        costAjustDsX = costAjustDsX.join(costRecordDsX).on("recordid", "recordid").on("rentryid", "rentryid")
                .select(costAjustDsX.getRowMeta().getFieldNames(), new String[]{"bizbillid", "bizbillentryid"});
        // Fall-price rows are added after the cost record join, so they take no part in it. They
        // meet allocation lines in the next join only through their own bizbillentryid.
        if (fallPriceData != null && !fallPriceData.isEmpty()) {
            DataSetX fallPriceDataX = session.fromInput(new DataSetInput(fallPriceData));
            costAjustDsX = DataSetXHelper.unionIfRowDiff(costAjustDsX, fallPriceDataX);
            costAjustDsX = logDataSetX(costAjustDsX, ResManager.loadKDString("差异归集单-添加跌价差异数据", "DiffCalcAction_48", "macc-sca-algox"), msgHander);
        }
        // 材料分配关联差异归集
        DataSetX curMatAllocDiffDsX = curMatAllocNotHadDetailDsX.join(costAjustDsX).on("sourcebillentryid", "bizbillentryid")
                .select(curMatAllocNotHadDetailDsX.getRowMeta().getFieldNames()
                        , DiffCalcHelper.stringArrUnion(new String[]{"costadjustid", "adjuestbillno", "costadjustentryid",
                                "costadjustdetailId", "costelement", "costsubelement"}, DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "curr")));

        //差异分摊处理直接材料共耗分配处理
        if (getContext().isDiffAllocDealUAlloc()) {
            // Only allocation lines that have an adjustment reach here, because the join above is
            // inner. Shared-use rows are reallocated before any summing.
            curMatAllocDiffDsX = matUnionAllocDeal(args, curMatAllocDiffDsX, msgHander);
        }

        // 收集成本调整单ID
        DataSetX matDiffCostadjstDsx = null;
        // The ids are collected here, while rows still carry one adjustment each and before
        // matDiffUnionDsx sums them per material and subelement. The result is joined to the
        // allocation bill rows in savePurAllocBill.
        if (getContext().isDiffAllocSaveCadjId()) {
            matDiffCostadjstDsx = curMatAllocDiffDsX.groupBy(new String[]{"material", "mversion", "auxpty"
                            , "configuredcode", "tracknumber", "project", "lot", "wbs", "keycol",
                            "keycolid", "costobject"})
                    .reduceGroup(new DiffAllocCostAdustIdCollectFunction(msgHander));
        }
        // The order matters: opening rows and quantities are merged first, then the in-process and
        // main/joint splits, whose output feeds both the bill save and the result rows.
        curMatAllocDiffDsX = matDiffUnionDsx(curMatAllocDiffDsX, matAllocQtyStdDsx, curPurAllocDsX,
                materialSubElementDsX, materialBUnitDsX,
                msgHander);
        curMatAllocDiffDsX = matDiffMainJoinAllocDsx(args, curMatAllocDiffDsX, mainJoinSideCostObjectInfoMap, equivalentMap,
                msgHander);

        // 生成差异分配单
        DataSetX saveMatAllocDiffDsx = savePurAllocBill(args, curMatAllocDiffDsX, curVouPurAllocDsX,
                matDiffCostadjstDsx, elementDsX, mainJoinSideCostObjectInfoMap, msgHander);
        //关联成本要素
        curMatAllocDiffDsX = curMatAllocDiffDsX.leftJoin(elementDsX).on("subelement", "subelement")
                .select(curMatAllocDiffDsX.getRowMeta().getFieldNames(), new String[]{"element"});
        // 生成下阶计算结果差异
        curMatAllocDiffDsX = generateDownDiffDsx(args, curMatAllocDiffDsX, preDiffCalcResultDsX, materialBUnitDsX,
                msgHander, costobjectIds.size());

        // 分组，保存下阶分摊结果
        curMatAllocDiffDsX = curMatAllocDiffDsX.groupBy(new String[]{"batchgroupId"}).
                reduceGroup(new DiffAllocSubCalcResultSaveFunction(getContext().getCostobjectDiffCalcResultIdMap(),
                        args.getPeriodId(), args.getOrgId(), getContext().getBatchExecuteSize()));

        // Only the result branch is read back, and each of its rows reports in size how many rows
        // it saved.
        DataSetOutput result = new DataSetOutput(curMatAllocDiffDsX.getRowMeta());
        curMatAllocDiffDsX.output(result);
        // Gives the bill save branch a sink so the commit evaluates it; its rows are not read
        // back.
        saveMatAllocDiffDsx.output(new IgnoreOutput());
        try {
            session.commit(2, TimeUnit.HOURS);
            logger.info("差异分摊-第{}层准备数据耗时：{}", taskNo, System.currentTimeMillis() - start);
        } catch (Exception e) {
            logger.error("差异分配计算出错：", e);
            throw e;
        }

        DataSet resultDs = session.readDataSet(result.getId());
        int batch = 0;
        int saveSize = 0;
        // Each row stands for one saved batch. For example, three rows with sizes 100, 100 and 40
        // log three batches and 240 saved rows.
        for (Row row : resultDs) {
            batch++;
            saveSize += row.getInteger("size");
        }
        logger.info("差异分摊-第{}层保存批次数为：{},保存的数据：{},成本对象数：{}", taskNo, batch, saveSize, costobjectIds.size());
    }

    /**
     * Prepares earlier result rows for merging. It drops id, startqty and startamt, attaches the
     * material's subelement and that subelement's element, then sets costelement and
     * costsubelement. Both looked-up values are used when present. Otherwise the defaults from the
     * input args are used when both exist. Failing that, the row keeps its own values.
     */
    private DataSetX dealPreDiffCalcResultDs(DataSetX preDiffCalcResultDsX, DataSetX materialSubElementDsX, DataSetX elementDsX) {
        // 期初差异数据删除id、期初数量和金额字段，关联物料的子要素和要素
        preDiffCalcResultDsX = preDiffCalcResultDsX.removeFields(new String[]{"id", "startqty", "startamt"});
        preDiffCalcResultDsX = preDiffCalcResultDsX.leftJoin(materialSubElementDsX).on("material", "material")
                .select(preDiffCalcResultDsX.getRowMeta().getFieldNames(), new String[]{"subelement"});
        preDiffCalcResultDsX = preDiffCalcResultDsX.leftJoin(elementDsX).on("subelement", "subelement")
                .select(preDiffCalcResultDsX.getRowMeta().getFieldNames(), new String[]{"element"});
        //子要素或要素缺失时使用默认要素
        Long defSubElementId = getContext().getInputArgs().getDefSubElementId();
        Long defElementId = getContext().getInputArgs().getDefElementId();
        // A material with several subelements yields one row per subelement from the left join,
        // and each row then receives its own element pair here.
        preDiffCalcResultDsX = preDiffCalcResultDsX.map(new MapFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

            @Override
            public RowX map(RowX row) {
                Long subelement = row.getLong(sourceRowMeta.getFieldIndex("subelement"));
                Long element = row.getLong(sourceRowMeta.getFieldIndex("element"));
                if (!CadEmptyUtils.isEmpty(subelement) && !CadEmptyUtils.isEmpty(element)) {
                    row.set(sourceRowMeta.getFieldIndex("costelement"), element);
                    row.set(sourceRowMeta.getFieldIndex("costsubelement"), subelement);
                } else {
                    if (!CadEmptyUtils.isEmpty(defSubElementId) && !CadEmptyUtils.isEmpty(defElementId)) {
                        row.set(sourceRowMeta.getFieldIndex("costelement"), defElementId);
                        row.set(sourceRowMeta.getFieldIndex("costsubelement"), defSubElementId);
                    }
                }
                return row;
            }
        });
        return preDiffCalcResultDsX;
    }

    /**
     * Builds the result rows saved per cost object. Total columns and a type column are added, and
     * rows are reduced per material dimension, cost object and related cost object. They are then
     * unioned with earlier results and summed per type, element and subelement. Standard and
     * actual cost columns and a batchgroupId are added, rows are reduced again with a batch size,
     * and the base unit is joined. costobjectSize sets that batch size.
     */
    private DataSetX generateDownDiffDsx(DiffCalcDataArgs args, DataSetX matAllocDiffDsx, DataSetX preDiffCalcResultDsX,
                                         DataSetX materialBUnitDsX, DebugInfoMsgHandler msgHander, int costobjectSize) {
        // 增加累计字段和类型字段
        matAllocDiffDsx = DataSetXHelper.addBgAndStrFields(matAllocDiffDsx,
                DiffCalcHelper.stringArrUnion(new String[]{"totalqty", "totalamt"},
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "total")), new String[]{"type"},
                new String[]{"5"});

        matAllocDiffDsx = matAllocDiffDsx.groupBy(new String[]{"material", "mversion", "auxpty", "configuredcode", "tracknumber",
                "project", "lot", "wbs", "keycol", "keycolid", "costobject", "relacostobject"})
                .reduceGroup(new DiffAllocResultSumDealFunction());
        matAllocDiffDsx = logDataSetX(matAllocDiffDsx, ResManager.loadKDString("汇总差异(关联标准成本和基本单位，和上期的累计结转)1：", "DiffCalcAction_31", "macc-sca-algox"), msgHander);

        matAllocDiffDsx = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(matAllocDiffDsx, preDiffCalcResultDsX);
        matAllocDiffDsx = logDataSetX(matAllocDiffDsx, ResManager.loadKDString("汇总差异(关联标准成本和基本单位，和上期的累计结转)2：", "DiffCalcAction_32", "macc-sca-algox"), msgHander);
        matAllocDiffDsx = DataSetXHelper.groupBySum(matAllocDiffDsx, new String[]{"type", "material", "mversion", "auxpty",
                        "configuredcode", "tracknumber", "project", "lot", "wbs", "keycol", "keycolid", "costobject", "relacostobject",
                        "costelement", "costsubelement"},
                DiffCalcHelper.stringArrUnion(new String[]{"startqty", "startamt", "currqty", "curramt",
                        "compqty", "compamt", "endqty", "endamt", "totalqty", "totalamt"}
                        , DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "start"),
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "curr"),
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"),
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "end"),
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "total")));

        // 加标准成本和实际成本
        matAllocDiffDsx = DataSetXHelper.addBigDecimalFields(matAllocDiffDsx,
                new String[]{"startstdcost", "startactcostupamt", "currstdcost", "curractcostupamt", "compstdcost",
                        "compactcostupamt", "endstdcost", "endactcostupamt", "totalstdcost", "totalactcostupamt"});
        //构建分批保存字段
        matAllocDiffDsx = matAllocDiffDsx.addFields(new Field[]{new Field("batchgroupId", DataType.IntegerType)}, new Object[]{0});

        // 汇总计算实际成本发生额
        int batchSize = costobjectSize / 50;
        // The batch size is one fiftieth of the cost object count, with a floor of 16. For
        // example, 400 cost objects give 8, which is raised to 16, and 2000 give 40.
        if (batchSize < 16) {
            batchSize = 16;
        }
        // batchgroupId starts at 0 for every row. This reduction receives the batch size, and its
        // output's batchgroupId is the key the caller groups on for saving.
        matAllocDiffDsx = matAllocDiffDsx.groupBy(new String[]{"material", "mversion", "auxpty", "configuredcode",
                        "tracknumber", "project", "lot", "wbs", "keycol", "keycolid", "costobject", "relacostobject"})
                .reduceGroup(new DiffAllocActAmtCalcSumFunction(args, batchSize));

        // 关联基本单位
        matAllocDiffDsx = matAllocDiffDsx.leftJoin(materialBUnitDsX).on("material", "id")
                .select(matAllocDiffDsx.getRowMeta().getFieldNames(), new String[]{"baseunit"});
        matAllocDiffDsx = logDataSetX(matAllocDiffDsx, ResManager.loadKDString("汇总差异(关联标准成本和基本单位，和上期的累计结转)3：", "DiffCalcAction_44", "macc-sca-algox"), msgHander);
        return matAllocDiffDsx;
    }

    /**
     * Builds the allocation bill rows. It takes rows with a subelement, keyed by material
     * dimensions, cost object, related cost object, element and subelement, with comp and end
     * amounts. Current-period allocation bill rows are merged in and summed, and adjustment ids
     * and element numbers are attached. A save function then reduces each material, mversion and
     * auxpty group. The caller gives the result only an ignoring sink.
     */
    private DataSetX savePurAllocBill(DiffCalcDataArgs args, DataSetX matAllocDiffDsx, DataSetX curVouPurAllocDsX, DataSetX matDiffCostadjstDsx,
                                      DataSetX elementDsX, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap, DebugInfoMsgHandler msgHander) {
        // 生成差异分配单的保存信息
        DataSetX purAllocDiffDsx = matAllocDiffDsx.filter("costsubelement>0")
                .select(DiffCalcHelper.stringArrUnion(new String[]{"material", "mversion", "auxpty",
                                "configuredcode", "tracknumber", "project", "lot", "wbs", "keycol", "keycolid", "costobject", "relacostobject",
                                "costelement", "costsubelement"}, DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"),
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "end")));
        // 合并本期差异分配单数据
        purAllocDiffDsx = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(purAllocDiffDsx, curVouPurAllocDsX);
        // Summing after the union merges a computed row and a current-period bill row that share
        // the full key into one bill line.
        purAllocDiffDsx = DataSetXHelper.groupBySum(purAllocDiffDsx, new String[]{"material", "mversion", "auxpty",
                        "configuredcode", "tracknumber", "project", "lot", "wbs", "keycol", "keycolid", "costobject", "relacostobject",
                        "costelement", "costsubelement"},
                DiffCalcHelper.stringArrUnion(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"),
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "end")));

        // Adjustment ids are attached on the material dimensions and cost object only, so every
        // element row of that cost object receives the same id list.
        if (matDiffCostadjstDsx != null) {
            purAllocDiffDsx = purAllocDiffDsx.leftJoin(matDiffCostadjstDsx).on("material", "material").on("mversion", "mversion")
                    .on("auxpty", "auxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber").on("project", "project")
                    .on("lot", "lot").on("wbs", "wbs").on("keycol", "keycol").on("keycolid", "keycolid")
                    .on("costobject", "costobject")
                    .select(purAllocDiffDsx.getRowMeta().getFieldNames(), new String[]{"costadjustids"});
        }
        purAllocDiffDsx = logDataSetX(purAllocDiffDsx, ResManager.loadKDString("差异分配单保存前数据：", "DiffCalcAction_30", "macc-sca-algox"), msgHander);

        // Subelement and element numbers are looked up by costsubelement, which is always positive
        // here because of the filter at the start.
        purAllocDiffDsx = purAllocDiffDsx.leftJoin(elementDsX).on("costsubelement", "subelement").select(purAllocDiffDsx.getRowMeta().getFieldNames(),
                new String[]{"subelementnum", "elementnum"});
        // 按物料分组保存差异分配单
        purAllocDiffDsx = purAllocDiffDsx.groupBy(new String[]{"material", "mversion", "auxpty"})
                .reduceGroup(new DiffAllocBillSaveFunction(args, mainJoinSideCostObjectInfoMap));
        return purAllocDiffDsx;
    }

    /**
     * Adds zero comp and end columns for quantity, amount and each difference field. It then runs
     * two reductions per material dimension and cost object. The first is the in-process split,
     * using the main/joint info, the in-process standards and the equivalent quantities. The
     * second is the main/joint allocation.
     */
    private DataSetX matDiffMainJoinAllocDsx(DiffCalcDataArgs args, DataSetX matAllocDiffDsx, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap
            , Map<String, BigDecimal> equivalentMap, DebugInfoMsgHandler msgHander) {
        // 准备数据
        matAllocDiffDsx = DataSetXHelper.addBigDecimalFields(matAllocDiffDsx,
                DiffCalcHelper.stringArrUnion(new String[]{"compqty", "compamt", "endqty", "endamt"},
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"),
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "end")));
        // 在产品计算
        matAllocDiffDsx = matAllocDiffDsx
                .groupBy(new String[]{"material", "mversion", "auxpty", "configuredcode", "tracknumber",
                        "project", "lot", "wbs", "keycol", "keycolid", "costobject"})
                .reduceGroup(new DiffAllocInCostCalcSumFunction(args, mainJoinSideCostObjectInfoMap, getContext().getDiffProAllocStdMap(), equivalentMap, msgHander));

        matAllocDiffDsx = logDataSetX(matAllocDiffDsx, ResManager.loadKDString("在产品计算后：", "DiffCalcAction_28", "macc-sca-algox"), msgHander);
        // 增加关联成本对象和关联产品类型字段，进行主联分摊
        matAllocDiffDsx = matAllocDiffDsx.addFields(new Field[]{new Field("relacostobject", DataType.LongType),
                new Field("relaproducttype", DataType.StringType)}, new Object[]{0L, " "});
        // relacostobject starts at 0 and relaproducttype at a single space on every row before the
        // main/joint function reduces each group.
        matAllocDiffDsx = matAllocDiffDsx.groupBy(new String[]{"material", "mversion", "auxpty", "configuredcode", "tracknumber",
                        "project", "lot", "wbs", "keycol", "keycolid", "costobject"})
                .reduceGroup(new DiffAllocMainJoinAllocSumFunction(args, mainJoinSideCostObjectInfoMap));
        matAllocDiffDsx = logDataSetX(matAllocDiffDsx, ResManager.loadKDString("主联分摊后：", "DiffCalcAction_29", "macc-sca-algox"), msgHander);
        return matAllocDiffDsx;
    }

    /**
     * Merges current differences with opening allocation bill rows and quantity rows. Current
     * differences are summed per dimension and element and given zero opening columns, then
     * unioned with the bill rows. Rows without a subelement are dropped, quantity rows are unioned
     * in, and the material's subelement is joined. Everything is then summed per dimension and the
     * base unit and precision attached.
     */
    private DataSetX matDiffUnionDsx(DataSetX matAllocDiffDsx, DataSetX matAllocQtyStdDsx, DataSetX curPurAllocDsX,
                                     DataSetX materialSubElementDsX, DataSetX materialBUnitDsX,
                                     DebugInfoMsgHandler msgHander) {
        // 按物料、成本对象、子要素汇总
        matAllocDiffDsx = DataSetXHelper.groupBySum(matAllocDiffDsx, new String[]{"material", "mversion", "auxpty",
                        "configuredcode", "tracknumber", "project", "lot", "wbs", "keycol", "keycolid",
                        "costcenter", "costobject", "manuorg", "costelement", "costsubelement"},
                DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "curr"));
        matAllocDiffDsx = DataSetXHelper.addBigDecimalFields(matAllocDiffDsx,
                DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "start"));
        // 合并差异分配单数据(期初数据)
        matAllocDiffDsx = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(matAllocDiffDsx, curPurAllocDsX);
        // 过滤无子要素的数据
        matAllocDiffDsx = matAllocDiffDsx.filter("costsubelement>0");
        // 数量、成本进行关联，缺失补0
        matAllocDiffDsx = DataSetXHelper.addBigDecimalFields(matAllocDiffDsx, new String[]{"startqty", "startamt", "currqty", "curramt"});
        // The quantity rows are unioned after the subelement filter, so they survive it even
        // though they have no costsubelement column.
        matAllocDiffDsx = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(matAllocDiffDsx, matAllocQtyStdDsx);
        // The material's subelement joins as a separate column and is part of the sum key below,
        // so each material subelement gets its own row.
        matAllocDiffDsx = matAllocDiffDsx.leftJoin(materialSubElementDsX).on("material", "material")
                .select(matAllocDiffDsx.getRowMeta().getFieldNames(), new String[]{"subelement"});

        // 按维度汇总数量和金额
        matAllocDiffDsx = DataSetXHelper.groupByAndDataDeal(matAllocDiffDsx, new String[]{"material", "mversion", "auxpty",
                        "configuredcode", "tracknumber", "project", "lot", "wbs", "keycol", "keycolid",
                        "costcenter", "costobject", "manuorg", "subelement", "costelement", "costsubelement"},
                DiffCalcHelper.stringArrUnion(new String[]{"startamt", "curramt", "startqty", "currqty"},
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "start"),
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "curr")),
                null, null);
        // 关联基本单位和精度
        matAllocDiffDsx = matAllocDiffDsx.leftJoin(materialBUnitDsX).on("material", "id").select(matAllocDiffDsx.getRowMeta().getFieldNames(),
                new String[]{"baseunit", "precision"});
        matAllocDiffDsx = logDataSetX(matAllocDiffDsx, ResManager.loadKDString("按物料+成本对象+差异类型合并：", "DiffCalcAction_27", "macc-sca-algox"), msgHander);
        return matAllocDiffDsx;
    }

    /**
     * Gives allocation lines their standard cost by subelement. Lines with a non-zero subentryid
     * already carry detail and pass through. Lines with 0 or null are joined to the standard cost
     * rows by matcostid, given an empty substandardamt, and reduced per allocation line and cost
     * object. The two parts are unioned, and only rows with a positive cost element are kept.
     */
    private DataSetX matAllocRelaStd(DiffCalcDataArgs args, DataSetX curMatAllocDsX, DataSetX matcostStdDsX) {
        DataSetX actDataSet = curMatAllocDsX.filter("subentryid != 0 and subentryid is not null");
        DataSetX stdDataSet = curMatAllocDsX.filter("subentryid == 0 or subentryid is null");
        DataSetX resultDataSetDsx = stdDataSet.leftJoin(matcostStdDsX).on("matcostid", "matcostid")
                .select(new String[]{"matallocid", "matallocentryid",
                                "manuorg", "material", "mversion", "auxpty", "configuredcode",
                                "tracknumber", "project", "lot", "wbs", "keycol", "keycolid",
                                "matcostid", "subentryid", "costcenter", "relacostobject", "costobject",
                                "qty", "standardcost", "standardamt"},
                        new String[]{"costelement", "costsubelement", "substandardcost"});
        resultDataSetDsx = DataSetXHelper.addBigDecimalFields(resultDataSetDsx, new String[]{"substandardamt"});
        resultDataSetDsx = resultDataSetDsx.groupBy(new String[]{"matallocid", "matallocentryid", "costobject"})
                .reduceGroup(new DiffAllocMatBillStdCalcFunction(args));
        DataSetX curMatAllocStdDsX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(resultDataSetDsx, actDataSet);
        return curMatAllocStdDsX.filter("costelement>0");
    }

    //处理材料费用共耗分配
    private DataSetX matUnionAllocDeal(DiffCalcDataArgs args, DataSetX curMatAllocDiffDsX, DebugInfoMsgHandler msgHander) {
        // 判断是否直接耗用物料
        DataSetX directMatAllocDiffDsx = curMatAllocDiffDsX.filter("relacostobject>0");
        // Rows with a positive related cost object are direct use and pass through unchanged. Rows
        // with 0 are shared use and are reallocated per allocation bill, adjustment detail and
        // subelement. A row with a negative related cost object matches neither filter and is
        // absent from the union.
        DataSetX publicMatAllocDiffDsx = curMatAllocDiffDsX.filter("relacostobject=0");
        //按照 matallocid costadjustdetailId costsubelement 进行共耗分配
        publicMatAllocDiffDsx = publicMatAllocDiffDsx.groupBy(new String[]{"matallocid", "costadjustdetailId", "costsubelement"})
                .reduceGroup(new DiffAllocPubMatAllocFunction(args));
        publicMatAllocDiffDsx = logDataSetX(publicMatAllocDiffDsx, ResManager.loadKDString("材料耗用分配单共耗分配：", "DiffCalcAction_26", "macc-sca-algox"), msgHander);

        return directMatAllocDiffDsx.union(publicMatAllocDiffDsx);
    }

    /**
     * Distinct cost object ids from the three datasets. Each is read through a copy so the
     * originals can still be fed to the session.
     */
    private Set<Long> getCostobjectIds(DataSet curMatAllocDs, DataSet curPurAllocDs, DataSet curVouPurAllocDs) {
        // 本期的材料分配单、差异分配单的成本对象
        DataSet curMatAllocCopyDs = curMatAllocDs.copy().groupBy(new String[]{"costobject"}).finish();
        Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(curMatAllocCopyDs, "costobject", false);
        DataSet curPurAllocCopyDs = curPurAllocDs.copy().groupBy(new String[]{"costobject"}).finish();
        costobjectIds.addAll(ScaCalcHelper.getLongIdSetFromDs(curPurAllocCopyDs, "costobject", false));
        DataSet curVouPurAllocCopyDs = curVouPurAllocDs.copy().groupBy(new String[]{"costobject"}).finish();
        costobjectIds.addAll(ScaCalcHelper.getLongIdSetFromDs(curVouPurAllocCopyDs, "costobject", false));
        return costobjectIds;
    }

    /**
     * 差异分摊计算-输出调试成本对象的计算结果对象信息
     */
    private void printObjectInfo(DiffCalcDataArgs args, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap, DebugInfoMsgHandler msgHander) {
        // Runs only when the debug column is costobject. The value is parsed as a long, and that
        // cost object's info map is printed when present. A non-numeric value makes Long.valueOf
        // throw, and the catch only logs it at debug level.
        if (StringUtils.isNotEmpty(args.getDebugColValue()) && "costobject".equals(args.getDebugColName())) {
            try {
                Long costobjectId = Long.valueOf(args.getDebugColValue());
                Map<Long, CalcResultObjectInfo> detailsMap = mainJoinSideCostObjectInfoMap.get(costobjectId);
                if (detailsMap != null && msgHander != null) {
                    msgHander.dealInfoMsg("\r\nCalcResultObjectInfo-" + detailsMap);
                }
            } catch (Exception ex) {
                //目前不需要处理
                if (logger.isDebugEnabled()) {
                    logger.debug("差异分摊计算-long类型转换问题，不需要关注 ->{}", ex.getMessage());
                }
            }
        }
    }
}
