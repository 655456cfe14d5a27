package kd.macc.sca.algox.costrec;

import static kd.macc.sca.algox.costrec.CostRecoveryTest.START;
import static kd.macc.sca.algox.costrec.CostRecoveryTest.amounts;
import static kd.macc.sca.algox.costrec.CostRecoveryTest.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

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
 * unit (30) on to org 4. Cal org 7 buys 3 units (90) from cal org 1.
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
