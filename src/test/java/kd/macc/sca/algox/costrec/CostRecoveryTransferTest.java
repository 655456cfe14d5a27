package kd.macc.sca.algox.costrec;

import static kd.macc.sca.algox.costrec.CostRecoveryTest.START;
import static kd.macc.sca.algox.costrec.CostRecoveryTest.amounts;
import static kd.macc.sca.algox.costrec.CostRecoveryTest.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;
import kd.bos.orm.impl.OrmDatabase;

/**
 * Cost recovery with transfers and purchases. P is made in inventory org 2 of cal org 1 from R1 (100)
 * and labour (50), 5 units. Org 3 of the same cal org receives 2 units (60) sent this period and 1
 * unit (40) sent in the period before, when P's structure was R1 and labour half each, and sends 1
 * unit (30) on to org 4. Cal org 7 buys 3 units (90) into org 8 and 1 unit (30) into org 9 from cal
 * org 1, makes 2 units in org 9 from R2 (40) and sells 1 unit (20) to cal org 11.
 */
class CostRecoveryTransferTest {

	@BeforeEach
	void load() throws IOException {
		OrmDatabase.reset();
		HostRunner.loadData(CalcCheckTest.read("trans-data.json"));
	}

	@Test
	void receivingOrgGetsTheTransferredShareOfEachSourceStructure() throws IOException {
		HostRunner.start(START, CalcCheckTest.read("trans-params.json"));

		assertEquals(lines("100@102=100", "100@0=50"), amounts(bill(2)));
		// This period's transfer takes 2/3 and 1/3 of 60, the earlier one half each of 40.
		JSONObject received = bill(3);
		assertEquals(lines("100@102=60", "100@0=40"), amounts(received));
		CostRecoveryTest.assertAmount("3", received.getBigDecimal("totalqty"));
		// Org 3 hands on the structure it received this period: 2/3 and 1/3 of 30.
		assertEquals(lines("100@102=20", "100@0=10"), amounts(bill(4)));
	}

	@Test
	void linesUnderEachCalcKeyOfAHalfProductAreHandedOnApart() throws IOException {
		// P also uses 1 unit each of S under calc key 1 (2 R1) and calc key 2 (4 R1).
		String entry = "{\"datatype\": \"1\", \"element\": 50, \"subelement\": 40, \"material\": %d, \"keycolid\": %d, \"pdcompqty\": %d, \"pdcompanount\": %d}";
		String result = "{\"org\": 1, \"costaccount\": 10, \"period\": 5, \"costobject\": %d, \"entryentity\": [%s, %s]}";
		String product = "{\"datatype\": \"99\", \"pdcompqty\": 1}";
		HostRunner.loadData("{\"cad_costobject\": [{\"id\": 511, \"material\": 101, \"manuorg\": 2, \"calckeycol\": 1},"
				+ " {\"id\": 512, \"material\": 101, \"manuorg\": 2, \"calckeycol\": 2}], \"sca_calcresult\": ["
				+ String.format(result, 511, String.format(entry, 102, 0, 2, 20), product) + ", "
				+ String.format(result, 512, String.format(entry, 102, 0, 4, 40), product) + ", "
				+ String.format(result, 500, String.format(entry, 101, 1, 5, 10), String.format(entry, 101, 2, 5, 20)) + "]}");
		HostRunner.start(START, CalcCheckTest.read("trans-params.json"));

		// Org 4 gets per unit of P R1 2 of its own, 2 under S of key 1 and 4 under S of key 2.
		BigDecimal r1 = BigDecimal.ZERO;
		for (JSONObject line : CostRecoveryTest.entries(bill(4))) {
			if (line.getIntValue("subentrytype") == 0 && line.getLongValue("submaterial") == 102) {
				r1 = r1.add(line.getBigDecimal("unitqty"));
			}
		}
		CostRecoveryTest.assertAmount("8", r1);
	}

	@Test
	void receivedAmountIsKeptWhenPurchasesAreInRangeToo() throws IOException {
		HostRunner.start(START, CalcCheckTest.read("trans-params.json").replace("TRANSDIRBILL", "TRANSDIRBILL,PURINBILL"));

		CostRecoveryTest.assertAmount("100", CostRecoveryTest.entries(bill(3)).get(0).getBigDecimal("protransinamt"));
		CostRecoveryTest.assertAmount("30", CostRecoveryTest.entries(bill(4)).get(0).getBigDecimal("protransinamt"));
	}

	@Test
	void productBoughtFromAnotherCalOrgTakesTheSellersStructure() throws IOException {
		// Cal org 7 also makes P under calc key 5, 2 units of 4 R1 (40); the purchase is of key 0.
		HostRunner.loadData("{\"cad_costobject\": [{\"id\": 507, \"material\": 100, \"manuorg\": 8, \"calckeycol\": 5}],"
				+ " \"sca_calcresult\": [{\"org\": 7, \"costaccount\": 70, \"period\": 5, \"costobject\": 507, \"entryentity\": ["
				+ "{\"datatype\": \"1\", \"element\": 50, \"subelement\": 40, \"material\": 102, \"pdcompqty\": 4, \"pdcompanount\": 40},"
				+ " {\"datatype\": \"99\", \"pdcompqty\": 2}]}]}");
		HostRunner.start(START, CalcCheckTest.read("trans-params.json").replace("TRANSDIRBILL", "PURINBILL"));

		JSONObject bought = bill(8);
		assertEquals(7L, bought.getLongValue("org"));
		assertEquals(70L, bought.getLongValue("costaccount"));
		assertEquals(lines("100@102=60", "100@0=30"), amounts(bought));
		// Cal org 7 hands on what it holds of both receipts and its own: 160 of R2 40, R1 80, labour 40.
		assertEquals(lines("100@103=5", "100@102=10", "100@0=5"), amounts(bill(12)));
		JSONObject made = bill(8, 5);
		CostRecoveryTest.assertAmount("0", made.getBigDecimal("propursinqty"));
		CostRecoveryTest.assertAmount("2", CostRecoveryTest.entries(made).get(0).getBigDecimal("unitqty"));
	}

	private static JSONObject bill(long invOrgId) {
		return bill(invOrgId, 0);
	}

	private static JSONObject bill(long invOrgId, long calckeycol) {
		for (String line : HostRunner.show("sca_costrecovry")) {
			JSONObject bill = JSON.parseObject(line);
			if (bill.getLongValue("storageorgunit") == invOrgId && bill.getLongValue("calckeycol") == calckeycol) {
				return bill;
			}
		}
		throw new AssertionError("no recovery bill of inventory org " + invOrgId);
	}
}
