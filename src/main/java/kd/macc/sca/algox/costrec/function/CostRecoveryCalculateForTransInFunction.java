package kd.macc.sca.algox.costrec.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.costrec.CostRecoveryParams;

/**
 * Grouped by periodId, invOrgId and material: the org's own lines (subEntryType 0) are recomputed
 * with the transfers in, the product quantity taking the transferred-in quantity. Transfer-out
 * structure lines (1) and per-source totals (11) pass unchanged.
 */
public class CostRecoveryCalculateForTransInFunction extends AbstractCostRecoveryFunction {

	private static final long serialVersionUID = 1L;

	public CostRecoveryCalculateForTransInFunction(RowMeta srcMeta, CostRecoveryParams crParams) {
		super(srcMeta, crParams);
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<RowX> ownRows = new ArrayList<>(16);
		for (RowX row : iterable) {
			if (getInt(row, "subEntryType") == 0) {
				ownRows.add(row);
			} else {
				collector.collect(row);
			}
		}
		calcProductLines(ownRows, new String[] { "preQty", "finQty", "transInQty" },
				new String[] { "preAmount", "finAmount", "transInAmt" },
				new String[] { "preProQty", "proQty", "proTransInQty" });
		for (RowX row : ownRows) {
			set(row, "actQtyForTrans", get(row, "transInQty"));
			set(row, "actAmountForTrans", get(row, "transInAmt"));
			collector.collect(row);
		}
	}
}
