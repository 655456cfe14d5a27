package kd.macc.sca.algox.costrec.function;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * Materials not to recover, per cal org (the org id as text is the key): a product set not to
 * recover keeps its level-1 lines only, and where a product uses such a material the lines below it
 * (tree paths containing "@materialId@") are dropped, so the material's own line stays whole.
 */
public class CostRecoveryNotRecFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	private Map<String, Set<Long>> unRecoveryMaterialIdMap;
	private Map<String, Set<String>> unRecoverySubMaterialIdParternMap;

	public CostRecoveryNotRecFunction(Map<String, Set<Long>> unRecoveryMaterialIdMap,
			Map<String, Set<String>> unRecoverySubMaterialIdParternMap) {
		this.unRecoveryMaterialIdMap = unRecoveryMaterialIdMap;
		this.unRecoverySubMaterialIdParternMap = unRecoverySubMaterialIdParternMap;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		for (RowX row : iterable) {
			String key = String.valueOf(row.getLong(sourceRowMeta.getFieldIndex("calOrgId")));
			Set<Long> unRecMats = unRecoveryMaterialIdMap.get(key);
			if (unRecMats != null && unRecMats.contains(row.getLong(sourceRowMeta.getFieldIndex("materialId")))
					&& row.getInteger(sourceRowMeta.getFieldIndex("level")) > 1) {
				continue;
			}
			if (!isUnderUnRecoverySubMat(row, unRecoverySubMaterialIdParternMap.get(key))) {
				collector.collect(row);
			}
		}
	}

	private boolean isUnderUnRecoverySubMat(RowX row, Set<String> parterns) {
		if (parterns == null) {
			return false;
		}
		String treepath = row.getString(sourceRowMeta.getFieldIndex("treepath"));
		for (String partern : parterns) {
			if (treepath != null && treepath.contains(partern)) {
				return true;
			}
		}
		return false;
	}
}
