package kd.macc.sca.algox.costrec.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.costrec.CostRecoveryParams;

/**
 * One product in one inventory org: its quantity is the opening plus the finished quantity, its
 * amount the sum of its level-1 lines (opening plus finished). Each line's actual quantity and
 * amount from opening and finish are its finish figures.
 */
public class CostRecoveryCalculateFunction extends AbstractCostRecoveryFunction {

	private static final long serialVersionUID = 1L;

	public CostRecoveryCalculateFunction(RowMeta srcMeta, CostRecoveryParams crParams) {
		super(srcMeta, crParams);
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		reduceLines(iterable, collector, false, new String[] { "preQty", "finQty" },
				new String[] { "preAmount", "finAmount" }, new String[] { "preProQty", "proQty" },
				new String[][] { { "actQtyForFinish", "actAmountForFinish" }, { "preQty", "finQty" },
						{ "preAmount", "finAmount" } });
	}
}
