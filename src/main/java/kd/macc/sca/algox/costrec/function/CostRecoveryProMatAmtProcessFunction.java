/*
 * Works per product group in two phases. First, each row gets its save quantity and amount from
 * the product figures and is bucketed by level. Then the levels are walked from the top, and each
 * level's amounts are reconciled to the already fixed amounts of their parent paths. Finally, all
 * rows are emitted in level order.
 */
package kd.macc.sca.algox.costrec.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.costrec.CostRecCalcHelper;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * Spreads a product quantity and amount over one product structure: save qty = unit qty × product
 * qty, save amount = amount coefficient × product amount. The columns come from fieldKey
 * (proQtyKey, proAmtKey, unitQtyKey, unitAmountCoeffKey, saveQtyKey, saveAmtKey). Level by level,
 * the gap of each parent path goes back into its children: a gap over 0.01 is spread by each
 * child's share of the children's amount, and what is left of it (the whole of a smaller gap) goes
 * to the largest child, so children add up to their parent and level 1 to the product amount.
 */
public class CostRecoveryProMatAmtProcessFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	private RowMeta srcMeta;
	private CostRecoveryParams crParams;
	private Map<String, String> fieldKey;

	public CostRecoveryProMatAmtProcessFunction(RowMeta srcMeta, CostRecoveryParams crParams,
			Map<String, String> fieldKey) {
		this.srcMeta = srcMeta;
		this.crParams = crParams;
		this.fieldKey = fieldKey;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return srcMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		int proQtyIdx = srcMeta.getFieldIndex(fieldKey.get("proQtyKey"));
		int proAmtIdx = srcMeta.getFieldIndex(fieldKey.get("proAmtKey"));
		int unitQtyIdx = srcMeta.getFieldIndex(fieldKey.get("unitQtyKey"));
		int coeffIdx = srcMeta.getFieldIndex(fieldKey.get("unitAmountCoeffKey"));
		int saveQtyIdx = srcMeta.getFieldIndex(fieldKey.get("saveQtyKey"));
		int saveAmtIdx = srcMeta.getFieldIndex(fieldKey.get("saveAmtKey"));
		int levelIdx = srcMeta.getFieldIndex("level");

		// The TreeMap keeps levels ascending, so each parent level is settled before its children
		// read parentAmtMap.
		Map<Integer, List<RowX>> levelMap = new TreeMap<>();
		BigDecimal proAmt = BigDecimal.ZERO;
		for (RowX row : iterable) {
			BigDecimal proQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(proQtyIdx));
			// proAmt is overwritten on each row, so level 1 is reconciled against the last row's
			// product amount.
			proAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(proAmtIdx));
			BigDecimal unitQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(unitQtyIdx));
			BigDecimal coeff = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(coeffIdx));
			row.set(saveQtyIdx, unitQty.multiply(proQty).setScale(10, RoundingMode.HALF_UP));
			row.set(saveAmtIdx, coeff.multiply(proAmt).setScale(crParams.getAmtScale(), RoundingMode.HALF_UP));
			levelMap.computeIfAbsent(row.getInteger(levelIdx), key -> new ArrayList<>(16)).add(row);
		}

		Map<String, BigDecimal> parentAmtMap = new HashMap<>(16);
		for (List<RowX> rows : levelMap.values()) {
			Map<String, BigDecimal> gapMap = new HashMap<>(16);
			Map<String, List<RowX>> childMap = new HashMap<>(16);
			Map<String, RowX> maxRowMap = new HashMap<>(16);
			for (RowX row : rows) {
				String keytreepath = getKeytreepath(row);
				// The parent key is the key tree path up to its last '@'.
				String parent = keytreepath.substring(0, keytreepath.lastIndexOf('@'));
				BigDecimal parentAmt = row.getInteger(levelIdx) == 1 ? proAmt : parentAmtMap.get(parent);
				// A deeper row whose parent path got no amount is skipped: it keeps its computed
				// amount and takes no part in any gap.
				if (parentAmt == null) {
					continue;
				}
				BigDecimal amt = row.getBigDecimal(saveAmtIdx);
				// The first child starts the gap from the parent amount, and every child then
				// subtracts its own amount.
				gapMap.put(parent, gapMap.getOrDefault(parent, parentAmt).subtract(amt));
				childMap.computeIfAbsent(parent, key -> new ArrayList<>(8)).add(row);
				RowX maxRow = maxRowMap.get(parent);
				if (maxRow == null || amt.compareTo(maxRow.getBigDecimal(saveAmtIdx)) > 0) {
					maxRowMap.put(parent, row);
				}
			}
			for (Map.Entry<String, BigDecimal> gap : gapMap.entrySet()) {
				BigDecimal rest = gap.getValue();
				// With amount scale 2, take parent 100.00 and children 60.00 and 39.50, a gap of
				// 0.50. Shares 0.6030150754 and 0.3969849246 give parts 0.30 and 0.20, so the
				// children become 60.30 and 39.70 and rest is 0. A gap of exactly 0.01 is not
				// spread.
				if (rest.abs().compareTo(new BigDecimal("0.01")) > 0) {
					BigDecimal total = BigDecimal.ZERO;
					for (RowX row : childMap.get(gap.getKey())) {
						total = total.add(row.getBigDecimal(saveAmtIdx));
					}
					for (RowX row : childMap.get(gap.getKey())) {
						// Children summing to zero cannot be weighted, so the whole gap falls to
						// the largest child.
						if (total.signum() == 0) {
							break;
						}
						BigDecimal amt = row.getBigDecimal(saveAmtIdx);
						BigDecimal part = gap.getValue().multiply(amt.divide(total, 10, RoundingMode.HALF_UP))
								.setScale(crParams.getAmtScale(), RoundingMode.HALF_UP);
						row.set(saveAmtIdx, amt.add(part));
						rest = rest.subtract(part);
					}
				}
				// The largest child, chosen on amounts before spreading, absorbs whatever rounding
				// leaves.
				RowX maxRow = maxRowMap.get(gap.getKey());
				maxRow.set(saveAmtIdx, maxRow.getBigDecimal(saveAmtIdx).add(rest));
			}
			// Adjusted amounts become parent amounts for the next level; rows sharing a key path
			// are added together.
			for (RowX row : rows) {
				parentAmtMap.merge(getKeytreepath(row), row.getBigDecimal(saveAmtIdx), BigDecimal::add);
			}
		}
		for (List<RowX> rows : levelMap.values()) {
			for (RowX row : rows) {
				collector.collect(row);
			}
		}
	}

	/**
	 * A blank keytreepath is derived from treepath and written back on the row, so the emitted row
	 * carries it too.
	 */
	private String getKeytreepath(RowX row) {
		String keytreepath = row.getString(srcMeta.getFieldIndex("keytreepath"));
		if (keytreepath == null || keytreepath.trim().isEmpty()) {
			keytreepath = CostRecCalcHelper.getKeytreepath(row.getString(srcMeta.getFieldIndex("treepath")));
			row.set(srcMeta.getFieldIndex("keytreepath"), keytreepath);
		}
		return keytreepath;
	}
}
