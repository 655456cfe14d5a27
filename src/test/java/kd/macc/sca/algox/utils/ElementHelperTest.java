/*
 * Checks ElementHelper's element lookup per cost object and its query of default sub-elements,
 * over element.json loaded into a reset ORM before each test.
 */
package kd.macc.sca.algox.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.orm.impl.OrmDatabase;

/**
 * Cost account 2 has cost type 71 (master 70). Product 501 has a calculation result for
 * sub-material 601 (element 901, sub-element 911); material 601 defaults to 902/912 in org 1,
 * material 602 has no default.
 */
class ElementHelperTest {

	@BeforeEach
	void load() throws IOException {
		OrmDatabase.reset();
		try (InputStream in = getClass().getResourceAsStream("/common/element.json")) {
			HostRunner.loadData(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void elementsFromResultOrDefault() throws ParseException {
		Date bizDate = new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-15");
		// Object 101 takes element and sub-element from its calculation result. Object 102 has no
		// result, so it falls back to material 601's default, 902@912.
		Map<String, String> infos = ElementHelper.getElementInfos(new HashSet<>(Arrays.asList(101L, 102L)), "601@0@0",
				bizDate, 2L, 1L, 0L);
		assertEquals("901@911", infos.get("101"));
		assertEquals("902@912", infos.get("102"));

		infos = ElementHelper.getElementInfos(new HashSet<>(Arrays.asList(101L, 102L)), "602@0@0", bizDate, 2L, 1L, 0L);
		// Material 602 has neither a result nor a default, so both objects get "0@0".
		assertEquals("0@0", infos.get("101"));
		assertEquals("0@0", infos.get("102"));
	}

	@Test
	void defaultSubElementsOnlyForMaterialsThatHaveOne() {
		Map<Long, Long[]> defaults = ElementHelper.getDefSubEles(1L, new HashSet<>(Arrays.asList(601L, 602L)));
		// Only material 601 has a default, so 602 is absent rather than mapped to zeros; each
		// value holds the element first, then the sub-element.
		assertEquals(1, defaults.size());
		assertArrayEquals(new Long[] { 902L, 912L }, defaults.get(601L));
	}
}
