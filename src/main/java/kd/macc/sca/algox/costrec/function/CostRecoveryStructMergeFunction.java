package kd.macc.sca.algox.costrec.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;

/**
 * Grouped by material across orgs. Every structure line of an org that hands the product on (key
 * "org@material@version@auxprop@calckeycol") is given to each receiving org that lacks it, with
 * zero values and the receiving org's product figures, so that each line can then be computed in
 * every org. The org is the inventory org for transfers, the cal org for purchases.
 */
public class CostRecoveryStructMergeFunction extends AbstractCostRecoveryFunction {

	private static final long serialVersionUID = 1L;

	private static final String[] PRODUCT_FIELDS = { "preProQty", "proQty", "proTransInQty", "proTransInAmt",
			"proActQty", "proActAmt" };

	private Map<String, Set<Long>> outKeyToInOrgs;
	private boolean isPurs;

	public CostRecoveryStructMergeFunction(RowMeta srcMeta, Map<String, Set<Long>> outKeyToInOrgs, boolean isPurs) {
		super(srcMeta, null);
		this.outKeyToInOrgs = outKeyToInOrgs;
		this.isPurs = isPurs;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		String orgField = isPurs ? "calOrgId" : "invOrgId";
		List<RowX> rows = new ArrayList<>(16);
		Map<Long, Set<String>> orgLines = new HashMap<>(4);
		Map<Long, RowX> orgRow = new HashMap<>(4);
		for (RowX row : iterable) {
			rows.add(row);
			orgLines.computeIfAbsent(getLong(row, orgField), key -> new HashSet<>(16)).add(getLineKey(row));
			orgRow.putIfAbsent(getLong(row, orgField), row);
			collector.collect(row);
		}
		for (RowX row : rows) {
			Set<Long> inOrgs = outKeyToInOrgs.get(getOrgMatKey(row, orgField));
			if (inOrgs == null) {
				continue;
			}
			for (Long inOrg : inOrgs) {
				if (!orgLines.computeIfAbsent(inOrg, key -> new HashSet<>(16)).add(getLineKey(row))) {
					continue;
				}
				RowX copy = row.copy();
				Field[] fields = srcMeta.getFields();
				for (int i = 0; i < fields.length; i++) {
					if (DataType.BigDecimalType.equals(fields[i].getDataType())) {
						copy.set(i, BigDecimal.ZERO);
					}
				}
				copy.set(srcMeta.getFieldIndex(orgField), inOrg);
				RowX inRow = orgRow.get(inOrg);
				if (inRow != null) {
					for (String field : PRODUCT_FIELDS) {
						if (srcMeta.getFieldIndex(field, false) >= 0) {
							set(copy, field, get(inRow, field));
						}
					}
				}
				collector.collect(copy);
			}
		}
	}

	private String getLineKey(RowX row) {
		return getInt(row, "level") + "|" + getString(row, "treepath") + "|" + getString(row, "keytreepath") + "|"
				+ getLong(row, "subMaterialId") + "|" + getLong(row, "subMertialVerId") + "|"
				+ getLong(row, "subMerialAuxPropId") + "|" + getLong(row, "subCalckeycolId") + "|"
				+ getLong(row, "elementId") + "|" + getLong(row, "subElementId") + "|" + getString(row, "isUnAbsorbd");
	}
}
