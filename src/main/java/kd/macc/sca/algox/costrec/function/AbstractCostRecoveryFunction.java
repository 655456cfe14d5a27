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
 * Row access by column name for the cost recovery functions, and the product calculation they
 * share: a product's quantity is the sum of its quantity columns, its amount the sum of its level-1
 * lines; each line gets its quantity per product unit (unitQty) and its share of the product amount
 * (amountCoeff).
 */
public abstract class AbstractCostRecoveryFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	protected RowMeta srcMeta;

	protected CostRecoveryParams crParams;

	protected AbstractCostRecoveryFunction(RowMeta srcMeta, CostRecoveryParams crParams) {
		this.srcMeta = srcMeta;
		this.crParams = crParams;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return srcMeta;
	}

	/**
	 * Computes the product of the group (with ownOnly, from its own lines, subEntryType 0, while the
	 * other rows pass unchanged) and, when actFields is given ({qty field, amount field, the
	 * quantity fields and the amount fields they are the sum of}), the lines' actual figures.
	 */
	protected void reduceLines(Iterable<RowX> iterable, Collector collector, boolean ownOnly, String[] qtyFields,
			String[] amtFields, String[] proQtyFields, String[][] actFields) {
		List<RowX> rows = new ArrayList<>(16);
		for (RowX row : iterable) {
			if (!ownOnly || getInt(row, "subEntryType") == 0) {
				rows.add(row);
			} else {
				collector.collect(row);
			}
		}
		calcProductLines(rows, qtyFields, amtFields, proQtyFields);
		for (RowX row : rows) {
			if (actFields != null) {
				set(row, actFields[0][0], sum(row, actFields[1]));
				set(row, actFields[0][1], sum(row, actFields[2]));
			}
			collector.collect(row);
		}
	}

	/**
	 * The line quantity is the sum of qtyFields, the line amount the sum of amtFields, the product
	 * quantity the sum of proQtyFields (the same on every line).
	 */
	protected void calcProductLines(List<RowX> rows, String[] qtyFields, String[] amtFields, String[] proQtyFields) {
		BigDecimal proActQty = BigDecimal.ZERO;
		BigDecimal proActAmt = BigDecimal.ZERO;
		for (RowX row : rows) {
			proActQty = sum(row, proQtyFields);
			if (getInt(row, "level") == 1) {
				proActAmt = proActAmt.add(sum(row, amtFields));
			}
		}
		for (RowX row : rows) {
			BigDecimal lineQty = sum(row, qtyFields);
			BigDecimal lineAmt = sum(row, amtFields);
			set(row, "unitQty", divide(lineQty, proActQty, getQtyScale()));
			set(row, "amountCoeff", divide(lineAmt, proActAmt, 10));
			set(row, "proActQty", proActQty);
			set(row, "proActAmt", proActAmt);
		}
	}

	protected int getQtyScale() {
		return crParams.getMatPricise() == null ? 10 : crParams.getMatPricise();
	}

	protected BigDecimal sum(RowX row, String[] fields) {
		BigDecimal sum = BigDecimal.ZERO;
		for (String field : fields) {
			sum = sum.add(get(row, field));
		}
		return sum;
	}

	protected BigDecimal get(RowX row, String field) {
		return BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex(field)));
	}

	protected Long getLong(RowX row, String field) {
		return row.getLong(srcMeta.getFieldIndex(field));
	}

	protected int getInt(RowX row, String field) {
		Integer value = row.getInteger(srcMeta.getFieldIndex(field));
		return value == null ? 0 : value;
	}

	protected String getString(RowX row, String field) {
		return row.getString(srcMeta.getFieldIndex(field));
	}

	protected void set(RowX row, String field, Object value) {
		row.set(srcMeta.getFieldIndex(field), value);
	}

	/**
	 * "org@materialId@materialVerId@materialAuxPropId@calckeycolId", the key of the relation maps.
	 */
	protected String getOrgMatKey(RowX row, String orgField) {
		return getLong(row, orgField) + "@" + getLong(row, "materialId") + "@" + getLong(row, "materialVerId") + "@"
				+ getLong(row, "materialAuxPropId") + "@" + getLong(row, "calckeycolId");
	}

	protected static BigDecimal divide(BigDecimal value, BigDecimal base, int scale) {
		if (base.signum() == 0) {
			return BigDecimal.ZERO;
		}
		return value.divide(base, scale, RoundingMode.HALF_UP);
	}
}
