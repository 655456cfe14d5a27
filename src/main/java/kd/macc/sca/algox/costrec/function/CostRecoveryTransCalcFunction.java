package kd.macc.sca.algox.costrec.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;

/**
 * Grouped by one structure line across orgs. An org that receives the product (relation key
 * "org@material@version@auxprop@calckeycol" to the quantity and amount from each source org) gets
 * the line weighted with its sources:
 * unitQty = (own line qty + Σ source unitQty × qty) / (own product qty + Σ qty), and
 * amountCoeff = (own line amount + Σ source amountCoeff × amount) / (own product amount + Σ amount).
 * Own figures count only when isFlagEquation is 1. Sources that receive themselves are solved
 * first by repeating the pass once per org.
 */
public class CostRecoveryTransCalcFunction extends AbstractCostRecoveryFunction {

	private static final long serialVersionUID = 1L;

	private Map<String, Map<Long, BigDecimal[]>> relation;
	private boolean isPurs;

	public CostRecoveryTransCalcFunction(RowMeta srcMeta, Map<String, Map<Long, BigDecimal[]>> relation, boolean isPurs) {
		super(srcMeta, null);
		this.relation = relation;
		this.isPurs = isPurs;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		String orgField = isPurs ? "calOrgId" : "invOrgId";
		List<RowX> rows = new ArrayList<>(4);
		Map<Long, BigDecimal[]> orgValues = new HashMap<>(4);
		for (RowX row : iterable) {
			rows.add(row);
			orgValues.put(getLong(row, orgField), new BigDecimal[] { get(row, "unitQty"), get(row, "amountCoeff") });
		}
		for (int pass = 0; pass <= rows.size(); pass++) {
			for (RowX row : rows) {
				Map<Long, BigDecimal[]> sources = relation.get(getOrgMatKey(row, orgField));
				if (sources == null) {
					continue;
				}
				boolean own = getInt(row, "isFlagEquation") == 1;
				BigDecimal qty = own ? get(row, "preQty").add(get(row, "finQty")).add(get(row, "transInQty")) : BigDecimal.ZERO;
				BigDecimal amt = own ? get(row, "preAmount").add(get(row, "finAmount")).add(get(row, "transInAmt"))
						: BigDecimal.ZERO;
				BigDecimal proQty = own ? get(row, "proActQty") : BigDecimal.ZERO;
				BigDecimal proAmt = own ? get(row, "proActAmt") : BigDecimal.ZERO;
				for (Map.Entry<Long, BigDecimal[]> source : sources.entrySet()) {
					BigDecimal sourceQty = source.getValue()[0];
					BigDecimal sourceAmt = source.getValue()[1];
					BigDecimal[] sourceValues = orgValues.get(source.getKey());
					if (sourceValues != null) {
						qty = qty.add(sourceValues[0].multiply(sourceQty));
						amt = amt.add(sourceValues[1].multiply(sourceAmt));
					}
					proQty = proQty.add(sourceQty);
					proAmt = proAmt.add(sourceAmt);
				}
				BigDecimal[] values = new BigDecimal[] { divide(qty, proQty, 10), divide(amt, proAmt, 10) };
				orgValues.put(getLong(row, orgField), values);
				set(row, "unitQty", values[0]);
				set(row, "amountCoeff", values[1]);
			}
		}
		for (RowX row : rows) {
			collector.collect(row);
		}
	}
}
