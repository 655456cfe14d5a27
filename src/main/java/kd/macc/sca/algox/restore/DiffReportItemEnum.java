/*
 * Numbers the difference allocation items 1 to 4, each with a resource key and the Chinese text
 * used as its default name.
 */
package kd.macc.sca.algox.restore;

import kd.bos.dataentity.resource.ResManager;

/**
 * Items of the difference allocation run as they appear in its task record.
 */
public enum DiffReportItemEnum {

    MATERIAL_LVL_CALC(1L, "DiffReportItemEnum_0", "低阶码计算"),
    CALC_RESULT(2L, "DiffReportItemEnum_1", "生成差异计算结果"),
    CHECKACTRESULT(3L, "DiffReportItemEnum_2", "实际成本对账检查"),
    DIFF_ALLOC(4L, "DiffReportItemEnum_3", "差异转出与分配");

    private final long value;
    private final String resKey;
    private final String name;

    DiffReportItemEnum(long value, String resKey, String name) {
        this.value = value;
        this.resKey = resKey;
        this.name = name;
    }

    public long getValue() {
        return value;
    }

    /**
     * Finds the item by number with a linear search. The name is loaded by resource key with the
     * stored name as default text, and a number that matches no item returns null.
     */
    public static String getName(long value) {
        for (DiffReportItemEnum item : values()) {
            if (item.value == value) {
                return ResManager.loadKDString(item.name, item.resKey, "macc-sca-algox");
            }
        }
        return null;
    }
}
