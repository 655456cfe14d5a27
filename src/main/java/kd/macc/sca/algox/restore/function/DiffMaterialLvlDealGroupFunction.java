/*
 * Builds, per group, every pairing of a distinct source material key with a different target
 * material key and emits each pair as one two-level row. Rows with type "0" feed the source keys
 * and all other rows feed the target keys. A key joins material, auxpty, configuredcode,
 * tracknumber, project, lot and wbs with '@'. Before keying, the row's noupdatecalfields setting
 * can zero tracknumber, configuredcode and project, so rows that differ only there share a key.
 * The source side fills the sub* columns and the target side fills the parent columns.
 */
package kd.macc.sca.algox.restore.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;

/**
 * <p>
 * 用于处理多级物料根据类型（0：源单；1：目标单）生成笛卡尔积
 * </p>
 */
public class DiffMaterialLvlDealGroupFunction extends GroupReduceFunction{
    private static final long serialVersionUID = 1L;

    /**
     * Column order here must match the order of the value array built in reduce, since values are
     * set by position.
     */
    private static final RowMeta targetRowMeta = new RowMeta(
            new Field[]{
                    new Field("submaterial", DataType.LongType), //子项物料
                    new Field("submaterialnumber", DataType.StringType), //子项物料编码
                    new Field("subauxpty", DataType.LongType), //子项辅助属性
                    new Field("submatversion", DataType.LongType), //子项物料版本
                    new Field("subconfiguredcode", DataType.LongType), //子项配置代码
                    new Field("subtracknumber", DataType.LongType), //子项跟踪号
                    new Field("subproject", DataType.LongType), //子项项目
                    new Field("sublot", DataType.StringType), //子项批号
                    new Field("subwbs", DataType.LongType), //子项wbs

                    new Field("material", DataType.LongType), //物料
                    new Field("materialnumber", DataType.StringType), //父料物料编码
                    new Field("auxpty", DataType.LongType), //父料辅助属性
                    new Field("matversion", DataType.LongType), //父件物料版本
                    new Field("configuredcode", DataType.LongType), //父料配置代码
                    new Field("tracknumber", DataType.LongType), //父料跟踪号
                    new Field("project", DataType.LongType), //父料项目
                    new Field("lot", DataType.StringType), //父料批号
                    new Field("wbs", DataType.LongType) //父料wbs
            }
    );

    @Override
    public RowMeta getResultRowMeta() {
        return targetRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Both key collections are sets, so repeated rows with the same key count once and add no
        // duplicate pairs.
        Set<String> srcMatKeys = new HashSet<>(16); //存放源单物料
        Set<String> targetMatKeys = new HashSet<>(16); //存放目标单物料
        Set<String> matGroupSet = Sets.newHashSet(); //存放两级物料信息，用于生成笛卡尔积


        Iterator<RowX> iterator = iterable.iterator();
        while(iterator.hasNext()){
            RowX row = iterator.next();
            // Must run before the key is built, so the zeroed values are the ones that go into the
            // key.
            dealNonUpdateCalFields(row);
            // Example key: material 1001, lot L1 and all other parts 0 give "1001@0@0@0@0@L1@0".
            String materialData = String.format("%s@%s@%s@%s@%s@%s@%s",
                    row.getLong(getSourceRowMeta().getFieldIndex("materialid")),
                    row.getLong(getSourceRowMeta().getFieldIndex("auxpty")),
                    row.getLong(getSourceRowMeta().getFieldIndex("configuredcode")),
                    row.getLong(getSourceRowMeta().getFieldIndex("tracknumber")),
                    row.getLong(getSourceRowMeta().getFieldIndex("project")),
                    row.getString(getSourceRowMeta().getFieldIndex("lot")),
                    row.getLong(getSourceRowMeta().getFieldIndex("wbs")));
            //type为0表示源单；其他表示目标单
            if("0".equals(row.getString(getSourceRowMeta().getFieldIndex("type")))){
                srcMatKeys.add(materialData);
            }else{
                targetMatKeys.add(materialData);
            }
        }

        //生成笛卡尔积
        for(String srcMatKey: srcMatKeys){
            for(String targetMatKey: targetMatKeys){
                // Equal keys are skipped, so a material never pairs with itself. Example: source
                // {A,B} and target {B,C} give A---B, A---C and B---C, with B---B dropped. If
                // either set is empty, nothing is emitted.
                if(!srcMatKey.equals(targetMatKey)){
                    matGroupSet.add(String.format("%s---%s",srcMatKey,targetMatKey));
                }
            }
        }

        //拆分两级物料信息
        for(String matGroupStr : matGroupSet){
            // arr[0] is the source key and arr[1] the target key; splitting each on '@' gives the
            // seven key parts in the order they were joined, indexed 0 to 6.
            String[] arr = matGroupStr.split("---");
            String[] sub = arr[0].split("@");
            String[] main = arr[1].split("@");
            // 18 values, one per targetRowMeta column.
            RowX newRow = new RowX(18);
            newRow.setValues(new Object[]{
                    Long.valueOf(sub[0]),//submaterial
                    " ",//submaterialnumber
                    Long.valueOf(sub[1]),//subauxpty
                    0L,//submatversion
                    Long.valueOf(sub[2]), //subconfiguredcode
                    Long.valueOf(sub[3]), //subtracknumber
                    Long.valueOf(sub[4]), //subproject
                    sub[5], //sublot
                    Long.valueOf(sub[6]), //subwbs

                    Long.valueOf(main[0]), //material
                    " ", //materialnumber
                    Long.valueOf(main[1]),//auxpty
                    0L, //matversion
                    Long.valueOf(main[2]), //configuredcode
                    Long.valueOf(main[3]), //tracknumber
                    Long.valueOf(main[4]), //project
                    main[5], //lot
                    Long.valueOf(main[6]) //wbs
            });
            collector.collect(newRow);
        }
    }

    /**
     * Reads noupdatecalfields as a JSON object and, for each name in its setnull array, sets
     * tracknumber, configuredcode or project to 0L. Other names are ignored, and empty text or a
     * missing or empty array leaves the row unchanged. Duplicate names collapse in the set.
     */
    private void dealNonUpdateCalFields(RowX row){
        String noupdatecalfields = row.getString(sourceRowMeta.getFieldIndex("noupdatecalfields"));

        //字段为空时，不处理
        if(StringUtils.isEmpty(noupdatecalfields)){
            return;
        }

        JSONObject jsonObj = JSON.parseObject(noupdatecalfields);
        JSONArray arr = jsonObj.getJSONArray("setnull");
        //array为空时，不处理
        if(arr == null || arr.isEmpty()){
            return;
        }

        Set<String> nullFields = Sets.newHashSetWithExpectedSize(10);
        for(int i = 0; i < arr.size(); i++){
            nullFields.add(arr.getString(i));
        }

        for(String nullField : nullFields){
            if("tracknumber".equals(nullField)){
                row.set(sourceRowMeta.getFieldIndex("tracknumber"), 0L);
            }

            if("configuredcode".equals(nullField)){
                row.set(sourceRowMeta.getFieldIndex("configuredcode"), 0L);
            }

            if("project".equals(nullField)){
                row.set(sourceRowMeta.getFieldIndex("project"), 0L);
            }
        }

    }
}
