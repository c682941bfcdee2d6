// Stand-in for the platform's operation service on the store. Save and submit check the fields that
// the entity's metadata names must-input ("mustInput"; an entry field on each of its rows) and give a
// bill without a number the number "<entity>-<id>"; submit, audit, unsubmit and unaudit leave the bill
// status B, C, A and A; delete removes the bill. The operation succeeds for the bills without errors.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import standin.Metadata;
import standin.Store;

public class OperationServiceHelper {
    private static final Map<String, String> STATUS = new HashMap<>();

    static {
        STATUS.put("submit", "B");
        STATUS.put("audit", "C");
        STATUS.put("unsubmit", "A");
        STATUS.put("unaudit", "A");
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = Store.get().find(entityNumber, id);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return executeOperate(operationKey, entityNumber, bills.toArray(new DynamicObject[0]), option);
    }

    /**
     * This stub ignores the option argument and runs no validators or operation plug-ins other
     * than its own must-input check, whereas the platform's service passes the option to the
     * operation and runs the entity's configured validators and plug-ins.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        ValidateResult validate = new ValidateResult();
        boolean saves = "save".equals(operationKey) || "submit".equals(operationKey);
        for (DynamicObject bill : bills) {
            List<String> errors = saves ? missing(bill, Metadata.of(entityNumber).mustInput) : new ArrayList<>();
            for (String error : errors) {
                validate.getAllErrorInfo().add(new OperateErrorInfo(bill.getPkValue(), error));
            }
            if (!errors.isEmpty()) {
                continue;
            }
            if ("delete".equals(operationKey)) {
                Store.get().delete(entityNumber, bill.getPkValue());
            } else {
                Store.get().save(bill);
                if (saves && bill.containsProperty("billno") && (bill.getString("billno") == null || bill.getString("billno").isEmpty())) {
                    bill.set("billno", entityNumber + "-" + bill.getPkValue());
                }
                if (STATUS.containsKey(operationKey) && bill.containsProperty("billstatus")) {
                    bill.set("billstatus", STATUS.get(operationKey));
                }
                Store.get().save(bill);
            }
            result.getSuccessPkIds().add(bill.getPkValue());
            result.getBillNos().put(bill.getPkValue(), bill.containsProperty("billno") ? bill.getString("billno") : null);
        }
        if (!validate.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().getValidateErrors().add(validate);
            result.setSuccess(false);
            result.setMessage(validate.getAllErrorInfo().size() + "个错误。");
        }
        return result;
    }

    /** The must-input fields left empty, as messages ("第n行" for a row of an entry). */
    private static List<String> missing(DynamicObject bill, List<String> fields) {
        List<String> errors = new ArrayList<>();
        for (String field : fields) {
            String[] path = field.split("\\.");
            if (path.length == 1) {
                if (empty(bill.get(field))) {
                    errors.add("请填写“" + field + "”。");
                }
                continue;
            }
            List<DynamicObject> rows = bill.getDynamicObjectCollection(path[0]);
            for (int i = 0; i < rows.size(); i++) {
                if (empty(rows.get(i).get(path[1]))) {
                    errors.add("第" + (i + 1) + "行：请填写“" + path[1] + "”。");
                }
            }
        }
        return errors;
    }

    private static boolean empty(Object value) {
        return value == null || "".equals(value) || value instanceof java.math.BigDecimal && ((java.math.BigDecimal) value).signum() == 0;
    }
}
