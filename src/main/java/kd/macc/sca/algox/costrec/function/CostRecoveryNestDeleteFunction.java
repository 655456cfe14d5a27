/*
 * Filters one group of cost-restoration tree rows. It buffers every row and collects the parent
 * path of each row below level 1. It takes the top key from the first row's material and calc key.
 * It then drops leaf rows whose sub material key equals the top key, or shares a nest group with
 * it according to CostRecCalcHelper.isNestMat. Each row's key path is read from keytreepath, or
 * derived from treepath when that is empty. Kept rows are emitted in their input order with the
 * source field layout.
 */
package kd.macc.sca.algox.costrec.function;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.costrec.CostRecCalcHelper;

public class CostRecoveryNestDeleteFunction extends ReduceGroupFunction {
    private RowMeta sourceRowMeta;
    /**
     * Nest groups of material plus key strings; passed to isNestMat to decide whether two keys
     * belong together.
     */
    private List<Set<String>> curNestGroupIdList; //当前版本嵌套组物料+主键

    public CostRecoveryNestDeleteFunction(RowMeta sourceRowMeta,
                                          List<Set<String>> curNestGroupIdList) {
        this.sourceRowMeta = sourceRowMeta;
        this.curNestGroupIdList = curNestGroupIdList;
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> iterator) {

        // Rows must be buffered because a row can be judged a leaf only after every row's parent
        // path is in parentKeys.
        List<Row> rows = new ArrayList<>(10);
        //当前记录的键路径
        String keytreepath;
        String treepath;
        Row row;
        //子节点层级
        int level;
        String topMatKey = null; //顶层记录物料+核算键
        //父节点路径
        String parentPath;
        //所有父物料路径
        Set<String> parentKeys = new HashSet<>();
        //子物料+子核算键
        String subMatKey;
        while (iterator.hasNext()) {
            row = iterator.next();

            keytreepath = row.getString(sourceRowMeta.getFieldIndex("keytreepath"));
            if (CadEmptyUtils.isEmpty(keytreepath)) {
                treepath = row.getString(sourceRowMeta.getFieldIndex("treepath"));

                keytreepath = CostRecCalcHelper.getKeytreepath(treepath);
            }

            level = row.getInteger(sourceRowMeta.getFieldIndex("level"));
            // For path "P@Q@R", "P@Q" is recorded, which marks "P@Q" as having children. A row
            // above level 1 must therefore contain "@".
            if (level > 1) {
                parentPath = keytreepath.substring(0, keytreepath.lastIndexOf("@"));
                parentKeys.add(parentPath);
            }

            // The top key comes from whichever row the iterator yields first, so the group's first
            // row is taken as the top.
            if (topMatKey == null) {
                topMatKey = CostRecCalcHelper.getKeyIdStr(row.getLong(sourceRowMeta.getFieldIndex("materialId")),
                        row.getLong(sourceRowMeta.getFieldIndex("calckeycolId")));
            }
            rows.add(row);
        }
        boolean isDelete;
        List<Object[]> objs = new ArrayList<>(rows.size());
        for (Row row_ : rows) {
            keytreepath = row_.getString(sourceRowMeta.getFieldIndex("keytreepath"));
            if (CadEmptyUtils.isEmpty(keytreepath)) {
                treepath = row_.getString(sourceRowMeta.getFieldIndex("treepath"));

                keytreepath = CostRecCalcHelper.getKeytreepath(treepath);
            }
            // A path with a single segment is always kept. Within longer paths, a last segment of
            // "0-0" or "0" counts as an empty key and is kept, and so is any path found in
            // parentKeys.
            String[] pathKeys = keytreepath.split("@");
            isDelete = false;
            if (pathKeys.length >= 2) {
                String keyId = pathKeys[pathKeys.length - 1];
                // 仅检查非空键的叶子节点
                if (!"0-0".equals(keyId) && !"0".equals(keyId)
                        && !parentKeys.contains(keytreepath)) {
                    subMatKey = CostRecCalcHelper.getKeyIdStr(row_.getLong(sourceRowMeta.getFieldIndex("subMaterialId")),
                            row_.getLong(sourceRowMeta.getFieldIndex("subCalckeycolId")));
                    //子物料与顶层物料相同或同属嵌套组时剔除
                    if (subMatKey.equals(topMatKey) || CostRecCalcHelper.isNestMat(curNestGroupIdList, subMatKey, topMatKey)) {
                        isDelete = true;
                    }
                }
            }
            if (!isDelete) {
                // Copies every field by index, so the output array matches sourceRowMeta field for
                // field.
                Object[] obj = new Object[sourceRowMeta.getFieldCount()];
                for (int i = 0; i < sourceRowMeta.getFieldCount(); i++) {
                    obj[i] = row_.get(i);
                }
                objs.add(obj);
            }
        }
        return objs.iterator();
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Rows are only filtered, never reshaped, so the input metadata also describes the output.
        return sourceRowMeta;
    }
}
