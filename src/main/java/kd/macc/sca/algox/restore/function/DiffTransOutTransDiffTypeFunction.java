/*
 * Rewrites difftype codes "1" to "5" as the letters P, Q, S, R and X, in place on the row. Any
 * other value, including null, is written back unchanged. The schema stays the same.
 */
package kd.macc.sca.algox.restore.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * <p>
 * 差异转移_单据中差异类型转换<br>
 * 将单据中数字编码的difftype（差异类型）转换为还原计算使用的差异类型<br>
 */
public class DiffTransOutTransDiffTypeFunction extends MapFunction {

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public RowX map(RowX row) {
	    final int index = sourceRowMeta.getFieldIndex("difftype");
	    String difftype = row.getString(index);
	    if ("1".equals(difftype)) {
	        difftype = "P";
        } else if ("2".equals(difftype)) {
            difftype = "Q";
        } else if ("3".equals(difftype)) {
            difftype = "S";
        } else if ("4".equals(difftype)) {
            difftype = "R";
        } else if ("5".equals(difftype)) {
            difftype = "X";
        } 
	    // The value is written back on every row, so an unmatched code stays as read.
	    row.set(index, difftype);
		return row;
	}

	private static final long serialVersionUID = 1L;

}
