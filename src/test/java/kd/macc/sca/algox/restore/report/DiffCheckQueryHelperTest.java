package kd.macc.sca.algox.restore.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.host.HostRunner;
import kd.bos.orm.impl.OrmDatabase;

/**
 * Period 11 of org 1, cost account 2. Material 501: allocation orddiff 30 (G) and feediff 10 (K),
 * finish difference type 2 (Q) 20, all in cost center 201; adjustments G 30, K 4, Q 20 (and a
 * February G 100 left out; the G adjustment's tracknumber and project are set null by its
 * noupdatecalfields). Material 502: unabsorbed type 1 (P) 5 in cost center 202, adjusted 5.
 * Rows read "material difftype alloc finish unabs adjust diff".
 */
class DiffCheckQueryHelperTest {

	@BeforeEach
	void load() throws IOException {
		OrmDatabase.reset();
		try (InputStream in = getClass().getResourceAsStream("/common/diffcheck.json")) {
			HostRunner.loadData(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static DiffCheckReportArgs args() {
		DiffCheckReportArgs args = new DiffCheckReportArgs();
		args.setOrgId(1L);
		args.setCostaccountId(2L);
		args.setPeriod(11L);
		args.setDiffTypes(new String[] { "G", "K", "P", "Q" });
		return args;
	}

	private static List<String> rows(DataSet ds) {
		List<String> rows = new ArrayList<>();
		for (Row row : ds) {
			StringBuilder sb = new StringBuilder().append(row.getLong("material")).append(' ').append(row.getString("difftype"));
			for (String amt : new String[] { "allocamt", "finishamt", "unabsamt", "adjustamt", "diffamount" }) {
				BigDecimal v = row.getBigDecimal(amt);
				sb.append(' ').append(v == null ? "0" : v.stripTrailingZeros().toPlainString());
			}
			rows.add(sb.toString());
		}
		return rows;
	}

	@Test
	void everyRowWithSubtotalsAndTotal() {
		DiffCheckReportArgs args = args();
		args.setShowdiffonly(false);
		assertEquals(Arrays.asList(
				"0 1 40 20 5 59 6",
				"501 Q 0 20 0 20 0",
				"501 K 10 0 0 4 6",
				"501 G 30 0 0 30 0",
				"501 0 40 20 0 54 6",
				"502 P 0 0 5 5 0",
				"502 0 0 0 5 5 0"), rows(DiffCheckQueryHelper.queryDiff(args)));
	}

	@Test
	void showDiffOnlyDropsBalancedRows() {
		DiffCheckReportArgs args = args();
		args.setMuldisplaymodel(",material,tracknumber,project,");
		assertEquals(Arrays.asList(
				"0 1 10 0 0 4 6",
				"501 K 10 0 0 4 6",
				"501 0 10 0 0 4 6"), rows(DiffCheckQueryHelper.queryDiff(args)));
	}

	@Test
	void costCenterFilterNarrowsTheBills() {
		DiffCheckReportArgs args = args();
		args.setShowdiffonly(false);
		args.setShowdiffdetail(false);
		// adjustments carry no cost center, so only allocation, finish and unabsorbed bills narrow
		args.setCostcenters(Arrays.asList(202L));
		assertEquals(Arrays.asList(
				"0 1 0 0 5 59 -54",
				"501 0 0 0 0 54 -54",
				"502 0 0 0 5 5 0"), rows(DiffCheckQueryHelper.queryDiff(args)));
	}

	@Test
	void withoutUnallocatedDifferencesOnlyResultObjectsAndCostObjectAdjustmentsCount() {
		// cost object 101 has an allocated result, 102 none; the G adjustment of 7 is on a cost record
		HostRunner.loadData("{\"sca_diffcalcresult\": [{\"id\": 1, \"org\": 1, \"costaccount\": 2, \"period\": 11, "
				+ "\"costobject\": 101, \"isunallocdiff\": false, \"entryentity1\": [{\"type1\": \"5\", \"relacostobject1\": 101}]}],"
				+ "\"cal_stdcostdiffbill\": [{\"id\": 3, \"calorg\": 1, \"costaccount\": 2, \"bookdate\": \"2024-01-15\", \"biztype\": \"A\","
				+ " \"srcsys\": \"B\", \"createtype\": \"W\", \"entryentity\": [{\"material\": 501,"
				+ " \"srcbizentityobject\": \"cal_costrecord_subentity\", \"diff_g\": 7}]}]}");
		DiffCheckReportArgs args = args();
		args.setShowdiffonly(false);
		args.setShowdiffdetail(false);
		args.setDisplayunallocdiff(false);
		assertEquals(Arrays.asList(
				"0 1 40 20 0 59 1",
				"501 0 40 20 0 54 6",
				"502 0 0 0 0 5 -5"), rows(DiffCheckQueryHelper.queryDiff(args)));
	}
}
