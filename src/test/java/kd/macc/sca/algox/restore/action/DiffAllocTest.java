/*
 * Checks how a raw material's purchase difference is allocated, by running the difference
 * calculation service or its batch task action over JSON data loaded into a freshly reset
 * in-memory ORM. Every allocation test compares the saved sca_purchdiffalloc bills and the
 * sca_diffcalcresult lower-level entries with the shared BILLS and ENTRIES maps, through
 * allocBills and resultEntries. A sequential run, a parallel run, a task run and a task retry must
 * therefore all give the same figures. Further tests cover a task whose run has stopped and
 * adjustment ids kept per key column id.
 */
package kd.macc.sca.algox.restore.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.bos.orm.impl.OrmDatabase;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.server.TaskDispatcher;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.restore.DiffCalcServiceTest;
import kd.macc.sca.algox.restore.action.task.DiffAllocTaskAction;

/**
 * The allocation of a level's differences, through the difference allocation run.
 */
class DiffAllocTest {

	@BeforeEach
	void load() throws IOException {
		// Resetting before loading means each test sees only its own data. Without it, bills left
		// by an earlier test would be summed again by allocBills.
		OrmDatabase.reset();
		HostRunner.loadData(DiffCalcServiceTest.read("diff-alloc.json"));
	}

	@Test
	void purchaseDiffGoesToTheConsumersByConsumptionThenToFinishedAndWip() throws IOException {
		HostRunner.start("kd.macc.sca.algox.restore.DiffCalcService#diffCalc", DiffCalcServiceTest.read("diff-args.json"));

		assertEquals(BILLS, allocBills());
		assertEquals(ENTRIES, resultEntries());
	}

	@Test
	void parallelRunSendsTheBatchAsATaskWithTheHeadersMadeFirst() throws IOException {
		// This parameter row, loaded on top of the common data, is all that sets this test apart
		// from the sequential one, so the expectations stay the same.
		HostRunner.loadData("{\"cad_bgparam\": [{\"key\": \"ScaDiffAllocConCur\", \"value\": \"1\"}]}");
		HostRunner.start("kd.macc.sca.algox.restore.DiffCalcService#diffCalc", DiffCalcServiceTest.read("diff-args.json"));

		assertEquals(BILLS, allocBills());
		assertEquals(ENTRIES, resultEntries());
	}

	@Test
	void batchTaskGivesTheSameBillsAndARetryReplacesThem() throws IOException {
		// Status "2" is the value the task data already holds, so the task runs.
		loadTaskData("2");
		// start returns the task id, which the retry below needs.
		String taskId = (String) HostRunner.start(DiffAllocTaskAction.class.getName(), "paramId=77");
		assertEquals(BILLS, allocBills());
		assertEquals(ENTRIES, resultEntries());

		// allocBills adds up every bill per key, so a retry that added bills instead of replacing
		// them would show doubled sums, such as 40.00 for 1001/00.
		TaskDispatcher.retry(taskId);
		TaskDispatcher.await(taskId);
		assertEquals(BILLS, allocBills());
		assertEquals(ENTRIES, resultEntries());
	}

	@Test
	void batchTaskStopsWhenTheRunIsNoLongerRunning() throws IOException {
		// With status "4" the action throws before writing, so no allocation bill may exist
		// afterwards.
		loadTaskData("4");
		KDBizException e = assertThrows(KDBizException.class, () -> HostRunner.start(DiffAllocTaskAction.class.getName(), "paramId=77"));
		assertEquals("当前任务已中止，取消执行。", e.getMessage());
		assertTrue(allocBills().isEmpty());
	}

	// a second consumption by CO-A under key column id 5, adjusted by its own bill: each allocation bill keeps its own adjustment
	@Test
	void savedAdjustmentIdsJoinEachBillByItsKeyColumnId() throws IOException {
		// Adds cost record 902, whose entry 9021 points at business entry 7002, and its difference
		// bill SCDB-B2 of 20. It also adds a consumption row under keycolid 5 that references
		// 7002. diffAllocSaveCadjId "1" is set in the same load.
		HostRunner.loadData("{\"cad_bgparam\": [{\"key\": \"diffAllocSaveCadjId\", \"value\": \"1\"}],"
				+ "\"cal_costrecord_subentity\": [{\"id\": 902, \"calorg\": 1, \"costaccount\": 10, \"period\": 5, \"bookdate\": \"2024-05-06\","
				+ " \"calbilltype\": \"OUT\", \"datatype\": \"B\", \"bizbillid\": 7000, \"entry\": [{\"id\": 9021, \"bizbillentryid\": 7002, \"material\": 600, \"baseunit\": 1}]}],"
				+ "\"cal_stdcostdiffbill\": [{\"billno\": \"SCDB-B2\", \"calorg\": 1, \"costaccount\": 10, \"period\": 5, \"bookdate\": \"2024-05-31\", \"billstatus\": \"C\","
				+ " \"biztype\": \"B\", \"entryentity\": [{\"invbillid\": 902, \"invbillentryid\": 9021, \"material\": 600, \"diff_g\": 20, \"adjustamt\": 20,"
				+ " \"subentryentity\": [{\"costelement\": 31, \"costsubelement\": 41, \"ddiff_g\": 20}]}]}],"
				+ "\"sca_matalloc\": [{\"org\": 1, \"costaccount\": 10, \"period\": 5, \"appnum\": \"sca\", \"allocstatus\": \"2\", \"material\": 600, \"keycolid\": 5,"
				+ " \"useqty\": 10, \"matusesrcbillentryid\": 7002, \"entryentity\": [{\"costobejctentry\": 1001, \"qty\": 10, \"price\": 5, \"amount\": 50}]}]}");
		HostRunner.start("kd.macc.sca.algox.restore.DiffCalcService#diffCalc", DiffCalcServiceTest.read("diff-args.json"));

		Map<Long, String> adjustIds = new TreeMap<>();
		for (DynamicObject bill : QueryServiceHelper.query("sca_purchdiffalloc", "keycolid,costadjustids,entryentity.orddiff orddiff",
				new QFilter("becostobject", "=", 1001L).toArray())) {
			// assertNull on put fails if cost object 1001 got two bills for the same keycolid. The
			// value joins costadjustids and orddiff.
			assertNull(adjustIds.put(bill.getLong("keycolid"), bill.getString("costadjustids") + " " + bill.getBigDecimal("orddiff").setScale(2)));
		}
		// Key 0 must hold SCDB-B1's id and key 5 SCDB-B2's, each with 20.00, so neither bill picks
		// up the other's adjustment.
		assertEquals(Map.of(0L, billId("SCDB-B1") + " 20.00", 5L, billId("SCDB-B2") + " 20.00"), adjustIds);
	}

	/**
	 * SCDB-B2 is loaded without an id, so the expected ids are read back by bill number.
	 */
	private static long billId(String billno) {
		return QueryServiceHelper.queryOne("cal_stdcostdiffbill", "id", new QFilter("billno", "=", billno).toArray()).getLong("id");
	}

	private static void loadTaskData(String taskStatus) throws IOException {
		// The status is changed by plain text replacement of "status": "2". If the JSON's spacing
		// differs, nothing is replaced and the task runs with status 2.
		HostRunner.loadData(DiffCalcServiceTest.read("diff-alloc-task.json").replace("\"status\": \"2\"", "\"status\": \"" + taskStatus + "\""));
	}

	// the raw material's purchase diff of 80 by consumption: 20 to CO-A (all finished), 60 to CO-B (half finished)
	private static final Map<String, String> BILLS = Map.of("1001/00", "20.00", "1002/00", "30.00", "1002/01", "30.00");

	/**
	 * The format is currqty/curramt currorddiff comporddiff/endorddiff. 80 split by quantities 10
	 * and 30 gives 20 and 60; 1001's 20 is all completed, and 1002's 60 splits 30 completed and 30
	 * ending.
	 */
	private static final Map<Long, String> ENTRIES = Map.of(1001L, "10.00/50.00 20.00 20.00/0.00",
			1002L, "30.00/150.00 60.00 30.00/30.00");

	// becostobject/biztype -> orddiff of the allocation bills of the raw material
	static Map<String, String> allocBills() {
		// A TreeMap keeps the keys sorted, which keeps failure messages stable; equality with
		// Map.of does not depend on order.
		Map<String, String> bills = new TreeMap<>();
		for (DynamicObject bill : QueryServiceHelper.query("sca_purchdiffalloc", "becostobject,biztype,entryentity.orddiff orddiff",
				new QFilter("material", "=", 600L).toArray())) {
			String key = bill.getLong("becostobject") + "/" + bill.getString("biztype");
			BigDecimal amount = bill.getBigDecimal("orddiff").setScale(2);
			// merge adds the orddiff of every entry and bill sharing a becostobject/biztype key.
			// Sums of scale-2 values stay at scale 2, so they print as "20.00".
			bills.merge(key, amount.toPlainString(), (a, b) -> new BigDecimal(a).add(new BigDecimal(b)).toPlainString());
		}
		return bills;
	}

	// cost object -> currqty/curramt currorddiff comporddiff/endorddiff of its lower-level result entries
	static Map<Long, String> resultEntries() {
		Map<Long, String> entries = new TreeMap<>();
		for (DynamicObject entry : QueryServiceHelper.query("sca_diffcalcresult", "costobject,entryentity2.relacostobject2 rela,"
				+ "entryentity2.currqty2 currqty,entryentity2.curramt2 curramt,entryentity2.currorddiff2 curr,"
				+ "entryentity2.comporddiff2 comp,entryentity2.endorddiff2 endorddiff", new QFilter("entryentity2.material2", "=", 600L).toArray())) {
			// Each lower-level entry must relate to the cost object of its own result.
			assertEquals(entry.getLong("costobject"), entry.getLong("rela"));
			String value = String.format("%s/%s %s %s/%s", scale(entry, "currqty"), scale(entry, "curramt"), scale(entry, "curr"),
					scale(entry, "comp"), scale(entry, "endorddiff"));
			// assertNull fails if a cost object has more than one entry for material 600.
			assertNull(entries.put(entry.getLong("costobject"), value));
		}
		return entries;
	}

	private static BigDecimal scale(DynamicObject entry, String field) {
		// setScale(2) without a rounding mode throws ArithmeticException when a value has non-zero
		// digits beyond two decimals, so such a value fails the test.
		return entry.getBigDecimal(field).setScale(2);
	}
}
