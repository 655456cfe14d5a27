/*
 * Runs one named consistency check over a period's difference allocation data and records each
 * mismatch. check picks the case by name. Each case pulls grouped sums through sumBy, may reshape
 * them with total or addInto, and then compares two sides column by column, tests totals against a
 * key set, or tests an equation; diffReportCheck reads report rows instead. All filters are built
 * from the same DiffCheckArgs. Problems collect in one list that is written to the task record
 * only after the chosen case finishes.
 */
package kd.macc.sca.algox.restore.action.task;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.constants.TaskRecordProp;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.restore.common.DiffCalcTaskRecorder;
import kd.macc.sca.algox.restore.report.DiffCheckQueryHelper;
import kd.macc.sca.algox.restore.report.DiffCheckReportArgs;

/**
 * 计算后数据检查: one check of the run's results, by name. Every problem found is written to the
 * run's task record as an entry in error ("6"); the number of problems is returned. As a scheduled
 * task it reads the check name under "task" and the DiffCheckArgs as JSON under "param".
 */
public class DiffResultCheckTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(DiffResultCheckTask.class);

    /**
     * A gap is flagged only when its absolute value is strictly above 0.01, so amounts 10.00 and
     * 10.01 pass while 10.00 and 10.02 are flagged.
     */
    private static final BigDecimal TOLERANCE = new BigDecimal("0.01");

    private static final String RESULT = "sca_diffcalcresult";
    private static final String ALLOC = "sca_purchdiffalloc";

    /**
     * The eight key columns of the period-to-period check; sumBy builds keys by column position,
     * so both sides must list them in this order and pass 8 as keyCount.
     */
    private static final String E2_KEY = "costobject,entryentity2.relacostobject2 relacostobject,entryentity2.material2 material,"
            + "entryentity2.auxpty2 auxpty,entryentity2.matversion2 mversion,entryentity2.keycol2id keycolid,"
            + "entryentity2.element2 element,entryentity2.subelement2 subelement";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The count returned by check is discarded here; the outcome lives only in the task record
        // entries.
        DiffCheckArgs args = JSON.parseObject((String) params.get("param"), DiffCheckArgs.class);
        check(args, (String) params.get("task"));
    }

    public int check(DiffCheckArgs args, String taskName) {
        long start = System.currentTimeMillis();
        List<String> problems = new ArrayList<>(16);
        String title;
        // A null name fails the String switch with NullPointerException, and an unknown name
        // throws KDBizException carrying the name; in both cases nothing is recorded.
        switch (taskName) {
            case "downDiffprePeriodAndCurPeriodCheck":
                title = ResManager.loadKDString("下阶差异上期期末与本期期初检查", "DiffResultCheckTask_0", "macc-sca-algox");
                // Compares the previous period's end columns with the current period's start
                // columns under the same eight-part key, with one value column per difference
                // field on each side.
                compare(problems, sumBy(RESULT, E2_KEY + "," + e2Fields("end"), e2Filter(args, args.getPrePeriodId()), 8),
                        sumBy(RESULT, E2_KEY + "," + e2Fields("start"), e2Filter(args, args.getPeriodId()), 8));
                break;
            case "diffInAmtCheck":
                title = ResManager.loadKDString("转入差异与分配差异检查", "DiffResultCheckTask_1", "macc-sca-algox");
                // Left side is one adjustamt sum per material from cost adjustment bills of
                // biztype B in the date range; total collapses each material's current columns
                // into one sum, so both sides hold one value.
                compare(problems, sumBy("cal_stdcostdiffbill", "entryentity.material material,entryentity.adjustamt amount",
                                costAdjustFilter(args, "B"), 1),
                        total(sumBy(RESULT, "entryentity2.material2 material," + e2Fields("curr"), e2Filter(args, args.getPeriodId()), 1)));
                break;
            case "downDiffAllocFactCheck":
                title = ResManager.loadKDString("下阶差异与差异分配单检查", "DiffResultCheckTask_2", "macc-sca-algox");
                // The result side holds comp columns, then end columns, per cost object, related
                // cost object and material. An allocation bill's amounts land in the comp columns
                // unless its biztype is 01, in which case they land in the end columns, so the two
                // layouts line up column by column.
                compare(problems, sumBy(RESULT, "costobject,entryentity2.relacostobject2 relacostobject,entryentity2.material2 material,"
                                + e2Fields("comp") + "," + e2Fields("end"), e2Filter(args, args.getPeriodId()), 3),
                        sumBy(ALLOC, "maincostobject,becostobject,material," + allocFields("<>", "comp") + "," + allocFields("=", "end"),
                                allocFilter(args, args.getPeriodId(), null), 3));
                break;
            case "downDiffAllocInCheck":
                title = ResManager.loadKDString("下阶差异无对应材料耗用检查", "DiffResultCheckTask_3", "macc-sca-algox");
                // Only the key set of allocations with allocstatus 2 is used; useqty is summed but
                // never read.
                Set<String> used = keys(sumBy("sca_matalloc", "entryentity.costobejctentry costobject,material,useqty",
                        orgPeriodFilter(args, args.getPeriodId(), "allocstatus", "2").toArray(), 2));
                for (Map.Entry<String, BigDecimal[]> e : total(sumBy(RESULT, "costobject,entryentity2.material2 material," + e2Fields("curr"),
                        e2Filter(args, args.getPeriodId()), 2)).entrySet()) {
                    // A costobject@material pair is flagged when its total current difference
                    // exceeds the tolerance and no such allocation row has the same key.
                    if (e.getValue()[0].abs().compareTo(TOLERANCE) > 0 && !used.contains(e.getKey())) {
                        problems.add(e.getKey() + ": " + e.getValue()[0].stripTrailingZeros().toPlainString());
                    }
                }
                break;
            case "downDiffCalcCheck":
                title = ResManager.loadKDString("下阶差异期初加本期等于完工加期末检查", "DiffResultCheckTask_4", "macc-sca-algox");
                // Keyed by entry id alone, so each value array holds n start, n curr, n comp and n
                // end columns in that order.
                for (Map.Entry<String, BigDecimal[]> e : sumBy(RESULT, "entryentity2.id entryid," + e2Fields("start") + "," + e2Fields("curr")
                        + "," + e2Fields("comp") + "," + e2Fields("end"), e2Filter(args, args.getPeriodId()), 1).entrySet()) {
                    int n = DiffCalcHelper.DIFF_FIELD_ARR.length;
                    for (int i = 0; i < n; i++) {
                        BigDecimal[] v = e.getValue();
                        // Tests start + curr - comp - end per field: start 10, curr 5, comp 12,
                        // end 3 gives 0 and passes, while end 2.98 leaves 0.02 and adds
                        // entryid@field. Unlike compare, one entry can yield one problem per
                        // field.
                        if (v[i].add(v[n + i]).subtract(v[2 * n + i]).subtract(v[3 * n + i]).abs().compareTo(TOLERANCE) > 0) {
                            problems.add(e.getKey() + "@" + DiffCalcHelper.DIFF_FIELD_ARR[i]);
                        }
                    }
                }
                break;
            case "diffPrePeriodAndCurPeriodCheck":
                title = ResManager.loadKDString("差异分配单上期期末与本期期初检查", "DiffResultCheckTask_5", "macc-sca-algox");
                // Matches previous-period allocation bills of biztype 01, keyed by becostobject,
                // material, auxpty and version, against current start columns keyed by
                // relacostobject, material, auxpty and mversion; the keys meet only because the
                // positions correspond.
                compare(problems, sumBy(ALLOC, "becostobject,material,auxpty,version," + allocFields(),
                                allocFilter(args, args.getPrePeriodId(), "01"), 4),
                        sumBy(RESULT, "entryentity2.relacostobject2 relacostobject,entryentity2.material2 material,entryentity2.auxpty2 auxpty,"
                                + "entryentity2.matversion2 mversion," + e2Fields("start"), e2Filter(args, args.getPeriodId()), 4));
                break;
            case "diffMergeDataCheck":
                title = ResManager.loadKDString("差异汇总与下阶差异检查", "DiffResultCheckTask_6", "macc-sca-algox");
                Map<String, BigDecimal[]> down = sumBy(RESULT, "costobject," + e2Fields("start") + "," + e2Fields("curr") + ","
                        + e2Fields("comp") + "," + e2Fields("end"), e2Filter(args, args.getPeriodId()), 1);
                // unabsorbFields yields the same 4n-column layout as the down side, so addInto
                // adds the unabsorbed amounts column by column onto the same cost object keys.
                addInto(down, sumBy("sca_calcresult", "costobject," + unabsorbFields(), unabsorbFilter(args), 1));
                QFilter mergeFilter = orgPeriodFilter(args, args.getPeriodId(), "entryentity1.type1", "5");
                // The entryentity1 rows of the period, in the same start, curr, comp, end order,
                // must equal the down side plus the unabsorbed amounts.
                compare(problems, sumBy(RESULT, "costobject," + e1Fields("start") + "," + e1Fields("curr") + ","
                        + e1Fields("comp") + "," + e1Fields("end"), mergeFilter.toArray(), 1), down);
                break;
            case "diffResultActCheck":
                title = ResManager.loadKDString("差异计算结果无实际成本计算结果检查", "DiffResultCheckTask_7", "macc-sca-algox");
                // keyCount equals the single selected column, so the value arrays are empty and
                // only the set of cost objects with a calc result is used.
                Set<String> calculated = keys(sumBy("sca_calcresult", "costobject", orgPeriodFilter(args, args.getPeriodId(), null, null)
                        .toArray(), 1));
                // Each cost object's completed differences are summed into one value; a nonzero
                // total with no calc result is flagged.
                for (Map.Entry<String, BigDecimal[]> e : total(sumBy(RESULT, "costobject," + e2Fields("comp"),
                        e2Filter(args, args.getPeriodId()), 1)).entrySet()) {
                    if (e.getValue()[0].abs().compareTo(TOLERANCE) > 0 && !calculated.contains(e.getKey())) {
                        problems.add(e.getKey() + ": " + e.getValue()[0].stripTrailingZeros().toPlainString());
                    }
                }
                break;
            case "diffFactDataCheck":
                title = ResManager.loadKDString("差异转出与完工差异检查", "DiffResultCheckTask_8", "macc-sca-algox");
                // by product: a transfer-out onto a receipt with a cost record does not name the cost object
                Map<String, BigDecimal[]> transOut = total(sumBy(ALLOC, "becostobject.material.masterid product," + allocFields(),
                        allocFilter(args, args.getPeriodId(), "00"), 1));
                // Finish difference bills and unabsorbed differences outside other profit centers
                // are added onto the same product keys; all three sources hold one value per key,
                // so the columns line up.
                addInto(transOut, sumBy("sca_finishdiffbill", "costobject.material.masterid product,entryentity.amount",
                        orgPeriodFilter(args, args.getPeriodId(), null, null).toArray(), 1));
                addInto(transOut, sumBy("sca_unabsorbdiff", "costobject.material.masterid product,entryentity.amount",
                        orgPeriodFilter(args, args.getPeriodId(), "isotherprofitcenter", Boolean.FALSE).toArray(), 1));
                // The sum per product is compared with cost adjustment bills of biztype A, keyed
                // by the material's master id.
                compare(problems, transOut, sumBy("cal_stdcostdiffbill", "entryentity.material.masterid product,entryentity.adjustamt amount",
                        costAdjustFilter(args, "A"), 1));
                break;
            case "diffReportCheck":
                title = ResManager.loadKDString("差异对数检查", "DiffResultCheckTask_9", "macc-sca-algox");
                diffReportCheck(args, problems);
                break;
            default:
                throw new KDBizException(taskName);
        }
        // Entries are saved only after the case ends, so a query that fails midway leaves nothing
        // recorded for this check.
        DiffCalcTaskRecorder recorder = new DiffCalcTaskRecorder(args.getTaskRecordId());
        for (String problem : problems) {
            recorder.saveTaskRecordEntryRtEntryId(title, 0L, TaskRecordProp.TASKENTRY_ERROR, problem);
        }
        logger.info("差异分摊计算结果检查-{}：{}个问题，耗时{}", taskName, problems.size(), System.currentTimeMillis() - start);
        return problems.size();
    }

    /**
     * 差异对数报表: every difference type row of the report whose allocation, finish and unabsorbed
     * differences do not make up its adjustments.
     */
    private static void diffReportCheck(DiffCheckArgs args, List<String> problems) {
        // The report is queried with the same org, cost account, period and currency, over the
        // fixed list of difference type codes below.
        DiffCheckReportArgs reportArgs = new DiffCheckReportArgs();
        reportArgs.setOrgId(args.getOrgId());
        reportArgs.setCostaccountId(args.getCostaccountId());
        reportArgs.setPeriod(args.getPeriodId());
        reportArgs.setCurrencyId(args.getCurrencyId());
        reportArgs.setDiffTypes(new String[]{"G", "H", "K", "P", "Q", "R", "M", "S", "T", "C", "X", "W", "Y"});
        for (Row row : DiffCheckQueryHelper.queryDiff(reportArgs)) {
            BigDecimal diffamount = row.getBigDecimal("diffamount");
            // Rows with difftype "0", a null diffamount or an amount within tolerance are skipped;
            // each remaining row yields material@difftype: amount.
            if (!"0".equals(row.getString("difftype")) && diffamount != null && diffamount.abs().compareTo(TOLERANCE) > 0) {
                problems.add(row.getLong("material") + "@" + row.getString("difftype") + ": " + diffamount.stripTrailingZeros().toPlainString());
            }
        }
    }

    /**
     * Builds one aliased column per difference field: for pre "end" and field unjoindiffamt it
     * yields "entryentity2.endunjoindiffamt2 endunjoindiffamt". Every caller relies on the
     * DIFF_FIELD_ARR order to line up sides.
     */
    private static String e2Fields(String pre) {
        StringBuilder sb = new StringBuilder();
        for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
            sb.append(sb.length() == 0 ? "" : ",").append("entryentity2.").append(pre).append(field).append("2 ").append(pre).append(field);
        }
        return sb.toString();
    }

    /**
     * Same shape over entryentity1 with suffix 1, so its aliases equal those of e2Fields and the
     * two layouts can be compared.
     */
    private static String e1Fields(String pre) {
        StringBuilder sb = new StringBuilder();
        for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
            sb.append(sb.length() == 0 ? "" : ",").append("entryentity1.").append(pre).append(field).append("1 ").append(pre).append(field);
        }
        return sb.toString();
    }

    /**
     * Entry diff columns of the allocation bills; with a biztype condition each counts only on
     * bills of that biztype ("01" = end balance).
     */
    private static String allocFields(String op, String pre) {
        // For op "<>" and pre "comp", each field f gives "case when biztype <> '01' then
        // entryentity.f else 0 end compf".
        StringBuilder sb = new StringBuilder();
        for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
            sb.append(sb.length() == 0 ? "" : ",").append("case when biztype ").append(op).append(" '01' then entryentity.")
                    .append(field).append(" else 0 end ").append(pre).append(field);
        }
        return sb.toString();
    }

    /**
     * Plain entry columns with no alias or condition, in DIFF_FIELD_ARR order.
     */
    private static String allocFields() {
        StringBuilder sb = new StringBuilder();
        for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
            sb.append(sb.length() == 0 ? "" : ",").append("entryentity.").append(field);
        }
        return sb.toString();
    }

    /**
     * The unabsorbed differences of the calc result, as start, curr, comp and end of unjoindiffamt
     * in the column order of the difference fields.
     */
    private static String unabsorbFields() {
        // The LinkedHashMap keeps start, curr, comp, end in insertion order. Any field other than
        // unjoindiffamt gets a literal 0, so the column count and positions still match four
        // e2Fields groups.
        List<String> fields = new ArrayList<>(52);
        Map<String, String> cols = new LinkedHashMap<>(4);
        cols.put("start", "unabsorbentry.mfgpdstartamt");
        cols.put("curr", "unabsorbentry.mfgpdcurramt");
        cols.put("comp", "unabsorbentry.mfgpddiffamt");
        cols.put("end", "unabsorbentry.mfgpdendamt");
        for (Map.Entry<String, String> col : cols.entrySet()) {
            for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
                fields.add(("unjoindiffamt".equals(field) ? col.getValue() : "0") + " " + col.getKey() + field);
            }
        }
        return String.join(",", fields);
    }

    private static QFilter[] unabsorbFilter(DiffCheckArgs args) {
        // A null value makes orgPeriodFilter require mfgsubelement > 0; on top of that only
        // mfgtype 1 rows whose protype is not B are kept.
        QFilter filter = orgPeriodFilter(args, args.getPeriodId(), "unabsorbentry.mfgsubelement", null);
        filter.and("unabsorbentry.mfgtype", "=", "1");
        filter.and("unabsorbentry.mfgprotype", "!=", "B");
        return filter.toArray();
    }

    private static QFilter orgPeriodFilter(DiffCheckArgs args, Long periodId, String field, Object value) {
        // Org, cost account and the given period are always filtered. An extra field is skipped
        // when null, compared with = value otherwise, or with > 0 when value is null.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostaccountId());
        filter.and("period", "=", periodId);
        if (field != null) {
            filter.and(field, value == null ? ">" : "=", value == null ? 0L : value);
        }
        return filter;
    }

    private static QFilter[] e2Filter(DiffCheckArgs args, Long periodId) {
        // Every result query filtered here counts only entryentity2 rows whose type2 is "5".
        return orgPeriodFilter(args, periodId, "entryentity2.type2", "5").toArray();
    }

    private static QFilter[] allocFilter(DiffCheckArgs args, Long periodId, String biztype) {
        // Only bills with billstatus C are read; biztype narrows further when it is not null.
        QFilter filter = orgPeriodFilter(args, periodId, "billstatus", "C");
        if (biztype != null) {
            filter.and("biztype", "=", biztype);
        }
        return filter.toArray();
    }

    private static QFilter[] costAdjustFilter(DiffCheckArgs args, String biztype) {
        // Cost adjustment bills are filtered by calorg and by bookdate between the start and end
        // dates inclusive, not by period.
        QFilter filter = new QFilter("calorg", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostaccountId());
        filter.and("biztype", "=", biztype);
        filter.and("bookdate", ">=", args.getStartDate());
        filter.and("bookdate", "<=", args.getEndDate());
        return filter.toArray();
    }

    /**
     * Sums the value columns (all after the first keyCount) by the key columns.
     */
    private static Map<String, BigDecimal[]> sumBy(String entity, String select, QFilter[] filters, int keyCount) {
        Map<String, BigDecimal[]> result = new LinkedHashMap<>(16);
        // Columns are read by position, so the select order decides which are keys and which are
        // values; the DataSet is closed by try-with-resources even when reading fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet(DiffResultCheckTask.class.getName(), entity, select, filters, null)) {
            String[] fields = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                StringBuilder key = new StringBuilder();
                for (int i = 0; i < keyCount; i++) {
                    // Key parts are joined with @ and a null part becomes 0: a row (1001, null,
                    // 5.5) with keyCount 2 adds 5.5 to key "1001@0".
                    key.append(i == 0 ? "" : "@").append(row.get(i) == null ? 0L : row.get(i));
                }
                BigDecimal[] values = result.computeIfAbsent(key.toString(), k -> zeros(fields.length - keyCount));
                for (int i = keyCount; i < fields.length; i++) {
                    Object value = row.get(i);
                    // Each value is parsed from its string form and a null adds zero; rows of one
                    // key accumulate, and keys keep first-seen order.
                    values[i - keyCount] = values[i - keyCount].add(value == null ? BigDecimal.ZERO : new BigDecimal(value.toString()));
                }
            }
        }
        return result;
    }

    private static BigDecimal[] zeros(int size) {
        BigDecimal[] values = new BigDecimal[size];
        Arrays.fill(values, BigDecimal.ZERO);
        return values;
    }

    /**
     * The values of each key summed into one.
     */
    private static Map<String, BigDecimal[]> total(Map<String, BigDecimal[]> sums) {
        // Mutates the given map in place and returns that same map: values [3, 4.5] become [7.5].
        for (Map.Entry<String, BigDecimal[]> e : sums.entrySet()) {
            BigDecimal sum = BigDecimal.ZERO;
            for (BigDecimal value : e.getValue()) {
                sum = sum.add(value);
            }
            e.setValue(new BigDecimal[]{sum});
        }
        return sums;
    }

    private static void addInto(Map<String, BigDecimal[]> target, Map<String, BigDecimal[]> other) {
        for (Map.Entry<String, BigDecimal[]> e : other.entrySet()) {
            // A key missing in target starts from zeros as wide as other's array; the loop then
            // adds column by column, so both maps must share the column layout.
            BigDecimal[] values = target.computeIfAbsent(e.getKey(), k -> zeros(e.getValue().length));
            for (int i = 0; i < values.length; i++) {
                values[i] = values[i].add(e.getValue()[i]);
            }
        }
    }

    private static Set<String> keys(Map<String, BigDecimal[]> sums) {
        // Copies the keys, so later changes to the map leave the set unchanged.
        return new HashSet<>(sums.keySet());
    }

    /**
     * One problem per key whose values differ on either side.
     */
    private static void compare(List<String> problems, Map<String, BigDecimal[]> left, Map<String, BigDecimal[]> right) {
        // Works on the union of keys, and a key absent on one side counts as zeros there. The
        // width comes from the left side when present. Only the first differing column is reported
        // per key: left [10.00] with no right entry gives "key: 10 <> 0".
        Set<String> allKeys = new HashSet<>(left.keySet());
        allKeys.addAll(right.keySet());
        for (String key : allKeys) {
            BigDecimal[] l = left.get(key);
            BigDecimal[] r = right.get(key);
            int size = l != null ? l.length : r.length;
            for (int i = 0; i < size; i++) {
                BigDecimal lv = l == null ? BigDecimal.ZERO : l[i];
                BigDecimal rv = r == null ? BigDecimal.ZERO : r[i];
                if (lv.subtract(rv).abs().compareTo(TOLERANCE) > 0) {
                    problems.add(key + ": " + lv.stripTrailingZeros().toPlainString() + " <> " + rv.stripTrailingZeros().toPlainString());
                    break;
                }
            }
        }
    }
}
