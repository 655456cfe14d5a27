package kd.macc.sca.algox.costrec.function;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;

/**
 * Grouped by org and material. isLeaf is 1 on a line no other line hangs under. isFlagEquation is 1
 * when the org's own figures of the product take part in the weighting of the transfer calculation:
 * for transfers when the org holds any own quantity or amount of it (a pure receiver takes its
 * sources' structure), for purchases always (the cal org totals already hold the transfers).
 */
public class CostRecoveryFlagEquationFunction extends AbstractCostRecoveryFunction {

	private static final long serialVersionUID = 1L;

	private static final String[] OWN_FIELDS = { "preQty", "preAmount", "finQty", "finAmount", "preProQty", "proQty" };

	private boolean isPurs;

	public CostRecoveryFlagEquationFunction(RowMeta srcMeta, boolean isPurs) {
		super(srcMeta, null);
		this.isPurs = isPurs;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<RowX> rows = new ArrayList<>(16);
		Set<String> parentPaths = new HashSet<>(16);
		boolean hasOwn = isPurs;
		for (RowX row : iterable) {
			rows.add(row);
			String keytreepath = getString(row, "keytreepath");
			if (keytreepath != null && keytreepath.lastIndexOf('@') > 0) {
				parentPaths.add(keytreepath.substring(0, keytreepath.lastIndexOf('@')));
			}
			for (String field : OWN_FIELDS) {
				hasOwn = hasOwn || get(row, field).signum() != 0;
			}
		}
		for (RowX row : rows) {
			set(row, "isLeaf", parentPaths.contains(getString(row, "keytreepath")) ? 0 : 1);
			set(row, "isFlagEquation", hasOwn ? 1 : 0);
			collector.collect(row);
		}
	}
}
