/*
 * Turns one product's grouped lines into saved records. It totals the product from the own lines
 * and builds the period's bill with one entry per row. For own lines only, it adds
 * quantity-per-unit and amount-share entries to both next-period structures. It writes the actual
 * quantity and amount back onto each row and passes every row on. Finally it saves the bill with
 * one or both structures.
 */
package kd.macc.sca.algox.costrec.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.costrec.CostRecCalcHelper;
import kd.macc.sca.algox.costrec.CostRecoveryParams;

/**
 * Saves one product of one inventory org: the recovery bill (sca_costrecovry) of the period with
 * every line, and the product's structure for the next period (sca_halfprdhide, and
 * sca_halfprdstructure unless a user has changed it) from its own lines: quantity per product unit
 * and share of the product amount, opening, finished, transferred-in and purchased together.
 */
public class CostRecoveryPreConstrBillSaveFunction extends AbstractCostRecoveryFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * Per cal org id, the keys built by CostRecCalcHelper.getKeyIdStr(material, calckeycol) whose
	 * sca_halfprdstructure is left as the user changed it.
	 */
	private Map<Long, Set<String>> userModifyMaterialIdSetMap;
	/**
	 * Cost account id per cal org id, written to the costaccount of every head built by newHead.
	 */
	private Map<Long, Long> keyCalOrgIdValCostAccountIdMap;

	public CostRecoveryPreConstrBillSaveFunction(RowMeta srcMeta, CostRecoveryParams crParams,
			Map<Long, Set<String>> userModifyMaterialIdSetMap, Map<Long, Long> keyCalOrgIdValCostAccountIdMap) {
		super(srcMeta, crParams);
		this.userModifyMaterialIdSetMap = userModifyMaterialIdSetMap;
		this.keyCalOrgIdValCostAccountIdMap = keyCalOrgIdValCostAccountIdMap;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<RowX> rows = new ArrayList<>(16);
		for (RowX row : iterable) {
			rows.add(row);
		}
		// Own lines (subEntryType 0) sort first, then by level and tree path. The bill entries
		// come out in that order, and rows.get(0) is an own line whenever the group has one; the
		// head figures are read from that row.
		rows.sort(Comparator.comparing((RowX row) -> getInt(row, "subEntryType"))
				.thenComparing(row -> getInt(row, "level")).thenComparing(row -> getString(row, "treepath")));
		RowX first = rows.get(0);
		BigDecimal productQty = BigDecimal.ZERO;
		BigDecimal productAmt = BigDecimal.ZERO;
		// Only own lines define the product. productQty is overwritten on each own row, so the
		// last one's four product quantity columns count. productAmt adds the full line amount of
		// each own level-1 line.
		for (RowX row : rows) {
			if (getInt(row, "subEntryType") != 0) {
				continue;
			}
			productQty = get(row, "preProQty").add(get(row, "proQty")).add(get(row, "proTransInQty"))
					.add(get(row, "proPursInQty"));
			if (getInt(row, "level") == 1) {
				productAmt = productAmt.add(getLineAmt(row));
			}
		}
		Long calOrgId = getLong(first, "calOrgId");
		DynamicObject bill = newHead("sca_costrecovry", first);
		bill.set("manuorg", crParams.getManuOrgId());
		bill.set("period", crParams.getPeriodId());
		bill.set("preproqty", get(first, "preProQty"));
		bill.set("proqty", get(first, "proQty"));
		bill.set("protransinqty", get(first, "proTransInQty"));
		bill.set("propursinqty", get(first, "proPursInQty"));
		bill.set("totalqty", productQty);
		bill.set("totalamount", productAmt);
		DynamicObjectCollection billEntries = bill.getDynamicObjectCollection("entryentity");
		DynamicObject hide = newStructure("sca_halfprdhide", first);
		DynamicObject struct = newStructure("sca_halfprdstructure", first);
		// The fresh structure is marked unmodified; it is left out of the save below when the user
		// has changed this product's structure.
		struct.set("ismodify", Boolean.FALSE);
		for (RowX row : rows) {
			BigDecimal lineQty = getLineQty(row);
			BigDecimal lineAmt = getLineAmt(row);
			// A row precision rounds the two quantities half up, while a null precision keeps
			// their full scale; actAmount is not rounded here.
			Integer precision = row.getInteger(srcMeta.getFieldIndex("precision"));
			// Actual figures add the finish, transfer and purchase parts written by the calculate
			// functions; null columns read as zero through get.
			BigDecimal actQty = get(row, "actQtyForFinish").add(get(row, "actQtyForTrans")).add(get(row, "actQtyForPurs"));
			BigDecimal addPreQty = get(row, "preQty").add(get(row, "transInQty")).add(get(row, "pursInQty"));
			if (precision != null) {
				actQty = actQty.setScale(precision, RoundingMode.HALF_UP);
				addPreQty = addPreQty.setScale(precision, RoundingMode.HALF_UP);
			}
			set(row, "actQty", actQty);
			set(row, "addPreQty", addPreQty);
			set(row, "actAmount", get(row, "actAmountForFinish").add(get(row, "actAmountForTrans"))
					.add(get(row, "actAmountForPurs")));
			// With lineQty 250 against productQty 100, unitQty is 2.5 at the material quantity
			// scale (10 when none is set). lineAmt 30 against productAmt 120 gives amountCoeff
			// 0.25 at scale 10. A zero product figure yields 0, not an error.
			BigDecimal unitQty = divide(lineQty, productQty, getQtyScale());
			BigDecimal amountCoeff = divide(lineAmt, productAmt, 10);

			DynamicObject entry = billEntries.addNew();
			setLine(entry, row);
			entry.set("subentrytype", getInt(row, "subEntryType"));
			entry.set("transoutorg", getLong(row, "transOutOrgId"));
			entry.set("salescalorg", getLong(row, "salesCalOrgId"));
			entry.set("preqty", get(row, "preQty"));
			entry.set("preamount", get(row, "preAmount"));
			entry.set("finqty", get(row, "finQty"));
			entry.set("finamount", get(row, "finAmount"));
			entry.set("transinqty", get(row, "transInQty"));
			entry.set("transinamt", get(row, "transInAmt"));
			entry.set("pursinqty", get(row, "pursInQty"));
			entry.set("pursinamt", get(row, "pursInAmt"));
			entry.set("protransinqty", get(row, "proTransInQty"));
			entry.set("protransinamt", get(row, "proTransInAmt"));
			entry.set("actqty", actQty);
			entry.set("actamount", get(row, "actAmount"));
			entry.set("addpreqty", addPreQty);
			entry.set("baseunit", getLong(row, "baseunit"));
			// Only own lines get unitqty and amountcoeff on the bill and an entry in both
			// structures; transfer and purchase lines keep just their raw figures.
			if (getInt(row, "subEntryType") == 0) {
				entry.set("unitqty", unitQty);
				entry.set("amountcoeff", amountCoeff);
				for (DynamicObject structure : new DynamicObject[] { hide, struct }) {
					DynamicObject structEntry = structure.getDynamicObjectCollection("entryentity").addNew();
					setLine(structEntry, row);
					structEntry.set("qty", unitQty);
					structEntry.set("amountcoeff", amountCoeff);
				}
			}
			collector.collect(row);
		}
		// The check uses the first row's cal org and its material with calckeycol. On a match only
		// the bill and sca_halfprdhide are saved, so the edited structure stays.
		Set<String> modifyKeys = userModifyMaterialIdSetMap.get(calOrgId);
		String matKey = CostRecCalcHelper.getKeyIdStr(getLong(first, "materialId"), getLong(first, "calckeycolId"));
		if (modifyKeys != null && modifyKeys.contains(matKey)) {
			SaveServiceHelper.save(new DynamicObject[] { bill, hide });
		} else {
			SaveServiceHelper.save(new DynamicObject[] { bill, hide, struct });
		}
	}

	private DynamicObject newHead(String entity, RowX row) {
		Long calOrgId = getLong(row, "calOrgId");
		DynamicObject head = BusinessDataServiceHelper.newDynamicObject(entity);
		head.set("org", calOrgId);
		head.set("costaccount", keyCalOrgIdValCostAccountIdMap.get(calOrgId));
		head.set("storageorgunit", getLong(row, "invOrgId"));
		head.set("material", getLong(row, "materialId"));
		head.set("materialversion", getLong(row, "materialVerId"));
		head.set("auxprop", getLong(row, "materialAuxPropId"));
		head.set("calckeycol", getLong(row, "calckeycolId"));
		return head;
	}

	private DynamicObject newStructure(String entity, RowX row) {
		DynamicObject structure = newHead(entity, row);
		structure.set("prdorg", crParams.getManuOrgId());
		// Structures carry the next period and the manufacturing org as prdorg, while the bill
		// carries the current period.
		structure.set("period", crParams.getNextPeriodId());
		return structure;
	}

	/**
	 * A material line without an element takes the default material element.
	 */
	private void setLine(DynamicObject entry, RowX row) {
		entry.set("level", getInt(row, "level"));
		entry.set("treepath", getString(row, "treepath"));
		entry.set("keytreepath", getString(row, "keytreepath"));
		entry.set("submaterial", getLong(row, "subMaterialId"));
		entry.set("submaterialversion", getLong(row, "subMertialVerId"));
		entry.set("submaterialauxprop", getLong(row, "subMerialAuxPropId"));
		entry.set("subcalckeycol", getLong(row, "subCalckeycolId"));
		Long elementId = getLong(row, "elementId");
		Long subElementId = getLong(row, "subElementId");
		Long subMaterialId = getLong(row, "subMaterialId");
		// When the default element applies, the default sub-element replaces subElementId as well,
		// even if the row had one.
		if ((elementId == null || elementId == 0L) && subMaterialId != null && subMaterialId != 0L) {
			elementId = crParams.getDefaultElementId();
			subElementId = crParams.getDefaultSubElementId();
		}
		entry.set("element", elementId);
		entry.set("subelement", subElementId);
		entry.set("isunabsorb", getString(row, "isUnAbsorbd"));
	}

	private BigDecimal getLineQty(RowX row) {
		return get(row, "preQty").add(get(row, "finQty")).add(get(row, "transInQty")).add(get(row, "pursInQty"));
	}

	private BigDecimal getLineAmt(RowX row) {
		return get(row, "preAmount").add(get(row, "finAmount")).add(get(row, "transInAmt")).add(get(row, "pursInAmt"));
	}
}
