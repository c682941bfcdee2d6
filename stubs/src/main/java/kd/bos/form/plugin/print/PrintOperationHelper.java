// Stand-in for the platform's print operation helper: it merges the jobs of one form and template
// into one job that keeps the bills in the order given, and sorts the jobs by the kind of their
// template (type B of bos_manageprinttpl is a new-style template).
package kd.bos.form.plugin.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.servicehelper.QueryServiceHelper;

public class PrintOperationHelper {
    public static List<PrintJob> sortAndMergeJobs(List<Object> billIds, List<PrintJob> jobs) {
        Map<String, PrintJob> merged = new LinkedHashMap<>();
        for (PrintJob job : jobs) {
            PrintJob into = merged.computeIfAbsent(job.getFormId() + "/" + job.getTemplateId(), k -> {
                PrintJob m = new PrintJob();
                m.setFormId(job.getFormId());
                m.setTemplateId(job.getTemplateId());
                m.setPageId(job.getPageId());
                m.setBillIds(new ArrayList<>());
                return m;
            });
            into.getBillIds().addAll(job.getBillIds());
        }
        for (PrintJob job : merged.values()) {
            job.getBillIds().sort((a, b) -> Integer.compare(billIds.indexOf(a), billIds.indexOf(b)));
        }
        return new ArrayList<>(merged.values());
    }

    public static Map<String, Object> classifyPrintJob(List<PrintJob> jobs) {
        List<PrintJob> oldJobs = new ArrayList<>();
        List<PrintJob> newJobs = new ArrayList<>();
        for (PrintJob job : jobs) {
            boolean isNew = QueryServiceHelper.exists("bos_manageprinttpl",
                    new QFilter("printtplid", "=", job.getTemplateId()).and("type", "=", "B").toArray());
            (isNew ? newJobs : oldJobs).add(job);
        }
        Map<String, Object> classified = new HashMap<>();
        classified.put("oldPrintJobs", oldJobs);
        classified.put("newPrintJobs", newJobs);
        return classified;
    }
}
