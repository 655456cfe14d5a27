package kd.macc.sca.algox.costrec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;
import kd.bos.orm.impl.OrmDatabase;

/**
 * Cost recovery in one org, started as the runner starts it: a product P made of the half product
 * S and raw material R1, S made of R2 and labour, with finish results and P's opening balance.
 */
class CostRecoveryTest {

	static final String START = "kd.macc.sca.algox.costrec.CostRecoveryV2Service#costRecovery";

	@BeforeEach
	void reset() {
		OrmDatabase.reset();
	}

	@Test
	void productAmountIsSpreadDownToItsRawMaterials() throws IOException {
		HostRunner.loadData(CalcCheckTest.read("recovery-data.json"));
		HostRunner.start(START, CalcCheckTest.read("recovery-params.json"));

		// P: opening 2 for 90 with its structure, finished 4 for 200 (S 150, R1 50); S finished 10
		// for 300 (R2 200, labour 100).
		JSONObject bill = bill("sca_costrecovry", 100);
		assertAmount("290", bill.getBigDecimal("totalamount"));
		assertEquals(lines("100@101=204", "100@102=86", "100@101@0=68", "100@101@103=136"), amounts(bill));
		assertAmount("300", bill("sca_costrecovry", 101).getBigDecimal("totalamount"));
		// Each material line carries its material's unit, the raw materials' lines too.
		for (JSONObject line : entries(bill)) {
			assertEquals(line.getLongValue("submaterial") == 0 ? 0 : 30, line.getLongValue("baseunit"), line.getString("treepath"));
		}

		// The next period's structure of P: quantity per unit of P and share of its amount.
		JSONObject struct = bill("sca_halfprdstructure", 100, 6L);
		Map<String, String> coeffs = new HashMap<>();
		for (JSONObject line : entries(struct)) {
			coeffs.put(line.getString("treepath"), line.getBigDecimal("qty").stripTrailingZeros().toPlainString() + "/"
					+ line.getBigDecimal("amountcoeff").stripTrailingZeros().toPlainString());
		}
		assertEquals("2.5/0.2965517241", coeffs.get("100@102"));
		assertEquals("2.5/0.4689655172", coeffs.get("100@101@103"));

		JSONObject task = JSON.parseObject(HostRunner.show("sca_taskrecord").get(0));
		assertEquals("4", task.getString("status"));
		// The raw materials R1 and R2 are the first level, S the second and P the third.
		assertEquals(7, entries(task).size());
		for (JSONObject entry : entries(task)) {
			assertEquals("4", entry.getString("substatus"), entry.getString("subname"));
		}
	}

	@Test
	void openingStructureNotAddingUpStillSpreadsTheWholeBalance() throws IOException {
		// R1's share edited to 0.3: the opening 90 gives S 54 and R1 27, the gap of 9 goes back by
		// share (S 60, R1 30), and under S likewise (R2 40, labour 20).
		JSONObject bill = recoverWith(
				"\"submaterial\": 102, \"element\": 50, \"subelement\": 40, \"isunabsorb\": \"A\", \"qty\": 2.5, \"amountcoeff\": 0.4",
				"\"submaterial\": 102, \"element\": 50, \"subelement\": 40, \"isunabsorb\": \"A\", \"qty\": 2.5, \"amountcoeff\": 0.3");
		assertAmount("290", bill.getBigDecimal("totalamount"));
		assertEquals(lines("100@101=210", "100@102=80", "100@101@0=70", "100@101@103=140"), amounts(bill));
	}

	@Test
	void negativeOpeningQuantityCountsInTheProductQuantity() throws IOException {
		JSONObject bill = recoverWith("\"periodbeginqty\": 2, \"beginstandardcost\": 80, \"periodbegincostdiff\": 10",
				"\"periodbeginqty\": -2, \"beginstandardcost\": -80, \"periodbegincostdiff\": -10");
		assertAmount("-2", bill.getBigDecimal("preproqty"));
		assertAmount("2", bill.getBigDecimal("totalqty"));
	}

	@Test
	void rawMaterialOnlyInTheOpeningStructureGetsItsUnit() throws IOException {
		// R3 is named by P's opening structure alone, not by the period's calc results.
		HostRunner.loadData("{\"bd_material\": [{\"id\": 104, \"masterid\": 104, \"number\": \"R3\", \"baseunit\": 30}]}");
		JSONObject bill = recoverWith("\"treepath\": \"100@101@103\", \"keytreepath\": \"100-0@101-0@103-0\", \"submaterial\": 103, \"element\": 50, \"subelement\": 40, \"isunabsorb\": \"A\", \"qty\": 2.5",
				"\"treepath\": \"100@101@104\", \"keytreepath\": \"100-0@101-0@104-0\", \"submaterial\": 104, \"element\": 50, \"subelement\": 40, \"isunabsorb\": \"A\", \"qty\": 1.2345");
		JSONObject line = entries(bill).stream().filter(e -> "100@101@104".equals(e.getString("treepath"))).findFirst().get();
		assertEquals(30, line.getLongValue("baseunit"));
		assertAmount("2.47", line.getBigDecimal("actqty"));
	}

	@Test
	void materialSetNotToRecoverStaysWhole() throws IOException {
		HostRunner.loadData(CalcCheckTest.read("recovery-data.json"));
		HostRunner.loadData("{\"sca_matreductset\": [{\"org\": 1, \"costaccount\": 10, \"prdorg\": 2,"
				+ " \"entryentity\": [{\"material\": 101, \"reductparaset\": \"1\"}]}]}");
		HostRunner.start(START, CalcCheckTest.read("recovery-params.json"));

		assertEquals(lines("100@101=204", "100@102=86"), amounts(bill("sca_costrecovry", 100)));
	}

	@Test
	void nestGroupIsRecalculatedInModeB() throws IOException {
		HostRunner.loadData(CalcCheckTest.read("nest-data.json"));
		HostRunner.start(START, CalcCheckTest.read("recovery-params.json").replace("\"appnum\"", "\"nestmode\": \"B\", \"appnum\""));

		// The second pass spreads each member's use of the other by the other's first-pass structure;
		// the gap left by the member's own line coming back goes to what remains.
		assertEquals(1, HostRunner.show("sca_costrecovry").stream().filter(b -> b.contains("\"material\":110")).count());
		assertEquals(lines("110@111=10", "110@102=20", "110@111@103=10"), amounts(bill("sca_costrecovry", 110)));
		assertEquals(lines("111@110=3", "111@103=27", "111@110@102=3"), amounts(bill("sca_costrecovry", 111)));
	}

	@Test
	void reworkTakesTheProductsOwnStructureLessItsSelfLine() throws IOException {
		// Each of A and B uses itself (default mode): its own line is spread by its own structure of
		// the period, whose self line goes back to the rest.
		HostRunner.loadData(CalcCheckTest.read("nest-data.json")
				.replace("\"material\": 110, \"pdcompqty\": 1, \"pdcompanount\": 3", "\"material\": 111, \"pdcompqty\": 1, \"pdcompanount\": 3")
				.replace("\"material\": 111, \"pdcompqty\": 1, \"pdcompanount\": 10", "\"material\": 110, \"pdcompqty\": 1, \"pdcompanount\": 10"));
		HostRunner.start(START, CalcCheckTest.read("recovery-params.json"));

		assertEquals(lines("110@110=10", "110@102=20", "110@110@102=10"), amounts(bill("sca_costrecovry", 110)));
		assertEquals(lines("111@111=3", "111@103=27", "111@111@103=3"), amounts(bill("sca_costrecovry", 111)));
	}

	@Test
	void failingPreCheckStopsTheRun() throws IOException {
		// R1 made producible needs an opening structure, which it does not have.
		HostRunner.loadData(CalcCheckTest.read("recovery-data.json")
				.replace("\"number\": \"R1\", \"name\": \"原料一\", \"baseunit\": 30, \"enableproduct\": false",
						"\"number\": \"R1\", \"name\": \"原料一\", \"baseunit\": 30, \"enableproduct\": true"));
		HostRunner.start(START, CalcCheckTest.read("recovery-params.json"));

		assertTrue(HostRunner.show("sca_costrecovry").isEmpty());
		JSONObject task = JSON.parseObject(HostRunner.show("sca_taskrecord").get(0));
		JSONObject check = entries(task).get(0);
		assertEquals("计算前检查", check.getString("subname"));
		assertEquals("3", check.getString("substatus"));
		assertEquals("存在还原物料未维护期初半成品结构。\n成本账簿“主账簿”，物料“编号：R1，名称：原料一”没有维护期初半成品结构。",
				check.getString("detail"));
		assertEquals(1, entries(task).size());
	}

	@Test
	void errorFailsTheRunningStepAndTheTask() throws IOException {
		// Without the period the opening balance cannot be read, which fails the first level.
		HostRunner.loadData(CalcCheckTest.read("recovery-data.json")
				.replace("{\"id\": 5, \"periodyear\": 2024, \"periodnumber\": 5, \"name\": \"2024-05\"},", ""));
		HostRunner.start(START, CalcCheckTest.read("recovery-params.json"));

		JSONObject task = JSON.parseObject(HostRunner.show("sca_taskrecord").get(0));
		assertEquals("3", task.getString("status"));
		List<JSONObject> steps = entries(task);
		assertEquals("第1层物料成本还原", steps.get(4).getString("subname"));
		assertEquals("3", steps.get(4).getString("substatus"));
		assertEquals("1", steps.get(5).getString("substatus"));
	}

	/**
	 * Runs the recovery on recovery-data.json with one text replaced; P's bill.
	 */
	private static JSONObject recoverWith(String text, String replacement) throws IOException {
		HostRunner.loadData(CalcCheckTest.read("recovery-data.json").replace(text, replacement));
		HostRunner.start(START, CalcCheckTest.read("recovery-params.json"));
		return bill("sca_costrecovry", 100);
	}

	static JSONObject bill(String entity, long material) {
		return bill(entity, material, null);
	}

	static JSONObject bill(String entity, long material, Long period) {
		for (String line : HostRunner.show(entity)) {
			JSONObject obj = JSON.parseObject(line);
			if (obj.getLongValue("material") == material && (period == null || period.equals(obj.getLong("period")))) {
				return obj;
			}
		}
		throw new AssertionError(entity + " of material " + material + " not found");
	}

	static List<JSONObject> entries(JSONObject obj) {
		List<JSONObject> entries = new ArrayList<>();
		for (Object entry : obj.getJSONArray("entryentity")) {
			entries.add((JSONObject) entry);
		}
		return entries;
	}

	/**
	 * treepath=amount of each line of subEntryType 0, amounts without trailing zeros.
	 */
	static Map<String, String> amounts(JSONObject bill) {
		Map<String, String> amounts = new HashMap<>();
		for (JSONObject line : entries(bill)) {
			if (line.getIntValue("subentrytype") == 0) {
				amounts.put(line.getString("treepath"), line.getBigDecimal("actamount").stripTrailingZeros().toPlainString());
			}
		}
		return amounts;
	}

	static Map<String, String> lines(String... lines) {
		Map<String, String> map = new HashMap<>();
		for (String line : lines) {
			map.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		}
		return map;
	}

	static void assertAmount(String expected, BigDecimal actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
	}
}
