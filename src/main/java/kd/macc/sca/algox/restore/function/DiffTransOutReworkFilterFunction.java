/*
 * Keeps or drops each row by whether its product and its sub material fall into one of the given
 * groups of material keys. Both keys are built the same way from the material and six dimension
 * fields, read without and with the "sub" prefix, and passed to DiffCalcHelper.getMatDimKey with
 * the configured dimension set. When the rework flag is set only rows inside one group pass;
 * otherwise only rows outside every group pass.
 */
package kd.macc.sca.algox.restore.function;

import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;

/**
 * <p>
 * 差异转出：按前序嵌套组过滤差异分配单<br>
 * 产品与分配来源材料（sub*）在同一嵌套组内的分配差异，是嵌套组内部互相分配的差异：<br>
 * _返工转出只转这部分；非返工转出不转这部分
 */
public class DiffTransOutReworkFilterFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 1L;

	/**
	 * Order matters, because getRowMatDimKey reads these by index.
	 */
	private static final String[] DIM_FIELDS = new String[]{"auxpty", "configuredcode", "tracknumber", "project", "lot", "wbs"};

	private List<List<String>> preNestMatDimGroups;
	private Set<String> diffMatLvlDim;
	private boolean isRework;
	private String debugColValue;
	private DebugInfoMsgHandler msgHander;

	public DiffTransOutReworkFilterFunction(List<List<String>> preNestMatDimGroups, Set<String> diffMatLvlDim, boolean isRework,
											String debugColValue, DebugInfoMsgHandler msgHander) {
		this.preNestMatDimGroups = preNestMatDimGroups;
		this.diffMatLvlDim = diffMatLvlDim;
		this.isRework = isRework;
		this.debugColValue = debugColValue;
		this.msgHander = msgHander;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		for (RowX row : rows) {
			String productKey = getRowMatDimKey(row, "");
			String subMatKey = getRowMatDimKey(row, "sub");
			boolean isNestAlloc = false;
			for (List<String> group : preNestMatDimGroups) {
				if (group.contains(productKey) && group.contains(subMatKey)) {
					isNestAlloc = true;
					break;
				}
			}
			// With rework set, in-group rows pass; without it, out-of-group rows pass; a product
			// and sub material found only in different groups count as outside.
			if (isNestAlloc == isRework) {
				collector.collect(row);
			} else if (StringUtils.isNotEmpty(debugColValue) && msgHander != null) {
				msgHander.dealInfoMsg(String.format("nestFilter costobject:%s,product:%s,submaterial:%s%n",
						row.getLong(sourceRowMeta.getFieldIndex("costobject")), productKey, subMatKey));
			}
		}
	}

	private String getRowMatDimKey(RowX row, String prefix) {
		MaterialCodeDto mat = new MaterialCodeDto();
		mat.setMaterial(getLong(row, prefix + "material"));
		mat.setAuxpty(getLong(row, prefix + DIM_FIELDS[0]));
		mat.setConfiguredcode(getLong(row, prefix + DIM_FIELDS[1]));
		mat.setTracknumber(getLong(row, prefix + DIM_FIELDS[2]));
		mat.setProject(getLong(row, prefix + DIM_FIELDS[3]));
		String lot = row.getString(sourceRowMeta.getFieldIndex(prefix + DIM_FIELDS[4]));
		// Null longs become 0 and a null lot becomes an empty string, so missing dimensions still
		// produce a key.
		mat.setLot(lot == null ? "" : lot);
		mat.setWbs(getLong(row, prefix + DIM_FIELDS[5]));
		return DiffCalcHelper.getMatDimKey(mat, diffMatLvlDim);
	}

	private long getLong(RowX row, String field) {
		Long value = row.getLong(sourceRowMeta.getFieldIndex(field));
		return value == null ? 0L : value;
	}
}
