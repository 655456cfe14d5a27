package kd.macc.sca.algox.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Step entries of the calc report (sca_calcreport) of the run on the current thread: a step is
 * marked running when it starts, may get a result status, and is closed when it ends.
 */
public class RestoreCalcReportHelper {

    private static final ThreadLocal<Long> CUR_REPORT_ID = new ThreadLocal<>();

    private RestoreCalcReportHelper() {
    }

    public static void setCurReportId(Long reportId) {
        if (reportId == null) {
            CUR_REPORT_ID.remove();
        } else {
            CUR_REPORT_ID.set(reportId);
        }
    }

    public static void changeEntryStatusById(String entryId) {
        changeEntryStatusById(entryId, "2");
    }

    public static void changeEntryStatusById(String entryId, String status) {
        DynamicObject report = loadReport();
        if (report == null) {
            return;
        }
        DynamicObject entry = getEntry(report, entryId);
        entry.set("entrystatus", status);
        if (entry.get("entrystarttime") == null) {
            entry.set("entrystarttime", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[]{report});
    }

    /**
     * Closes the step: a step still running is done; a result status already set is kept.
     */
    public static void clearReportEntryById(String entryId) {
        DynamicObject report = loadReport();
        if (report == null) {
            return;
        }
        DynamicObject entry = getEntry(report, entryId);
        if ("2".equals(entry.getString("entrystatus"))) {
            entry.set("entrystatus", "4");
        }
        entry.set("entryendtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{report});
    }

    private static DynamicObject loadReport() {
        Long reportId = CUR_REPORT_ID.get();
        return reportId == null ? null : BusinessDataServiceHelper.loadSingle(reportId, "sca_calcreport");
    }

    private static DynamicObject getEntry(DynamicObject report, String entryId) {
        DynamicObjectCollection entries = report.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            if (entryId.equals(entry.getString("entrykey"))) {
                return entry;
            }
        }
        DynamicObject entry = entries.addNew();
        entry.set("entrykey", entryId);
        return entry;
    }
}
