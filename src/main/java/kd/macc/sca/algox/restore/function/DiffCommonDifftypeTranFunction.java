package kd.macc.sca.algox.restore.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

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
		switch (difftype) {
			case "G":
				return "orddiff";
			case "H":
				return "invoicediff";
			case "K":
				return "feediff";
			case "M":
				return "stdcostupamt";
			case "P":
				return "diffqty";
			case "Q":
				return "madediff";
			case "R":
				return "unjoindiffamt";
			case "S":
				return "madeupamt";
			case "T":
				return "otherdiff";
			case "C":
				return "falldiff";
			case "X":
				return "reservediffx";
			case "W":
				return "reservediffw";
			case "Y":
				return "reservediffy";
			default:
				return null;
		}
	}
}
