// Stand-in for a sibling module's expense lists: the msbd_expenselist bills of the store whose source
// bill (srcbillid) is one of the given bills; their rows (rowexpenseentry) name the source entry rows.
package kd.mpscmm.msbd.expense.business.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class ExpenseBillHelper {
    public static Map<Long, DynamicObject> getExpenseByBillIds(Set<Long> srcBillIds) {
        Map<Long, DynamicObject> expenses = new LinkedHashMap<>();
        for (DynamicObject expense : Store.get().select("msbd_expenselist", new QFilter("srcbillid", "in", srcBillIds))) {
            expenses.put((Long) expense.getPkValue(), expense);
        }
        return expenses;
    }
}
