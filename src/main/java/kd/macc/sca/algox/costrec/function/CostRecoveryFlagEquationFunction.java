package kd.macc.sca.algox.costrec.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;

/**
 * Grouped by org and material. isFlagEquation is 1 when the org's own figures of the product take
 * part in the weighting of the transfer calculation: for transfers when the org holds any own
 * quantity or amount of it (a pure receiver takes its sources' structure), for purchases always
 * (the cal org totals already hold the transfers). isLeaf is left as it is: nothing reads it.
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
		boolean hasOwn = isPurs;
		for (RowX row : iterable) {
			rows.add(row);
			for (String field : OWN_FIELDS) {
				hasOwn = hasOwn || get(row, field).signum() != 0;
			}
		}
		for (RowX row : rows) {
			set(row, "isFlagEquation", hasOwn ? 1 : 0);
			collector.collect(row);
		}
	}
}
