/*
 * Spreads one group's top component quantity and amount down to every BOM level, then re-roots the
 * rows under another material. reduce buckets the rows by level and takes the top totals and
 * replacement ids from the first row. It walks the levels from lowest to highest, setting each
 * row's amount as its coefficient times the top amount. The rounding gap against the parent's
 * accumulated amount is pushed back onto sibling rows: to the largest row, pro rata, or through
 * radioCalc's weighted split. Each level's totals are stored under every row's key tree path so
 * the next level finds them as parents, and finally every row gets new ids, a deeper level and
 * prefixed paths before it is collected.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.Tuple;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.costrec.CostRecCalcHelper;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.utils.BigDecimalUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Group reducer whose output rows are the input rows modified in place.
 */
public class CostRecoverySubMatAmtProcessFunction extends GroupReduceFunction {

    // 日志
    private static final Log logger = LogFactory.getLog(CostRecoverySubMatAmtProcessFunction.class);

    private static final long serialVersionUID = 1L;

    // 源数据RowMeta
    private RowMeta srcMeta;
    // 还原参数类
    private CostRecoveryParams crParams;

    /**
     * Keeps the row layout used to look up every field by name, and the parameters that supply the
     * amount scale and the nested ratio settings.
     */
    public CostRecoverySubMatAmtProcessFunction(RowMeta srcMeta, CostRecoveryParams crParams) {
        this.srcMeta = srcMeta;
        this.crParams = crParams;
    }

    /**
     * 获取转换后的结果元数据
     * @return 元数据
     */
    @Override
    public RowMeta getResultRowMeta() {
        // Output rows are the same row objects with values overwritten, so the result layout is
        // the source layout unchanged.
        return srcMeta;
    }

    /**
     * Running quantity and amount totals for one key tree path; both start at zero, so rows adding
     * into a fresh entry need no null checks.
     */
    private static class ParentBigDecimal {
        private BigDecimal qty = BigDecimal.ZERO;
        private BigDecimal amt = BigDecimal.ZERO;
    }

    /**
     * 分组内的 reduce 操作，返回 0~n 条新纪录
     * 父金额 = ∑所有子件(底层材料)分配金额；
     * 单重 = 子件(底层材料)单重 * 父件(子组件)单重
     *
     * @param iterable  待处理的分组内的数据
     * @param collector 处理后的数据收集器
     */
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // topQty and topAmt come from the first row only and drive every row's finQty and
        // finAmount at all levels; the tmp ids also come from that first row and later overwrite
        // every row's material.
        BigDecimal topQty = BigDecimal.ZERO, topAmt = BigDecimal.ZERO;
        int index = 0;
        Long tmpMaterialId = 0L, tmpCalckeycolId = 0L, tmpMaterialVerId = 0L, tmpMaterialAuxPropId = 0L;
        Long topMaterialId = 0L, topCalckeycolId = 0L;

        Map<Integer, List<RowX>> levelMap = Maps.newLinkedHashMap();
        // Parent totals keyed by key tree path: the top component is stored first, and each
        // processed level adds its rows so the next level can look them up.
        Map<String, ParentBigDecimal> parentBigDeciamlMap = Maps.newHashMap();
        // Largest finAmount per parent path; this map lives for the whole group, while the
        // matching row map is rebuilt for each level.
        Map<String, BigDecimal> maxAmtMap = Maps.newHashMap();

        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            RowX row = (RowX)it.next();
            // 分摊关键字路径为空时，按树路径补齐
            String keytreepath = row.getString(srcMeta.getFieldIndex("keytreepath"));
            // The filled-in path is written back into the row, because the later passes and the
            // final prefixing read it from the row.
            if (StringUtils.isEmpty(keytreepath)) {
                String treepath = row.getString(srcMeta.getFieldIndex("treepath"));
                keytreepath = CostRecCalcHelper.getKeytreepath(treepath);
                row.set(srcMeta.getFieldIndex("keytreepath"), keytreepath);
            }
            // Only the first row supplies the top component and replacement ids; these fields on
            // later rows are ignored.
            if (index == 0) {
                topMaterialId = row.getLong(srcMeta.getFieldIndex("materialId"));
                topCalckeycolId = row.getLong(srcMeta.getFieldIndex("calckeycolId"));

                tmpMaterialId = row.getLong(srcMeta.getFieldIndex("tmpMaterialId"));
                tmpMaterialVerId = row.getLong(srcMeta.getFieldIndex("tmpMaterialVerId"));
                tmpMaterialAuxPropId = row.getLong(srcMeta.getFieldIndex("tmpMaterialAuxPropId"));
                tmpCalckeycolId = row.getLong(srcMeta.getFieldIndex("tmpCalckeycolId"));

                // 父数量、父金额
                topAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("tmpAmount")));
                topQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("tmpQty")));
            }
            int level = row.getInteger(srcMeta.getFieldIndex("level"));
            if (levelMap.get(level) == null) {
                List<RowX> list = Lists.newArrayList();
                levelMap.put(level, list);
            }
            List<RowX> list = levelMap.get(level);
            list.add(row);
            index++;
        }

        // 将map的key放到tree中，默认按由低到高排序
        TreeSet<Integer> sortSet = new TreeSet<>(
                (left, right) -> left.compareTo(right));
        // 将map中的所有key值，放入tree中
        sortSet.addAll(levelMap.keySet());
        // Levels are visited in ascending order, so a parent level's totals are already in
        // parentBigDeciamlMap when its children look them up.
        it = sortSet.iterator();

        ParentBigDecimal topBigDecimal = new ParentBigDecimal();
        topBigDecimal.qty = topQty;
        topBigDecimal.amt = topAmt;

        // 顶层的key值为组件的matkey
        String topMatKey = CostRecCalcHelper.getKeyIdStr(topMaterialId, topCalckeycolId);
        // First-level rows find a parent only if the text before the last '@' in their key tree
        // path equals this key.
        parentBigDeciamlMap.put(topMatKey, topBigDecimal);

        while (it.hasNext()) {
            List<RowX> list = levelMap.get(it.next());

            Map<String, BigDecimal> currDifAmtMap = Maps.newHashMap();
            Map<String, List<RowX>> currDifAmtForListMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, RowX> maxRowMap = Maps.newHashMap();

            for (RowX row : list) {
                String keytreepath = row.getString(srcMeta.getFieldIndex("keytreepath"));
                // Each key tree path needs at least one '@'; the parent path is the text before
                // the last one, so 'A@B@C' gives 'A@B'.
                String parentPath = keytreepath.substring(0, keytreepath.lastIndexOf("@"));
                // 取出上一层的金额，和当前的单位数量（如果有金额系数，则需要乘以金额系数）
                ParentBigDecimal parentSum = parentBigDeciamlMap.get(parentPath);
                // Rows whose parent was never recorded are logged and left out of this level's
                // amount calculation and difference groups.
                if (parentSum == null) {
                    logger.info(String.format("还原异常SubMat：treepath %s, tmpTree：%s", keytreepath, parentPath));
                    continue;
                }

                // parentAmt only seeds the difference for its path; the row's own amount is
                // derived from the top amount, not from the parent.
                BigDecimal parentAmt = parentSum.amt;

                BigDecimal unitQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("qty")));
                // 取出父件的金额系数
                BigDecimal amtCoeff = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("amountCoeff")));

                // 计算当前组件在顶层组件中的单位数量
                BigDecimal finQty = unitQty.multiply(topBigDecimal.qty).setScale(10, RoundingMode.HALF_UP);
                // 金额 = 金额系数 * 顶层金额
                BigDecimal finAmount = amtCoeff.multiply(topBigDecimal.amt).setScale(crParams.getAmtScale(), RoundingMode.HALF_UP);
                row.set(srcMeta.getFieldIndex("finQty"), finQty);
                row.set(srcMeta.getFieldIndex("finAmount"), finAmount);

                // 记录同一父路径下金额最大的行
                BigDecimal compareAmt = maxAmtMap.get(parentPath);
                // Strictly greater, so among equal amounts the first row seen keeps the slot.
                if (compareAmt == null || (finAmount.compareTo(compareAmt) > 0)) {
                    maxAmtMap.put(parentPath, finAmount);
                    maxRowMap.put(parentPath, row);
                }

                // The difference for a parent path starts once at the parent's amount, and each
                // child's finAmount is then subtracted, leaving the parent minus the sum of its
                // children.
                if (currDifAmtMap.get(parentPath) == null) {
                    currDifAmtMap.put(parentPath, parentAmt);
                }

                List<RowX> rowList = currDifAmtForListMap.computeIfAbsent(parentPath, p -> Lists.newArrayList());
                rowList.add(row);

                BigDecimal restAmt = currDifAmtMap.get(parentPath);
                // 上层金额需要减去当前物料计算出来的金额，得到差异金额
                currDifAmtMap.put(parentPath, restAmt.subtract(finAmount));
            }

            // 调差金额
            for (Map.Entry<String, BigDecimal> entry : currDifAmtMap.entrySet()) {
                String parentTreePath = entry.getKey();
                BigDecimal difAmt = entry.getValue();
                // Example: a parent of 100.00 split into three rows of 33.33 leaves 0.01, which
                // goes whole to the first 33.33 row as the largest. Zero differences are left
                // untouched.
                if (BigDecimal.ZERO.compareTo(difAmt) != 0) {
                    if (difAmt.abs().compareTo(new BigDecimal("0.01")) <= 0) {
                        // 金额差 <= 1分
                        RowX row = maxRowMap.get(parentTreePath);
                        BigDecimal amount = row.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
                        amount = amount.add(difAmt);
                        row.set(srcMeta.getFieldIndex("finAmount"), amount);
                    } else {
                        // Larger gaps are spread over the rows under this parent path, using their
                        // current finAmount as weights.
                        logger.info(String.format("多级调差：%s parentTreePath：%s", difAmt, parentTreePath));
                        List<RowX> rowList = currDifAmtForListMap.get(parentTreePath);
                        // 该树路径下的金额合计
                        BigDecimal tmpTotalAmt = BigDecimal.ZERO;
                        for (RowX row : rowList) {
                            BigDecimal rowAmt = row.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
                            tmpTotalAmt = tmpTotalAmt.add(rowAmt);
                        }

                        // A zero total would make the share division fail, so the whole gap goes
                        // to the largest row instead.
                        if (tmpTotalAmt.compareTo(BigDecimal.ZERO) == 0) {
                            // 分摊的总额为0，则将调差金额，调到金额最大的那一行中
                            RowX row = maxRowMap.get(parentTreePath);
                            if (null != row) {
                                BigDecimal amount = row.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
                                amount = amount.add(difAmt);
                                row.set(srcMeta.getFieldIndex("finAmount"), amount);
                            }
                        } else {
                            // radioCalc is used only for positive gaps of at least 1 with a ratio
                            // type other than "0"; negative gaps and gaps under 1 take the pro
                            // rata path below.
                            if (difAmt.compareTo(BigDecimal.ONE) >= 0 && !"0".equals(crParams.getRecNestRadioType())) {
                                radioCalc(rowList, difAmt, tmpTotalAmt, crParams.getRecNestRadioType());
                            } else {
                                // Pro rata: each row gets calDifAmt times its share of the total,
                                // rounded, while difAmt tracks what is still unassigned. With
                                // scale 2, a gap of 0.05 over rows of 30 and 70 gives 0.02 and
                                // 0.04, leaving -0.01 for the larger row.
                                RowX maxRow = null;
                                BigDecimal maxAmt = BigDecimal.ZERO;
                                BigDecimal calDifAmt = difAmt;
                                for (RowX row : rowList) {
                                    // 如果所有的差异都已经降完，则退出
                                    if (difAmt.compareTo(BigDecimal.ZERO) == 0) {
                                        break;
                                    }
                                    BigDecimal rowAmt = row.getBigDecimal(srcMeta.getFieldIndex("finAmount"));

                                    // maxRow is picked from the amounts before adjustment, among
                                    // the rows visited so far.
                                    if (maxRow == null || rowAmt.compareTo(maxAmt) > 0) {
                                        maxAmt = rowAmt;
                                        maxRow = row;
                                    }

                                    // 金额占比 = 还原金额 / 金额的总和
                                    BigDecimal radio = rowAmt.divide(tmpTotalAmt, 10, RoundingMode.HALF_UP);
                                    // 金额的差额
                                    BigDecimal tmpDifAmt = calDifAmt.multiply(radio).setScale(crParams.getAmtScale(),
                                            RoundingMode.HALF_UP);

                                    logger.info(String.format("树路径：%s 原值:%s 二级差异：%s ",
                                            row.getString(srcMeta.getFieldIndex("treepath")),
                                            rowAmt, tmpDifAmt));
                                    row.set(srcMeta.getFieldIndex("finAmount"), rowAmt.add(tmpDifAmt));

                                    // 剩余差异 = 差异 - 本行分摊的差额
                                    difAmt = difAmt.subtract(tmpDifAmt);
                                }
                                // 如果经过金额占比分摊后，还是有调差，则调到金额最大的那一行
                                if (difAmt.compareTo(BigDecimal.ZERO) != 0) {
                                    logger.info(String.format("二次调差后还有的差异：%s ", difAmt));
                                    if (null != maxRow) {
                                        BigDecimal rowAmt = maxRow.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
                                        maxRow.set(srcMeta.getFieldIndex("finAmount"), rowAmt.add(difAmt));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Each row's final quantity and amount are added under its own key tree path; rows
            // sharing a path are summed, and these totals become the parents for the next level.
            for (RowX row : list) {
                BigDecimal qty = row.getBigDecimal(srcMeta.getFieldIndex("finQty"));
                BigDecimal amt = row.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
                String keytreepath = row.getString(srcMeta.getFieldIndex("keytreepath"));
                ParentBigDecimal pbd = parentBigDeciamlMap.get(keytreepath);
                if (pbd == null) {
                    pbd = new ParentBigDecimal();
                    parentBigDeciamlMap.put(keytreepath, pbd);
                }
                // 父金额将计算的金额值叠加到当前组件的分摊路径上去
                pbd.amt = pbd.amt.add(amt);
                pbd.qty = pbd.qty.add(qty);
            }
        }

        it = sortSet.iterator();
        // Re-rooting key: every emitted row gets the first row's tmp material and calc key ids.
        String matKey = CostRecCalcHelper.getKeyIdStr(tmpMaterialId, tmpCalckeycolId);
        while (it.hasNext()) {
            List<RowX> list = levelMap.get(it.next());
            for (RowX row : list) {
                row.set(srcMeta.getFieldIndex("materialId"), tmpMaterialId);
                row.set(srcMeta.getFieldIndex("materialVerId"), tmpMaterialVerId);
                row.set(srcMeta.getFieldIndex("materialAuxPropId"), tmpMaterialAuxPropId);
                row.set(srcMeta.getFieldIndex("calckeycolId"), tmpCalckeycolId);
                // 循环每一行，更新该行的层级+1，树路径 = 子件（底层物料） id + 树路径
                int level = row.getInteger(srcMeta.getFieldIndex("level"));
                level = level + 1;
                String treepath = row.getString(srcMeta.getFieldIndex("treepath"));
                // Example: tmp material 7 and path '3@5' give '7@3@5'; the key tree path gets the
                // matKey prefix the same way.
                treepath = tmpMaterialId + "@" + treepath;
                String keytreepath = row.getString(srcMeta.getFieldIndex("keytreepath"));

                row.set(srcMeta.getFieldIndex("level"), level);
                row.set(srcMeta.getFieldIndex("treepath"), treepath);
                row.set(srcMeta.getFieldIndex("keytreepath"), matKey + "@" + keytreepath);
                // Rows are emitted level by level in ascending order, including rows that found no
                // parent during allocation.
                collector.collect(row);
            }
        }
    }

    /**
     * Spreads diffAmt over rowList by reweighted shares. Each row's share of tmpTotalAmt is
     * computed, sorted largest first, reshaped by the ratio type and normalised by the weight sum.
     * The shares are then applied with rounding at the amount scale, and any remainder goes to the
     * row with the largest original share. tmpTotalAmt must be non-zero.
     */
    private void radioCalc(List<RowX> rowList, BigDecimal diffAmt, BigDecimal tmpTotalAmt, String radioType) {
        List<Tuple<RowX, BigDecimal>> rowRadioList = new ArrayList<>(rowList.size());
        for (RowX row : rowList) {
            BigDecimal rowAmt = row.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
            BigDecimal radio = rowAmt.divide(tmpTotalAmt, 10, RoundingMode.HALF_UP);
            rowRadioList.add(Tuple.create(row, radio));
        }

        // 按金额占比进行降序排列
        rowRadioList.sort(new Comparator<Tuple<RowX, BigDecimal>>() {
            @Override
            public int compare(Tuple<RowX, BigDecimal> e1, Tuple<RowX, BigDecimal> e2) {
                // Descending order puts the largest share first; the fixed mode and the final
                // remainder both rely on this order.
                return e2.item2.compareTo(e1.item2);
            }
        });

        BigDecimal weightSum = BigDecimal.ZERO;
        // Fixed mode: the first range × size entries, the largest shares, are multiplied by the
        // discount. Shares 0.4, 0.3, 0.2 and 0.1 with range 0.5 and discount 0.8 become 0.32,
        // 0.24, 0.2 and 0.1, for a weight sum of 0.86.
        if ("1".equals(radioType)) {
            // 指定比例
            for (int i = 0; i < rowRadioList.size(); i++) {
                Tuple<RowX, BigDecimal> rowRadio = rowRadioList.get(i);
                if (i < rowRadioList.size() * crParams.getRecNestRadioRange().doubleValue()) {
                    BigDecimal newRadio = rowRadio.item2.multiply(crParams.getRecNestRadioDisCount()).setScale(10, RoundingMode.HALF_UP);
                    rowRadio = Tuple.create(rowRadio.item1, newRadio);
                    rowRadioList.set(i, rowRadio);
                }
                weightSum = weightSum.add(rowRadio.item2);
            }
        } else {
            // 动态比例
            BigDecimal maxRadio = rowRadioList.get(0).item2;
            // Dynamic mode: each share is scaled by one minus its size relative to the largest
            // share times the discount, so larger shares are cut more. Shares 0.6 and 0.4 with
            // discount 0.5 get factors 0.5 and about 0.667, giving 0.3 and about 0.267.
            for (int i = 0; i < rowRadioList.size(); i++) {
                Tuple<RowX, BigDecimal> rowRadio = rowRadioList.get(i);
                BigDecimal radioFactor = BigDecimal.ONE.subtract(rowRadio.item2.divide(maxRadio, 10, RoundingMode.HALF_UP)
                        .multiply(crParams.getRecNestRadioDisCount()).setScale(10, RoundingMode.HALF_UP));
                BigDecimal newRadio = rowRadio.item2.multiply(radioFactor).setScale(10, RoundingMode.HALF_UP);
                weightSum = weightSum.add(newRadio);
                rowRadioList.set(i, Tuple.create(rowRadio.item1, newRadio));
            }
        }

        // A non-positive weight sum falls back to the plain shares; otherwise each weight is
        // divided by the sum, so 0.3 and 0.267 over 0.567 become about 0.529 and 0.471.
        if (weightSum.compareTo(BigDecimal.ZERO) <= 0) {
            for (int i = 0; i < rowRadioList.size(); i++) {
                Tuple<RowX, BigDecimal> rowRadio = rowRadioList.get(i);
                BigDecimal rowAmt = rowRadio.item1.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
                BigDecimal radio = rowAmt.divide(tmpTotalAmt, 10, RoundingMode.HALF_UP);
                rowRadioList.set(i, Tuple.create(rowRadio.item1, radio));
            }
        } else {
            for (int i = 0; i < rowRadioList.size(); i++) {
                Tuple<RowX, BigDecimal> rowRadio = rowRadioList.get(i);
                BigDecimal newRadio = rowRadio.item2.divide(weightSum, 10, RoundingMode.HALF_UP);
                rowRadioList.set(i, Tuple.create(rowRadio.item1, newRadio));
            }
        }

        // Each row's part is rounded on its own, so the parts may not add up exactly to diffAmt.
        BigDecimal remainingDiff = diffAmt;
        for (int i = 0; i < rowRadioList.size(); i++) {
            Tuple<RowX, BigDecimal> rowRadio = rowRadioList.get(i);

            BigDecimal rowAmt = rowRadio.item1.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
            BigDecimal partialDiff = diffAmt.multiply(rowRadio.item2).setScale(crParams.getAmtScale(), RoundingMode.HALF_UP);
            rowRadio.item1.set(srcMeta.getFieldIndex("finAmount"), rowAmt.add(partialDiff));
            remainingDiff = remainingDiff.subtract(partialDiff);
        }

        // The leftover goes to the first entry, which is the row with the largest share before
        // reweighting.
        if (remainingDiff.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal rowAmt = rowRadioList.get(0).item1.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
            rowRadioList.get(0).item1.set(srcMeta.getFieldIndex("finAmount"), rowAmt.add(remainingDiff));
        }
    }
}
