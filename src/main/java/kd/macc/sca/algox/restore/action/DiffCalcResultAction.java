/*
 * Fills the summary entries of the difference calc result documents in two stages. doExecute adds
 * the current result ids to the context's cost object to result map and splits the cost objects
 * into batches. It sends one DiffCalcResultTaskAction per batch and waits for all of them to end.
 * calResultDeal does the work of one batch. It reads six inputs in one AlgoX job and merges the
 * first four into value arrays per component. It then adds current differences into the totals,
 * sums each related cost object and attaches the calc key column rows before it saves the loaded
 * documents.
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.sca.algox.constants.TaskRecordProp;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.DiffCalcDataInputFactory;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.action.task.DiffCalcResultParam;
import kd.macc.sca.algox.restore.action.task.DiffCalcResultTaskAction;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;

/**
 * 差异计算结果：builds the summary entries (entryentity1) of the sca_diffcalcresult documents. Per
 * cost object, one component entry (type1 "1") per consumed component with the standard figures of
 * the calc result, the lower-level differences allocated to it and its unabsorbed differences; its
 * totals are the previous period's carried totals plus this period's differences. One summary entry
 * (type1 "5") per related cost object sums its components. Components keep their calc key columns
 * in the sub-entry.
 */
public class DiffCalcResultAction extends AbstractDiffCalcAction {

    private static final Log logger = LogFactory.getLog(DiffCalcResultAction.class);

    /**
     * Calc result entries of this data type are the components.
     */
    private static final String COMP_DATA_TYPE = "1";

    /**
     * Key layout of every value array. Index 0, the related cost object, keys the summaries. Index
     * 1, the element, is the column that the calc key column rows lack. A null key becomes 0.
     */
    private static final String[] KEY_COLS = {"relacostobject", "element", "subelement", "material", "mversion", "auxpty", "keycolid"};

    /**
     * Entry field names matched to KEY_COLS by position; for example, values[3] (material) goes to
     * material1.
     */
    private static final String[] KEY_COLS1 = {"relacostobject1", "element1", "subelement1", "material1", "matversion1", "auxpty1", "keycol1id"};

    /**
     * The first ten value columns. Summary entries take these only from the summary input, because
     * the component sums start after them.
     */
    private static final String[] QTY_AMT_COLS = {"startqty", "startamt", "currqty", "curramt", "compqty", "compamt", "endqty", "endamt",
            "totalqty", "totalamt"};

    /**
     * Each prefix names one block of difference columns; the totals step adds the curr block into
     * the total block.
     */
    private static final String[] DIFF_PRES = {"start", "curr", "comp", "end", "total"};

    /**
     * Value part of each array: the ten quantity and amount columns, then the DIFF_FIELD_ARR
     * columns once per prefix in DIFF_PRES order. With three difference fields, curr sits at 13 to
     * 15 and total at 22 to 24, which are array positions 20 to 22 and 29 to 31.
     */
    private static final List<String> VALUE_COLS = new ArrayList<>(Arrays.asList(QTY_AMT_COLS));

    static {
        for (String pre : DIFF_PRES) {
            VALUE_COLS.addAll(Arrays.asList(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, pre)));
        }
    }

    @Override
    protected void doExecute() {
        // Runs only when the run calculates; no task record entry is written otherwise.
        if (!getContext().isCalc()) {
            return;
        }
        logger.info("差异分摊-生成计算结果-开始");
        long time = System.currentTimeMillis();
        DiffCalcDataArgs args = getContext().getInputArgs();
        String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.CALC_RESULT.getValue());
        long taskEntryId = getResultManager().getTaskRecorder().saveTaskRecordEntry(curItem, DiffReportItemEnum.CALC_RESULT.getValue(), TaskRecordProp.TASKENTRY_DOING);
        Map<Long, Long> idMap = getContext().getCostobjectDiffCalcResultIdMap();
        // putAll writes into the context's own map, so later steps see these ids; for a cost
        // object already in the map, the id read here replaces the old one.
        idMap.putAll(DiffCalcDataInputFactory.getCurDiffCalcResultId(args));
        Set<Long> curCalMatIds = new HashSet<>(16);
        // The same union of all levels' material ids goes to every batch, where it filters the
        // lower-level input.
        for (List<MaterialCodeDto> mats : getContext().getMatLvlList()) {
            curCalMatIds.addAll(DiffCalcHelper.getDimMatIdMapFromLvl(mats));
        }
        List<List<Long>> batches = Lists.partition(new ArrayList<>(idMap.keySet()), getContext().getBatchExecuteSize());
        String taskName = ResManager.loadKDString("差异分摊-生成计算结果", "DiffCalcResultAction_0", "macc-sca-algox");
        Set<String> taskIds = new HashSet<>(16);
        int batchIndex = 0;
        for (List<Long> costobjectIds : batches) {
            DiffCalcResultParam param = new DiffCalcResultParam();
            param.setArgs(args);
            param.setBatchExecuteSize(getContext().getBatchExecuteSize());
            // Each task gets only its own slice of the id map, taken by cost object id.
            Map<Long, Long> batchIdMap = new HashMap<>(costobjectIds.size());
            for (Long costobjectId : costobjectIds) {
                batchIdMap.put(costobjectId, idMap.get(costobjectId));
            }
            param.setCostobjectDiffCalcResultIdMap(batchIdMap);
            param.setCurCalMatIds(curCalMatIds);
            param.setCostobjectIds(new ArrayList<>(costobjectIds));
            param.setMsgHander(new DebugInfoMsgHandler(args.getTaskRecordId(), taskEntryId));
            param.setBatchIndex(++batchIndex);
            taskIds.add(sendTask(taskName, param, batches.size(), batchIndex, DiffCalcResultTaskAction.class.getName(), null, null));
        }
        // With no cost objects no task is sent, and the wait is skipped.
        if (!taskIds.isEmpty()) {
            waitTaskExecute(taskName, taskIds);
        }
        getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.CALC_RESULT.getValue(), TaskRecordProp.TASKENTRY_SUCCESS);
        // Progress is set to 10 after the result entries of all batches are written.
        updateTaskRecordProcess(10, TaskRecordProp.TASKENTRY_DOING);
        logger.info("差异分摊-生成计算结果-结束：{}", System.currentTimeMillis() - time);
    }

    /**
     * Writes the entryentity1 rows of the given cost objects' result documents (a retried task has
     * deleted those of its first run). curCalMatIds are the materials of the run's levels: lower-level entries of other
     * materials are not taken.
     */
    public void calResultDeal(DiffCalcDataArgs args, Set<Long> curCalMatIds, List<Long> costobjectIds,
                              DebugInfoMsgHandler msgHander, int batchIndex) {
        long time = System.currentTimeMillis();
        // read returns the data sets in argument order. Indices 0 to 5 below are therefore:
        // components, lower-level entries, unabsorbed differences, previous period components,
        // summaries and calc key columns.
        List<DataSet> sources = read(batchIndex,
                DiffCalcDataInputFactory.getCalcResultCompDs(args, COMP_DATA_TYPE, costobjectIds),
                DiffCalcDataInputFactory.getDiffCalcResultSubDs(args, costobjectIds),
                DiffCalcDataInputFactory.getCalcResultUnabsoubDs(args, costobjectIds),
                DiffCalcDataInputFactory.getPreDiffCalcResultCompDs(args, costobjectIds),
                DiffCalcDataInputFactory.getCalcResultSumDs(args, costobjectIds),
                DiffCalcDataInputFactory.getCalcResultCompKeycolDs(args, COMP_DATA_TYPE, costobjectIds));
        // costobject -> component key -> values
        Map<Long, Map<String, Object[]>> comps = new LinkedHashMap<>(costobjectIds.size());
        // The first four inputs add into the same arrays by cost object and full key, so a
        // component's own figures, allocated differences, unabsorbed differences and carried
        // totals end in one array; a key that only a later input has still gets its own entry.
        addRows(comps, sources.get(0), null);
        // Only this input is filtered by material; a null or empty set keeps every row.
        addRows(comps, sources.get(1), curCalMatIds);
        addRows(comps, sources.get(2), null);
        addRows(comps, sources.get(3), null);
        // These are the starts of the curr and total difference blocks; the loop below relies on
        // both blocks listing DIFF_FIELD_ARR in the same order.
        int currIdx = VALUE_COLS.indexOf("curr" + DiffCalcHelper.DIFF_FIELD_ARR[0]);
        int totalIdx = VALUE_COLS.indexOf("total" + DiffCalcHelper.DIFF_FIELD_ARR[0]);
        Map<Long, Map<String, Object[]>> sums = new LinkedHashMap<>(costobjectIds.size());
        // With a type column, the summary rows are keyed by related cost object. That is the key
        // the component sums use below, so both add into one array.
        addRows(sums, sources.get(4), null);
        for (Map.Entry<Long, Map<String, Object[]>> costobjectComps : comps.entrySet()) {
            for (Object[] comp : costobjectComps.getValue().values()) {
                // 累计 = 上期结转累计 + 本期发生
                for (int i = 0; i < DiffCalcHelper.DIFF_FIELD_ARR.length; i++) {
                    // Totals are updated before the summing, so the type 5 entries also hold the
                    // carried totals plus the current differences.
                    comp[KEY_COLS.length + totalIdx + i] = ((BigDecimal) comp[KEY_COLS.length + totalIdx + i])
                            .add((BigDecimal) comp[KEY_COLS.length + currIdx + i]);
                }
                // A new summary array carries only the related cost object as key, with zeros for
                // the other keys and all values.
                Object[] sum = sums.computeIfAbsent(costobjectComps.getKey(), k -> new LinkedHashMap<>(4))
                        .computeIfAbsent(String.valueOf(comp[0]), k -> newValues(new Object[]{comp[0], 0L, 0L, 0L, 0L, 0L, 0L}));
                // The loop starts after the quantity and amount columns, so only difference
                // columns are summed from components; with 7 keys and 10 such columns it begins at
                // index 17.
                for (int i = KEY_COLS.length + QTY_AMT_COLS.length; i < sum.length; i++) {
                    sum[i] = ((BigDecimal) sum[i]).add((BigDecimal) comp[i]);
                }
            }
        }
        Map<String, List<Row>> keycols = new HashMap<>(16);
        for (Row row : sources.get(5)) {
            // The element is set to 0, but getKeycolKey skips it, so a row matches components of
            // any element that share the other keys.
            Object[] key = {row.getLong("relacostobject"), 0L, row.getLong("subelement"), row.getLong("material"),
                    row.getLong("mversion"), row.getLong("auxpty"), row.getLong("keycolid")};
            keycols.computeIfAbsent(getKeycolKey(row.getLong("costobject"), key), k -> new ArrayList<>(2)).add(row);
        }
        Map<Long, Long> resultCostobjectMap = new HashMap<>(costobjectIds.size());
        for (Long costobjectId : costobjectIds) {
            // Inverts the shared map for this batch to result id to cost object, because the
            // documents are loaded by result id.
            resultCostobjectMap.put(getContext().getCostobjectDiffCalcResultIdMap().get(costobjectId), costobjectId);
        }
        DynamicObject[] results = BusinessDataServiceHelper.load(resultCostobjectMap.keySet().toArray(), "sca_diffcalcresult");
        int size = 0;
        for (DynamicObject result : results) {
            Long costobjectId = resultCostobjectMap.get(result.getLong("id"));
            result.set("isunallocdiff", args.getUnAllocDiffCostobjectIds().contains(costobjectId));
            DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity1");
            // A cost object with neither components nor summaries gets no new entries, but its
            // document is still saved with the flag.
            for (Map.Entry<String, Object[]> comp : comps.getOrDefault(costobjectId, new HashMap<>(0)).entrySet()) {
                DynamicObject entry = addEntry(entries, "1", comp.getValue());
                // Each calc key column row with the same cost object and key, element aside,
                // becomes one sub-entry; several rows give several sub-entries.
                for (Row keycol : keycols.getOrDefault(getKeycolKey(costobjectId, comp.getValue()), new ArrayList<>(0))) {
                    DynamicObject sub = entry.getDynamicObjectCollection("subentryentity1").addNew();
                    sub.set("calckeycol", keycol.getLong("calckeycol"));
                    sub.set("subcurrqty", keycol.getBigDecimal("subcurrqty"));
                }
            }
            for (Object[] sum : sums.getOrDefault(costobjectId, new HashMap<>(0)).values()) {
                addEntry(entries, "5", sum);
            }
            // Counts every entry in the collection after the additions; the count is used only in
            // the log message.
            size += entries.size();
        }
        // One save covers all documents of the batch.
        SaveServiceHelper.save(results);
        String msg = String.format("calResult batch %s: costobjects %s, materials %s, entries %s, %sms", batchIndex,
                costobjectIds.size(), curCalMatIds == null ? 0 : curCalMatIds.size(), size, System.currentTimeMillis() - time);
        logger.info("差异分摊-生成计算结果：{}", msg);
        if (msgHander != null) {
            msgHander.dealInfoMsg(msg);
        }
    }

    private static DynamicObject addEntry(DynamicObjectCollection entries, String type, Object[] values) {
        DynamicObject entry = entries.addNew();
        entry.set("type1", type);
        // Keys are copied by position and value columns by name plus "1", e.g. curramt goes to
        // curramt1.
        for (int i = 0; i < KEY_COLS1.length; i++) {
            entry.set(KEY_COLS1[i], values[i]);
        }
        for (int i = 0; i < VALUE_COLS.size(); i++) {
            entry.set(VALUE_COLS.get(i) + "1", values[KEY_COLS.length + i]);
        }
        return entry;
    }

    /**
     * Adds the rows' values into the map by cost object and key; a row without a key column counts
     * under its related cost object alone (the summary rows).
     */
    private static void addRows(Map<Long, Map<String, Object[]>> target, DataSet ds, Set<Long> materialIds) {
        List<String> fields = Arrays.asList(ds.getRowMeta().getFieldNames());
        // A data set with a type column is taken as summary rows and keyed by related cost object
        // alone; the other inputs are keyed by all seven key columns.
        boolean isSum = fields.contains("type");
        for (Row row : ds) {
            // Rows of other materials are skipped only when a non-empty material set is given.
            if (materialIds != null && !materialIds.isEmpty() && !materialIds.contains(row.getLong("material"))) {
                continue;
            }
            Object[] key = new Object[KEY_COLS.length];
            for (int i = 0; i < KEY_COLS.length; i++) {
                key[i] = row.getLong(KEY_COLS[i]) == null ? 0L : row.getLong(KEY_COLS[i]);
            }
            Object[] values = target.computeIfAbsent(row.getLong("costobject"), k -> new LinkedHashMap<>(16))
                    .computeIfAbsent(isSum ? String.valueOf(key[0]) : getKey(row), k -> newValues(key));
            for (int i = 0; i < VALUE_COLS.size(); i++) {
                // Columns the input lacks stay unchanged, so each input adds only what it carries;
                // a null value adds zero.
                if (fields.contains(VALUE_COLS.get(i))) {
                    BigDecimal value = row.getBigDecimal(VALUE_COLS.get(i));
                    values[KEY_COLS.length + i] = ((BigDecimal) values[KEY_COLS.length + i]).add(value == null ? BigDecimal.ZERO : value);
                }
            }
        }
    }

    private static Object[] newValues(Object[] key) {
        Object[] values = new Object[KEY_COLS.length + VALUE_COLS.size()];
        System.arraycopy(key, 0, values, 0, KEY_COLS.length);
        // Values start at zero so that every input can add to them without null checks.
        Arrays.fill(values, KEY_COLS.length, values.length, BigDecimal.ZERO);
        return values;
    }

    private static String getKey(Row row) {
        StringBuilder key = new StringBuilder();
        for (String col : KEY_COLS) {
            Long value = row.getLong(col);
            // Keys 5, 0, 7, 9, 0, 0, 3 give "5@0@7@9@0@0@3@".
            key.append(value == null ? 0L : value).append('@');
        }
        return key.toString();
    }

    /**
     * The component key without the element, which the calc key column rows do not carry.
     */
    private static String getKeycolKey(Object costobjectId, Object[] key) {
        // Cost object 1 with keys 5, 2, 7, 9, 0, 0, 3 gives "1@5@7@9@0@0@3"; the element 2 is
        // dropped.
        StringBuilder sb = new StringBuilder().append(costobjectId);
        for (int i = 0; i < KEY_COLS.length; i++) {
            if (i != 1) {
                sb.append('@').append(key[i] == null ? 0L : key[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Runs the inputs in one job and gives their rows in the same order.
     */
    private static List<DataSet> read(int batchIndex, OrmInput... inputs) {
        // There is one session per batch, named by the batch index.
        JobSession session = AlgoX.createSession("DiffCalcResult-" + batchIndex);
        List<DataSetOutput> outputs = new ArrayList<>(inputs.length);
        for (OrmInput input : inputs) {
            DataSetX dsx = session.fromInput(input);
            DataSetOutput output = new DataSetOutput(dsx.getRowMeta());
            dsx.output(output);
            outputs.add(output);
        }
        // All outputs run in a single commit that waits up to twenty minutes; they are read only
        // after it returns.
        session.commit(20, TimeUnit.MINUTES);
        List<DataSet> result = new ArrayList<>(inputs.length);
        for (DataSetOutput output : outputs) {
            result.add(session.readDataSet(output.getId()));
        }
        return result;
    }
}
