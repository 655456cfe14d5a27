package kd.macc.sca.algox.costrec.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * One product in one inventory org: its quantity is the opening plus the finished quantity, its
 * amount the sum of its level-1 lines (opening plus finished). Each line gets its quantity per
 * product unit, its share of the product amount and its amount per product unit; the line's own
 * quantity and amount are its actual values from opening and finish.
 */
public class CostRecoveryCalculateFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	private RowMeta srcMeta;
	private CostRecoveryParams crParams;

	public CostRecoveryCalculateFunction(RowMeta srcMeta, CostRecoveryParams crParams) {
		this.srcMeta = srcMeta;
		this.crParams = crParams;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return srcMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<RowX> rows = new ArrayList<>(16);
		BigDecimal proActQty = BigDecimal.ZERO;
		BigDecimal proActAmt = BigDecimal.ZERO;
		for (RowX row : iterable) {
			rows.add(row);
			proActQty = get(row, "preProQty").add(get(row, "proQty"));
			if (row.getInteger(srcMeta.getFieldIndex("level")) == 1) {
				proActAmt = proActAmt.add(get(row, "preAmount")).add(get(row, "finAmount"));
			}
		}
		for (RowX row : rows) {
			BigDecimal lineQty = get(row, "preQty").add(get(row, "finQty"));
			BigDecimal lineAmt = get(row, "preAmount").add(get(row, "finAmount"));
			set(row, "unitQty", divide(lineQty, proActQty, getQtyScale()));
			set(row, "amountCoeff", divide(lineAmt, proActAmt, 10));
			set(row, "unitAmt", divide(lineAmt, proActQty, 10));
			set(row, "actQtyForFinish", lineQty);
			set(row, "actAmountForFinish", lineAmt);
			set(row, "proActQty", proActQty);
			set(row, "proActAmt", proActAmt);
			collector.collect(row);
		}
	}

	private int getQtyScale() {
		return crParams.getMatPricise() == null ? 10 : crParams.getMatPricise();
	}

	private BigDecimal get(RowX row, String field) {
		return BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex(field)));
	}

	private void set(RowX row, String field, BigDecimal value) {
		row.set(srcMeta.getFieldIndex(field), value);
	}

	static BigDecimal divide(BigDecimal value, BigDecimal base, int scale) {
		if (base.signum() == 0) {
			return BigDecimal.ZERO;
		}
		return value.divide(base, scale, RoundingMode.HALF_UP);
	}
}
