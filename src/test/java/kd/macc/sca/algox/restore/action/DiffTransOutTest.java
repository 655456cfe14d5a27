package kd.macc.sca.algox.restore.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.orm.impl.OrmDatabase;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The transfer-out of a level's differences, through the difference allocation run.
 */
class DiffTransOutTest {

	@BeforeEach
	void load() throws IOException {
		OrmDatabase.reset();
		HostRunner.loadData(read("diff-transout.json"));
	}

	@Test
	void finishAndUnabsorbedDiffsGoOverTheReceiptsByQuantityLessWhatIsVouchered() throws IOException {
		HostRunner.start("kd.macc.sca.algox.restore.DiffCalcService#diffCalc", read("diff-args.json"));

		// receipt cost record entry -> diff_p (finish diff 100, 10 already out on 8011) / diff_r (unabsorbed 50)
		assertEquals(Map.of(8011L, "20.00/15.00", 8021L, "70.00/35.00"), transOutEntries());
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

	static String read(String name) throws IOException {
		return new String(DiffTransOutTest.class.getResourceAsStream("/restore/" + name).readAllBytes(), StandardCharsets.UTF_8);
	}
}
