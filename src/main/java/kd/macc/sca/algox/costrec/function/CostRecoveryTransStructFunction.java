package kd.macc.sca.algox.costrec.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;

/**
 * Grouped by material. Keeps the structure lines of the orgs that hand the product on (key
 * "org@material@version@auxprop@calckeycol"). For transfers each line goes once to every receiving
 * inventory org, which becomes the line's org, with the source as transOutOrgId and the quantity
 * and amount received as proTransInQty and proTransInAmt. For purchases each line is kept once with
 * its cal org as salesCalOrgId; the purchases it is joined with give the buyers.
 */
public class CostRecoveryTransStructFunction extends AbstractCostRecoveryFunction {

	private static final long serialVersionUID = 1L;

	private Map<String, Map<Long, BigDecimal[]>> outKeyToIn;
	private boolean isPurs;

	public CostRecoveryTransStructFunction(RowMeta srcMeta, Map<String, Map<Long, BigDecimal[]>> outKeyToIn,
			boolean isPurs) {
		super(srcMeta, null);
		this.outKeyToIn = outKeyToIn;
		this.isPurs = isPurs;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		for (RowX row : iterable) {
			if (isPurs) {
				if (outKeyToIn.containsKey(getOrgMatKey(row, "calOrgId"))) {
					set(row, "salesCalOrgId", getLong(row, "calOrgId"));
					collector.collect(row);
				}
				continue;
			}
			Map<Long, BigDecimal[]> inOrgs = outKeyToIn.get(getOrgMatKey(row, "invOrgId"));
			if (inOrgs == null) {
				continue;
			}
			for (Map.Entry<Long, BigDecimal[]> inOrg : inOrgs.entrySet()) {
				RowX copy = row.copy();
				set(copy, "transOutOrgId", getLong(row, "invOrgId"));
				set(copy, "invOrgId", inOrg.getKey());
				set(copy, "proTransInQty", inOrg.getValue()[0]);
				set(copy, "proTransInAmt", inOrg.getValue()[1]);
				collector.collect(copy);
			}
		}
	}
}
