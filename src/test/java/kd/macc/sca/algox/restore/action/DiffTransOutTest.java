package kd.macc.sca.algox.restore.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.orm.impl.OrmDatabase;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.restore.DiffCalcServiceTest;

/**
 * The transfer-out of a level's differences, through the difference allocation run.
 */
class DiffTransOutTest {

	@BeforeEach
	void load() throws IOException {
		OrmDatabase.reset();
		HostRunner.loadData(DiffCalcServiceTest.read("diff-transout.json"));
	}

	@Test
	void finishAndUnabsorbedDiffsGoOverTheReceiptsByQuantityLessWhatIsVouchered() throws IOException {
		Long taskRecordId = (Long) HostRunner.start("kd.macc.sca.algox.restore.DiffCalcService#diffCalc", DiffCalcServiceTest.read("diff-args.json"));

		// receipt cost record entry -> diff_p (finish diff 100, 10 already out on 8011; its 7 out on sub-element 43,
		// with no diff now, is taken back) / diff_r (unabsorbed 50); CO-2's four diffs of 0.03 over receipts of 4, 4, 4
		// and -7 leave each rounding rest on the receipt of the largest absolute ratio
		assertEquals(Map.of(8011L, "13.00/15.00", 8021L, "70.00/35.00", 8111L, "0.08/0.00", 8121L, "0.08/0.00", 8131L, "0.08/0.00",
				8141L, "-0.12/0.00"), transOutEntries());
		// the result check finds the transferred-out amounts equal to the product's differences
		assertEquals("4", QueryServiceHelper.queryOne("sca_taskrecord", "status", new QFilter("id", "=", taskRecordId).toArray())
				.getString("status"));
	}

	@Test
	void diffsAllocatedInsideANestGroupAreTransferredOutAgainAfterTheLevelsAllocation() throws IOException {
		OrmDatabase.reset();
		HostRunner.loadData(DiffCalcServiceTest.read("diff-nest.json"));
		HostRunner.start("kd.macc.sca.algox.restore.DiffCalcService#diffCalc", DiffCalcServiceTest.read("diff-args.json"));

		// A and B use each other, A also uses R: R's 5 goes out before the level's allocation, B's 12 and A's 8 after it
		Map<Long, List<String>> transOuts = new TreeMap<>();
		for (DynamicObject entry : QueryServiceHelper.query("cal_stdcostdiffbill", "billno,entryentity.srcbillid srcbillid,entryentity.diff_g diff_g",
				new QFilter("biztype", "=", "A").toArray())) {
			transOuts.computeIfAbsent(entry.getLong("srcbillid"), k -> new ArrayList<>()).add(entry.getBigDecimal("diff_g").setScale(2).toPlainString());
		}
		transOuts.values().forEach(Collections::sort);
		assertEquals(Map.of(2001L, List.of("12.00", "5.00"), 2002L, List.of("8.00")), transOuts);
	}

	static Map<Long, String> transOutEntries() {
		QFilter filter = new QFilter("biztype", "=", "A");
		filter.and("billno", "!=", "SCDB-0");
		Map<Long, String> entries = new TreeMap<>();
		for (DynamicObject entry : QueryServiceHelper.query("cal_stdcostdiffbill",
				"entryentity.invbillentryid invbillentryid,entryentity.diff_p diff_p,entryentity.diff_r diff_r,entryentity.adjustamt adjustamt",
				filter.toArray())) {
			BigDecimal p = entry.getBigDecimal("diff_p").setScale(2);
			BigDecimal r = entry.getBigDecimal("diff_r").setScale(2);
			assertEquals(p.add(r), entry.getBigDecimal("adjustamt").setScale(2));
			entries.put(entry.getLong("invbillentryid"), p + "/" + r);
		}
		return entries;
	}
}
