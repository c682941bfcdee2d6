/*
 * Backs the workbench pages with state shared through the page cache: field mappings under
 * "interfaceFieldCache", target bills serialized by id under "tarEntityDynamic", entity types, the
 * focused detail row and load times. Target bills come from pushing task source bills with a
 * conversion rule. addEntryRowData caches each bill and adds one list row per target entry, or one
 * per bill when no entry is mapped. Each row keeps "billid" and "rowid" so edits can flow back
 * into the cached bill. List and detail pages exchange events by writing parameters into the
 * receiver's cache and invoking an operation there.
 */
package kd.scmc.im.business.workbench;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/**
 * 工作台服务帮助类：界面配置的字段映射（页面缓存 interfaceFieldCache），工作台列表（分录 entryentity，每行一个目标单据分录：billid、rowid）
 * 与缓存的目标单据（tarEntityDynamic：单据id → 序列化的单据），任务（msbd_wb_task_manage）下推生成目标单据，工作台列表与详情页之间的事件。
 */
public class WorkbenchServiceHelper {
    private static final String INTERFACE_FIELD_CACHE = "interfaceFieldCache";
    private static final String ENTRY = "entryentity";
    /**
     * Page cache key for a JSON object that maps bill id text to a serialized bill.
     */
    private static final String TAR_BILLS = "tarEntityDynamic";
    /**
     * Cache key the receiving page reads event parameters from; EVENT_OPERATION is used both as
     * the invoked operation and as the property-change event id.
     */
    private static final String EVENT_PARAMS = "cache_event_params";
    private static final String EVENT_OPERATION = "propertyChangedEvent";

    /**
     * 界面配置（im_wb_interfacecfg）分录的字段映射
     */
    public static List<InterfaceCfgField> getInterfaceFieldList(DynamicObject interfaceCfg) {
        List<InterfaceCfgField> fields = new ArrayList<>();
        // One mapping per config entry row, in entry order; the order matters because
        // getTarBillEntryKey takes the first dotted target field.
        for (DynamicObject row : interfaceCfg.getDynamicObjectCollection("entryentity")) {
            InterfaceCfgField field = new InterfaceCfgField();
            field.setInterfaceField(row.getString("interfacefield"));
            field.setTarBillField(row.getString("tarbillfield"));
            field.setTab(row.getString("wbtab"));
            field.setShow(row.getBoolean("isshow"));
            field.setLock(row.getBoolean("islock"));
            field.setMustInput(row.getBoolean("ismustinput"));
            fields.add(field);
        }
        return fields;
    }

    /**
     * 页面缓存的字段映射
     */
    public static List<InterfaceCfgField> getFieldsMappingList(IFormView view) {
        String cache = view.getPageCache().get(INTERFACE_FIELD_CACHE);
        // A blank cache yields an empty mutable list rather than null.
        return StringUtils.isBlank(cache) ? new ArrayList<InterfaceCfgField>() : SerializationUtils.fromJsonStringToList(cache, InterfaceCfgField.class);
    }

    /**
     * 目标单据分录标识：第一个 "分录.字段" 的目标字段的分录；没有时为空串
     */
    public static String getTarBillEntryKey(List<InterfaceCfgField> fields) {
        for (InterfaceCfgField field : fields) {
            String tarBillField = field.getTarBillField();
            // For example, mappings "billno" and "billentry.material" give "billentry";
            // header-only mappings give "", which callers treat as no mapped entry.
            if (tarBillField != null && tarBillField.contains(".")) {
                return tarBillField.substring(0, tarBillField.indexOf('.'));
            }
        }
        return "";
    }

    public static InterfaceCfgField getInterfaceFieldByKey(List<InterfaceCfgField> fields, String interfaceField) {
        for (InterfaceCfgField field : fields) {
            if (field.getInterfaceField().equals(interfaceField)) {
                return field;
            }
        }
        // The first match wins; null means the key is not mapped.
        return null;
    }

    public static String getTargetEntityType(IFormView view) {
        return view.getPageCache().get("tarEntityType");
    }

    public static String getSrcEntityType(IFormView view) {
        return view.getPageCache().get("srcEntityType");
    }

    public static boolean isDataFromBOTP(IFormView view) {
        // Only the exact text "true" counts; a missing value is false.
        return "true".equals(view.getPageCache().get("dataFromBOTP"));
    }

    /**
     * 缓存的目标单据：单据id → 序列化的单据
     */
    public static Map<String, String> getCacheDataMap(IFormView view) {
        String cache = view.getPageCache().get(TAR_BILLS);
        // A fresh map on each call, so changes reach the cache only through updateDynamicObjCache.
        Map<String, String> bills = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(cache)) {
            for (Map.Entry<String, Object> bill : JSON.parseObject(cache).entrySet()) {
                bills.put(bill.getKey(), (String) bill.getValue());
            }
        }
        return bills;
    }

    public static String getEntryRowStrData(IFormView view, String billId) {
        return getCacheDataMap(view).get(billId);
    }

    /**
     * 缓存的目标单据（每次取得新的对象）；没有时为 null
     */
    public static DynamicObject getEntryRowDynamicData(IFormView view, String billId) {
        String bill = getEntryRowStrData(view, billId);
        // Deserializes against the cached target entity type, so each call returns new objects and
        // edits to them must be stored again with updateDynamicObjCache.
        return bill == null ? null
                : (DynamicObject) DynamicObjectSerializeUtil.deserialize(bill, EntityMetadataCache.getDataEntityType(getTargetEntityType(view)))[0];
    }

    public static void updateDynamicObjCache(IFormView view, DynamicObject bill) {
        Map<String, String> bills = getCacheDataMap(view);
        // Keyed by the bill's primary key as text, so the bill must already have an id; caching
        // the same id again replaces the earlier bill.
        bills.put(String.valueOf(bill.getPkValue()), DynamicObjectSerializeUtil.serialize(new Object[] {bill}, bill.getDynamicObjectType()));
        // The whole map is reserialized and stored on each update.
        view.getPageCache().put(TAR_BILLS, JSON.toJSONString(bills));
    }

    /**
     * 新的目标单据：组织为当前组织、单据状态为暂存，有分录时带一行分录
     */
    public static DynamicObject newTarBill(String entity, IFormView view) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        if (bill.containsProperty("org")) {
            bill.set("org", RequestContext.get().getOrgId());
        }
        if (bill.containsProperty("billstatus")) {
            // Status "A", the draft status named in the comment above.
            bill.set("billstatus", "A");
        }
        String entryKey = getTarBillEntryKey(getFieldsMappingList(view));
        if (StringUtils.isNotBlank(entryKey)) {
            // One blank entry row, so entry-level mappings have a row to write into.
            bill.getDynamicObjectCollection(entryKey).addNew();
        }
        return bill;
    }

    /**
     * 目标单据加到工作台列表：缓存单据（没有id的单据及分录先取得id），每个分录一行（没有分录映射时每张单据一行）
     */
    public static void addEntryRowData(List<DynamicObject> bills, IFormView view) {
        List<InterfaceCfgField> fields = getFieldsMappingList(view);
        String entryKey = getTarBillEntryKey(fields);
        for (DynamicObject bill : bills) {
            // Ids are assigned before caching because the cache and the list rows key on them; 0
            // marks an id that has not been assigned.
            if (bill.getLong("id") == 0L) {
                bill.set("id", DB.genGlobalLongId());
            }
            // With no mapped entry, entries are ignored and the bill gets a single list row.
            List<DynamicObject> entries = StringUtils.isBlank(entryKey) ? new ArrayList<DynamicObject>() : bill.getDynamicObjectCollection(entryKey);
            for (DynamicObject entry : entries) {
                if (entry.getLong("id") == 0L) {
                    entry.set("id", DB.genGlobalLongId());
                }
            }
            updateDynamicObjCache(view, bill);
            if (entries.isEmpty()) {
                // A bill with no entry rows still gets one list row, with entry id 0 and a null
                // rowid.
                appendRowByTarBillEntry(fields, bill, null, 0L, view.getModel().createNewEntryRow(ENTRY), view);
            }
            for (DynamicObject entry : entries) {
                appendRowByTarBillEntry(fields, bill, entry, entry.getLong("id"), view.getModel().createNewEntryRow(ENTRY), view);
            }
        }
    }

    /**
     * 用目标单据（分录）填充工作台列表的一行：单据id、分录id及映射的字段
     */
    public static void appendRowByTarBillEntry(List<InterfaceCfgField> fields, DynamicObject bill, DynamicObject entry, long entryId, int row,
            IFormView view) {
        IDataModel model = view.getModel();
        // The row is filled inside beginInit and endInit, the same bracket setValueNoChange uses
        // to write without change events.
        model.beginInit();
        model.setValue("billid", String.valueOf(bill.getPkValue()), row);
        model.setValue("rowid", entry == null ? null : String.valueOf(entryId), row);
        for (InterfaceCfgField field : fields) {
            String tarField = field.getTarBillField();
            // Skips interface fields the list lacks, and skips entry-level fields on a row that
            // has no entry.
            if (model.getProperty(field.getInterfaceField()) != null && !(entry == null && tarField != null && tarField.contains("."))) {
                model.setValue(field.getInterfaceField(), getValue(bill, entry, tarField), row);
            }
        }
        model.endInit();
        view.updateView(ENTRY, row);
    }

    /**
     * 清空工作台列表及缓存的目标单据
     */
    public static void clearEntryData(IFormView view) {
        view.getModel().deleteEntryData(ENTRY);
        // The cached bills are dropped together with the rows, so no cached bill outlives its row.
        view.getPageCache().remove(TAR_BILLS);
    }

    /**
     * 工作台列表一行的字段修改写回缓存的目标单据
     */
    public static void setTarDynamicObjectValue(int row, String key, Object value, IFormView view) {
        InterfaceCfgField field = getInterfaceFieldByKey(getFieldsMappingList(view), key);
        DynamicObject bill = field == null ? null : getEntryRowDynamicData(view, (String) view.getModel().getValue("billid", row));
        // Nothing is written for unmapped keys, rows whose bill is not cached, or mappings without
        // a target field.
        if (bill == null || StringUtils.isBlank(field.getTarBillField())) {
            return;
        }
        String rowId = (String) view.getModel().getValue("rowid", row);
        DynamicObject entry = null;
        String entryKey = getTarBillEntryKey(getFieldsMappingList(view));
        for (DynamicObject candidate : StringUtils.isBlank(entryKey) ? new ArrayList<DynamicObject>() : bill.getDynamicObjectCollection(entryKey)) {
            // Keeps the last entry whose id text equals the row's rowid; it stays null when rowid
            // is null or nothing matches.
            entry = String.valueOf(candidate.getPkValue()).equals(rowId) ? candidate : entry;
        }
        // A value for an entry field with no matching entry is dropped, while header fields still
        // go through with a null entry.
        if (field.getTarBillField().contains(".") && entry == null) {
            return;
        }
        // Reference values are stored as their primary key.
        setValue(bill, entry, field.getTarBillField(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        updateDynamicObjCache(view, bill);
    }

    /**
     * 工作台列表各行字段的可编辑：配置锁定、按条件锁定或已生单（有单据编号）的行锁定
     */
    public static void setPageShowProperty(IFormView view, boolean fromBotp) {
        List<InterfaceCfgField> fields = getFieldsMappingList(view);
        DynamicObjectCollection rows = view.getModel().getEntryEntity(ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            // A row with a bill number counts as already generated and is locked in every mapped
            // field.
            boolean posted = StringUtils.isNotBlank(rows.get(i).get("billno"));
            for (InterfaceCfgField field : fields) {
                // Any one of generated, configured lock or conditional lock disables the cell; the
                // conditions are evaluated against the list row itself.
                boolean lock = posted || field.getLock() || WorkbenchFieldsConditionShowAndLockHelper.isLock(rows.get(i), fromBotp, field.getInterfaceField());
                view.setEnable(!lock, i, field.getInterfaceField());
            }
        }
    }

    /**
     * 工作台列表中详情页所示的行（detail_row_index）；没有时为 -1
     */
    public static int getFocusLineIndex(IFormView view) {
        String row = view.getPageCache().get("detail_row_index");
        // -1 means no detail row is recorded.
        return StringUtils.isBlank(row) ? -1 : Integer.parseInt(row);
    }

    public static void selectedFocusRow(IFormView view) {
        int row = getFocusLineIndex(view);
        // Nothing is selected when no detail row is recorded.
        if (row >= 0) {
            ((EntryGrid) view.getControl(ENTRY)).selectRows(row);
        }
    }

    public static void setDataLoadTime(IFormView view) {
        view.getPageCache().put("data_load_time", String.valueOf(System.currentTimeMillis()));
    }

    public static long getDataLoadTime(IFormView view) {
        String time = view.getPageCache().get("data_load_time");
        // 0 when the time was never set.
        return StringUtils.isBlank(time) ? 0L : Long.parseLong(time);
    }

    /**
     * 记录各单据编号数据的加载时间
     */
    public static void setBillNoLoadTime(IFormView view, String[] billNos) {
        Map<String, Long> times = getBillNoLoadTimeMap(view);
        for (String billNo : billNos) {
            // Each number gets the current time; entries for other numbers are kept, and a
            // repeated number is overwritten.
            times.put(billNo, System.currentTimeMillis());
        }
        view.getPageCache().put("bill_no_load_time", JSON.toJSONString(times));
    }

    public static Map<String, Long> getBillNoLoadTimeMap(IFormView view) {
        Map<String, Long> times = new HashMap<>();
        String cache = view.getPageCache().get("bill_no_load_time");
        if (StringUtils.isNotBlank(cache)) {
            for (Map.Entry<String, Object> time : JSON.parseObject(cache).entrySet()) {
                // JSON returns these values as Number of whatever width the parser chose, so they
                // are widened through longValue.
                times.put(time.getKey(), ((Number) time.getValue()).longValue());
            }
        }
        return times;
    }

    /**
     * 当前用户（业务员的用户）该任务类型的待办任务（状态 A）：源单为该单据，可按源单编号（以空格分隔）过滤
     */
    public static DynamicObjectCollection getCurrentUserTaskDataByTaskTypeId(long taskTypeId, String srcEntity, String billNos) {
        // Only open tasks (status "A") of this type whose business user's operator is the current
        // user.
        QFilter filter = new QFilter("taskstatus", "=", "A").and("bizuser.operatorid", "=", UserServiceHelper.getCurrentUserId())
                .and("tasktype", "=", taskTypeId);
        if (StringUtils.isNotBlank(srcEntity)) {
            filter.and("srcobj.number", "=", srcEntity);
        }
        if (StringUtils.isNotBlank(billNos)) {
            // The numbers are split on single spaces; for example, "001 002" becomes the list
            // [001, 002].
            filter.and("srcbillno", "in", Arrays.asList(billNos.split(" ")));
        }
        return QueryServiceHelper.query("msbd_wb_task_manage", "id,srcid,srcentryid,srcentrykey,srcbillno,tasktype", filter.toArray());
    }

    /**
     * 任务的源单按转换规则下推（不保存），只保留任务的源单分录生成的目标分录
     */
    public static List<DynamicObject> getTarBillByBOTP(DynamicObjectCollection tasks, String billNo, DynamicObject botpRule, IFormView view) {
        // Source ids are deduplicated, so each source bill is pushed once even when several tasks
        // point at it.
        Set<Object> srcIds = new LinkedHashSet<>();
        Set<Long> srcEntryIds = new HashSet<>();
        for (DynamicObject task : tasks) {
            srcIds.add(task.getLong("srcid"));
            srcEntryIds.add(task.getLong("srcentryid"));
        }
        List<DynamicObject> bills = getTarBillByBOTP(new ArrayList<>(srcIds), botpRule, view);
        String entryKey = getTarBillEntryKey(getFieldsMappingList(view));
        // Entry links sit in the "<entry>_lk" collection, with the source entry id in
        // "<entry>_lk_sid"; for entry "billentry" that means "billentry_lk" and
        // "billentry_lk_sid".
        String link = entryKey + "_lk";
        for (DynamicObject bill : bills) {
            if (StringUtils.isNotBlank(entryKey) && bill.getDynamicObjectCollection(entryKey).getDynamicObjectType().getProperty(link) != null) {
                // Drops target entries whose links name none of the tasks' source entries, so rows
                // of the same source bill that have no task are removed.
                bill.getDynamicObjectCollection(entryKey).removeIf(entry -> entry.getDynamicObjectCollection(link).stream()
                        .noneMatch(lk -> srcEntryIds.contains(lk.getLong(link + "_sid"))));
            }
        }
        // Bills left with no entries are dropped; with no mapped entry key no bill is dropped.
        bills.removeIf(bill -> StringUtils.isNotBlank(entryKey) && bill.getDynamicObjectCollection(entryKey).isEmpty());
        return bills;
    }

    /**
     * 源单按转换规则下推（不保存）得到的目标单据
     */
    public static List<DynamicObject> getTarBillByBOTP(List<Object> srcIds, DynamicObject botpRule, IFormView view) {
        // Wrapped in a new ArrayList, so callers can remove bills from the result.
        return new ArrayList<>(ConvertServiceHelper.push(botpRule.getString("number"), srcIds));
    }

    /**
     * 完成已处理的任务：源单分录已生成（保存）目标单据的待办任务置为完成（C）；源单实体为空时不限源单实体；返回 {success, num}
     */
    public static Map<String, Object> doTaskComplete(List<Map<String, String>> sources, String srcEntity, long taskTypeId) {
        DynamicObject cfg = BusinessDataServiceHelper.loadSingleFromCache("im_wb_interfacecfg",
                new QFilter("tasktype", "=", taskTypeId).and("enable", "=", true).toArray());
        // The entry key comes from the enabled config for the task type; with no config or no
        // mapped entry the loop is empty and no task is completed.
        String entryKey = cfg == null ? "" : getTarBillEntryKey(getInterfaceFieldList(cfg));
        List<DynamicObject> done = new ArrayList<>();
        for (Map<String, String> source : StringUtils.isBlank(entryKey) ? new ArrayList<Map<String, String>>() : sources) {
            // Path to the source entry id stored in the target bill's entry links, for example
            // "billentry.billentry_lk.billentry_lk_sid".
            String link = entryKey + "." + entryKey + "_lk." + entryKey + "_lk_sid";
            // A source row counts as done only when a stored target bill links to it, so rows
            // whose target was never saved keep their tasks open.
            if (!QueryServiceHelper.exists(cfg.getString("tarbill.number"), new QFilter(link, "=", source.get("rowid")).toArray())) {
                continue;
            }
            // Each source map must carry "id" for the source bill and "rowid" for the source
            // entry, and both must match the task.
            QFilter filter = new QFilter("taskstatus", "=", "A").and("tasktype", "=", taskTypeId).and("srcid", "=", source.get("id"))
                    .and("srcentryid", "=", source.get("rowid"));
            if (StringUtils.isNotBlank(srcEntity)) {
                filter.and("srcobj.number", "=", srcEntity);
            }
            for (DynamicObject task : BusinessDataServiceHelper.load("msbd_wb_task_manage", "taskstatus", filter.toArray())) {
                task.set("taskstatus", "C");
                done.add(task);
            }
        }
        // All completed tasks are saved in one call, even when the list is empty.
        SaveServiceHelper.save(done.toArray(new DynamicObject[0]));
        Map<String, Object> result = new HashMap<>();
        result.put("success", "true");
        // "num" counts completed tasks, not source rows; "success" is always the text "true".
        result.put("num", done.size());
        return result;
    }

    /**
     * 目标单据字段的值："分录.字段" 取分录行的字段，"分录.子分录.字段" 取分录行第一个子分录行的字段，否则取单据头的字段
     */
    public static Object getValue(DynamicObject bill, DynamicObject entry, String tarField) {
        if (StringUtils.isBlank(tarField)) {
            return null;
        }
        // Header fields read from the bill; dotted fields read from the entry or from its first
        // subentry row.
        DynamicObject row = tarField.contains(".") ? fieldRow(entry, tarField) : bill;
        // The last path segment is the property name; for example, "billentry.material" reads
        // "material" from the entry.
        return row == null ? null : row.get(tarField.substring(tarField.lastIndexOf('.') + 1));
    }

    /**
     * 给目标单据字段赋值：赋给字段所在的行（取值时的行），否则赋给单据头
     */
    public static void setValue(DynamicObject bill, DynamicObject entry, String tarField, Object value) {
        if (StringUtils.isBlank(tarField)) {
            return;
        }
        // Uses the same row resolution as getValue, so a write lands where a read would come from;
        // when no row resolves, the value is dropped.
        DynamicObject row = tarField.contains(".") ? fieldRow(entry, tarField) : bill;
        if (row != null) {
            row.set(tarField.substring(tarField.lastIndexOf('.') + 1), value);
        }
    }

    private static DynamicObject fieldRow(DynamicObject entry, String tarField) {
        String[] path = tarField.split("\\.");
        // Two segments mean the field is on the entry itself; with three or more, path[1] names a
        // subentry of that entry.
        if (path.length < 3) {
            return entry;
        }
        DynamicObjectCollection subRows = entry.getDynamicObjectCollection(path[1]);
        // Only the first subentry row is used, and an empty subentry gives null.
        return subRows.isEmpty() ? null : subRows.get(0);
    }

    /**
     * 详情页的字段修改发给工作台列表（父页面）
     */
    public static void detailSendPropertyChangeEvent(IFormView detailView, String key, Object value) {
        // The detail page reaches the list through its parent page id; without one, nothing is
        // sent.
        String parentPageId = detailView.getFormShowParameter().getParentPageId();
        if (StringUtils.isNotBlank(parentPageId)) {
            sendEvent(detailView.getViewNoPlugin(parentPageId), EVENT_OPERATION, propertyChange(key, value));
        }
    }

    /**
     * 工作台列表的字段修改发给详情页
     */
    public static void sendPropertyChangeEvent(IFormView listView, String key, Object value) {
        // The list keeps the detail page id in its own cache; without an id, no event is sent.
        String detailPageId = listView.getPageCache().get("detailPageId");
        if (StringUtils.isNotBlank(detailPageId)) {
            sendEvent(listView.getViewNoPlugin(detailPageId), EVENT_OPERATION, propertyChange(key, value));
        }
    }

    /**
     * 工作台列表切换行后通知详情页
     */
    public static void sendRowChangeEvent(IFormView listView, Map<String, Object> params) {
        String detailPageId = listView.getPageCache().get("detailPageId");
        if (StringUtils.isNotBlank(detailPageId)) {
            sendEvent(listView.getViewNoPlugin(detailPageId), "rowChangedEvent", params);
        }
    }

    private static Map<String, Object> propertyChange(String key, Object value) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("key", key);
        // Reference values travel as primary keys, the same form setTarDynamicObjectValue stores.
        params.put("val", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        return params;
    }

    private static void sendEvent(IFormView receiver, String eventId, Map<String, Object> params) {
        // Nothing is sent when the receiving page cannot be found.
        if (receiver == null) {
            return;
        }
        JSONObject events = new JSONObject();
        events.put(eventId, params);
        // Parameters sit under a single cache key, so a later event replaces one the receiver has
        // not yet read; the event id also goes to the receiver as the "eventid" option.
        receiver.getPageCache().put(EVENT_PARAMS, events.toJSONString());
        OperateOption option = new OperateOption();
        option.setVariableValue("eventid", eventId);
        receiver.invokeOperation(EVENT_OPERATION, option);
    }

    /**
     * 解析日期文本（yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd，也可为毫秒数）；为空时为 null
     */
    public static Date parseDate(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        // Nine or more digits are read as epoch milliseconds, for example "1000000000" as that
        // many milliseconds after the epoch.
        if (text.matches("\\d{9,}")) {
            return new Date(Long.parseLong(text));
        }
        try {
            // Length picks the pattern: a 10-character "yyyy-MM-dd" value uses the date pattern,
            // and anything longer must match the full pattern with the time.
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            // Unparseable text becomes an IllegalArgumentException carrying that text.
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * 赋值但不触发值改变事件（行号为 -1 时赋给单据头），并刷新界面；工作台列表的行值也写回缓存的目标单据
     */
    public static void setValueNoChange(String field, Object value, int row, IFormView view) {
        // Init mode keeps this write from firing change events, so values derived in
        // WorkbenchPropertyChangeHelper do not start another round of change handling.
        view.getModel().beginInit();
        if (row < 0) {
            view.getModel().setValue(field, value);
        } else {
            view.getModel().setValue(field, value, row);
        }
        view.getModel().endInit();
        // The view is refreshed here because the write happened in init mode.
        if (row < 0) {
            view.updateView(field);
        } else {
            view.updateView(field, row);
            // List rows also update the cached target bill; header writes on the detail page (row
            // -1) do not.
            setTarDynamicObjectValue(row, field, value, view);
        }
    }
}
