package kd.macc.sca.algox.costrec.function;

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
		reduceLines(iterable, collector, true, new String[] { "preQty", "finQty", "transInQty" },
				new String[] { "preAmount", "finAmount", "transInAmt" },
				new String[] { "preProQty", "proQty", "proTransInQty" },
				new String[][] { { "actQtyForTrans", "actAmountForTrans" }, { "transInQty" }, { "transInAmt" } });
	}
}
