/*
 * Builds the queries that feed the difference calculation. Each static method combines
 * DiffCalcDataArgs (org, cost account, current or previous period, bookdate range) with a set of
 * material, cost object or entry ids. From these it makes QFilters and an aliased select list,
 * then either runs the query at once as a DataSet or returns an OrmInput, Input array or DataSetX
 * for the caller to load. Large id sets are cut by getBatchAvgSize or splitLists and the batches
 * are unioned. Call order does not matter, except that getGradeGroupFields yields the field names
 * that getTransOutMatFactDs selects.
 */
package kd.macc.sca.algox.restore;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.utils.JsonEntryServiceHelper;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;

/**
 * Holds only static methods and two constants, so no instance is needed and nothing the class
 * holds changes from one call to the next.
 */
public class DiffCalcDataInputFactory {

    /**
     * Used only by getFallPrice, to log whether the extension form exists and which filter was
     * run.
     */
    private static final Log logger = LogFactory.getLog(DiffCalcDataInputFactory.class);
    /**
     * Prefix for the algo key passed to most queries built here. A few methods use their own
     * literal keys instead, such as getGradeGroupFields and both getCurMatUseCollectData
     * overloads.
     */
    private static final String ALGOKEY_PRE = "DiffCalc-";


    /**
     * Builds, for each MaterialCodeDto, a label that joins the numbers of its dimension values
     * with '@', keyed by getMaterialKey. It first groups ids per dimension through
     * DiffCalcHelper.getDimMatMapFromLvl and runs one number lookup per dimension that has ids. It
     * then walks the DTOs again and assembles each label in a fixed order (material, auxpty,
     * configuredcode, tracknumber, project, lot, wbs), whatever order diffMatLvlDim iterates in.
     * Two DTOs with the same key leave only the later label.
     */
    public static Map<String, String> getMaterialInfoMap(Collection<MaterialCodeDto> lvlmats, Set<String> diffMatLvlDim) {

        // The map is keyed by dimension name. The loop below acts only on the six names it tests
        // and ignores any other key; lot needs no lookup because its text is read from the DTO.
        Map<String, Set<Object>> dimMatMap = DiffCalcHelper.getDimMatMapFromLvl(lvlmats, diffMatLvlDim);
        Map<Long, String> curCalMatNumbers = Maps.newHashMapWithExpectedSize(10);
        // These maps stay null when their dimension is absent from dimMatMap or holds only the 0L
        // id. The label loop checks for null before reading them.
        Map<Long, String> auxptyMap = null;
        Map<Long, String> configuredcodeMap = null;
        Map<Long, String> tracknumberMap = null;
        Map<Long, String> projectMap = null;
        Map<Long, String> wbsMap = null;

        for (Map.Entry<String, Set<Object>> entry : dimMatMap.entrySet()) {

            // Material ids are queried without removing 0L, unlike the other dimensions. An id
            // with no bd_material row yields an empty material segment later.
            if (entry.getKey().equals("material")) {
                // One query covers all material ids of this entry. The ordering by number has no
                // effect on the resulting map.
                DataSet materialInfoDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getMaterialInfo", "bd_material", "id,number", new QFilter("id", "in", entry.getValue()).toArray(), "number");
                for (Row row : materialInfoDs) {
                    curCalMatNumbers.put(row.getLong("id"), row.getString("number"));
                }
            } else if (entry.getKey().equals("auxpty")) {
                Set<Object> valIds = entry.getValue();
                // Drops 0L from the id set held in dimMatMap before querying. If nothing remains,
                // auxptyMap stays null and every auxpty segment comes out empty. Auxiliary
                // property names come from DiffCalcHelper.getAuxValueNameMap rather than from a
                // number query.
                valIds.remove(0L);
                if (!valIds.isEmpty()) {
                    auxptyMap = DiffCalcHelper.getAuxValueNameMap(valIds);
                }
            } else if (entry.getKey().equals("configuredcode")) {
                Set<Object> valIds = entry.getValue();
                valIds.remove(0L);
                if (!valIds.isEmpty()) {
                    configuredcodeMap = Maps.newHashMapWithExpectedSize(10);
                    // configuredcode, tracknumber, project and wbs all follow this pattern: they
                    // look up number by id in the dimension's own base table and store it per id.
                    DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "configuredcode", "bd_configuredcode", "id,number", new QFilter("id", "in", valIds).toArray(), "number");
                    for (Row row : resultDs) {
                        configuredcodeMap.put(row.getLong("id"), row.getString("number"));
                    }
                }
            } else if (entry.getKey().equals("tracknumber")) {
                Set<Object> valIds = entry.getValue();
                valIds.remove(0L);
                if (!valIds.isEmpty()) {
                    tracknumberMap = Maps.newHashMapWithExpectedSize(10);
                    DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "tracknumber", "bd_tracknumber", "id,number", new QFilter("id", "in", valIds).toArray(), "number");
                    for (Row row : resultDs) {
                        tracknumberMap.put(row.getLong("id"), row.getString("number"));
                    }
                }
            } else if (entry.getKey().equals("project")) {
                Set<Object> valIds = entry.getValue();
                valIds.remove(0L);
                if (!valIds.isEmpty()) {
                    projectMap = Maps.newHashMapWithExpectedSize(10);
                    DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "project", "bd_project", "id,number", new QFilter("id", "in", valIds).toArray(), "number");
                    for (Row row : resultDs) {
                        projectMap.put(row.getLong("id"), row.getString("number"));
                    }
                }
            } else if (entry.getKey().equals("wbs")) {
                Set<Object> valIds = entry.getValue();
                valIds.remove(0L);
                if (!valIds.isEmpty()) {
                    wbsMap = Maps.newHashMapWithExpectedSize(10);
                    DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "wbs", "bd_wbs", "id,number", new QFilter("id", "in", valIds).toArray(), "number");
                    for (Row row : resultDs) {
                        wbsMap.put(row.getLong("id"), row.getString("number"));
                    }
                }
            }
        }

        // Second pass: labels are built per DTO from the lookup maps filled above, so each
        // dimension costs one query however many DTOs share it.
        Map<String, String> matToNames = Maps.newHashMapWithExpectedSize(10);
        for (MaterialCodeDto matData : lvlmats) {
            StringBuilder sb = new StringBuilder();
            // remainingDims counts the separators still to write. Each segment decrements it and
            // appends '@' only while it stays above zero, so the last selected dimension gets
            // none. Example with diffMatLvlDim {material, project, wbs}: 3 gives 'M01@' (2 left),
            // then 'P1@' (1 left), then 'W1' (0 left), producing 'M01@P1@W1'.
            int remainingDims = diffMatLvlDim.size();
            String matNumber = curCalMatNumbers.get(matData.getMaterial());
            // An unknown material id produces an empty segment rather than the text 'null', so the
            // separators after it still line up.
            sb.append(matNumber != null ? matNumber : "");
            if (--remainingDims != 0) {
                sb.append("@");
            }
            if (diffMatLvlDim.contains("auxpty")) {
                String valStr = null;
                // A 0L id is treated as no value and skips the lookup, consistent with the 0L
                // removal before the queries.
                if (matData.getAuxpty() != 0L && auxptyMap != null) {
                    valStr = auxptyMap.get(matData.getAuxpty());
                }
                sb.append(valStr != null ? valStr : "");
                if (--remainingDims != 0) {
                    sb.append("@");
                }
            }
            if (diffMatLvlDim.contains("configuredcode")) {
                String valStr = null;
                if (matData.getConfiguredcode() != 0L && configuredcodeMap != null) {
                    valStr = configuredcodeMap.get(matData.getConfiguredcode());
                }
                sb.append(valStr != null ? valStr : "");
                if (--remainingDims != 0) {
                    sb.append("@");
                }
            }
            if (diffMatLvlDim.contains("tracknumber")) {
                String valStr = null;
                if (matData.getTracknumber() != 0L && tracknumberMap != null) {
                    valStr = tracknumberMap.get(matData.getTracknumber());
                }
                sb.append(valStr != null ? valStr : "");
                if (--remainingDims != 0) {
                    sb.append("@");
                }
            }
            if (diffMatLvlDim.contains("project")) {
                String valStr = null;
                if (matData.getProject() != 0L && projectMap != null) {
                    valStr = projectMap.get(matData.getProject());
                }
                sb.append(valStr != null ? valStr : "");
                if (--remainingDims != 0) {
                    sb.append("@");
                }
            }
            if (diffMatLvlDim.contains("lot")) {
                // lot is text on the DTO, so it is copied as it is; a null or empty lot becomes an
                // empty segment.
                String valStr = matData.getLot();
                sb.append(StringUtils.isEmpty(valStr) ? "" : valStr);
                if (--remainingDims != 0) {
                    sb.append("@");
                }
            }
            if (diffMatLvlDim.contains("wbs")) {
                String valStr = null;
                if (matData.getWbs() != 0L && wbsMap != null) {
                    valStr = wbsMap.get(matData.getWbs());
                }
                sb.append(valStr != null ? valStr : "");
                if (--remainingDims != 0) {
                    sb.append("@");
                }
            }
            // Empty segments keep their separators, e.g. 'M01@@L1' when auxpty has no name.
            // getMaterialInfo later trims only the trailing '@'.
            matToNames.put(matData.getMaterialKey(), sb.toString());
        }
        return matToNames;
    }

    /**
     * Returns one comma-separated string of the distinct labels from getMaterialInfoMap. The
     * labels pass through a HashSet, so their order in the result is unspecified. An empty lvlmats
     * yields an empty string.
     */
    public static String getMaterialInfo(Collection<MaterialCodeDto> lvlmats, Set<String> diffMatLvlDim) {
        Map<String, String> matToNames = getMaterialInfoMap(lvlmats, diffMatLvlDim);
        // Copying to a set removes labels that several DTOs share, e.g. two lots of one material
        // when lot is not a selected dimension.
        Set<String> values = new HashSet<>(matToNames.values());

        StringBuilder sb = new StringBuilder();
        boolean notFirst = false;
        for (String msg : values) {
            if (notFirst) {
                sb.append(",");
            } else {
                notFirst = true;
            }
            // stripEnd removes every trailing '@', so a label whose last dimensions are empty
            // shrinks: 'M01@@' becomes 'M01', while an inner gap such as 'M01@@L1' stays.
            sb.append(org.apache.commons.lang3.StringUtils.stripEnd(msg, "@"));
        }
        return sb.toString();
    }

    /**
     * Overload keyed by material id that formats each label as 'number/name'; id 5 with number M01
     * and name Bolt gives 'M01/Bolt'. Ids with no bd_material row are absent from the map.
     */
    public static Map<Long, String> getMaterialInfoMap(Set<Long> materialIds) {
        DataSet materialInfoDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getMaterialInfo", "bd_material",
                "id,number,name",
                new QFilter("id", "in", materialIds).toArray(), "number");
        Map<Long, String> curCalMatNumbers = Maps.newHashMapWithExpectedSize(materialIds.size());
        for (Row row : materialInfoDs) {
            curCalMatNumbers.put(row.getLong("id"), String.format("%s/%s", row.getString("number"), row.getString("name")));
        }
        return curCalMatNumbers;
    }

    /**
     * Returns an unloaded OrmInput over bd_material with each material's base unit and that unit's
     * precision aliased as precision. The caller decides when it is read.
     */
    public static OrmInput getMaterialDs(Set<Long> materialIds) {
        return new OrmInput(ALGOKEY_PRE + "getMaterialInfo", "bd_material",
                "id,baseunit,baseunit.precision precision",
                new QFilter("id", "in", materialIds).toArray());
    }

    /**
     * Collects the bill numbers of cal_stdcostdiffbill documents that match all of these: the args
     * org and cost account, a bookdate in range, a billstatus other than 'C', isupdatecost '1',
     * and an entry for one of calcedMat. An empty set means no such bill was found. A billno
     * returned on several rows is kept once.
     */
    public static Set<String> checkCostAdjustAudit(DiffCalcDataArgs args, Set<Long> calcedMat) {
        QFilter qfCostAdjust = new QFilter("calorg.id", "=", args.getOrgId());
        qfCostAdjust.and("costaccount.id", "=", args.getCostaccountId());
        qfCostAdjust.and("bookdate", ">=", args.getStartDate());
        qfCostAdjust.and("bookdate", "<=", args.getEndDate());
        qfCostAdjust.and("billstatus", "!=", 'C');
        qfCostAdjust.and("entryentity.material.id", "in", calcedMat);
        qfCostAdjust.and("isupdatecost", "=", "1");
        DataSet exceptionDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "loopCheckData",
                "cal_stdcostdiffbill",
                "billno",
                qfCostAdjust.toArray(),
                null);
        Set<String> billNoSet = Sets.newHashSetWithExpectedSize(16);
        for (Row row : exceptionDs) {
            billNoSet.add(row.getString("billno"));
        }
        return billNoSet;
    }

    /**
     * Reads cad_factnedoutputbill data in status C within the bookdate range for the given cost
     * objects. The base org and cost account filter comes from
     * DiffCalcHelper.getGroupOrgCostaccountQFilter. material and sourcebillentry are selected
     * without the entry prefix, while qty comes from entryentity.
     */
    public static DataSet getCostobjectFact(DiffCalcDataArgs args, Set<Long> costobjectIds) {
        QFilter qFilter = DiffCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_factnedoutputbill");
        qFilter.and("billstatus", "=", "C");
        qFilter.and("bookdate", ">=", args.getStartDate());
        qFilter.and("bookdate", "<=", args.getEndDate());
        qFilter.and("entryentity.costobject", "in", costobjectIds);
        String selectFields = "id," +
                "material material," +
                "sourcebillentry, " +
                "entryentity.qty qty";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getCostobjectFact",
                "cad_factnedoutputbill",
                selectFields,
                qFilter.toArray(),
                null);
    }

    /**
     * Like getCostobjectFact, but it selects entries whose cost object's material is in
     * materialIds and adds one column per grade field. Each field is aliased 'fact' plus its name.
     * auxpty is read from the bill's srcauxpty column; every other field is read from the column
     * of the same name. Example: gradeFields {auxpty, invtype} appends ',srcauxpty as
     * factauxpty,invtype as factinvtype'. A null or empty set adds nothing.
     */
    public static DataSet getTransOutMatFactDs(DiffCalcDataArgs args, Set<Long> materialIds, Set<String> gradeFields) {
        QFilter qFilter = DiffCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_factnedoutputbill");
        qFilter.and("billstatus", "=", "C");
        qFilter.and("bookdate", ">=", args.getStartDate());
        qFilter.and("bookdate", "<=", args.getEndDate());
        qFilter.and("entryentity.costobject.material.id", "in", materialIds);
        // 品规分组
        StringBuilder selectBd = new StringBuilder();
        selectBd.append("id," +
                "entryentity.costobject costobject," +
                "sourcebill,sourcebillentry,gradeprodgroup, " +
                "entryentity.qty qty");
        if (!CadEmptyUtils.isEmpty(gradeFields)) {
            for (String field : gradeFields) {
                if ("auxpty".equals(field)) {
                    selectBd.append(",").append("src").append(field).append(" as fact").append(field);
                } else {
                    selectBd.append(",").append(field).append(" as fact").append(field);
                }
            }
        }
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "TransOutMatCostObjects",
                "cad_factnedoutputbill",
                selectBd.toString(),
                qFilter.toArray(),
                null);
    }

    /**
     * Reads product grouping rows for the given ids: grouptype '2', status 'C', enabled, and
     * effective now (effectdate <= now < expdate). It fills the two caller-owned maps as side
     * effects. groupFieldMap gets the source field to group by for each group id, and the returned
     * set holds the distinct fields added in this call. groupWeightMap gets one weight per group
     * and value, keyed 'groupId@valueId'.
     */
    public static Set<String> getGradeGroupFields(Set<Long> gradeGroupIds,
                                                  Map<Long, String> groupFieldMap,
                                                  Map<String, BigDecimal> groupWeightMap) {
        Date nowTime = new Date();
        QFilter filter = new QFilter("id", "in", gradeGroupIds);
        filter.and("grouptype", "=", "2");
        filter.and("status", "=", "C");
        filter.and("enable", "=", Boolean.TRUE);
        filter.and("effectdate", "<=", nowTime);
        filter.and("expdate", ">", nowTime);
        DataSet groupDataSet = QueryServiceHelper.queryDataSet(
                "pc-productgroup",
                "cad_productintogroup",
                "id,groupfield,srcfield," +
                        "entryentity.groupcategory as groupcategory," +
                        "entryentity.auxpty as auxpty," +
                        "entryentity.weight as weight",
                filter.toArray(),
                null);
        Set<String> gradeFields = new HashSet<>(10);
        for (Row row : groupDataSet) {
            Long id = row.getLong("id");
            String groupField = row.getString("groupfield");
            String srcField = row.getString("srcfield");
            long groupCategoryId = row.getLong("groupcategory");
            long auxId = row.getLong("auxpty");
            BigDecimal weight = row.getBigDecimal("weight");
            // Only the first row seen for a group id sets its field; later entry rows of that
            // group only add weights. Ids already in the caller's map before the call are skipped
            // too and add nothing to the returned set.
            if (!groupFieldMap.containsKey(id)) {
                // Two group field types map to fixed column names instead of srcfield:
                // 'bd_auxproperty' to auxpty and 'bd_invtype' to invtype. These names are what
                // getTransOutMatFactDs turns into fact columns, with auxpty read from srcauxpty.
                if ("bd_auxproperty".equals(groupField)) {
                    srcField = "auxpty";
                } else if ("bd_invtype".equals(groupField)) {
                    srcField = "invtype";
                }
                groupFieldMap.put(id, srcField);
                gradeFields.add(srcField);
            }
            // For auxiliary-property groups the key uses the entry's auxpty id, otherwise its
            // groupcategory id. Example: group 10, groupfield bd_auxproperty, auxpty 77, weight
            // 1.2 gives '10@77' -> 1.2. A later row with the same key overwrites the weight.
            if (groupField.equals("bd_auxproperty")) {
                groupWeightMap.put(id + "@" + auxId, weight);
            } else {
                groupWeightMap.put(id + "@" + groupCategoryId, weight);
            }
        }
        return gradeFields;
    }

    /**
     * Reads current-period sca_purchdiffalloc rows with biztype '00' and status C whose cost
     * object's material is in materialIds, one row per element entry. The cost object's dimensions
     * come from becostobject.calckeycol, and the bill's own dimensions are aliased with a sub
     * prefix, so each row pairs the product with the component. createtype is the constant 'W',
     * and product and material both come from becostobject.material.
     */
    public static DataSet getPurchDiffAllocElementInfo(DiffCalcDataArgs args, Set<Long> materialIds) {
        // Org, cost account and period are matched directly here, not through
        // DiffCalcHelper.getGroupOrgCostaccountQFilter as in the fact bill queries.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("billstatus", "=", "C");
        qFilter.and("becostobject.material", "in", materialIds);
        qFilter.and("biztype", "=", "00");
        String selectFields = "id,becostobject.costcenter costcenter,becostobject costobject,becostobject.material product,"
                + "entryentity.element element,entryentity.subelement subelement,entryentity.orddiff orddiff,"
                + "entryentity.invoicediff invoicediff,entryentity.feediff feediff,entryentity.diffqty diffqty,"
                + "entryentity.madediff madediff,entryentity.unjoindiffamt unjoindiffamt,entryentity.stdcostupamt stdcostupamt,"
                + "entryentity.madeupamt madeupamt,entryentity.otherdiff otherdiff,entryentity.falldiff falldiff,"
                + "entryentity.reservediffx reservediffx,entryentity.reservediffw reservediffw,entryentity.reservediffy reservediffy,"
                + "becostobject.material material,becostobject.calckeycol.auxproperty AS auxpty,"
                + "becostobject.calckeycol.configuredcode configuredcode,becostobject.calckeycol.tracknumber tracknumber,"
                + "becostobject.calckeycol.project project,becostobject.calckeycol.lot lot,becostobject.calckeycol.wbs wbs,"
                + "material submaterial,auxpty subauxpty,configuredcode subconfiguredcode,tracknumber subtracknumber,"
                + "project subproject,lot sublot,wbs subwbs,"
                + "becostobject.profitcenter profitcenter,'W' createtype";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubMatUnAbsorbDiff", "sca_purchdiffalloc",
                selectFields, qFilter.toArray(), null);
    }

    /**
     * Overload with no cost object restriction: it passes null, which the three-argument form
     * reads as 'add no cost object filter'.
     */
    public static DataSet getEndPurchDiffAllocDs(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        return getEndPurchDiffAllocDs(args, curMaterialIds, null);
    }

    /**
     * Reads previous-period (getPrePeriodId) sca_purchdiffalloc rows with biztype '01' and status
     * C as opening balances; every difference column gets a start prefix. Only headers with an
     * entry id above 0 match. costobjectIds narrows by becostobject only when it is non-null; an
     * empty non-null set is still added as a filter.
     */
    public static DataSet getEndPurchDiffAllocDs(DiffCalcDataArgs args, Set<Long> curMaterialIds, Set<Long> costobjectIds) {
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPrePeriodId());
        qFilter.and("billstatus", "=", "C");
        qFilter.and("material", "in", curMaterialIds);
        if (costobjectIds != null) {
            qFilter.and("becostobject", "in", costobjectIds);
        }
        qFilter.and("biztype", "=", "01");
        qFilter.and("entryentity.id", ">", 0L);
        // With factory mode off, manuorg is the constant 0L, so the column exists in both modes.
        String selectFields = "becostobject.costcenter costcenter,becostobject costobject,"
                + (args.isEnableFactory() ? "becostobject.manuorg manuorg," : "0L manuorg,")
                + "becostobject.material product,"
                + "material,version mversion,auxpty,configuredcode,"
                + "tracknumber,project,lot,wbs,"
                + "keycol,keycolid,difftype,"
                + "entryentity.element costelement,entryentity.subelement costsubelement,"
                + "entryentity.orddiff startorddiff,entryentity.invoicediff startinvoicediff,"
                + "entryentity.feediff startfeediff,entryentity.diffqty startdiffqty,"
                + "entryentity.madediff startmadediff,entryentity.unjoindiffamt startunjoindiffamt,"
                + "entryentity.stdcostupamt startstdcostupamt,entryentity.madeupamt startmadeupamt,"
                + "entryentity.otherdiff startotherdiff,entryentity.falldiff startfalldiff,"
                + "entryentity.reservediffx startreservediffx,entryentity.reservediffw startreservediffw,"
                + "entryentity.reservediffy startreservediffy";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubMatUnAbsorbDiff", "sca_purchdiffalloc",
                selectFields, qFilter.toArray(), null);
    }

    /**
     * Uses the same filter as getEndPurchDiffAllocDs without the cost object restriction and
     * returns only key columns: the cost object and the component's material dimensions.
     */
    public static DataSet getEndPurchDiffAllocDsId(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPrePeriodId());
        qFilter.and("billstatus", "=", "C");
        qFilter.and("material", "in", curMaterialIds);
        qFilter.and("biztype", "=", "01");
        qFilter.and("entryentity.id", ">", 0L);
        String selectFields = "becostobject costobject,material,version mversion,auxpty,configuredcode," + "tracknumber,project,lot,wbs";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubMatUnAbsorbDiff", "sca_purchdiffalloc",
                selectFields,
                qFilter.toArray(), null);
    }

    /**
     * Reads current-period sca_purchdiffalloc rows of every biztype in status C, with
     * maincostobject as costobject and becostobject as relacostobject. After the query, each
     * difference column named in DiffCalcHelper.DIFF_FIELD_ARR is replaced by two derived columns
     * that split it by biztype.
     */
    public static DataSet getCurPurchDiffAllocDs(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("billstatus", "=", "C");
        qFilter.and("material", "in", curMaterialIds);
        qFilter.and("entryentity.id", ">", 0L);
        String selectFields = "material,version mversion,auxpty,configuredcode,"
                + "tracknumber,project,lot,wbs,"
                + "keycol,keycolid,maincostobject costobject,"
                + "becostobject relacostobject,entryentity.element costelement,"
                + "entryentity.subelement costsubelement,biztype,"
                + "entryentity.orddiff orddiff,entryentity.invoicediff invoicediff,"
                + "entryentity.feediff feediff,entryentity.diffqty diffqty,"
                + "entryentity.madediff madediff,entryentity.unjoindiffamt unjoindiffamt,"
                + "entryentity.stdcostupamt stdcostupamt,entryentity.madeupamt madeupamt,"
                + "entryentity.otherdiff otherdiff,entryentity.falldiff falldiff,"
                + "entryentity.reservediffx reservediffx,entryentity.reservediffw reservediffw,"
                + "entryentity.reservediffy reservediffy";

        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubMatUnAbsorbDiff",
                "sca_purchdiffalloc",
                selectFields, qFilter.toArray(), null);

        // The raw columns are removed first so no name appears twice. The key columns keep their
        // order, and the derived pairs are appended after them.
        List<String> fieldNames = new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
        for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
            fieldNames.remove(field);
        }
        for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
            // Each field yields end<field> for biztype '01' rows and comp<field> for the others,
            // both negated. The first 'end' closes the CASE expression and the second starts the
            // alias. Example: orddiff 30 with biztype '01' gives endorddiff -30 and comporddiff 0;
            // with biztype '00' it gives endorddiff 0 and comporddiff -30.
            fieldNames.add(String.format("case when biztype='01' then -%s else 0 end end%s", field, field));
            fieldNames.add(String.format("case when biztype<>'01' then -%s else 0 end comp%s", field, field));
        }

        // select returns a new DataSet built from the edited name list; the source DataSet is only
        // its input.
        return ds.select(fieldNames.toArray(new String[0]));
    }

    /**
     * Returns current-period key columns only: material dimensions, keycol, keycolid and
     * maincostobject as costobject. Unlike the previous-period id query, it has no biztype filter.
     */
    public static DataSet getCurPurchDiffAllocDsId(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("billstatus", "=", "C");
        qFilter.and("material", "in", curMaterialIds);
        qFilter.and("entryentity.id", ">", 0L);
        String selectFields = "material,version mversion,auxpty,configuredcode," + "tracknumber,project,lot,wbs,"
                + "keycol,keycolid,maincostobject costobject";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubMatUnAbsorbDiff", "sca_purchdiffalloc",
                selectFields, qFilter.toArray(), null);
    }

    /**
     * 产品差异
     */
    public static OrmInput getFinishDiffElementInfo(DiffCalcDataArgs args, Set<Long> materialIds, boolean isSplitType) {
        // Reads sca_finishdiffbill element entries for the current period whose cost object's
        // material is in materialIds, skipping null or zero amounts. When isSplitType is true,
        // createtype is computed per row: 'Z' for cost objects with bizstatus 'A' and 'Y'
        // otherwise. When it is false, every row gets 'W'. Both select lists give the same columns
        // in the same order as rowMeta, so an edit to one must be mirrored in the other and in
        // rowMeta.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("costobject.material", "in", materialIds);
        // 非0过滤条件
        qFilter.and(QFilter.of("entryentity.amount is not null and entryentity.amount<>?", BigDecimal.ZERO));

        String selectFields =
                "id,costobject," + "factentryid sourcebillentry," + "costobject.material product,"
                        + "entryentity.subelement subelement,"
                        + "entryentity.element element, entryentity.amount amount,entryentity.difftype difftype,"
                        + " case costobject.bizstatus when 'A' then 'Z' else 'Y' end createtype,"
                        + "costobject.material material," + "costobject.calckeycol.auxproperty AS auxpty,"
                        + "costobject.calckeycol.configuredcode configuredcode,"
                        + "costobject.calckeycol.tracknumber tracknumber," + "costobject.calckeycol.project project,"
                        + "costobject.calckeycol.lot lot," + "costobject.calckeycol.wbs wbs,"
                        + "costobject.profitcenter profitcenter";
        if (!isSplitType) {
            selectFields =
                    "id,costobject," + "factentryid sourcebillentry," + "costobject.material product,"
                            + "entryentity.subelement subelement,"
                            + "entryentity.element element, entryentity.amount amount,entryentity.difftype difftype,"
                            + " 'W' createtype," + "costobject.material material,"
                            + "costobject.calckeycol.auxproperty AS auxpty," + "costobject.calckeycol.configuredcode configuredcode,"
                            + "costobject.calckeycol.tracknumber tracknumber,"
                            + "costobject.calckeycol.project project," + "costobject.calckeycol.lot lot,"
                            + "costobject.calckeycol.wbs wbs," + "costobject.profitcenter profitcenter";
        }

        // The explicit RowMeta fixes each column's type for the OrmInput, for example lot and
        // difftype as strings and ids as longs. Its order follows the select list position by
        // position.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("id", DataType.LongType),
                new Field("costobject", DataType.LongType),
                new Field("sourcebillentry", DataType.LongType),
                new Field("product", DataType.LongType), new Field("subelement", DataType.LongType),
                new Field("element", DataType.LongType), new Field("amount", DataType.BigDecimalType),
                new Field("difftype", DataType.StringType), new Field("createtype", DataType.StringType),
                new Field("material", DataType.LongType), new Field("auxpty", DataType.LongType),
                new Field("configuredcode", DataType.LongType), new Field("tracknumber", DataType.LongType),
                new Field("project", DataType.LongType), new Field("lot", DataType.StringType),
                new Field("wbs", DataType.LongType),
                new Field("profitcenter", DataType.LongType)});

        return new OrmInput(ALGOKEY_PRE + "FinishDiff", "sca_finishdiffbill", selectFields, qFilter.toArray(),
                rowMeta);
    }

    /**
     * 未吸收差异
     */
    public static OrmInput getUnAbsorbDiffElementInfo(DiffCalcDataArgs args, Set<Long> materialIds, boolean isSplitType) {
        // Has the same shape as getFinishDiffElementInfo but reads sca_unabsorbdiff, excluding
        // rows absorbed from other profit centres through isotherprofitcenter '0'. difftype is a
        // header field here. createtype is a plain constant, 'Z' when isSplitType holds and 'W'
        // otherwise, and it sits last in both the select list and rowMeta.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("costobject.material", "in", materialIds);
        // 非0过滤条件
        qFilter.and(QFilter.of("entryentity.amount is not null and entryentity.amount<>?", BigDecimal.ZERO));
        // 排除吸收其他利润中心数据
        qFilter.and("isotherprofitcenter", "=", "0");

        String selectFields =
                "id,costobject," + "factentryid sourcebillentry," + "costobject.material product,"
                        + "difftype," + "entryentity.element element,"
                        + "entryentity.subelement subelement," + "entryentity.amount amount,"
                        + "costobject.material material," + "costobject.calckeycol.auxproperty AS auxpty,"
                        + "costobject.calckeycol.configuredcode configuredcode,"
                        + "costobject.calckeycol.tracknumber tracknumber," + "costobject.calckeycol.project project,"
                        + "costobject.calckeycol.lot lot," + "costobject.calckeycol.wbs wbs,"
                        + "costobject.profitcenter profitcenter,'Z' createtype";
        if (!isSplitType) {
            selectFields =
                    "id,costobject," + "factentryid sourcebillentry," + "costobject.material product,"
                            + "difftype," + "entryentity.element element,"
                            + "entryentity.subelement subelement," + "entryentity.amount amount,"
                            + "costobject.material material," + "costobject.calckeycol.auxproperty AS auxpty,"
                            + "costobject.calckeycol.configuredcode configuredcode,"
                            + "costobject.calckeycol.tracknumber tracknumber,"
                            + "costobject.calckeycol.project project," + "costobject.calckeycol.lot lot,"
                            + "costobject.calckeycol.wbs wbs," + "costobject.profitcenter profitcenter,'W' createtype";
        }

        RowMeta rowMeta = new RowMeta(new Field[]{new Field("id", DataType.LongType),
                new Field("costobject", DataType.LongType), new Field("sourcebillentry", DataType.LongType),
                new Field("product", DataType.LongType), new Field("difftype", DataType.StringType),
                new Field("element", DataType.LongType), new Field("subelement", DataType.LongType),
                new Field("amount", DataType.BigDecimalType), new Field("material", DataType.LongType),
                new Field("auxpty", DataType.LongType), new Field("configuredcode", DataType.LongType),
                new Field("tracknumber", DataType.LongType), new Field("project", DataType.LongType),
                new Field("lot", DataType.StringType), new Field("wbs", DataType.LongType),
                new Field("profitcenter", DataType.LongType), new Field("createtype", DataType.StringType)});

        return new OrmInput(ALGOKEY_PRE + "UnAbsorbDiff", "sca_unabsorbdiff", selectFields,
                qFilter.toArray(), rowMeta);
    }

    /**
     * Reads cal_costrecord_subentity rows linked to the given business entry ids for the cost
     * account and bookdate range, excluding datatype 'A'. Unlike the OrmInput overload, it has no
     * period, org or calbilltype filter. field is joined directly after the srcbillentryid alias,
     * so it must start with a comma, e.g. ',entry.baseunit baseunit'. An empty field selects only
     * srcbillentryid plus any extension column.
     */
    public static DataSet getCalCostRecordInfoByBizEntryId(DiffCalcDataArgs args, Set<Long> bizBillEntryIds, String field) {
        QFilter filter = new QFilter("entry.bizbillentryid", "in", bizBillEntryIds);
        filter.and("costaccount", "=", args.getCostaccountId());
        filter.and("bookdate", ">=", args.getStartDate());
        filter.and("bookdate", "<=", args.getEndDate());
        filter.and("datatype", "!=", 'A');
        String selectField = "entry.bizbillentryid as srcbillentryid" + field;
        selectField += getCostRecordbillExFileds();
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getCalCostRecordInfoByBizEntryId", "cal_costrecord_subentity",
                selectField, filter.toArray(), null);
    }

    /**
     * 获取核算单
     *
     * @param bizBillEntryIds 业务单据分录id
     */
    public static OrmInput getCalCostRecordInfoByBizEntryId(DiffCalcDataArgs args,
            Set<Long> bizBillEntryIds) {
        // Builds an unloaded OrmInput over inbound ('IN') cost records that point at the given
        // business entries, limited to the args org, cost account, period and bookdate range, with
        // datatype 'A' excluded. Material is read through entry.material.masterid. The extension
        // column from getCostRecordbillExFileds is appended last when it exists.
        QFilter filter = new QFilter("entry.bizbillentryid", "in", bizBillEntryIds);
        filter.and("costaccount", "=", args.getCostaccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("bookdate", ">=", args.getStartDate());
        filter.and("bookdate", "<=", args.getEndDate());
        filter.and("calorg", "=", args.getOrgId());
        filter.and("calbilltype", "=", "IN");
        filter.and("datatype", "!=", 'A');
        String selectField =
                "id,billnumber billno,billtype,storageorgunit,biztype,entry.id as entryid,entry.seq seq,"
                        + "bizbillid AS sourcebillid,"
                        + "entry.bizbillentryid as srcbillentryid,"
                        + "entry.project project," + "entry.owner owner,"
                        + "entry.ownertype ownertype," + "entry.invstatus invstatus," + "entry.invtype invtype,"
                        + "entry.location location," + "entry.warehouse warehouse," + "entry.baseunit baseunit,"
                        + "entry.lot lot," + "entry.assist auxpty," + "entry.mversion mversion,"
                        + "entry.material.masterid material," + "entry.configuredcode configuredcode,"
                        + "entry.tracknumber tracknumber," + "entry.wbs wbs," + "adminorg,"
                        + "entry.ecostcenter ecostcenter,"
                        + "entry.noupdatecalfields noupdatecalfields";
        selectField += getCostRecordbillExFileds();
        return new OrmInput(ALGOKEY_PRE + "getCalCostRecord", "cal_costrecord_subentity",
                selectField, filter.toArray());
    }

    /**
     * 分批获取出库核算单数据-避免单次查询物料过多
     */
    public static Input[] getCalCostRecordInfoByMaterialId(DiffCalcDataArgs args, Set<Long> materialIds,
                                                           int diffAllocMatSize) {
        // Builds OrmInputs over outbound ('OUT') cost records of the current period for the given
        // materials. A set no larger than diffAllocMatSize goes into one input. A larger set is
        // cut with getBatchAvgSize and Lists.partition: 1500 ids with a cap of 1000 gives batch
        // 750 and two inputs of 750 ids. Every input shares the same common qFilter and adds its
        // own material filter.
        QFilter qFilter = new QFilter("calorg", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("bookdate", ">=", args.getStartDate());
        qFilter.and("bookdate", "<=", args.getEndDate());
        qFilter.and("calbilltype", "=", "OUT");
        qFilter.and("datatype", "!=", 'A');
        List<Input> inputs = new ArrayList<>(10);
        if (materialIds.size() > diffAllocMatSize) {
            int batch = getBatchAvgSize(diffAllocMatSize, materialIds.size());
            List<List<Long>> lists = Lists.partition(new ArrayList<>(materialIds), batch);
            for (List<Long> list : lists) {
                // The partition is copied into a new list before it goes into the filter, so the
                // QFilter holds its own list rather than a Guava view over the id list.
                QFilter materialFilter = new QFilter("entry.material.id", "in", new ArrayList<>(list));
                Input costrecordInput = new OrmInput(ALGOKEY_PRE + "getCalCostRecord", "cal_costrecord_subentity",
                        "id AS recordid,entry.id rentryid,bizbillid AS bizbillid,entry.bizbillentryid AS bizbillentryid,"
                                + "entry.assist hauxpty,entry.mversion hmversion,entry.material.masterid hmaterial,entry.baseunit baseunit",
                        new QFilter[]{qFilter, materialFilter});
                inputs.add(costrecordInput);
            }
        } else {
            QFilter materialFilter = new QFilter("entry.material.id", "in", materialIds);
            Input costrecordInput = new OrmInput(ALGOKEY_PRE + "getCalCostRecord", "cal_costrecord_subentity",
                    "id AS recordid,entry.id rentryid,bizbillid AS bizbillid,entry.bizbillentryid AS bizbillentryid,"
                            + "entry.assist hauxpty,entry.mversion hmversion,entry.material.masterid hmaterial,entry.baseunit baseunit",
                    new QFilter[]{qFilter, materialFilter});
            inputs.add(costrecordInput);
        }
        return inputs.toArray(new Input[0]);
    }

    /**
     * Computes a batch size that splits totalSize into as few groups as the cap "maxBatchSize" allows,
     * with the groups as even as possible. The result is the chunk length handed to
     * Lists.partition. Example: maxBatchSize=1000, totalSize=2500 gives 2 groups, which is too few, so 3
     * groups are needed. 2500 is not divisible by 3, so the result is 2500/3+1=834 and the groups
     * hold 834, 834 and 832. With maxBatchSize=1000 and totalSize=2400 the result is 800, giving three
     * groups of 800. With totalSize=3000 the division is exact and the cap 1000 is returned
     * unchanged. Callers only reach this when totalSize exceeds maxBatchSize, so the result never exceeds
     * maxBatchSize.
     */
    protected static int getBatchAvgSize(int maxBatchSize, int totalSize) {
        // A cap of zero or less would divide by zero below, so it returns 1 and the caller then
        // partitions into one-id batches.
        if (maxBatchSize <= 0) {
            return 1;
        }
        // Further trace: maxBatchSize 500 and totalSize 1200 give batchCount 2. The remainder
        // raises it to 3, and 1200 % 3 == 0, so the result is 400.
        int batchCount = totalSize / maxBatchSize;
        if (totalSize != batchCount * maxBatchSize) {
            batchCount++;
            if (totalSize % batchCount == 0) {
                return totalSize / batchCount;
            }
            return totalSize / batchCount + 1;
        }
        return maxBatchSize;
    }

    /**
     * 定制的字段
     */
    private static String getCostRecordbillExFileds() {
        // Looks up the optional ynzy_costcenter property on the cal_costrecord_subentity metadata
        // and turns it into an extra select item. Without the property it returns a single space,
        // which can be appended to a select list without changing its columns. With it, the result
        // is ',<name> as <name>', with the entry name and a dot in front when the property belongs
        // to an entry, so the column keeps its plain name. The metadata is read on every call.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        IDataEntityProperty property = entityType.findProperty("ynzy_costcenter");
        if (property == null) {
            return " ";
        }
        // getParent is the type that owns the property. An EntryType owner needs its name as a
        // path prefix in the select; a header owner does not.
        IDataEntityType parentProp = property.getParent();
        boolean isEntryProp = parentProp instanceof EntryType;
        StringBuilder exFileds = new StringBuilder();
        exFileds.append(",");
        if (isEntryProp) {
            exFileds.append(parentProp.getName());
            exFileds.append('.');
        }
        exFileds.append(property.getName());
        exFileds.append(" as ");
        exFileds.append(property.getName());
        return exFileds.toString();
    }

    /**
     * 获取调整单-移入差异调整（采集数据）
     */
    public static DataSetX getCostAdjustCollData(DiffCalcDataArgs args, Set<Long> materialIds,
            JobSession session, int diffAllocMatSize, boolean isBatch) {
        // Reads biztype 'B' cal_stdcostdiffbill data for the args org, cost account and bookdate
        // range at sub-entry level through JsonEntryServiceHelper, as a DataSetX bound to the
        // given JobSession. Each ddiff_* column is aliased to a curr-prefixed difference name. The
        // entry's invbillid and invbillentryid are exposed as recordid and rentryid.
        QFilter bizTypeFilter = new QFilter("biztype", "=", "B");
        QFilter orgFilter = new QFilter("calorg", "=", args.getOrgId());
        QFilter qfCostAccount = new QFilter("costaccount", "=", args.getCostaccountId());
        QFilter bookdateFilter = new QFilter("bookdate", ">=", args.getStartDate());
        bookdateFilter.and("bookdate", "<=", args.getEndDate());
        List<DataSetX> inputs = new ArrayList<>(10);
        String selectFields =
                "id AS costadjustid,billno AS adjuestbillno,entryentity.id AS costadjustentryid,entryentity.seq AS costadjustseq,entryentity.adjustamt AS adjustamt,entryentity.invbillid AS recordid,entryentity.invbillentryid AS rentryid,"
                        + "entryentity.material.id AS material,entryentity.mversion.id AS mversion,entryentity.assist.id AS auxpty,"
                        + "entryentity.subentryentity.id AS costadjustdetailId,"
                        + "entryentity.subentryentity.costelement.id AS costelement,"
                        + "entryentity.subentryentity.costsubelement.id AS costsubelement,"
                        + "entryentity.subentryentity.ddiff_g AS currorddiff,"
                        + "entryentity.subentryentity.ddiff_h AS currinvoicediff,"
                        + "entryentity.subentryentity.ddiff_k AS currfeediff,"
                        + "entryentity.subentryentity.ddiff_p AS currdiffqty,"
                        + "entryentity.subentryentity.ddiff_q AS currmadediff,"
                        + "entryentity.subentryentity.ddiff_r AS currunjoindiffamt,"
                        + "entryentity.subentryentity.ddiff_m AS currstdcostupamt,"
                        + "entryentity.subentryentity.ddiff_s AS currmadeupamt,"
                        + "entryentity.subentryentity.ddiff_t AS currotherdiff,"
                        + "entryentity.subentryentity.ddiff_c AS currfalldiff,"
                        + "entryentity.subentryentity.ddiff_x AS currreservediffx,"
                        + "entryentity.subentryentity.ddiff_w AS currreservediffw,"
                        + "entryentity.subentryentity.ddiff_y AS currreservediffy";
        // Batching happens only when both conditions hold. With isBatch false, the whole id set goes
        // into one query no matter how large it is.
        if (materialIds.size() > diffAllocMatSize && isBatch) {
            // 分批查询后合并
            int batch = getBatchAvgSize(diffAllocMatSize, materialIds.size());
            // Each batch runs as its own query with the four common filters plus its material
            // slice. Example: 1100 ids with a cap of 1000 gives batch 550, so two queries of 550
            // ids.
            List<List<Long>> lists = Lists.partition(new ArrayList<>(materialIds), batch);
            for (List<Long> list : lists) {
                QFilter materialFilter = new QFilter("entryentity.material.id", "in", new ArrayList<>(list));
                DataSetX costAdjust = JsonEntryServiceHelper.queryJsonSubEntryDataSetX(
                        ALGOKEY_PRE + "getCostAdjustColl",
                        "cal_stdcostdiffbill",
                        selectFields,
                        "entryentity.subentryentity",
                        new QFilter[]{qfCostAccount, bizTypeFilter, orgFilter, bookdateFilter, materialFilter}, session);
                inputs.add(costAdjust);
            }
            // The first batch becomes the base and each later one is unioned onto it in list
            // order, so all batches come back as one DataSetX. If no batch was produced, resultDs
            // stays null and null is returned.
            DataSetX resultDs = null;
            List<DataSetX> datas = new ArrayList<>();
            for (DataSetX input : inputs) {
                if (resultDs == null) {
                    resultDs = input;
                } else {
                    datas.add(input);
                }
            }
            if (!datas.isEmpty() && resultDs != null) {
                for (DataSetX data : datas) {
                    resultDs = resultDs.union(data);
                }
            }
            return resultDs;
        }

        // Unbatched path: all ids go into one IN filter. It is used when the set is within the cap
        // or isBatch is false.
        QFilter materialFilter = new QFilter("entryentity.material.id", "in", materialIds);
        return JsonEntryServiceHelper.queryJsonSubEntryDataSetX(ALGOKEY_PRE + "getCostAdjustColl", "cal_stdcostdiffbill",
                selectFields, "entryentity.subentryentity",
                new QFilter[]{qfCostAccount, bizTypeFilter, orgFilter, bookdateFilter, materialFilter}, session);
    }

    /**
     * 获取调整单-移出差异调整（采集数据）
     */
    public static DataSetX getCostAdjustTranoutData(DiffCalcDataArgs args, Set<Long> materialIds, JobSession session) {
        // Reads biztype 'A' cal_stdcostdiffbill sub-entries for the given materials, limited to
        // createtype Y, Z or W. Each ddiff_* column is aliased to an excomp-prefixed name, and the
        // element pair becomes relement and rsubelement. entryentity.srcbillid is exposed as
        // costobjectId. It runs one query with no batching and passes an extra true flag to
        // JsonEntryServiceHelper that the other adjustment query omits.
        QFilter bizTypeFilter = new QFilter("biztype", "=", "A");
        QFilter orgFilter = new QFilter("calorg", "=", args.getOrgId());
        QFilter qfCostAccount = new QFilter("costaccount", "=", args.getCostaccountId());
        QFilter bookdateFilter = new QFilter("bookdate", ">=", args.getStartDate());
        bookdateFilter.and("bookdate", "<=", args.getEndDate());
        QFilter materialFilter = new QFilter("entryentity.material.id", "in", materialIds);
        // These are the same createtype letters that getFinishDiffElementInfo and
        // getUnAbsorbDiffElementInfo assign.
        Set<String> createtypeSet = Sets.newHashSet("Y", "Z", "W");
        QFilter createTypeFilter = new QFilter("createtype", "in", createtypeSet);
        String selectFields = "id AS costadjustid,billno AS adjuestbillno,"
                + "entryentity.id AS costadjustentryid,entryentity.seq AS costadjustseq,"
                + "entryentity.invbillid AS recordid,entryentity.invbillentryid AS rentryid,"
                + "entryentity.srcbillid AS costobjectId,"
                + "entryentity.subentryentity.id AS costadjustdetailId,"
                + "entryentity.subentryentity.costelement.id AS relement,"
                + "entryentity.subentryentity.costsubelement.id AS rsubelement,"
                + "entryentity.subentryentity.ddiff_g AS excomporddiff,"
                + "entryentity.subentryentity.ddiff_h AS excompinvoicediff,"
                + "entryentity.subentryentity.ddiff_k AS excompfeediff,"
                + "entryentity.subentryentity.ddiff_p AS excompdiffqty,"
                + "entryentity.subentryentity.ddiff_q AS excompmadediff,"
                + "entryentity.subentryentity.ddiff_r AS excompunjoindiffamt,"
                + "entryentity.subentryentity.ddiff_m AS excompstdcostupamt,"
                + "entryentity.subentryentity.ddiff_s AS excompmadeupamt,"
                + "entryentity.subentryentity.ddiff_t AS excompotherdiff,"
                + "entryentity.subentryentity.ddiff_c AS excompfalldiff,"
                + "entryentity.subentryentity.ddiff_x AS excompreservediffx,"
                + "entryentity.subentryentity.ddiff_w AS excompreservediffw,"
                + "entryentity.subentryentity.ddiff_y AS excompreservediffy,"
                + "createtype";
        return JsonEntryServiceHelper.queryJsonSubEntryDataSetX(ALGOKEY_PRE + "getCostAdjustColl", "cal_stdcostdiffbill",
                selectFields, "entryentity.subentryentity",
                new QFilter[]{qfCostAccount, bizTypeFilter, orgFilter, bookdateFilter, materialFilter, createTypeFilter}, session, true);
    }

    /**
     * Returns null when no bos_formmeta record has the number 'ynzy_cal_price_revbil_ext', so
     * callers must handle a null DataSet. Otherwise it reads cal_price_revbill entries for the
     * current period in status C, restricted to two fixed business bill type ids. The rows reuse
     * alias names from getCostAdjustCollData, with zero mversion and costadjustdetailId, a fixed
     * element and sub-element, and the issue amount negated into currfalldiff.
     */
    public static DataSet getFallPrice(DiffCalcDataArgs args, Set<Long> materialIds) {
        QFilter metaFilter = new QFilter("number", "=", "ynzy_cal_price_revbil_ext");
        // The existence check runs one metadata query on every call before any data is read.
        boolean exist = QueryServiceHelper.exists("bos_formmeta", metaFilter.toArray());
        logger.info("跌价冲回单是否存在：{}", exist);
        if (!exist) {
            return null;
        }
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostaccountId());
        filter.and("periodid.id", "=", args.getPeriodId());
        filter.and("billstatus", "=", "C");
        // 业务单据类型
        Set<Long> bizBilltypes = new HashSet<>(16);
        bizBilltypes.add(1051649321084129280L);
        bizBilltypes.add(1055789466989421568L);
        filter.and("entry.ynzy_issueentry.ynzy_bizbilltype", "in", bizBilltypes);
        filter.and("entry.material", "in", materialIds);
        logger.info("跌价数据查询过滤条件：{}", filter.toString());
        String fallPriceField =
                "id costadjustid,billno adjuestbillno,"
                        + "entry.ynzy_issueentry.ynzy_bizbillentryid AS costadjustentryid,"
                        + "entry.ynzy_issueentry.ynzy_bizbillentryseq AS costadjustseq,"
                        + "entry.material.id AS material,"
                        + "0L AS mversion,"
                        + "entry.assist.id AS auxpty,"
                        + "entry.ynzy_issueentry.ynzy_bizbillid as bizbillid,"
                        + "entry.ynzy_issueentry.ynzy_bizbillentryid as bizbillentryid,"
                        + "0L costadjustdetailId,"
                        + "773126985240072192L AS costelement,"
                        + "773175233367685120L AS costsubelement,"
                        + "0-entry.ynzy_issueentry.ynzy_issueamount AS currfalldiff";
        DataSet fallPriceData = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getFallPrice", "cal_price_revbill",
                fallPriceField, filter.toArray(), null);

        // The three ids are cast to Long through changFiledDataType. Each call moves its column to
        // the end, so afterwards the columns end with bizbillid, bizbillentryid, costadjustentryid
        // in that order.
        fallPriceData = changFiledDataType(fallPriceData, "bizbillid", Long.class);
        fallPriceData = changFiledDataType(fallPriceData, "bizbillentryid", Long.class);
        fallPriceData = changFiledDataType(fallPriceData, "costadjustentryid", Long.class);
        return fallPriceData;
    }

    /**
     * Rebuilds dataSet with one column cast to the simple name of clazz, keeping the column's
     * name. Example: fields [id, bizbillid, qty] with Long give the select 'id, qty,
     * cast(bizbillid as Long)as bizbillid', so the cast column moves to the end.
     */
    public static <T> DataSet changFiledDataType(DataSet dataSet, String filedName, Class<T> clazz) {
        return dataSet.select(arraysToString(addFileds(removeFiled(dataSet.getRowMeta().getFieldNames(), filedName),
                "cast(" + filedName + " as " + clazz.getSimpleName() + ")as " + filedName + "")));
    }

    /**
     * Joins names with ', ' by cutting off the brackets that Arrays.toString adds: ['a', 'b']
     * becomes 'a, b'. An empty array gives an empty string.
     */
    public static String arraysToString(String[] sourceFileds) {
        String arrayS = Arrays.toString(sourceFileds);
        return arrayS.substring(1, arrayS.length() - 1);
    }

    /**
     * Appends the extra names after source, in their given order, through ArrayUtils.addAll.
     */
    public static String[] addFileds(String[] source, String... addFiled) {
        return ArrayUtils.addAll(source, addFiled);
    }

    /**
     * Returns source without the names listed in removeFileds, keeping the order of the rest;
     * every copy of a removed name is dropped.
     */
    public static String[] removeFiled(String[] source, String... removeFileds) {
        Set<String> removeFiledSet = new HashSet<>(removeFileds.length);
        for (String removeFiled : removeFileds) {
            removeFiledSet.add(removeFiled);
        }
        List<String> fileds = new ArrayList<>(source.length);
        for (String field : source) {
            if (!removeFiledSet.contains(field)) {
                fileds.add(field);
            }
        }
        return fileds.toArray(new String[fileds.size()]);
    }

    /**
     * 获取本期材料分配数据
     */
    public static DataSet getCurMatAllocDataNotSub(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        // Reads current-period sca_matalloc headers with allocstatus '2' for the given materials.
        // It pairs the receiving cost object's dimensions with the allocated component's
        // dimensions under sub aliases, and the component's lot comes from lotcoderule. Its
        // columns match getEndPurchDiffAllocDsForNest by name and order.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("allocstatus", "=", "2");
        qFilter.and("material", "in", curMaterialIds);
        String selectFields =
                "manuorg,useqty qty,costobject,costobject.material material," + "costobject.calckeycol.auxproperty AS auxpty," + "costobject.calckeycol.configuredcode configuredcode,"
                        + "costobject.calckeycol.tracknumber tracknumber," + "costobject.calckeycol.project project,"
                        + "costobject.calckeycol.lot lot," + "costobject.calckeycol.wbs wbs," + "material submaterial,auxpty subauxpty,"
                        + "configuredcode subconfiguredcode,"
                        + "tracknumber subtracknumber," + "project subproject," + "lotcoderule sublot,"
                        + "wbs subwbs";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getMatAlloc", "sca_matalloc", selectFields,
                qFilter.toArray(), null);
    }

    /**
     * Reads previous-period biztype '01' purchase difference headers with the same columns, in the
     * same order, as getCurMatAllocDataNotSub, with qty fixed at 0. manuorg is read from
     * becostobject whatever isEnableFactory returns, unlike getEndPurchDiffAllocDs.
     */
    public static DataSet getEndPurchDiffAllocDsForNest(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPrePeriodId());
        qFilter.and("billstatus", "=", "C");
        qFilter.and("biztype", "=", "01");
        qFilter.and("material", "in", curMaterialIds);
        String selectFields =
                "becostobject.manuorg manuorg,0 qty,becostobject costobject,becostobject.material material," + "becostobject.calckeycol.auxproperty AS auxpty," + "becostobject.calckeycol.configuredcode configuredcode,"
                        + "becostobject.calckeycol.tracknumber tracknumber," + "becostobject.calckeycol.project project,"
                        + "becostobject.calckeycol.lot lot," + "becostobject.calckeycol.wbs wbs,"
                        + "material submaterial,"
                        + "auxpty subauxpty,"
                        + "configuredcode subconfiguredcode,"
                        + "tracknumber subtracknumber,"
                        + "project subproject,"
                        + "lot sublot,"
                        + "wbs subwbs";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubMatUnAbsorbDiff", "sca_purchdiffalloc",
                selectFields, qFilter.toArray(), null);
    }

    /**
     * 获取上期组件维度的数据
     */
    public static DataSet getPreDiffAllocDsForDimFormat(DiffCalcDataArgs args, Set<Long> curMaterialIds,
            Set<Long> costobjectIds) {
        // Returns previous-period opening balances like getEndPurchDiffAllocDs, but with the cost
        // object's dimensions from becostobject.calckeycol and the component's under sub aliases,
        // so each balance row carries both sets. A null costobjectIds adds no cost object filter.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPrePeriodId());
        qFilter.and("billstatus", "=", "C");
        qFilter.and("material", "in", curMaterialIds);
        if (costobjectIds != null) {
            qFilter.and("becostobject", "in", costobjectIds);
        }
        qFilter.and("biztype", "=", "01");
        qFilter.and("entryentity.id", ">", 0L);
        String selectFields = "becostobject.costcenter costcenter,becostobject costobject,"
                + (args.isEnableFactory() ? "becostobject.manuorg manuorg," : "0L manuorg,")
                + "becostobject.material material," + "becostobject.calckeycol.auxproperty AS auxpty,"
                + "becostobject.calckeycol.configuredcode configuredcode,"
                + "becostobject.calckeycol.tracknumber tracknumber," + "becostobject.calckeycol.project project,"
                + "becostobject.calckeycol.lot lot," + "becostobject.calckeycol.wbs wbs,"
                + "material submaterial,"
                + "auxpty subauxpty,"
                + "configuredcode subconfiguredcode,"
                + "tracknumber subtracknumber,"
                + "project subproject,"
                + "lot sublot,"
                + "wbs subwbs,keycol," + "keycolid,difftype,"
                + "entryentity.element costelement,entryentity.subelement costsubelement,"
                + "entryentity.orddiff startorddiff,entryentity.invoicediff startinvoicediff,"
                + "entryentity.feediff startfeediff,entryentity.diffqty startdiffqty,"
                + "entryentity.madediff startmadediff,entryentity.unjoindiffamt startunjoindiffamt,"
                + "entryentity.stdcostupamt startstdcostupamt,entryentity.madeupamt startmadeupamt,"
                + "entryentity.otherdiff startotherdiff,entryentity.falldiff startfalldiff,"
                + "entryentity.reservediffx startreservediffx,entryentity.reservediffw startreservediffw,"
                + "entryentity.reservediffy startreservediffy";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubMatUnAbsorbDiff", "sca_purchdiffalloc",
                selectFields, qFilter.toArray(), null);
    }

    /**
     * Returns current-period sca_matalloc allocations with allocstatus '2', one row per allocation
     * entry. The header gives the component, its total useqty and its source entry. Each entry
     * gives the receiving cost object with its qty, standard price and standard amount. manuorg is
     * 0L unless factory mode is on.
     */
    public static DataSet getCurMatAllocData(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("allocstatus", "=", "2");
        qFilter.and("material", "in", curMaterialIds);
        String selectFields =
                "id matallocid,costobject relacostobject,matusesrcbillentryid sourcebillentryid,"
                        + "material,matversion mversion,auxpty,configuredcode,tracknumber,project,lotcoderule lot,wbs,"
                        + "keycol,keycolid,useqty totalqty,entryentity.id matallocentryid,"
                        + "entryentity.costobejctentry.costcenter costcenter,entryentity.costobejctentry costobject,"
                        + (args.isEnableFactory() ? "entryentity.costobejctentry.manuorg manuorg," : "0L manuorg,")
                        + "entryentity.qty qty,entryentity.price standardcost,entryentity.amount standardamt";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getMatAlloc", "sca_matalloc", selectFields,
                qFilter.toArray(), null);
    }

    /**
     * Uses the same filter but returns key columns only: the entry's cost object plus the
     * component's material dimensions.
     */
    public static DataSet getCurMatAllocDataId(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("allocstatus", "=", "2");
        qFilter.and("material", "in", curMaterialIds);
        String selectFields =
                "entryentity.costobejctentry costobject,material,matversion mversion,auxpty,"
                        + "configuredcode,tracknumber,project,lotcoderule lot,wbs";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getMatAlloc", "sca_matalloc", selectFields,
                qFilter.toArray(), null);
    }

    /**
     * Gets standard cost rows for the given material cost ids, preferring cad_calceffectiveresult
     * and falling back to cad_matcostinfo for ids without a match. It edits matCostIds in place,
     * so afterwards the list holds only the ids that needed the fallback. Example: ids [1,2,3]
     * with effective rows for 1 and 3 leave [2], and the result is the effective rows unioned with
     * the matcostinfo rows for 2.
     */
    public static DataSet getSubItemStdDataSet(DiffCalcDataArgs args, List<Long> matCostIds) {
        QFilter matCostIdFilter = new QFilter("matcostid", "in", matCostIds);
        // Only effective results for the cost types in the args' manuorg-to-costtype map, with
        // entry datatype '2' or '3' and ismaindata 1, count as existing.
        QFilter costtypeFilter = new QFilter("costtype", "in", args.getManuorgToCosttypeMap().values());
        QFilter calcTypeFilter = new QFilter("entryentity.datatype", "in", new String[]{"2", "3"});
        QFilter stdIsMainDataFilter = new QFilter("ismaindata", "=", 1);

        DataSet effDataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubItemStdDataSet", "cad_calceffectiveresult",
                "id eid," + "keycol," + "keycolid," + "matcostid," + "entryentity.id subentryid,"
                        + "entryentity.element.masterid costelement," + "entryentity.subelement.masterid costsubelement,"
                        + "entryentity.stdprice substandardcost",
                new QFilter[]{matCostIdFilter, calcTypeFilter, stdIsMainDataFilter, costtypeFilter}, null);
        // 获取已有生效标准成本的id
        Set<Long> effIds = ScaCalcHelper.getLongIdSetFromDs(effDataSet, "matcostid", true);
        matCostIds.removeAll(effIds);
        // 全部已有生效标准成本时直接使用
        if (matCostIds.isEmpty()) {
            return effDataSet;
        }
        QFilter idFilter = new QFilter("id", "in", matCostIds);
        // Fallback rows take both eid and matcostid from the matcostinfo id, and substandardcost
        // from entryentity.standardcost. The aliases and their order match the first query so the
        // union lines up.
        DataSet purDataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubItemStdDataSet", "cad_matcostinfo",
                "id eid," + "keycol," + "keycolid," + "id matcostid,"
                        + "entryentity.id subentryid," + "entryentity.element.masterid costelement,"
                        + "entryentity.subelement.masterid costsubelement,"
                        + "entryentity.standardcost substandardcost",
                new QFilter[]{idFilter}, null);
        return effDataSet.union(purDataSet);

    }

    /**
     * Turns the material-to-element/sub-element map returned by the remote
     * SubElementAndMatService.getSubElementByOrg call into an in-memory DataSet of (material,
     * subelement). The call passes the args org, the material ids, the current date and false.
     * Only slot 1 of each pair is kept, so the element id is dropped, and the map's iteration
     * order becomes the row order.
     */
    public static DataSet getCostTypeMaterialSubElementMap(DiffCalcDataArgs args, Set<Long> curMaterialIds) {

        // 获取核算组织下的物料要素映射 key:material,value:pair(elementMasterId,subElementMasterId)
        Map<Long, Long[]> matIdToPairMap = (Map<Long, Long[]>) DispatchServiceHelper.invokeBizService("macc",
                "cad", "SubElementAndMatService", "getSubElementByOrg",
                new Object[]{args.getOrgId(), curMaterialIds, new Date(), false});
        // The column types must match the Object[] rows built below: the map key and slot 1 of the
        // array are both Long.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("material", DataType.LongType),
                new Field("subelement", DataType.LongType)});
        // 存储物料子要素关联
        List<Object[]> rows = new ArrayList<>(10);
        for (Map.Entry<Long, Long[]> entry : matIdToPairMap.entrySet()) {
            rows.add(new Object[]{entry.getKey(), entry.getValue()[1]});
        }
        return Algo.create("dataset").createDataSet(rows.iterator(), rowMeta);
    }

    /**
     * Returns an OrmInput over all of cad_elementdetail (the filter argument is null), giving each
     * sub-element with its number and its element with its number.
     */
    public static OrmInput getElementDs() {
        return new OrmInput(ALGOKEY_PRE + "getProCostDataSetInfo", "cad_elementdetail",
                "subelement,subelement.number subelementnum, element,element.number elementnum", null);
    }

    /**
     * 获取本期领用采集的数据
     */
    public static OrmInput getCurMatUseCollectData(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        // Returns an unloaded OrmInput over sca_matusecollect entries for the given materials in
        // the bookdate range with status 'C'. It selects only the entry id and its source bill
        // entry id. Org and cost account filtering comes from
        // DiffCalcHelper.getGroupOrgCostaccountQFilter.
        String algoKey = "kd.macc.sca.algox.calc.function.DiffAllocDealFunction.getMatCol";
        String selectFields = "entryentity.id AS matusecolectentryid," + "entryentity.sourcebillentryid AS sourcebillentryid";
        QFilter qFilter = DiffCalcHelper.getGroupOrgCostaccountQFilter(args, "sca_matusecollect");
        qFilter.and("bookdate", ">=", args.getStartDate());
        qFilter.and("bookdate", "<=", args.getEndDate());
        qFilter.and("billstatus", "=", 'C');
        qFilter.and("entryentity.material", "in", curMaterialIds);
        return new OrmInput(algoKey, "sca_matusecollect", selectFields, qFilter.toArray());
    }

    /**
     * 按业务单据分录id分批获取本期领用采集的数据
     */
    public static DataSet getCurMatUseCollectData(DiffCalcDataArgs args, List<Long> bizBillentryIds) {
        // Variant that filters by source bill entry ids instead of material. An empty list returns
        // null, so callers must check for it. Otherwise the ids go through splitLists in groups of
        // 100000, and each group is queried in turn; 250000 ids give three queries of 100000,
        // 100000 and 50000.
        if (bizBillentryIds.isEmpty()) {
            return null;
        }
        List<List<Long>> splitList = splitLists(bizBillentryIds, 100000);
        DataSet result = null;
        for (List<Long> list : splitList) {
            String algoKey = "kd.macc.sca.algox.calc.function.DiffAllocDealFunction.getMatCol";
            String selectFields = "entryentity.id AS matusecolectentryid," + "entryentity.sourcebillentryid AS sourcebillentryid";
            QFilter qFilter = DiffCalcHelper.getGroupOrgCostaccountQFilter(args, "sca_matusecollect");
            qFilter.and("bookdate", ">=", args.getStartDate());
            qFilter.and("bookdate", "<=", args.getEndDate());
            qFilter.and("billstatus", "=", 'C');
            qFilter.and("entryentity.sourcebillentryid", "in", list);
            DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "sca_matusecollect", selectFields,
                    qFilter.toArray(), null);
            // The first group's DataSet becomes the base and later ones are unioned onto it, so
            // the result keeps group order.
            if (result == null) {
                result = ds;
            } else {
                result = result.union(ds);
            }
        }
        return result;
    }

    // ---------------------差异重算-------------------
    public static DataSet getCurDiffCalcResult(DiffCalcDataArgs args, Set<Long> materialIds) {
        // Reads current-period sca_diffcalcresult headers whose entryproduct is in materialIds,
        // each with its cost object and the cost object's dimension values from calckeycol.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("entryproduct", "in", materialIds);
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getCurDiffResult", "sca_diffcalcresult",
                "id,costobject,costobject.material material," + "costobject.calckeycol.auxproperty AS auxpty,"
                        + "costobject.calckeycol.configuredcode configuredcode,"
                        + "costobject.calckeycol.tracknumber tracknumber," + "costobject.calckeycol.project project,"
                        + "costobject.calckeycol.lot lot," + "costobject.calckeycol.wbs wbs",
                qFilter.toArray(), null);
    }

    /**
     * Maps each cost object to its current-period sca_diffcalcresult id across the whole org and
     * cost account, with no material filter. If two results share a cost object, the one read last
     * wins.
     */
    public static Map<Long, Long> getCurDiffCalcResultId(DiffCalcDataArgs args) {
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getCurDiffResult", "sca_diffcalcresult", "id,costobject",
                qFilter.toArray(), null);
        Map<Long, Long> map = Maps.newHashMapWithExpectedSize(1024);
        for (Row row : ds) {
            map.put(row.getLong("costobject"), row.getLong("id"));
        }
        return map;
    }

    /**
     * 获取本期差异计算结果中指定物料的组件分录
     */
    public static DataSet getCurSubDiffCalcResultIds(DiffCalcDataArgs args, List<Long> calResultIds,
            Set<Long> materialIds) {
        // Returns component entries (entryentity2) of the given current-period result headers
        // whose material is in materialIds. Each row carries the header id, the entry id and the
        // component's dimensions.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("id", "in", calResultIds);
        qFilter.and("entryentity2.material2", "in", materialIds);
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getCurDiffResult", "sca_diffcalcresult",
                "id,entryentity2.id entryId," + "entryentity2.material2 material,"
                        + "entryentity2.auxpty2 auxpty," + "entryentity2.configuredcode2 configuredcode,"
                        + "entryentity2.tracknumber2 tracknumber," + "entryentity2.project2 project,"
                        + "entryentity2.lot2 lot," + "entryentity2.wbs2 wbs",
                qFilter.toArray(), null);
    }

    public static OrmInput getPreDiffCalcResult(DiffCalcDataArgs args, Set<Long> costobjectIds,
            Set<Long> materialIds) {
        // Reads previous-period result component entries of type2 '5' for the given cost objects
        // and materials. The previous period's ending qty and amount are aliased startqty and
        // startamt, so they arrive as this period's opening values, while the totals keep their
        // names. rowMeta follows the select order, and manuorg is 0L when factory mode is off.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPrePeriodId());
        qFilter.and("costobject", "in", costobjectIds);
        qFilter.and("entryentity2.material2", "in", materialIds);
        // Type '5' is also the entry type that getDiffCalcResultSubDs reads for the current
        // period.
        qFilter.and("entryentity2.type2", "=", "5");
        String selectFields =
                "id,costobject,costobject.costcenter costcenter" + (args.isEnableFactory() ? ",costobject.manuorg manuorg" : ",0L manuorg")
                        + ",entryentity2.type2 type,entryentity2.relacostobject2 relacostobject,"
                        + "entryentity2.material2 material,entryentity2.auxpty2 auxpty,entryentity2.matversion2 mversion,"
                        + "entryentity2.configuredcode2 configuredcode,entryentity2.tracknumber2 tracknumber,"
                        + "entryentity2.project2 project,entryentity2.lot2 lot,entryentity2.wbs2 wbs,"
                        + "entryentity2.keycol2 keycol,entryentity2.keycol2id keycolid,entryentity2.element2 costelement,"
                        + "entryentity2.subelement2 costsubelement,entryentity2.endqty2 startqty,entryentity2.endamt2 startamt,"
                        + "entryentity2.totalqty2 totalqty,entryentity2.totalamt2 totalamt,"
                        + "entryentity2.totaldiffqty2 totaldiffqty,entryentity2.totalmadediff2 totalmadediff,"
                        + "entryentity2.totalmadeupamt2 totalmadeupamt,entryentity2.totalunjoindiffamt2 totalunjoindiffamt,"
                        + "entryentity2.totalstdcostupamt2 totalstdcostupamt,entryentity2.totalorddiff2 totalorddiff,entryentity2.totalinvoicediff2 totalinvoicediff,"
                        + "entryentity2.totalfeediff2 totalfeediff,entryentity2.totalotherdiff2 totalotherdiff,entryentity2.totalfalldiff2 totalfalldiff,"
                        + "entryentity2.totalreservediffx2 totalreservediffx,entryentity2.totalreservediffw2 totalreservediffw,entryentity2.totalreservediffy2 totalreservediffy";
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("id", DataType.LongType),
                new Field("costobject", DataType.LongType),
                new Field("costcenter", DataType.LongType), new Field("manuorg", DataType.LongType),
                new Field("type", DataType.StringType),
                new Field("relacostobject", DataType.LongType),
                new Field("material", DataType.LongType), new Field("auxpty", DataType.LongType),
                new Field("mversion", DataType.LongType),
                new Field("configuredcode", DataType.LongType),
                new Field("tracknumber", DataType.LongType), new Field("project", DataType.LongType),
                new Field("lot", DataType.StringType), new Field("wbs", DataType.LongType),
                new Field("keycol", DataType.StringType), new Field("keycolid", DataType.LongType),
                new Field("costelement", DataType.LongType),
                new Field("costsubelement", DataType.LongType),
                new Field("startqty", DataType.BigDecimalType),
                new Field("startamt", DataType.BigDecimalType),
                new Field("totalqty", DataType.BigDecimalType),
                new Field("totalamt", DataType.BigDecimalType),
                new Field("totaldiffqty", DataType.BigDecimalType),
                new Field("totalmadediff", DataType.BigDecimalType),
                new Field("totalmadeupamt", DataType.BigDecimalType),
                new Field("totalunjoindiffamt", DataType.BigDecimalType),
                new Field("totalstdcostupamt", DataType.BigDecimalType),
                new Field("totalorddiff", DataType.BigDecimalType),
                new Field("totalinvoicediff", DataType.BigDecimalType),
                new Field("totalfeediff", DataType.BigDecimalType),
                new Field("totalotherdiff", DataType.BigDecimalType),
                new Field("totalfalldiff", DataType.BigDecimalType),
                new Field("totalreservediffx", DataType.BigDecimalType),
                new Field("totalreservediffw", DataType.BigDecimalType),
                new Field("totalreservediffy", DataType.BigDecimalType)});
        return new OrmInput(ALGOKEY_PRE + "getPreDiffResult", "sca_diffcalcresult", selectFields,
                qFilter.toArray(), rowMeta);
    }

    /**
     * Returns every cost object that has a sca_calcresult row in the current period for the args
     * org and cost account; there is no other filter.
     */
    public static DataSet getCalcResultCostobjectDs(DiffCalcDataArgs args) {
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getFinishProInfo", "sca_calcresult", "costobject",
                qFilter.toArray(), null);
    }

    public static OrmInput getCalcResultCompDs(DiffCalcDataArgs args, String dataType,
            Collection<Long> costobjectIds) {
        // Returns current-period sca_calcresult entries of the requested datatype for the given
        // cost objects. The pd-prefixed quantities and amounts are renamed to start, curr, comp
        // and end pairs, plus diff and the standard totals as totalqty and totalamt.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("entryentity.datatype", "=", dataType);
        qFilter.and("costobject", "in", costobjectIds);
        String decimalFields = "entryentity.pdstartqty startqty,entryentity.pdstartamount startamt,"
                + " entryentity.pdcurrqty currqty,entryentity.pdcurramount curramt,"
                + " entryentity.pdcompqty compqty,entryentity.pdcompanount compamt,"
                + " entryentity.pdendqty endqty,entryentity.pdendamount endamt,"
                + " entryentity.diff diff,"
                + " entryentity.stdqty totalqty,entryentity.stdamount totalamt";
        String selectFields =
                "costobject,"
                        + "entryentity.obj relacostobject,entryentity.difftype difftype,"
                        + "entryentity.element element,"
                        + "entryentity.subelement subelement,"
                        + "entryentity.material material,"
                        + "entryentity.matversion mversion,"
                        + "entryentity.auxpty auxpty,"
                        + "entryentity.keycolid keycolid," + decimalFields;
        return new OrmInput(ALGOKEY_PRE + "getFinishProInfo", "sca_calcresult", selectFields, qFilter.toArray());
    }

    public static OrmInput getCalcResultCompKeycolDs(DiffCalcDataArgs args, String dataType,
            Collection<Long> costobjectIds) {
        // Works like getCalcResultCompDs but returns one row per sub-entry with an id above 0,
        // giving each sub-entry's calckeycol and subcurrqty and no amounts.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("entryentity.datatype", "=", dataType);
        qFilter.and("entryentity.subentryentity.id", ">", 0L);
        qFilter.and("costobject", "in", costobjectIds);
        String selectFields =
                "costobject,"
                        + "entryentity.obj relacostobject,"
                        + "entryentity.subelement subelement,"
                        + "entryentity.material material,"
                        + "entryentity.matversion mversion,"
                        + "entryentity.auxpty auxpty,"
                        + "entryentity.keycolid keycolid,"
                        + "entryentity.subentryentity.calckeycol calckeycol,"
                        + "entryentity.subentryentity.subcurrqty subcurrqty";
        return new OrmInput(ALGOKEY_PRE + "getCalcResultCompKeycolDs", "sca_calcresult", selectFields, qFilter.toArray());
    }

    /**
     * Turns entries with datatype '98' or '99' from current-period results into rows of type '5',
     * with element, subelement and keycolid fixed at 0L. Material, BOM version and auxpty come
     * from the related object in entryentity.obj. The column types are fixed by rowMeta, which
     * follows the select order.
     */
    public static OrmInput getCalcResultSumDs(DiffCalcDataArgs args, Collection<Long> costobjectIds) {
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("entryentity.datatype", "in", new String[]{"98", "99"});
        qFilter.and("costobject", "in", costobjectIds);
        String selectFields =
                "'5' type,costobject,entryentity.obj relacostobject,"
                        + "0L element,0L subelement,entryentity.obj.material material,entryentity.obj.bomversion mversion,"
                        + "entryentity.obj.auxpty auxpty,0L keycolid,"
                        + "entryentity.pdstartqty startqty,entryentity.pdstartamount startamt,"
                        + " entryentity.pdcurrqty currqty,entryentity.pdcurramount curramt,"
                        + " entryentity.pdcompqty compqty,entryentity.pdcompanount compamt,"
                        + " entryentity.pdendqty endqty,entryentity.pdendamount endamt,"
                        + " entryentity.stdqty totalqty,entryentity.stdamount totalamt";
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("type", DataType.StringType),
                new Field("costobject", DataType.LongType),
                new Field("relacostobject", DataType.LongType),
                new Field("element", DataType.LongType), new Field("subelement", DataType.LongType),
                new Field("material", DataType.LongType), new Field("mversion", DataType.LongType),
                new Field("auxpty", DataType.LongType), new Field("keycolid", DataType.LongType),
                new Field("startqty", DataType.BigDecimalType),
                new Field("startamt", DataType.BigDecimalType),
                new Field("currqty", DataType.BigDecimalType),
                new Field("curramt", DataType.BigDecimalType),
                new Field("compqty", DataType.BigDecimalType),
                new Field("compamt", DataType.BigDecimalType),
                new Field("endqty", DataType.BigDecimalType),
                new Field("endamt", DataType.BigDecimalType),
                new Field("totalqty", DataType.BigDecimalType),
                new Field("totalamt", DataType.BigDecimalType)});
        return new OrmInput(ALGOKEY_PRE + "getFinishProInfo", "sca_calcresult", selectFields, qFilter.toArray(),
                rowMeta);
    }

    public static OrmInput getCalcResultUnabsoubDs(DiffCalcDataArgs args, Collection<Long> costobjectIds) {
        // Reads unabsorbed difference entries of current-period results: mfgsubelement above 0,
        // mfgtype '1' and mfgprotype other than 'B'. mversion, auxpty and keycolid are fixed at
        // 0L. The end, diff, current and start amounts become the four unjoindiffamt columns, with
        // the diff amount as comp. elementType comes from the element's type field.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("unabsorbentry.mfgsubelement", ">", 0L);
        qFilter.and("unabsorbentry.mfgtype", "=", "1");
        qFilter.and("unabsorbentry.mfgprotype", "!=", "B");
        qFilter.and("costobject", "in", costobjectIds);
        String selectFields =
                "costobject,"
                        + "unabsorbentry.mfgobj relacostobject,"
                        + "unabsorbentry.mfgelement element,"
                        + "unabsorbentry.mfgelement.type elementType,"
                        + "unabsorbentry.mfgsubelement subelement,"
                        + "unabsorbentry.mfgobj.material as material,"
                        + "0L as mversion,"
                        + "0L as auxpty,"
                        + "0L as keycolid,"
                        + "unabsorbentry.mfgpdendamt endunjoindiffamt,"
                        + "unabsorbentry.mfgpddiffamt compunjoindiffamt,"
                        + "unabsorbentry.mfgpdcurramt currunjoindiffamt,"
                        + "unabsorbentry.mfgpdstartamt startunjoindiffamt";
        RowMeta rowMeta =
                new RowMeta(new Field[]{new Field("costobject", DataType.LongType),
                        new Field("relacostobject", DataType.LongType),
                        new Field("element", DataType.LongType),
                        new Field("elementType", DataType.StringType),
                        new Field("subelement", DataType.LongType),
                        new Field("material", DataType.LongType), new Field("mversion", DataType.LongType),
                        new Field("auxpty", DataType.LongType), new Field("keycolid", DataType.LongType),
                        new Field("endunjoindiffamt", DataType.BigDecimalType),
                        new Field("compunjoindiffamt", DataType.BigDecimalType),
                        new Field("currunjoindiffamt", DataType.BigDecimalType),
                        new Field("startunjoindiffamt", DataType.BigDecimalType)});
        return new OrmInput(ALGOKEY_PRE + "getFinishProInfo", "sca_calcresult", selectFields, qFilter.toArray(),
                rowMeta);
    }

    public static OrmInput getPreDiffCalcResultCompDs(DiffCalcDataArgs args, Collection<Long> costobjectIds) {
        // Reads previous-period result entries of entryentity1 with type1 '1' for the given cost
        // objects. It returns the cumulative total difference columns keyed by cost object,
        // related object, element pair and material dimensions.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPrePeriodId());
        qFilter.and("entryentity1.type1", "=", "1");
        qFilter.and("costobject", "in", costobjectIds);
        String selectFields = "costobject,entryentity1.relacostobject1 relacostobject," + "entryentity1.element1 element,entryentity1.subelement1 subelement,"
                + "entryentity1.material1 material,entryentity1.auxpty1 auxpty,entryentity1.matversion1 mversion,"
                + "entryentity1.keycol1id keycolid,"
                + "entryentity1.totaldiffqty1 totaldiffqty,entryentity1.totalmadediff1 totalmadediff,"
                + "entryentity1.totalmadeupamt1 totalmadeupamt,entryentity1.totalunjoindiffamt1 totalunjoindiffamt,"
                + "entryentity1.totalstdcostupamt1 totalstdcostupamt,entryentity1.totalorddiff1 totalorddiff,"
                + "entryentity1.totalinvoicediff1 totalinvoicediff,entryentity1.totalfeediff1 totalfeediff,"
                + "entryentity1.totalfalldiff1 totalfalldiff,entryentity1.totalotherdiff1 totalotherdiff,"
                + "entryentity1.totalreservediffx1 totalreservediffx,entryentity1.totalreservediffw1 totalreservediffw,"
                + "entryentity1.totalreservediffy1 totalreservediffy";
        return new OrmInput(ALGOKEY_PRE + "getDiffCalcResult", "sca_diffcalcresult", selectFields, qFilter.toArray());
    }

    public static OrmInput getDiffCalcResultSubDs(DiffCalcDataArgs args, Collection<Long> costobjectIds) {
        // Reads current-period result entries of entryentity2 with type2 '5' and an id above 0 for
        // the given cost objects. It selects every difference kind in its start, curr, comp and
        // end forms, each aliased by dropping the trailing 2.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("entryentity2.id", ">", 0L);
        qFilter.and("entryentity2.type2", "=", "5");
        qFilter.and("costobject", "in", costobjectIds);
        String selectFields =
                "costobject,"
                        + "entryentity2.relacostobject2 relacostobject,"
                        + "entryentity2.material2 material,"
                        + "entryentity2.auxpty2 auxpty,"
                        + "entryentity2.matversion2 mversion,"
                        + "entryentity2.keycol2id keycolid,"
                        + "entryentity2.element2 element,"
                        + "entryentity2.subelement2 subelement,"
                        + "entryentity2.startdiffqty2 startdiffqty,"
                        + "entryentity2.startmadediff2 startmadediff,"
                        + "entryentity2.startmadeupamt2 startmadeupamt,"
                        + "entryentity2.startunjoindiffamt2 startunjoindiffamt,"
                        + "entryentity2.startstdcostupamt2 startstdcostupamt,"
                        + "entryentity2.startorddiff2 startorddiff,"
                        + "entryentity2.startinvoicediff2 startinvoicediff,"
                        + "entryentity2.startfeediff2 startfeediff,"
                        + "entryentity2.startotherdiff2 startotherdiff,"
                        + "entryentity2.startfalldiff2 startfalldiff,"
                        + "entryentity2.startreservediffx2 startreservediffx,"
                        + "entryentity2.startreservediffw2 startreservediffw,"
                        + "entryentity2.startreservediffy2 startreservediffy,"
                        + "entryentity2.currdiffqty2 currdiffqty,"
                        + "entryentity2.currmadediff2 currmadediff,"
                        + "entryentity2.currmadeupamt2 currmadeupamt,"
                        + "entryentity2.currunjoindiffamt2 currunjoindiffamt,"
                        + "entryentity2.currstdcostupamt2 currstdcostupamt,"
                        + "entryentity2.currorddiff2 currorddiff,"
                        + "entryentity2.currinvoicediff2 currinvoicediff,"
                        + "entryentity2.currfeediff2 currfeediff,"
                        + "entryentity2.currotherdiff2 currotherdiff,"
                        + "entryentity2.currfalldiff2 currfalldiff,"
                        + "entryentity2.currreservediffx2 currreservediffx,"
                        + "entryentity2.currreservediffw2 currreservediffw,"
                        + "entryentity2.currreservediffy2 currreservediffy,"
                        + "entryentity2.compdiffqty2 compdiffqty,"
                        + "entryentity2.compmadediff2 compmadediff,"
                        + "entryentity2.compmadeupamt2 compmadeupamt,"
                        + "entryentity2.compunjoindiffamt2 compunjoindiffamt,"
                        + "entryentity2.compstdcostupamt2 compstdcostupamt,"
                        + "entryentity2.comporddiff2 comporddiff,"
                        + "entryentity2.compinvoicediff2 compinvoicediff,"
                        + "entryentity2.compfeediff2 compfeediff,"
                        + "entryentity2.compotherdiff2 compotherdiff,"
                        + "entryentity2.compfalldiff2 compfalldiff,"
                        + "entryentity2.compreservediffx2 compreservediffx,"
                        + "entryentity2.compreservediffw2 compreservediffw,"
                        + "entryentity2.compreservediffy2 compreservediffy,"
                        + "entryentity2.enddiffqty2 enddiffqty,"
                        + "entryentity2.endmadediff2 endmadediff,"
                        + "entryentity2.endmadeupamt2 endmadeupamt,"
                        + "entryentity2.endunjoindiffamt2 endunjoindiffamt,"
                        + "entryentity2.endstdcostupamt2 endstdcostupamt,"
                        + "entryentity2.endorddiff2 endorddiff,"
                        + "entryentity2.endinvoicediff2 endinvoicediff,"
                        + "entryentity2.endfeediff2 endfeediff,"
                        + "entryentity2.endotherdiff2 endotherdiff,"
                        + "entryentity2.endfalldiff2 endfalldiff,"
                        + "entryentity2.endreservediffx2 endreservediffx,"
                        + "entryentity2.endreservediffw2 endreservediffw,"
                        + "entryentity2.endreservediffy2 endreservediffy";
        return new OrmInput(ALGOKEY_PRE + "getDiffCalcResult", "sca_diffcalcresult", selectFields, qFilter.toArray());
    }

    /**
     * Returns cost object details for the given ids, with bomversion aliased as mversion,
     * projectnumber as project, and the material's base unit added.
     */
    public static DataSet getCostobjectDs(Set<Long> costobjectIds) {
        // 成本对象
        QFilter qFilter = new QFilter("id", "in", costobjectIds);
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getDiffCalcResult", "cad_costobject",
                "id," + "billno," + "costcenter," + "manuorg," + "probill," + "material,"
                        + "bomversion mversion," + "auxpty,"
                        + "material.baseunit baseunit," + "configuredcode," + "tracknumber,"
                        + "projectnumber project," + "lot," + "wbs,srcbillnumber,srcbillrow",
                qFilter.toArray(), null);
    }

    /**
     * Reads order entries by entry id from pom_mftorder, om_mftorder and prop_mftorder with
     * identical columns and unions them. The check on propResultDs decides whether the third set
     * is added; the other two are unioned without a check.
     */
    public static DataSet getMftOrder(Set<Long> proIds) {
        QFilter qFilter = new QFilter("treeentryentity.id", "in", proIds);
        // 生产订单
        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mftorder", "pom_mftorder", "billtype,treeentryentity.id entryid,"
                + "treeentryentity.inwardept inwardept," + "treeentryentity.warehouse warehouse," + "treeentryentity.location location", qFilter.toArray(), null);
        DataSet omResultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mftorder", "om_mftorder", "billtype,treeentryentity.id entryid,"
                + "treeentryentity.inwardept inwardept," + "treeentryentity.warehouse warehouse," + "treeentryentity.location location", qFilter.toArray(), null);
        DataSet propResultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mftorder", "prop_mftorder", "billtype,treeentryentity.id entryid,"
                + "treeentryentity.inwardept inwardept," + "treeentryentity.warehouse warehouse," + "treeentryentity.location location", qFilter.toArray(), null);
        if (propResultDs != null) {
            resultDs = resultDs.union(omResultDs);
            return resultDs.union(propResultDs);
        }
        return resultDs.union(omResultDs);
    }

    /**
     * Returns warehouse setup rows for the given stock orgs, sorted by warehouse number ascending.
     */
    public static DataSet getStWarehouse(Collection<Long> stOrgs) {
        QFilter qFilter = new QFilter("org", "in", stOrgs);
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mftorder", "im_warehousesetup",
                "org,warehouse.number num,warehouse", qFilter.toArray(), null);
        return ds.orderBy(new String[]{"num asc"});
    }

    public static DataSet getCostcenterAndCostobjectDs(Set<Long> costobjectIds) {
        // At 200000 ids or more the lookup goes through InFilterHelper.queryDataSetIn instead of a
        // single IN filter. Below that, or with a null set, a plain QFilter is used.
        if (costobjectIds != null && costobjectIds.size() >= 200000) {
            return InFilterHelper.queryDataSetIn("cad_costobject", "id,costcenter", null, "id",
                    new ArrayList<>(costobjectIds));
        }
        QFilter qFilter = new QFilter("id", "in", costobjectIds);
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getCostcenterAndCostobjectDs", "cad_costobject",
                "id,costcenter", qFilter.toArray(), null);
    }

    /**
     * 将列表按指定长度分割成多个小列表
     *
     * @param sourceList 待分割的大列表
     * @param groupSize  每个小列表的最大长度
     * @return List<List<Long>> 返回分割后的列表
     */
    public static List<List<Long>> splitLists(List<Long> sourceList, int groupSize) {
        // Cuts sourceList into consecutive groups of at most groupSize, with the last group taking
        // the remainder. groupCount is the ceiling of length / groupSize: 250000 ids with
        // groupSize 100000 give (250000 + 99999) / 100000 = 3 groups, covering 0-100000,
        // 100000-200000 and 200000-250000. The groups are subList views of the source, so
        // structural changes to the source make them unusable. An empty list gives no groups.
        int length = sourceList.size();
        int groupCount = (length + groupSize - 1) / groupSize;

        List<List<Long>> groups = new ArrayList<>(groupCount);
        for (int i = 0; i < groupCount; i++) {
            int fromIndex = i * groupSize;
            int toIndex = (i + 1) * groupSize < length ? (i + 1) * groupSize : length;
            groups.add(sourceList.subList(fromIndex, toIndex));
        }
        return groups;
    }
}
