/*
 * Starts the difference allocation run through HostRunner on JSON fixtures and inspects the task
 * record it writes; the first entry's detail of that record encodes the material levels. The first
 * test then runs the level action directly on a retry context to read the computed levels and nest
 * groups. The second test repeats the run for both business group modes. The read and entries
 * helpers serve the fixtures under /restore and are also used by DiffResultCheckTest.
 */
package kd.macc.sca.algox.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;
import kd.bos.orm.impl.OrmDatabase;
import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.sca.algox.restore.action.DiffMaterialLvlCalcAction;
import kd.macc.sca.algox.restore.common.DiffCalcContext;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;

/**
 * The difference allocation run started as the runner starts it.
 */
public class DiffCalcServiceTest {

    static final String START = "kd.macc.sca.algox.restore.DiffCalcService#diffCalc";
    /**
     * Org, cost account and period ids, passed as the run's JSON argument and also parsed into
     * DiffCalcDataArgs by the tests.
     */
    static final String ARGS = "{\"orgId\": 1, \"costaccountId\": 10, \"periodId\": 6}";

    @BeforeEach
    void reset() {
        OrmDatabase.reset();
    }

    public static String read(String name) throws IOException {
        // try-with-resources closes the stream. A missing resource gives a null stream, and
        // readAllBytes then throws NullPointerException.
        try (InputStream in = DiffCalcServiceTest.class.getResourceAsStream("/restore/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static List<JSONObject> entries(JSONObject bill, String name) {
        // Returns an empty list when the array is absent, so callers can loop without a null
        // check.
        return bill.getJSONArray(name) == null ? new ArrayList<>() : bill.getJSONArray(name).toJavaList(JSONObject.class);
    }

    /**
     * P uses S, S uses R; A and B use each other. The levels go from R up to P, and A and B form
     * one nest group on P's level.
     */
    @Test
    void levelsRunFromRawMaterialUpWithTheNestGroup() throws IOException {
        HostRunner.loadData(read("diff-levels.json"));
        HostRunner.start(START, ARGS);

        // Only the first task record is read, relying on the reset before each test to leave just
        // this run's record.
        JSONObject task = JSON.parseObject(HostRunner.show("sca_taskrecord").get(0));
        JSONObject lvlEntry = entries(task, "entryentity").get(0);
        assertEquals("4", lvlEntry.getString("substatus"));
        // Each level appears as lvl-N_matDim:count_mat:count. Level 3 holds P together with the
        // nest pair A and B, hence 3.
        assertTrue(lvlEntry.getString("detail").contains("lvl-1_matDim:1_mat:1,lvl-2_matDim:1_mat:1,lvl-3_matDim:3_mat:3"),
                lvlEntry.getString("detail"));
        assertEquals("4", task.getString("status"));

        DiffCalcDataArgs args = JSON.parseObject(ARGS, DiffCalcDataArgs.class);
        // Points the action at the previous period and at the task record of the finished run, in
        // retry mode, so it works on that run's record.
        args.setPrePeriodId(5L);
        args.setTaskRecordId(task.getLong("id"));
        args.setRetryMode(true);
        DiffCalcContext context = new DiffCalcContext();
        context.setInputArgs(args);
        context.setCalc(true);
        DiffMaterialLvlCalcAction action = new DiffMaterialLvlCalcAction();
        action.setContext(context);
        action.execute();
        List<String> levels = new ArrayList<>();
        for (List<MaterialCodeDto> level : context.getMatLvlList()) {
            StringBuilder sb = new StringBuilder();
            for (MaterialCodeDto mat : level) {
                sb.append(mat.getMaterial()).append(' ');
            }
            levels.add(sb.toString().trim());
        }
        // Levels run from raw material 102 to 101, then 100 together with the nest pair 103 and
        // 104.
        assertEquals(List.of("102", "101", "100 103 104"), levels);
        // The pair 103 and 104 forms the only nest group, and each member is given by its full
        // material key.
        assertEquals(List.of(List.of("103@0@0@0@0@0@@0", "104@0@0@0@0@0@@0")), context.getNestMatGroups());
    }

    /**
     * T is assembled from S (a group record of the cost account), so T comes on P's level, whether
     * the group records are read from the account or, in business group mode, from fi/cal.
     */
    @Test
    void groupRecordPutsTheAssembledMaterialAboveItsSource() throws IOException {
        // Runs once per calBizGroupModel value and resets the database each time, so the two runs
        // share no rows.
        for (String bizGroupModel : List.of("0", "1")) {
            OrmDatabase.reset();
            HostRunner.loadData(read("diff-levels.json"));
            HostRunner.loadData(read("diff-group.json"));
            HostRunner.loadData("{\"cad_bgparam\": [{\"key\": \"calBizGroupModel\", \"value\": \"" + bizGroupModel + "\"}]}");
            HostRunner.start(START, ARGS);

            JSONObject task = JSON.parseObject(HostRunner.show("sca_taskrecord").get(0));
            String detail = entries(task, "entryentity").get(0).getString("detail");
            // endsWith checks that the last level holds four materials, with T having joined P's
            // level.
            assertTrue(detail.endsWith("lvl-3_matDim:4_mat:4"), bizGroupModel + detail);
        }
    }
}
