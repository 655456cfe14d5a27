package kd.macc.sca.algox.costrec.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.costrec.CostRecoveryParams;

/**
 * Grouped by cal org, inventory org and material: the own lines (subEntryType 0) are recomputed
 * with transfers and purchases in, the product quantity taking both. Purchase structure lines (2)
 * and per-seller totals (22) pass unchanged.
 */
public class CostRecoveryCalculateForPursFunction extends AbstractCostRecoveryFunction {

	private static final long serialVersionUID = 1L;

	public CostRecoveryCalculateForPursFunction(RowMeta srcMeta, CostRecoveryParams crParams) {
		super(srcMeta, crParams);
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		reduceLines(iterable, collector, true, new String[] { "preQty", "finQty", "transInQty", "pursInQty" },
				new String[] { "preAmount", "finAmount", "transInAmt", "pursInAmt" },
				new String[] { "preProQty", "proQty", "proTransInQty", "proPursInQty" },
				new String[][] { { "actQtyForPurs", "actAmountForPurs" }, { "pursInQty" }, { "pursInAmt" } });
	}
}
