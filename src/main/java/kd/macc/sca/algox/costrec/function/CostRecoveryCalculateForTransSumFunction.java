package kd.macc.sca.algox.costrec.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.costrec.CostRecoveryParams;

/**
 * Grouped by cal org and material, the inventory orgs merged: the cal org's structure of the
 * product with transfers in, which is what the org hands on to the cal orgs buying it.
 */
public class CostRecoveryCalculateForTransSumFunction extends AbstractCostRecoveryFunction {

	private static final long serialVersionUID = 1L;

	public CostRecoveryCalculateForTransSumFunction(RowMeta srcMeta, CostRecoveryParams crParams) {
		super(srcMeta, crParams);
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		reduceLines(iterable, collector, false, new String[] { "preQty", "finQty", "transInQty" },
				new String[] { "preAmount", "finAmount", "transInAmt" },
				new String[] { "preProQty", "proQty", "proTransInQty" }, null);
	}
}
