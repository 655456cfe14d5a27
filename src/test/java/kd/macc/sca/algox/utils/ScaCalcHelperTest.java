package kd.macc.sca.algox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.orm.impl.OrmDatabase;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * Org 1, cost account 2 (common), period 11 (January 2024, previous period 10). Main product 101
 * (material 501) with joint product 102 (names 101 as its main object) and by-product 103 (matched
 * by product group 61 and order MO1).
 */
class ScaCalcHelperTest {

	@BeforeEach
	void load() throws IOException {
		OrmDatabase.reset();
		try (InputStream in = getClass().getResourceAsStream("/common/scacalc.json")) {
			HostRunner.loadData(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void equivalentsOfTheLatestPeriodAtEachLevel() {
		Map<String, BigDecimal> map = ScaCalcHelper.getEquivalentMap(1L, 2L, null, Arrays.asList(101L), false, false, null);
		// period 10's 0.9 and object 104 are left out; zero details drop their sub-element keys
		assertEquals(3, map.size(), map.toString());
		assertEquals(0, new BigDecimal("0.5").compareTo(map.get("101")));
		assertEquals(0, new BigDecimal("0.4").compareTo(map.get("101@301")));
		assertEquals(0, new BigDecimal("0.7").compareTo(map.get("201")));
		// sub-element 302 falls back to the object's total, an unknown object to its cost center
		assertEquals(0, new BigDecimal("0.5").compareTo(ScaCalcHelper.getCostobjectEquivalent(map, 2L, 0L, 201L, 101L, 302L)));
		assertEquals(0, new BigDecimal("0.7").compareTo(ScaCalcHelper.getCostobjectEquivalent(map, 2L, 0L, 201L, 105L, 301L)));

		Map<String, BigDecimal> diffMap = ScaCalcHelper.getEquivalentMap(1L, 2L, null, Arrays.asList(101L), true, false, null);
		assertEquals(0, new BigDecimal("0.6").compareTo(diffMap.get("101")));
		assertEquals(0, new BigDecimal("0.3").compareTo(diffMap.get("101@302")));
	}

	@Test
	void mainJointAndByProductResults() {
		Map<Long, Map<Long, CalcResultObjectInfo>> result = ScaCalcHelper.getMainJoinSideCalcResultInfo(1L, 2L, 11L, 10L,
				Collections.singleton(101L));
		assertEquals(1, result.size());
		Map<Long, CalcResultObjectInfo> group = result.get(101L);
		assertEquals(3, group.size());

		CalcResultObjectInfo main = group.get(101L);
		assertEquals("C", main.getProductType());
		// finish 80 (the bill of the period's last day counts), start 20 + plan 100 - 80 = 40
		assertEquals(0, new BigDecimal(80).compareTo(main.getFinishQty()));
		assertEquals(0, new BigDecimal(40).compareTo(main.getEndQty()));
		assertEquals(0, BigDecimal.ONE.compareTo(main.getWeight()));

		CalcResultObjectInfo joint = group.get(102L);
		assertEquals("A", joint.getProductType());
		assertEquals(0, BigDecimal.ZERO.compareTo(joint.getEndQty()));
		// the product group's weight replaces the cost object's 0.5
		assertEquals(0, new BigDecimal("0.8").compareTo(joint.getWeight()));

		CalcResultObjectInfo side = group.get(103L);
		assertEquals("B", side.getProductType());
		assertEquals(0, new BigDecimal(-10).compareTo(side.getEndQty()));
		assertEquals(Long.valueOf(503L), side.getMaterialId());

		assertFalse(ScaCalcHelper.isMainJoinAllFacted(group));
		assertEquals(0, new BigDecimal(130).compareTo(ScaCalcHelper.getMainAndJoinProFinQty(group)));
		assertEquals(0, new BigDecimal(40).compareTo(ScaCalcHelper.getMainAndJoinProEndQty(group)));
	}
}
