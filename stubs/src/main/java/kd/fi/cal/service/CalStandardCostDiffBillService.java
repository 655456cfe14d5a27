// Stand-in for the inventory-costing application fi/cal: builds and saves standard-cost difference bills (cal_stdcostdiffbill) from the adjustment maps it is sent.
package kd.fi.cal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmDatabase;
import kd.bos.orm.impl.OrmSchema;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each map is one adjustment line. Maps with the same header values (the bill's header fields
 * other than billno and billstatus) make one bill; within a bill, maps with the same adjusted object
 * (the entry's fields other than seq and the amounts) make one entry, in indexTmp order, and each
 * cost element / sub-element of an entry is one sub-entry. The entry's diff_* amounts and adjustamt
 * sum those of its maps; the sub-entry's ddiff_* amounts sum the diff_* of its maps. Keys that are
 * no field of the bill are left out. The bills are saved audited (billstatus C).
 */
public class CalStandardCostDiffBillService {

	public void buildDiffBill(Set<Map<String, Object>> stdCostDiffBillSet) {
		List<Map<String, Object>> lines = new ArrayList<>(stdCostDiffBillSet);
		lines.sort(Comparator.comparingLong(line -> ((Number) line.get("indexTmp")).longValue()));
		OrmSchema.Node billType = OrmSchema.entity("cal_stdcostdiffbill");
		OrmSchema.Node entryType = billType.entry("entryentity");
		Map<List<Object>, DynamicObject> bills = new LinkedHashMap<>();
		Map<List<Object>, DynamicObject> entries = new LinkedHashMap<>();
		Map<List<Object>, DynamicObject> subEntries = new LinkedHashMap<>();
		for (Map<String, Object> line : lines) {
			List<Object> billKey = values(billType, line);
			DynamicObject bill = bills.computeIfAbsent(billKey, k -> newBill(billType, line));
			List<Object> entryKey = values(entryType, line);
			entryKey.add(0, billKey);
			DynamicObject entry = entries.computeIfAbsent(entryKey, k -> newRow(bill, "entryentity", line));
			add(entry, "adjustamt", line.get("adjustamt"));
			List<Object> subKey = new ArrayList<>(entryKey);
			subKey.add(line.get("costelement"));
			subKey.add(line.get("costsubelement"));
			DynamicObject sub = subEntries.computeIfAbsent(subKey, k -> newRow(entry, "subentryentity", line));
			for (String field : entryType.fields().keySet()) {
				if (field.startsWith("diff_")) {
					add(entry, field, line.get(field));
					add(sub, "d" + field, line.get(field));
				}
			}
		}
		SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
	}

	private static DynamicObject newBill(OrmSchema.Node billType, Map<String, Object> line) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(billType.getName());
		set(bill, line);
		bill.set("billno", "SCDB" + OrmDatabase.newId());
		bill.set("billstatus", "C");
		return bill;
	}

	private static DynamicObject newRow(DynamicObject parent, String entryName, Map<String, Object> line) {
		DynamicObject row = parent.getDynamicObjectCollection(entryName).addNew();
		set(row, line);
		if (row.getType().fields().containsKey("seq")) {
			row.set("seq", parent.getDynamicObjectCollection(entryName).size());
		}
		return row;
	}

	// The line's values of the node's fields, amounts and seq left out.
	private static void set(DynamicObject obj, Map<String, Object> line) {
		OrmSchema.Node type = obj.getType();
		List<Object> values = values(type, line);
		int i = 0;
		for (String field : type.fields().keySet()) {
			if (!isFilledByBuilder(type, field)) {
				obj.set(field, values.get(i++));
			}
		}
	}

	private static List<Object> values(OrmSchema.Node type, Map<String, Object> line) {
		List<Object> values = new ArrayList<>();
		for (String field : type.fields().keySet()) {
			if (isFilledByBuilder(type, field)) {
				continue;
			}
			String fieldType = OrmSchema.isReference(type.type(field)) ? "long" : type.type(field);
			Object v = line.get(field);
			if ("date".equals(fieldType) && v instanceof Number) {
				v = new Date(((Number) v).longValue());
			}
			values.add(OrmDatabase.coerce(fieldType, v));
		}
		return values;
	}

	private static boolean isFilledByBuilder(OrmSchema.Node type, String field) {
		return "decimal".equals(type.type(field)) || "seq".equals(field) || "billno".equals(field)
			|| "billstatus".equals(field);
	}

	private static void add(DynamicObject row, String field, Object amount) {
		if (amount != null && row.getType().fields().containsKey(field)) {
			row.set(field, row.getBigDecimal(field).add(new BigDecimal(amount.toString())));
		}
	}
}
