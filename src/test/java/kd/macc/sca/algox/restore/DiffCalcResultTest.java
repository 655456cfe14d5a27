package kd.macc.sca.algox.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.orm.impl.OrmDatabase;
import kd.bos.schedule.server.TaskDispatcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The result documents of the difference allocation run: the raw material's difference of 80 is
 * allocated 20 to CO-A (finished) and 60 to CO-B (half finished); CO-A carries a total of 5 from
 * the previous period.
 */
class DiffCalcResultTest {

    @BeforeEach
    void reset() {
        OrmDatabase.reset();
    }

    @Test
    void summaryEntriesAddTheLowerLevelToTheCarriedTotalsOnceAlsoOnRetry() throws IOException {
        HostRunner.loadData(DiffCalcServiceTest.read("diff-alloc.json"));
        HostRunner.loadData(DiffCalcServiceTest.read("diff-result.json"));
        Long taskRecordId = (Long) HostRunner.start(DiffCalcServiceTest.START, DiffCalcServiceTest.read("diff-args.json"));

        Map<String, String> expected = Map.of("1001/1", "20/25/1", "1001/5", "20/25/0", "1002/1", "60/60/0", "1002/5", "60/60/0");
        assertEquals(expected, resultEntries());

        // the scheduler retries the result task while the run is still going
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord");
        taskRecord.set("status", "2");
        SaveServiceHelper.save(new DynamicObject[]{taskRecord});
        String resultTaskId = null;
        for (DynamicObject task : QueryServiceHelper.query("sch_task", "id", null)) {
            if (resultTaskId == null || Long.parseLong(task.getString("id")) > Long.parseLong(resultTaskId)) {
                resultTaskId = task.getString("id");
            }
        }
        TaskDispatcher.retry(resultTaskId);
        TaskDispatcher.await(resultTaskId);
        assertEquals(expected, resultEntries());
    }

    // costobject/type1 -> currorddiff1/totalorddiff1/sub-entries of this period's results
    static Map<String, String> resultEntries() {
        Map<String, String> entries = new TreeMap<>();
        for (String line : HostRunner.show("sca_diffcalcresult")) {
            JSONObject result = JSON.parseObject(line);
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
        return value.stripTrailingZeros().toPlainString();
    }
}
