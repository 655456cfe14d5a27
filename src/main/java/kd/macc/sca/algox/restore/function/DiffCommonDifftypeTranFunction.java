/*
 * Copies the value of the configured amount field into the difference field that matches the row's
 * difference type, the target being the prefix plus that field. A null or unmatched type leaves
 * the row unchanged.
 */
package kd.macc.sca.algox.restore.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;

/**
 * <p>
 * 差异类型转换为差异字段<br>
 * 按行的差异类型（G、H、K...）把金额字段的值写入对应的差异字段（前缀+差异字段）
 */
public class DiffCommonDifftypeTranFunction extends MapFunction {
	private static final long serialVersionUID = 1L;

	private String prefix;
	private String amtField;

	public DiffCommonDifftypeTranFunction(String prefix, String amtField) {
		this.prefix = prefix;
		this.amtField = amtField;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public RowX map(RowX row) {
		String diffField = getDiffField(row.getString(sourceRowMeta.getFieldIndex("difftype")));
		if (diffField != null) {
			row.set(sourceRowMeta.getFieldIndex(prefix + diffField), row.getBigDecimal(sourceRowMeta.getFieldIndex(amtField)));
		}
		return row;
	}

	/**
	 * 差异类型对应的差异字段，无对应时返回null
	 */
	private String getDiffField(String difftype) {
		if (difftype == null) {
			return null;
		}
		for (String diffField : DiffCalcHelper.DIFF_FIELD_ARR) {
			// The type is lower-cased before comparing, so "G" and "g" select the same field, and
			// the first match in DIFF_FIELD_ARR wins.
			if (DiffCalcHelper.getDiffTypeField(diffField, "").equals("diff_" + difftype.toLowerCase())) {
				return diffField;
			}
		}
		return null;
	}
}
