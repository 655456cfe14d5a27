/*
 * Starts the difference bill task the way the scheduler does, through HostRunner.start with
 * key=value arguments, over diffbill-data.json, and reads the saved cal_stdcostdiffbill rows back
 * as JSON. The same line text reaches the task two ways: by paramId naming the sca_parparam row,
 * or inline as currBatchDms. For the inline runs, load keeps that row's param_tag in lines so
 * tests can edit it. Bad arguments or unparseable lines must throw KDBizException and leave no
 * bill saved.
 */
package kd.macc.sca.algox.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.bos.orm.impl.OrmDatabase;

/**
 * The difference bill task, started as the scheduler starts it, with its lines from sca_parparam
 * (paramId) or inline (currBatchDms).
 */
class CalStandardCostDiffBillTaskTest {

	private static final String TASK = CalStandardCostDiffBillTask.class.getName();

	private String lines;

	@BeforeEach
	void load() throws IOException {
		OrmDatabase.reset();
		String data = new String(getClass().getResourceAsStream("/task/diffbill-data.json").readAllBytes(), StandardCharsets.UTF_8);
		HostRunner.loadData(data);
		// Keeps the first sca_parparam row's param_tag, the raw line text that the inline tests
		// edit and pass as currBatchDms.
		lines = JSON.parseObject(data).getJSONArray("sca_parparam").getJSONObject(0).getString("param_tag");
	}

	@Test
	void linesOfParamIdBecomeOneBillWithAnEntryPerObjectAndASubEntryPerElement() {
		HostRunner.start(TASK, "paramId=900", "batchInfo=1-3");

		List<JSONObject> bills = bills();
		assertEquals(1, bills.size());
		JSONObject bill = bills.get(0);
		assertEquals("C", bill.getString("billstatus"));
		// The date is compared as exact milliseconds, so any shift in time of day or zone fails
		// the test.
		assertEquals(1706630400000L, bill.getDate("bookdate").getTime());
		JSONArray entries = bill.getJSONArray("entryentity");
		assertEquals(2, entries.size());

		JSONObject first = entries.getJSONObject(0);
		assertEquals(11L, first.getLongValue("material"));
		assertEquals(5L, first.getLongValue("baseunit"));
		// adjustamt 17 is the sum of diff_g 15 and diff_h 2 on the same entry.
		assertAmount("17", first, "adjustamt");
		assertAmount("15", first, "diff_g");
		assertAmount("2", first, "diff_h");
		JSONArray subs = first.getJSONArray("subentryentity");
		assertEquals(2, subs.size());
		assertEquals(602L, subs.getJSONObject(1).getLongValue("costsubelement"));
		assertAmount("5", subs.getJSONObject(1), "ddiff_g");

		JSONObject second = entries.getJSONObject(1);
		assertEquals(6L, second.getLongValue("baseunit"));
		assertAmount("-3", second, "adjustamt");
	}

	@Test
	void inlineCurrBatchDmsLinesAreBilledToo() {
		// Replacing "W" with "Y" in the line text changes the createtype that the bill must carry.
		HostRunner.start(TASK, "currBatchDms=" + lines.replace("\"W\"", "\"Y\""));

		List<JSONObject> bills = bills();
		assertEquals(1, bills.size());
		assertEquals("Y", bills.get(0).getString("createtype"));
		assertAmount("-3", bills.get(0).getJSONArray("entryentity").getJSONObject(1), "adjustamt");
	}

	@Test
	void missingParamsOrAFailingServiceFailTheTask() {
		// batchInfo alone, without paramId or currBatchDms, gives the task no lines and fails it.
		assertThrows(KDBizException.class, () -> HostRunner.start(TASK, "batchInfo=1-0"));

		KDBizException e = assertThrows(KDBizException.class,
				() -> HostRunner.start(TASK, "currBatchDms=" + lines.replace("\"adjustamt\":-3", "\"adjustamt\":\"x\"")));
		assertTrue(e.getMessage().contains("buildDiffBill失败"));
		assertTrue(bills().isEmpty());
	}

	private static List<JSONObject> bills() {
		List<JSONObject> bills = new ArrayList<>();
		for (String line : HostRunner.show("cal_stdcostdiffbill")) {
			bills.add(JSON.parseObject(line));
		}
		return bills;
	}

	private static void assertAmount(String expected, JSONObject row, String field) {
		// compareTo ignores scale, so 17 and 17.00 match; the message names the field and the
		// whole row.
		assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field + " of " + row);
	}
}
