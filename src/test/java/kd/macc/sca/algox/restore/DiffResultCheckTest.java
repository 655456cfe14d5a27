/*
 * Tests the result check and the result task of the difference allocation run. Each test loads the
 * diff-alloc and diff-result fixtures, then runs either the whole service or a single action. It
 * then compares substatus codes on the task record entries: 4 is expected of every step of a
 * successful run and 5 of a task that reported. The check helper collects entries marked 6 or 7.
 * The helper rebuilds the run's arguments from diff-args.json, so DiffResultCheckAction can run on
 * its own against any task record.
 */
package kd.macc.sca.algox.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.bos.orm.impl.OrmDatabase;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.server.TaskDispatcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.restore.action.DiffResultCheckAction;
import kd.macc.sca.algox.restore.common.DiffCalcContext;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.PeriodHelper;

/**
 * The result check of the difference allocation run.
 */
class DiffResultCheckTest {

    @BeforeEach
    void reset() {
        OrmDatabase.reset();
    }

    @Test
    void alteredAllocationBillIsReportedSeriallyAndConcurrently() throws IOException {
        HostRunner.loadData(DiffCalcServiceTest.read("diff-alloc.json"));
        HostRunner.loadData(DiffCalcServiceTest.read("diff-result.json"));
        // HostRunner.start returns the id of the task record the run creates.
        Long taskRecordId = (Long) HostRunner.start(DiffCalcServiceTest.START, DiffCalcServiceTest.read("diff-args.json"));
        JSONObject task = taskRecord(taskRecordId);
        assertEquals("4", task.getString("status"));
        // Every step must end in 4. The message carries the step name and detail to show which
        // step did not.
        for (JSONObject entry : DiffCalcServiceTest.entries(task, "entryentity")) {
            assertEquals("4", entry.getString("substatus"), entry.getString("subname") + entry.getString("detail"));
        }
        // the summary entries add the lower level (20 to CO-A, 60 to CO-B) to CO-A's carried total of 5, once also on a retry
        Map<String, String> expected = Map.of("1001/1", "20/25/1", "1001/5", "20/25/0", "1002/1", "60/60/0", "1002/5", "60/60/0");
        assertEquals(expected, resultEntries());
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord");
        // Status 2 is put back before the retry. In the third test, a task without it finds the
        // run stopped and makes no entries.
        taskRecord.set("status", "2");
        SaveServiceHelper.save(new DynamicObject[]{taskRecord});
        String resultTaskId = null;
        // Picks the schedule task with the largest id, compared as longs because the ids are read
        // as strings.
        for (DynamicObject schTask : QueryServiceHelper.query("sch_task", "id", null)) {
            if (resultTaskId == null || Long.parseLong(schTask.getString("id")) > Long.parseLong(resultTaskId)) {
                resultTaskId = schTask.getString("id");
            }
        }
        // The retried result task must leave the same entries, so a rerun does not add the
        // lower-level amounts a second time.
        TaskDispatcher.retry(resultTaskId);
        TaskDispatcher.await(resultTaskId);
        assertEquals(expected, resultEntries());

        // CO-B's end balance bill no longer matches its lower-level result
        DynamicObject row = QueryServiceHelper.queryOne("sca_purchdiffalloc", "id",
                new QFilter[]{new QFilter("becostobject", "=", 1002L), new QFilter("biztype", "=", "01")});
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(row.getLong("id"), "sca_purchdiffalloc");
        // Setting the first entry's orddiff to 35 makes the bill disagree with the 30 of the
        // lower-level result, as the expected message shows.
        bill.getDynamicObjectCollection("entryentity").get(0).set("orddiff", new BigDecimal("35"));
        SaveServiceHelper.save(new DynamicObject[]{bill});

        // Two fresh task records with status 2 let the same check run twice, serially on 901 and
        // concurrently on 902.
        HostRunner.loadData("{\"sca_taskrecord\": [{\"id\": 901, \"status\": \"2\"}, {\"id\": 902, \"status\": \"2\"}]}");
        List<String> serial = check(901L);
        // ScaDiffCheckConCur 1 switches the check to its concurrent path, and both paths must
        // report identical lines.
        HostRunner.loadData("{\"cad_bgparam\": [{\"key\": \"ScaDiffCheckConCur\", \"value\": \"1\"}]}");
        List<String> concurrent = check(902L);

        // The message gives the step name, then the mismatched row and its two amounts.
        assertEquals(List.of("下阶差异与差异分配单检查: 1002@1002@600: 30 <> 35"), serial);
        assertEquals(serial, concurrent);
        // Both records end in 5 once the check has reported its warning.
        assertEquals("5", taskRecord(901L).getString("status"));
        assertEquals("5", taskRecord(902L).getString("status"));
    }

    /**
     * A balance row of the period issuing at another unit cost than its end balance makes the
     * actual-cost check an alert (the earlier period's row in diff-result.json does not). Checked from the balance tables instead, every material of the range is named with its
     * price difference from the receipts.
     */
    @Test
    void balanceIssuedAtAnotherUnitCostThanItsEndIsAnAlert() throws IOException {
        HostRunner.loadData(DiffCalcServiceTest.read("diff-alloc.json"));
        HostRunner.loadData(DiffCalcServiceTest.read("diff-result.json"));
        // Material 600 issues 10 at 50 plus a difference of 20 while its end balance stays at 50.
        // Material 501 receives at 100 but issues at 40.
        HostRunner.loadData("{\"cal_bal\": [{\"costaccount\": 10, \"period\": 202405, \"endperiod\": 202406, \"accounttype\": \"D\","
                + " \"material\": 600, \"baseqty_out\": 10, \"standardcost_out\": 50, \"costdiff_out\": 20, \"baseqty_bal\": 10,"
                + " \"standardcost_bal\": 50, \"calrange\": 70, \"baseqty_in\": 10, \"standardcost_in\": 50}, {\"costaccount\": 10,"
                + " \"period\": 202405, \"endperiod\": 202406, \"accounttype\": \"D\", \"material\": 501, \"calrange\": 70,"
                + " \"baseqty_in\": 10, \"standardcost_in\": 100, \"baseqty_out\": 10, \"standardcost_out\": 40}]}");
        JSONObject task = taskRecord((Long) HostRunner.start(DiffCalcServiceTest.START, DiffCalcServiceTest.read("diff-args.json")));

        assertEquals("5", task.getString("status"));
        List<String> statuses = new ArrayList<>();
        for (JSONObject entry : DiffCalcServiceTest.entries(task, "entryentity")) {
            statuses.add(entry.getString("substatus"));
        }
        // Only the fourth step ends in 7, the actual-cost check raising its alert, while the rest
        // end in 4.
        assertEquals(List.of("4", "4", "4", "7", "4"), statuses);

        // openDiffCheck 0 makes the check read the balance tables, and the calc range row supplies
        // the number and name shown in the detail.
        HostRunner.loadData("{\"cad_bgparam\": [{\"key\": \"openDiffCheck\", \"value\": \"0\"}], \"cal_calrange\": [{\"id\": 70,"
                + " \"number\": \"CR\", \"name\": \"范围\"}], \"sca_taskrecord\": [{\"id\": 903, \"status\": \"2\"}]}");
        // Each material is named with its number and name, followed by its price difference to two
        // decimals.
        assertEquals(List.of("实际成本对账检查: 详情\n核算范围【CR/范围】—>物料:【R/原料】价格差异：-2.00，物料:【FA/产品A】价格差异：6.00。"),
                check(903L));
    }

    /**
     * The result task retried after a first try that made no summary entries (it found the run
     * stopped; the run's header of CO-A is there without them) makes them.
     */
    @Test
    void resultTaskRetriedOnAHeaderWithoutSummaryEntriesMakesThem() throws IOException {
        HostRunner.loadData(DiffCalcServiceTest.read("diff-alloc.json"));
        HostRunner.loadData(DiffCalcServiceTest.read("diff-result.json"));
        // The task fixture is loaded with its status strings changed from 2 to 4, so the first try
        // of the result task throws and makes no summary entries.
        HostRunner.loadData(DiffCalcServiceTest.read("diff-result-task.json").replace("\"2\"", "\"4\""));
        // Result 800's header of CO-A is left with no summary entries after this throw.
        assertThrows(KDBizException.class, () -> HostRunner.start("kd.macc.sca.algox.restore.action.task.DiffCalcResultTaskAction",
                "param={\"args\": {\"orgId\": 1, \"costaccountId\": 10, \"periodId\": 5, \"prePeriodId\": 4, \"taskRecordId\": 900},"
                        + " \"costobjectIds\": [1001], \"costobjectDiffCalcResultIdMap\": {\"1001\": 800}}"));
        // Reloading task record 900 with status 2 lets the retry go ahead.
        HostRunner.loadData("{\"sca_taskrecord\": [{\"id\": 900, \"status\": \"2\"}]}");
        // The failed start left a schedule task, and queryOne takes it for the retry.
        String taskId = QueryServiceHelper.queryOne("sch_task", "id", null).getString("id");
        TaskDispatcher.retry(taskId);
        TaskDispatcher.await(taskId);

        List<String> entries = new ArrayList<>();
        for (DynamicObject entry : QueryServiceHelper.query("sca_diffcalcresult", "entryentity1.type1 type1,entryentity1.totalorddiff1 total",
                new QFilter("id", "=", 800L).toArray())) {
            entries.add(entry.getString("type1") + ": " + entry.getBigDecimal("total").stripTrailingZeros().toPlainString());
        }
        // Both summary types of CO-A's result 800 carry the total 25 after the retry.
        assertEquals(List.of("1: 25", "5: 25"), entries);
    }

    /**
     * Runs the check step of the run on the given task record; gives its warning and alert entries.
     */
    static List<String> check(Long taskRecordId) throws IOException {
        // Rebuilds the arguments: period bounds from the period id, previous period 4, the given
        // task record and the calc report the earlier run wrote.
        DiffCalcDataArgs args = JSON.parseObject(DiffCalcServiceTest.read("diff-args.json"), DiffCalcDataArgs.class);
        Date[] dates = PeriodHelper.getPeriodStartAndEndTime(args.getPeriodId());
        args.setStartDate(dates[0]);
        args.setEndDate(dates[1]);
        args.setPrePeriodId(4L);
        args.setTaskRecordId(taskRecordId);
        args.setCalcReportId(QueryServiceHelper.queryOne("sca_calcreport", "id", null).getLong("id"));
        DiffCalcContext context = new DiffCalcContext();
        context.setInputArgs(args);
        context.setCalc(true);
        DiffResultCheckAction action = new DiffResultCheckAction();
        action.setContext(context);
        // Runs only the check step, which writes its entries onto the given task record.
        action.execute();
        List<String> warnings = new ArrayList<>();
        for (JSONObject entry : DiffCalcServiceTest.entries(taskRecord(taskRecordId), "entryentity")) {
            // Keeps only entries of substatus 6 or 7, each as step name then detail.
            if ("6".equals(entry.getString("substatus")) || "7".equals(entry.getString("substatus"))) {
                warnings.add(entry.getString("subname") + ": " + entry.getString("detail"));
            }
        }
        return warnings;
    }

    // costobject/type1 -> currorddiff1/totalorddiff1/sub-entries of this period's results
    static Map<String, String> resultEntries() {
        // A TreeMap keeps the keys sorted so a failure prints in a stable order. Merge joins
        // duplicate keys with +, so a doubled result shows up.
        Map<String, String> entries = new TreeMap<>();
        for (String line : HostRunner.show("sca_diffcalcresult")) {
            JSONObject result = JSON.parseObject(line);
            // Only period 5 results count, which skips the fixture's earlier period rows.
            if (result.getLongValue("period") != 5L) {
                continue;
            }
            for (JSONObject entry : DiffCalcServiceTest.entries(result, "entryentity1")) {
                entries.merge(result.getLong("costobject") + "/" + entry.getString("type1"),
                        plain(entry.getBigDecimal("currorddiff1")) + "/" + plain(entry.getBigDecimal("totalorddiff1")) + "/"
                                + DiffCalcServiceTest.entries(entry, "subentryentity1").size(), (a, b) -> a + "+" + b);
            }
        }
        return entries;
    }

    static String plain(BigDecimal value) {
        // stripTrailingZeros lets 25 and 25.00 compare equal as text.
        return value.stripTrailingZeros().toPlainString();
    }

    static JSONObject taskRecord(Long id) {
        for (String line : HostRunner.show("sca_taskrecord")) {
            JSONObject record = JSON.parseObject(line);
            if (id.equals(record.getLong("id"))) {
                return record;
            }
        }
        // Returns null when no record has the id, and callers then fail on their first getString.
        return null;
    }
}
