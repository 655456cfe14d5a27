package kd.macc.sca.algox.restore;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.server.TaskDispatcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.restore.action.AbstractDiffCalcAction;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.task.CalStandardCostDiffBillTask;

/**
 * What the difference allocation run asks of the inventory-costing application (fi/cal).
 */
public class CalServiceHelper {

    /**
     * Material dimensions a difference can be calculated on, besides the material itself.
     */
    private static final List<String> DIFF_MAT_DIMS = Arrays.asList("auxpty", "configuredcode", "tracknumber", "project", "lot", "wbs");

    private CalServiceHelper() {
    }

    /**
     * 刷新账薄成组: in business group mode the group records of the cost account are rebuilt in
     * fi/cal before the run reads them; otherwise they are read as the account stores them.
     */
    public static void refreshGroupRecord(DiffCalcDataArgs args) {
        if (!isBizGroupModel()) {
            return;
        }
        Set<Long> costaccountIds = new HashSet<>(Collections.singleton(args.getCostaccountId()));
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupRecordService", "refreshGroupRecord",
                new Object[]{costaccountIds});
    }

    /**
     * The material dimensions of the org's difference calculation: "material" and those named in
     * the org's parameter diffMatCalcDim (comma separated).
     */
    public static Set<String> getDiffMaterialCalcDim(Long orgId) {
        Set<String> dims = new HashSet<>(8);
        dims.add("material");
        String param = CadBgParamUtils.getCadBgParamForString(orgId, "diffMatCalcDim", "");
        for (String dim : param.split(",")) {
            if (DIFF_MAT_DIMS.contains(dim.trim())) {
                dims.add(dim.trim());
            }
        }
        return dims;
    }

    /**
     * 差异转出结果推送存货核算：转出参数存入 sca_parparam，由差异转出异步任务（CalStandardCostDiffBillTask）
     * 按 paramId 调用存货接口生成标准成本差异单；查询 sch_task 等待任务结束，任务失败时抛出异常。
     */
    public static void transOutCostDiffInfoToCalSystem(DiffCalcDataArgs args, List<Map<String, Object>> stdCostDiffBillSet) {
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("sca_parparam");
        param.set("type", "stdcostdiffbill");
        param.set("param_tag", JSON.toJSONString(stdCostDiffBillSet));
        SaveServiceHelper.save(new DynamicObject[]{param});
        Map<String, Object> taskParams = new HashMap<>(4);
        taskParams.put("paramId", param.getLong("id"));
        taskParams.put("batchInfo", String.format("%s-%s", args.getTaskRecordId(), stdCostDiffBillSet.size()));
        String taskId = TaskDispatcher.dispatch("CalStandardCostDiffBillTask", CalStandardCostDiffBillTask.class.getName(), taskParams);
        AbstractDiffCalcAction.waitTasks("CalStandardCostDiffBillTask", Collections.singleton(taskId));
    }

    /**
     * Whether group records come from fi/cal's business group service rather than the account
     * group records.
     */
    public static boolean isBizGroupModel() {
        return "1".equals(CadBgParamUtils.getCadBgParamForString("calBizGroupModel", "0"));
    }
}
