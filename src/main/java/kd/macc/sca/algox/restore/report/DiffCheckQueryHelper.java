/*
 * Builds a variance reconciliation report for one organization, cost account and period. Four ORM
 * sources (allocation bills, finish variance bills, unabsorbed variance bills and adjustment
 * bills) are loaded into one AlgoX job session. They can be narrowed to cost objects that carry
 * allocated variance, then brought to one row shape, unioned and summed per grouping key. Each row
 * gets diffamount = finish + allocation + unabsorbed − adjustment, and subtotal rows (difftype
 * "0") and a grand-total row (difftype "1") are built from those rows. The session must be
 * committed before its output can be read, and DiffCheckReportArgs drives every filter, grouping
 * dimension and display option.
 */
package kd.macc.sca.algox.restore.report;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.restore.function.DiffCheckDifftypeTranFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutTransDiffTypeFunction;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.PeriodHelper;

public class DiffCheckQueryHelper {

	/**
	 * Prefix for the name of each OrmInput built below, giving every input in the session its own
	 * key.
	 */
	private static final String ALGO_KEYPRE = "DiffCheckQuery_";

	public static final Log logger = LogFactory.getLog(DiffCheckQueryHelper.class);

	private static final String[] GROUP_MAT = new String[] { "org", "costaccount", "period", "material", "difftype" };

	private static final String[] GROUP_MAT_CONFIG = new String[] { "org", "costaccount", "period", "material",
			"configuredcode", "difftype" };

	private static final String[] GROUP_MAT_CONFIG_TRACK = new String[] { "org", "costaccount", "period", "material",
			"configuredcode", "tracknumber", "difftype" };

	private static final String[] STDCOSTDIFF_BILLFORM_IDS = new String[] { "mpdm_outsouceorder", "pom_mftorder",
			"pom_xmftorder", "prop_mftorder" };

	/**
	 * 差异对数
	 *
	 * @param args
	 */
	public static DataSet queryDiff(DiffCheckReportArgs args) {

		// For {"A","B"} this yields "'A','B'", so the condition becomes difftype in ('A','B');
		// with no types it becomes difftype in ('0'). The condition is later applied to detail
		// rows only, and only when detail display is on.
		String dyfftypeInSql = getArrayStrInSql(args.getDiffTypes());
		String diffTypeSql = "difftype in (" + dyfftypeInSql + ")";

		return getResultDs(args, diffTypeSql);
	}

	private static DataSet getResultDs(final DiffCheckReportArgs args, String diffTypeSql) {

		OrmInput diffAllocDs = getDiffAllocDs(args);
		OrmInput finishDs = getDiffFinishDs(args);
		OrmInput unAbsoubDs = getDiffUnAbsoubDs(args);
		OrmInput diffadjustDs = getDiffAdjustDs(args);
		// Stays null when unallocated variance is included, and then none of the cost-object joins
		// below take place.
		OrmInput costobjectDs = null;

		if (!args.isDisplayunallocdiff()) {
			// 不含未分配差异时，只取已分配差异的成本对象
			costobjectDs = getCostObjectNotUnallocDs(args);
		}

		// 执行算法引擎

		JobSession session = AlgoX.createSession("DiffCheckQuery-check");

		DataSetX diffAllocDsX = session.fromInput(diffAllocDs);
		DataSetX finishDsX = session.fromInput(finishDs);
		DataSetX unAbsoubDsX = session.fromInput(unAbsoubDs);
		DataSetX diffadjustDsX = session.fromInput(diffadjustDs);

		// Adjustment rows are chosen by book date, not by period, so a row with an empty period
		// takes the requested one. Without this it would fall into a separate group from the other
		// sources' rows.
		diffadjustDsX = diffadjustDsX.map(new MapFunction() {
			@Override
			public RowMeta getResultRowMeta() {
				return sourceRowMeta;
			}

			@Override
			public RowX map(RowX row) {
				Long period = row.getLong(sourceRowMeta.getFieldIndex("period"));
				if (CadEmptyUtils.isEmpty(period)) {
					row.set(sourceRowMeta.getFieldIndex("period"), args.getPeriod());
				}
				return row;
			}
		});

		DataSetX costobjectDsX = null;

		if (costobjectDs != null) {
			costobjectDsX = session.fromInput(costobjectDs);
			// Distinct keeps the inner joins from duplicating a source row when one cost object
			// appears on several calculation-result entries.
			costobjectDsX = costobjectDsX.distinct(new String[] { "rcostobject" });
			// The inner join drops every allocation, finish and unabsorbed row whose cost object
			// is not in the allowed set, and appends rcostobject to the row. Adjustment rows are
			// not joined here; their own query filter narrows them instead.
			diffAllocDsX = diffAllocDsX.join(costobjectDsX).on("costobject", "rcostobject").select(
					diffAllocDsX.getRowMeta().getFieldNames(), new String[] { "rcostobject" });
			finishDsX = finishDsX.join(costobjectDsX).on("costobject", "rcostobject")
					.select(finishDsX.getRowMeta().getFieldNames(), new String[] { "rcostobject" });
			unAbsoubDsX = unAbsoubDsX.join(costobjectDsX).on("costobject", "rcostobject")
					.select(unAbsoubDsX.getRowMeta().getFieldNames(), new String[] { "rcostobject" });
		}

		// 结转出 差异类型转
		unAbsoubDsX = unAbsoubDsX.map(new DiffTransOutTransDiffTypeFunction());
		finishDsX = finishDsX.map(new DiffTransOutTransDiffTypeFunction());

		// 按［分配+结转+月重跑+月结差异单+单据审核差异单提交差异单]=[调整]的规则去数据对数

		List<String> groupArr = new ArrayList<String>();
		// The key always starts with org, costaccount, period and material and ends with difftype.
		// Each optional dimension in between is added when its token appears in muldisplaymodel (a
		// substring test), so the default ",material," adds none. The same list is reused for
		// every later regrouping.
		groupArr.add("org");
		groupArr.add("costaccount");
		groupArr.add("period");
		groupArr.add("material");

		if (args.getMuldisplaymodel().contains("auxpty")) {
			groupArr.add("auxpty");
		}
		if (args.getMuldisplaymodel().contains("configuredcode")) {
			groupArr.add("configuredcode");
		}
		if (args.getMuldisplaymodel().contains("tracknumber")) {
			groupArr.add("tracknumber");
		}
		if (args.getMuldisplaymodel().contains("project")) {
			groupArr.add("project");
		}
		if (args.getMuldisplaymodel().contains("wbs")) {
			groupArr.add("wbs");
		}
		if (args.getMuldisplaymodel().contains("lot")) {
			groupArr.add("lot");
		}

		groupArr.add("difftype");

		// Allocation rows have no difftype column; it is added empty so the entry-level function
		// can fill it and so every grouping key exists on these rows.
		diffAllocDsX = diffAllocDsX.addFields(new Field[] { new Field("difftype", DataType.StringType) },
				new Object[] { "" });

		diffAllocDsX = DataSetXHelper.addBigDecimalFields(diffAllocDsX, new String[] { "allocamt" });
		// 差异分配单的差异类型转换
		diffAllocDsX = diffAllocDsX.groupBy(new String[] { "entryid" }).reduceGroup(
				new DiffCheckDifftypeTranFunction("allocamt"));
		// Summing allocation rows per full key here leaves one row per key and difftype before the
		// union.
		diffAllocDsX = diffAllocDsX.groupBy(groupArr.toArray(new String[] {})).sum("allocamt");

		diffadjustDsX = diffadjustDsX.addFields(new Field[] { new Field("difftype", DataType.StringType) },
				new Object[] { "" });

		// 调整单的差异类型转换
		diffadjustDsX = DataSetXHelper.addBigDecimalFields(diffadjustDsX, new String[] { "adjustamt" });
		// Adjustment entries use the same entry-level function with adjustamt and a true second
		// argument. They are not summed here because the grouping after the union sums them.
		diffadjustDsX = diffadjustDsX.groupBy(new String[] { "entryid" }).reduceGroup(
				new DiffCheckDifftypeTranFunction("adjustamt", true));

		// Gives the allocation rows the other three amount columns, so the first input of the
		// unions carries all four amounts.
		diffAllocDsX = DataSetXHelper.addBigDecimalFields(diffAllocDsX,
				new String[] { "finishamt", "adjustamt", "unabsamt" });

		// 四个数据的union
		DataSetX resultDsx = DataSetXHelper.unionIfRowDiff(diffAllocDsX, finishDsX);
		resultDsx = DataSetXHelper.unionIfRowDiff(resultDsx, unAbsoubDsX);
		resultDsx = DataSetXHelper.unionIfRowDiff(resultDsx, diffadjustDsX);

		// 统计
		resultDsx = resultDsx.groupBy(groupArr.toArray(new String[] {})).sum("allocamt").sum("finishamt").sum("unabsamt")
				.sum("adjustamt");
		resultDsx = DataSetXHelper.addBigDecimalFields(resultDsx, new String[] { "diffamount" });
		resultDsx = resultDsx.map(new MapFunction() {
			@Override
			public RowMeta getResultRowMeta() {
				return sourceRowMeta;
			}

			@Override
			public RowX map(RowX row) {
				// Missing amounts count as zero. Example: finish 100, allocation 30, unabsorbed 5
				// and adjustment 120 give diffamount 100 + 30 + 5 − 120 = 15, and a reconciled row
				// gives 0.
				BigDecimal finishamt = BigDecimalUtils
						.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finishamt")));
				BigDecimal allocamt = BigDecimalUtils
						.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("allocamt")));
				BigDecimal unabsamt = BigDecimalUtils
						.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("unabsamt")));
				BigDecimal adjustamt = BigDecimalUtils
						.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("adjustamt")));

				BigDecimal diffamount = finishamt.add(allocamt).add(unabsamt).subtract(adjustamt);
				row.set(sourceRowMeta.getFieldIndex("diffamount"), diffamount);
				return row;
			}
		});

		// With showdiffonly on (the default), zero-difference rows are dropped before subtotals
		// are built, so subtotals and the grand total cover only the rows left.
		if (args.isShowdiffonly()) {
			resultDsx = resultDsx.filter("diffamount!=0");
		}

		// Writing "0" into difftype and regrouping folds all difference types of one key into one
		// subtotal row that sums all five amounts.
		DataSetX subtotalDsx = resultDsx.map(new MapFunction() {
			@Override
			public RowMeta getResultRowMeta() {
				return sourceRowMeta;
			}

			@Override
			public RowX map(RowX row) {
				row.set(sourceRowMeta.getFieldIndex("difftype"), "0");
				return row;
			}
		});

		subtotalDsx = subtotalDsx.groupBy(groupArr.toArray(new String[] {})).sum("allocamt").sum("finishamt").sum("unabsamt")
				.sum("adjustamt").sum("diffamount");

		// Every key field is set to a constant (0, " " for lot, "1" for difftype), so the
		// regrouping folds all subtotal rows into one grand-total row. An optional dimension is
		// reset only when the row meta has it, which the negative index check covers.
		DataSetX countAllDsx = subtotalDsx.map(new MapFunction() {
			@Override
			public RowMeta getResultRowMeta() {
				return sourceRowMeta;
			}

			@Override
			public RowX map(RowX row) {
				if (sourceRowMeta.getFieldIndex("configuredcode", false) >= 0) {
					row.set(sourceRowMeta.getFieldIndex("configuredcode"), 0l);
				}
				if (sourceRowMeta.getFieldIndex("tracknumber", false) >= 0) {
					row.set(sourceRowMeta.getFieldIndex("tracknumber"), 0l);
				}
				if (sourceRowMeta.getFieldIndex("wbs", false) >= 0) {
					row.set(sourceRowMeta.getFieldIndex("wbs"), 0l);
				}
				if (sourceRowMeta.getFieldIndex("auxpty", false) >= 0) {
					row.set(sourceRowMeta.getFieldIndex("auxpty"), 0l);
				}
				if (sourceRowMeta.getFieldIndex("project", false) >= 0) {
					row.set(sourceRowMeta.getFieldIndex("project"), 0l);
				}

				if (sourceRowMeta.getFieldIndex("lot", false) >= 0) {
					row.set(sourceRowMeta.getFieldIndex("lot"), " ");
				}

				row.set(sourceRowMeta.getFieldIndex("difftype"), "1");

				row.set(sourceRowMeta.getFieldIndex("org"), 0l);
				row.set(sourceRowMeta.getFieldIndex("costaccount"), 0l);
				row.set(sourceRowMeta.getFieldIndex("period"), 0l);
				row.set(sourceRowMeta.getFieldIndex("material"), 0l);
				return row;
			}
		});

		countAllDsx = countAllDsx.groupBy(groupArr.toArray(new String[] {})).sum("allocamt").sum("finishamt")
				.sum("unabsamt").sum("adjustamt").sum("diffamount");

		// With detail on, only detail rows whose difftype passes the type condition are kept, and
		// the subtotals are added to them. Otherwise only the subtotals remain. The grand total is
		// appended in both cases.
		if (args.isShowdiffdetail()) {
			resultDsx = resultDsx.filter(diffTypeSql);
			resultDsx = resultDsx.union(subtotalDsx);
		} else {
			resultDsx = subtotalDsx;
		}

		// 追加总计行
		resultDsx = resultDsx.union(countAllDsx);

		// Rows are sorted by material, then by the chosen dimensions, then by difftype as a
		// descending string. Org, costaccount and period are not sort keys.
		List<String> orderBys = new ArrayList<String>(10);

		orderBys.add("material asc");
		if (args.getMuldisplaymodel().contains("auxpty")) {
			orderBys.add("auxpty asc");
		}
		if (args.getMuldisplaymodel().contains("configuredcode")) {
			orderBys.add("configuredcode asc");
		}
		if (args.getMuldisplaymodel().contains("tracknumber")) {
			orderBys.add("tracknumber asc");
		}
		if (args.getMuldisplaymodel().contains("wbs")) {
			orderBys.add("wbs asc");
		}
		if (args.getMuldisplaymodel().contains("project")) {
			orderBys.add("project asc");
		}
		if (args.getMuldisplaymodel().contains("lot")) {
			orderBys.add("lot");
		}
		orderBys.add("difftype desc");
		resultDsx = resultDsx.orderBy(orderBys.toArray(new String[] {}));

		// The output has to be registered before commit, which runs the whole job with a 20-minute
		// wait limit. A failure is logged and rethrown, and the result is read by the output id
		// only after a successful commit.
		DataSetOutput resultSet = new DataSetOutput(resultDsx.getRowMeta());
		resultDsx.output(resultSet);
		try {
			long start = System.currentTimeMillis();
			session.commit(20, TimeUnit.MINUTES);
			logger.info("差异对数报表耗时：{}", System.currentTimeMillis() - start);
		} catch (Exception e) {
			logger.error("差异对数报表出错：", e);
			throw e;
		}

		return session.readDataSet(resultSet.getId());
	}

	/**
	 * 差异计算结果中非未分配差异的成本对象
	 *
	 * @param args
	 */
	private static OrmInput getCostObjectNotUnallocDs(DiffCheckReportArgs args) {

		// Uses the same org, account, period and optional cost-center filter as the other sources.
		// Keeps non-unallocated results whose entry type is "5", and returns each entry's related
		// cost object as rcostobject. The product filter here is on material, not
		// material.masterid.
		QFilter filter = new QFilter("org", "=", args.getOrgId());
		filter.and("costaccount", "=", args.getCostaccountId());
		filter.and("period", "=", args.getPeriod());
		if (!CadEmptyUtils.isEmpty(args.getCostcenters())) {
			filter.and("costcenter", "in", args.getCostcenters());
		}
		filter.and("isunallocdiff", "=", Boolean.FALSE);
		filter.and("entryentity1.type1", "=", "5");

		if (!CadEmptyUtils.isEmpty(args.getProducts())) {
			filter.and(new QFilter("entryentity1.relacostobject1.material", "in", args.getProducts()));
		}

		return new OrmInput(ALGO_KEYPRE + "result", "sca_diffcalcresult", "entryentity1.relacostobject1 rcostobject",
				filter.toArray());
	}

	/**
	 * 差异分配单数据集
	 */
	private static OrmInput getDiffAllocDs(DiffCheckReportArgs args) {

		// Only biztype "00" bills are read, one row per entry. The entry id is kept for per-entry
		// grouping and each variance column is selected on its own; the dimension fields come from
		// the cost object's calculation key.
		QFilter filter = new QFilter("org", "=", args.getOrgId());
		filter.and("costaccount", "=", args.getCostaccountId());
		filter.and("period", "=", args.getPeriod());
		if (!CadEmptyUtils.isEmpty(args.getCostcenters())) {
			filter.and("costcenter", "in", args.getCostcenters());
		}
		filter.and("biztype", "=", "00");
		if (!CadEmptyUtils.isEmpty(args.getProducts())) {
			filter.and(new QFilter("becostobject.material.masterid", "in", args.getProducts()));
		}

		String allocSelectFields = "entryentity.id entryid,org,costaccount,period,becostobject costobject,becostobject.material.masterid material,"
				+ "becostobject.calckeycol.auxproperty auxpty,becostobject.calckeycol.configuredcode configuredcode,"
				+ "becostobject.calckeycol.tracknumber tracknumber,becostobject.calckeycol.project project,becostobject.calckeycol.wbs wbs,"
				+ "becostobject.calckeycol.lot lot,"
				+ "entryentity.orddiff as orddiff,entryentity.invoicediff as invoicediff,entryentity.feediff as feediff,"
				+ "entryentity.diffqty as diffqty,entryentity.madediff as madediff,entryentity.unjoindiffamt as unjoindiffamt,"
				+ "entryentity.stdcostupamt as stdcostupamt,entryentity.madeupamt as madeupamt,entryentity.otherdiff as otherdiff,"
				+ "entryentity.falldiff as falldiff,entryentity.reservediffx as reservediffx,entryentity.reservediffw as reservediffw,"
				+ "entryentity.reservediffy as reservediffy";

		return new OrmInput(ALGO_KEYPRE + "diffalloc", "sca_purchdiffalloc", allocSelectFields, filter.toArray());
	}

	/**
	 * 月结、单据差异单
	 */
	private static OrmInput getDiffFinishDs(DiffCheckReportArgs args) {

		// No business-type condition applies here. Each entry supplies its own difftype and its
		// amount as finishamt.
		QFilter filter = new QFilter("org", "=", args.getOrgId());
		filter.and("costaccount", "=", args.getCostaccountId());
		filter.and("period", "=", args.getPeriod());
		if (!CadEmptyUtils.isEmpty(args.getCostcenters())) {
			filter.and("costcenter", "in", args.getCostcenters());
		}

		if (!CadEmptyUtils.isEmpty(args.getProducts())) {
			filter.and(new QFilter("costobject.material.masterid", "in", args.getProducts()));
		}

		String finsihSelectFields = "org,costaccount,period,costobject,costobject.material.masterid material,costobject.calckeycol.auxproperty auxpty,costobject.calckeycol.configuredcode configuredcode,"
				+ "costobject.calckeycol.tracknumber tracknumber,costobject.calckeycol.project project,costobject.calckeycol.wbs wbs,costobject.calckeycol.lot lot,entryentity.difftype difftype,entryentity.amount finishamt";

		return new OrmInput(ALGO_KEYPRE + "finish", "sca_finishdiffbill", finsihSelectFields, filter.toArray());
	}

	/**
	 * 未吸收差异单
	 */
	private static OrmInput getDiffUnAbsoubDs(DiffCheckReportArgs args) {

		// Difftype comes from the bill header and the entry amount becomes unabsamt, so all
		// entries of one bill share one type.
		QFilter filter = new QFilter("org", "=", args.getOrgId());
		filter.and("costaccount", "=", args.getCostaccountId());
		filter.and("period", "=", args.getPeriod());
		if (!CadEmptyUtils.isEmpty(args.getCostcenters())) {
			filter.and("costcenter", "in", args.getCostcenters());
		}

		if (!CadEmptyUtils.isEmpty(args.getProducts())) {
			filter.and(new QFilter("costobject.material.masterid", "in", args.getProducts()));
		}

		String unabsorbSelectFields = "org,costaccount,period,costobject,costobject.material.masterid material,costobject.calckeycol.auxproperty auxpty,costobject.calckeycol.configuredcode configuredcode,"
				+ "costobject.calckeycol.tracknumber tracknumber,costobject.calckeycol.project project,costobject.calckeycol.wbs wbs,costobject.calckeycol.lot lot,difftype,entryentity.amount unabsamt";

		return new OrmInput(ALGO_KEYPRE + "unabsorb", "sca_unabsorbdiff", unabsorbSelectFields, filter.toArray());
	}

	/**
	 * 调整单
	 */
	private static OrmInput getDiffAdjustDs(DiffCheckReportArgs args) {

		// The organization field here is calorg, returned as org so it lines up with the other
		// sources. Bills are chosen by book date within the period's start and end, both
		// inclusive. The diff_* entry columns are returned under the allocation bill's column
		// names so one function can convert both.
		QFilter filter = new QFilter("calorg", "=", args.getOrgId());
		filter.and("costaccount", "=", args.getCostaccountId());

		Date[] date = PeriodHelper.getPeriodStartAndEndTime(args.getPeriod());

		filter.and("bookdate", ">=", date[0]);
		filter.and("bookdate", "<=", date[1]);
		filter.and("biztype", "=", "A");// 调整类型
		filter.and("srcsys", "=", "B");
		filter.and("createtype", "in", Sets.newHashSet("W", "Y", "Z"));
		if (!args.isDisplayunallocdiff()) {
			// 只取成本对象上的差异
			filter.and(new QFilter("entryentity.srcbizentityobject", "=", "cad_costobject"));
		}
		if (!CadEmptyUtils.isEmpty(args.getProducts())) {
			filter.and("entryentity.material.masterid", "in", args.getProducts());
		}
		logger.info("getDiffAdjustDs-{}", filter);
		String adjustSelectFields = "entryentity.id entryid,calorg org,costaccount,period,entryentity.material.masterid material,entryentity.assist auxpty,"
				+ "entryentity.configuredcode configuredcode,entryentity.project project,entryentity.wbs wbs,entryentity.lot lot,entryentity.tracknumber tracknumber,entryentity.noupdatecalfields noupdatecalfields,entryentity.diff_g AS orddiff,"
				+ "entryentity.diff_h AS invoicediff,entryentity.diff_k AS feediff,"
				+ "entryentity.diff_p AS diffqty,entryentity.diff_q AS madediff,entryentity.diff_r AS unjoindiffamt,"
				+ "entryentity.diff_m AS stdcostupamt,entryentity.diff_s AS madeupamt,entryentity.diff_t AS otherdiff,"
				+ "entryentity.diff_c AS falldiff,entryentity.diff_x AS reservediffx,entryentity.diff_w AS reservediffw,entryentity.diff_y AS reservediffy";

		return new OrmInput(ALGO_KEYPRE + "adjuest", "cal_stdcostdiffbill", adjustSelectFields, filter.toArray());
	}

	/**
	 * Each value is wrapped in single quotes as given and followed by a comma, then the trailing
	 * comma is cut; {"A"} gives "'A'".
	 */
	private static String getArrayStrInSql(String[] difftypes) {
		if (difftypes == null || difftypes.length == 0) {
			return "'0'";
		}
		StringBuilder sb = new StringBuilder();
		for (String type : difftypes) {
			sb.append("'").append(type).append("',");
		}
		return sb.toString().substring(0, sb.length() - 1);
	}

	/**
	 * Returns the ids of the bill types whose form id is one of STDCOSTDIFF_BILLFORM_IDS, in query
	 * order, or an empty list when none match.
	 */
	public static List<Long> getStdCostDiffBillTypeIds() {
		DynamicObjectCollection billtypes = QueryServiceHelper.query("bos_billtype", "id",
				new QFilter("billformid", "in", STDCOSTDIFF_BILLFORM_IDS).toArray());

		List<Long> billTypeList = new ArrayList<>(10);
		for (DynamicObject billtype : billtypes) {
			billTypeList.add(billtype.getLong("id"));
		}
		return billTypeList;
	}
}
