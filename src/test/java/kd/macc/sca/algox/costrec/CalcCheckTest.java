/*
 * Runs two pre-calculation checkers through HostRunner on JSON fixtures that are reloaded before
 * each test, asserting pass state, summary message and detail rows. The first test takes the
 * opening-structure check from failing, through the variant covering every production org, to
 * passing once the material is set not to recover. The second test changes a lot so the dimension
 * check fails. The helpers resolve short checker names, flatten detail rows to strings and load
 * fixtures.
 */
package kd.macc.sca.algox.costrec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.orm.impl.OrmDatabase;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.check.SingleCalcCheckContext;

/**
 * The two calculation checks, started as the runner starts them: the checker's check method with
 * its context as JSON.
 */
class CalcCheckTest {

	@BeforeEach
	void load() throws IOException {
		// Clears the in-memory database so that rows from one test do not carry into the next.
		OrmDatabase.reset();
		HostRunner.loadData(read("check-data.json"));
	}

	@Test
	void materialWithoutStructureFailsUntilSetNotToRecover() throws IOException {
		SingleCalcCheckContext result = check("checker.InitMterialWriteInCheck", read("check-context.json"));
		assertFalse(result.isPass());
		assertEquals("存在还原物料未维护期初半成品结构。", result.getCheckResult());
		assertEquals(List.of("成本账簿“主账簿”，物料“编号：S，名称：半成品”没有维护期初半成品结构。"), details(result));

		// Without a production org every production org of the cal org is checked, named in the row.
		String allManuOrgs = read("check-context.json").replace("\"manuOrgId\": 2", "\"manuOrgId\": 0")
				.replace("\"calDimension\": \"1\"", "\"calDimension\": \"0\"");
		assertEquals(List.of("成本账簿“主账簿”生产组织“生产组织”，物料“编号：S，名称：半成品”没有维护期初半成品结构。"),
				details(check("checker.InitMterialWriteInCheck", allManuOrgs)));

		// Adds a set row with reductparaset 1 for material 101, after which the same context
		// passes with no detail rows.
		HostRunner.loadData("{\"sca_matreductset\": [{\"org\": 1, \"costaccount\": 10, \"prdorg\": 2,"
				+ " \"entryentity\": [{\"material\": 101, \"reductparaset\": \"1\"}]}]}");
		result = check("checker.InitMterialWriteInCheck", read("check-context.json"));
		assertTrue(result.isPass());
		assertTrue(result.getCheckDetailResult().isEmpty());
	}

	@Test
	void costObjectLotDifferingFromItsCostRecordFails() throws IOException {
		SingleCalcCheckContext result = check("kd.macc.sca.algox.wip.checker.CostObjectDimMatchChecker", read("check-context.json"));
		assertTrue(result.isPass());

		OrmDatabase.reset();
		// The replaced text includes the closing brackets, which narrows which lot changes from L1
		// to L2.
		HostRunner.loadData(read("check-data.json").replace("\"lot\": \"L1\"}]}]", "\"lot\": \"L2\"}]}]"));
		result = check("kd.macc.sca.algox.wip.checker.CostObjectDimMatchChecker", read("check-context.json"));
		assertFalse(result.isPass());
		assertEquals("成本核算对象维度与核算成本记录维度不一致。", result.getCheckResult());
		assertEquals(List.of("成本核算对象“CO-1”的批号与核算成本记录CR-1上不一致，请检查。"), details(result));
	}

	private static SingleCalcCheckContext check(String checker, String context) {
		// Names starting with kd. are taken as full class names. Others are resolved under the
		// costrec package, so checker.X becomes kd.macc.sca.algox.costrec.checker.X.
		String cls = checker.startsWith("kd.") ? checker : "kd.macc.sca.algox.costrec." + checker;
		// The #check suffix names the method the runner invokes, with the context string as its
		// argument.
		return (SingleCalcCheckContext) HostRunner.start(cls + "#check", context);
	}

	private static List<String> details(SingleCalcCheckContext result) {
		List<String> details = new ArrayList<>();
		for (CalcCheckDetailResultInfo info : result.getCheckDetailResult()) {
			details.add(info.getCheckDetailResult());
		}
		return details;
	}

	static String read(String name) throws IOException {
		// Reads the resource fully as UTF-8. A missing resource makes getResourceAsStream return
		// null, and readAllBytes then throws NullPointerException.
		return new String(CalcCheckTest.class.getResourceAsStream("/costrec/" + name).readAllBytes(),
				StandardCharsets.UTF_8);
	}
}
