/*
 * Fills a row's destination field from its source field when the destination is null, and in that
 * case also replaces element and sub-element with relement and rsubelement.
 */
package kd.macc.sca.algox.restore.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * <p>
 * 差异转出：将jion失败的数据补齐<br>
 * 只有凭证侧的行（右关联补进来的），关联字段取凭证侧的值，成本要素、子要素取凭证的要素
 */
public class DiffTransOutDealRightJoinFunction extends MapFunction {
	private static final long serialVersionUID = 1L;

	private String srcField;
	private String destField;

	public DiffTransOutDealRightJoinFunction(String srcField, String destField) {
		this.srcField = srcField;
		this.destField = destField;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public RowX map(RowX row) {
		int destIndex = sourceRowMeta.getFieldIndex(destField);
		// A non-null destination marks a row that matched on both sides; such rows keep their own
		// element and sub-element.
		if (row.get(destIndex) == null) {
			row.set(destIndex, row.get(sourceRowMeta.getFieldIndex(srcField)));
			row.set(sourceRowMeta.getFieldIndex("element"), row.get(sourceRowMeta.getFieldIndex("relement")));
			row.set(sourceRowMeta.getFieldIndex("subelement"), row.get(sourceRowMeta.getFieldIndex("rsubelement")));
		}
		return row;
	}
}
