/*
 * A form plugin for editing the bill of entity im_balanceinv_advice, reached through clicks on the
 * advcontoolbarap and tbmain toolbars. Before a click goes on, it checks the cancel, entry-cancel
 * and row-split buttons against unsaved changes, bill status, advice type and the state of the
 * selected rows. For entrycancel it passes the ids of the usable selected rows to the operation,
 * and after either cancel it refreshes the view. It also keeps each row's plan start date no later
 * than its finish date. Further helpers push the bill onto itself, group entries and write cancel
 * flags back to the stored bill.
 */
package kd.scmc.im.formplugin.balanceinv;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fs.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;

public class BalanceInvAdviceEditPlugin extends AbstractFormPlugin {
    /**
     * Both caches are handed to BalanceInvExecuteHelper.handlePurAdvice for each entry and live as
     * long as this plugin instance, so anything stored there for one bill is seen again for later
     * bills handled by the same form.
     */
    private Map<Long, Long> purOrg2AccountOrgCache = new HashMap<>();
    private Map<Long, Long> purOrg2InvOrgCache = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these listeners the toolbar buttons would not reach beforeItemClick, and none of
        // the checks below would run.
        addItemClickListeners("advcontoolbarap", "tbmain");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();
        if ("entrycancel".equals(opKey)) {
            // The selection is read again when the operation starts, and only rows with iscancel
            // and isclosed both "A" go into the set; selecting rows 0 and 2 where row 2 has
            // iscancel "B" sends only row 0's id.
            int[] rowIndex = getSelectedRowsIndex();
            List<DynamicObject> billEntrys = getSelectedEntryRow(rowIndex);
            Set<String> entryIds = billEntrys
                    .stream()
                    .map(entry -> entry.getString("id"))
                    .collect(Collectors.toSet());
            // The id set is sent as a JSON string under the option variable cancelentryids, so the
            // operation gets exactly the rows that passed the filter.
            operate.getOption().setVariableValue("cancelentryids", SerializationUtils.toJsonString(entryIds));
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String opKey = evt.getOperationKey();
        switch (opKey) {
            case "entrycancel":
                checkEntryCancel(evt);
                break;
            case "cancel":
                checkCancel(evt);
                break;
            case "entryrowsplitop":
                checkSplitRow(evt);
            default:
                break;
        }
    }

    private void checkSplitRow(BeforeItemClickEvent evt) {
        int[] rowIndex = getSelectedRowsIndex();
        // Exactly one row is required, so selecting no rows or two rows both cancel the click.
        if (rowIndex.length <= 0 || rowIndex.length > 1) {
            getView().showTipNotification(ResManager
                    .loadKDString("请选择一行数据。", "BalanceInvAdviceEditPlugin_0",
                            "scmc-im-formplugin"));
            evt.setCancel(true);
            return;
        }

        String isClosed = (String) getModel().getValue("isclosed", rowIndex[0]);
        String isCancel = (String) getModel().getValue("iscancel", rowIndex[0]);
        // A row is refused if either flag is "B"; any other value, including null, lets the split
        // go on.
        if ("B".equals(isClosed) || "B".equals(isCancel)) {
            getView().showTipNotification(ResManager
                    .loadKDString("所选分录已经关闭或作废，请选择状态正常的分录。",
                            "BalanceInvAdviceEditPlugin_1",
                            "scmc-im-formplugin"));
            evt.setCancel(true);
            return;
        }
    }

    private void checkCancel(BeforeItemClickEvent evt) {
        // getDataChanged is true while the model holds edits not yet saved, so the click is
        // stopped before the operation can run on data the user has not stored.
        boolean isChanged = getModel().getDataChanged();
        if (isChanged) {
            getView().showTipNotification(ResManager
                    .loadKDString("取消调拨失败：检测到有更改内容，请先保存再执行相关操作。",
                            "BalanceInvAdviceEditPlugin_7",
                            "scmc-im-formplugin"));
            evt.setCancel(true);
            return;
        }
    }

    /**
     * The checks run in this order, and the first one that fails shows its tip and cancels the
     * click: unsaved changes, then bill status and advice type, then an empty selection, then the
     * state of the rows.
     */
    private void checkEntryCancel(BeforeItemClickEvent evt) {
        boolean isChanged = getModel().getDataChanged();
        if (isChanged) {
            getView().showTipNotification(ResManager
                    .loadKDString("取消调拨失败：检测到有更改内容，请先保存再执行相关操作。",
                            "BalanceInvAdviceEditPlugin_7",
                            "scmc-im-formplugin"));
            evt.setCancel(true);
            return;
        }

        String errorMsg = getValidateErrorMsg();
        if (!StringUtils.isEmpty(errorMsg)) {
            getView().showTipNotification(errorMsg);
            evt.setCancel(true);
            return;
        }

        int[] rowIndex = getSelectedRowsIndex();
        if (rowIndex.length <= 0) {
            getView().showTipNotification(ResManager
                    .loadKDString("请选择一行数据。", "BalanceInvAdviceEditPlugin_0",
                            "scmc-im-formplugin"));
            evt.setCancel(true);
            return;
        }

        List<DynamicObject> billEntrys = getSelectedEntryRow(rowIndex);
        // The list is empty when every selected row has iscancel or isclosed other than "A",
        // because getSelectedEntryRow leaves such rows out.
        if (billEntrys.isEmpty()) {
            getView().showTipNotification(ResManager
                    .loadKDString("所选分录已经关闭或作废，请选择状态正常的分录。",
                            "BalanceInvAdviceEditPlugin_1",
                            "scmc-im-formplugin"));
            evt.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // The refresh reloads the form so that flags and status changed by the cancel operation
        // show at once.
        if ("cancel".equals(opKey) || "entrycancel".equals(opKey))
            getView().invokeOperation("refresh");

    }

    /**
     * Returns null when the bill may be cancelled. Status is checked first, so a bill with
     * billstatus "C" and advicetype "B" reports only the status message.
     */
    private String getValidateErrorMsg() {
        String billStatus = (String) getModel().getValue("billstatus");
        String adviceType = (String) getModel().getValue("advicetype");
        boolean canPush = "D".equals(adviceType) || "E".equals(adviceType);

        String errorMsg = null;
        if (!"A".equals(billStatus)) {
            errorMsg = ResManager
                    .loadKDString("只有暂存的单据才允许取消调拨。", "BalanceInvAdviceEditPlugin_2",
                            "scmc-im-formplugin");
        } else if (!canPush) {
            errorMsg = ResManager
                    .loadKDString("只有建议类型为VMI调拨、调拨建议的单据才允许取消调拨。", "BalanceInvAdviceEditPlugin_3",
                            "scmc-im-formplugin");
        }

        return errorMsg;
    }

    private List<DynamicObject> doPush(List<ListSelectedRow> selectedRows) {
        PushArgs pushArgs = new PushArgs();
        // The source and target entity are the same, so the conversion rule builds new
        // im_balanceinv_advice bills from the selected rows of an existing one.
        pushArgs.setRuleId("1681247403891635200");
        pushArgs.setSourceEntityNumber("im_balanceinv_advice");
        pushArgs.setTargetEntityNumber("im_balanceinv_advice");
        pushArgs.setHasRight(false);
        pushArgs.setAppId("im");
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // A failed push is turned into a KDBizException that carries the conversion message, so no
        // target objects are loaded.
        if (!pushResult.isSuccess()) {
            String errMessage = pushResult.getMessage();
            throw new KDBizException(String.format(ResManager.loadKDString("下推失败：%s。", "BalanceInvAdviceEditPlugin_5", "scmc-im-formplugin"),
                    errMessage));
        }

        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_balanceinv_advice");
        // The target bills are loaded with their referenced data filled in by
        // BusinessDataReader.loadRefence, so their base-data fields can be read at once.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        }, targetMainType);
        return targetBillObjs;
    }

    // Entries whose ids are in the set go to group "F", all others to group "A"
    private Map<String, List<ListSelectedRow>> getBotpSelectedRow(Set<Object> set, Object sourceBillId, List<DynamicObject> billEntrys) {
        // Each row points to the same source bill and to one entry of entryentity. Both keys "A"
        // and "F" are always in the result, even when their list is empty. Membership uses equals
        // on getPkValue, so the ids in the set must have the same type as the entry keys.
        List<ListSelectedRow> purOutRows = new ArrayList<>();
        List<ListSelectedRow> purFocusRows = new ArrayList<>();
        for (DynamicObject billEntry : billEntrys) {
            Object billEntryId = billEntry.getPkValue();
            ListSelectedRow currentRow = new ListSelectedRow();
            currentRow.setPrimaryKeyValue(sourceBillId);
            currentRow.setEntryEntityKey("entryentity");
            currentRow.setEntryPrimaryKeyValue(billEntry.getPkValue());

            if (set.contains(billEntryId)) {
                purFocusRows.add(currentRow);
            } else {
                purOutRows.add(currentRow);
            }
        }

        Map<String, List<ListSelectedRow>> result = new HashMap<>(2);
        result.put("A", purOutRows);
        result.put("F", purFocusRows);
        return result;
    }

    private void updateSourceBillFields(int[] rowIndex) {
        // The stored bill is loaded again with only the fields needed here. The rowIndex values
        // are grid positions applied to the loaded collection, so they must match its order.
        Object invAdviceId = getView().getModel().getDataEntity(true).getPkValue();
        DynamicObject invAdvice = BusinessDataServiceHelper.loadSingle(invAdviceId, "im_balanceinv_advice", "repealuser,repealtime,billstatus,entryentity.iscancel,entryentity.isclosed");
        DynamicObjectCollection invAdviceEntry = invAdvice.getDynamicObjectCollection("entryentity");

        // Both flags start true and are cleared by any row outside rowIndex that is still "A". For
        // example, with three rows, indexes {0,1}, and row 2 having iscancel "A" and isclosed "B",
        // repealuser stays unset but billstatus becomes "D".
        boolean needUpdateUser = true;
        boolean needUpdateStatus = true;

        for (int i = 0; i < invAdviceEntry.size(); i++) {
            DynamicObject entryBill = (DynamicObject) invAdviceEntry.get(i);

            if (isContains(rowIndex, i)) {
                entryBill.set("iscancel", "B");
                entryBill.set("isclosed", "B");
            } else {
                String entryIsCancel = entryBill.getString("iscancel");
                String entryIsClosed = entryBill.getString("isclosed");
                if ("A".equals(entryIsCancel)) needUpdateUser = false;
                if ("A".equals(entryIsClosed)) needUpdateStatus = false;
            }
        }

        if (needUpdateUser) {
            long currentUserId = RequestContext.get().getCurrUserId();
            invAdvice.set("repealuser", currentUserId);
            invAdvice.set("repealtime", new Date());
        }

        if (needUpdateStatus) {
            invAdvice.set("billstatus", "D");
        }

        IDataEntityType iDataEntityType = invAdvice.getDataEntityType();
        SaveServiceHelper.save(iDataEntityType, new DynamicObject[]{invAdvice});
    }

    /**
     * A linear scan, so the loop above costs entries times selected rows.
     */
    private boolean isContains(int[] rowIndex, int target) {
        for (int i : rowIndex) {
            if (i == target) return true;
        }
        return false;
    }

    /**
     * Keeps the rows in selection order and leaves out any row whose iscancel or isclosed is not
     * "A".
     */
    private List<DynamicObject> getSelectedEntryRow(int[] index) {
        List<DynamicObject> entryEntity = new ArrayList<>();
        IDataModel dataModel = getView().getModel();
        for (int rowIndex : index) {
            DynamicObject billEntry = dataModel.getEntryRowEntity("entryentity", rowIndex);
            String isCancel = billEntry.getString("iscancel");
            String isClosed = billEntry.getString("isclosed");
            if ("A".equals(isCancel) && "A".equals(isClosed))
                entryEntity.add(billEntry);
        }
        return entryEntity;
    }

    private void handleFieldValue(String adviceType, List<DynamicObject> adviceBills) {
        for (DynamicObject bill : adviceBills) {
            bill.set("advicetype", adviceType);
            // Each bill gets the given advicetype and supplyorg 0. The org field must be set,
            // since its id is read without a null check before the entries are handled.
            bill.set("supplyorg", 0);
            Long balanceOrgId = bill.getDynamicObject("org").getLong("id");
            DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCol) {
                BalanceInvExecuteHelper.handlePurAdvice(entry, balanceOrgId, purOrg2AccountOrgCache, purOrg2InvOrgCache);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("planfinishdate".equals(key)||"planstartdate".equals(key)) {
            // Only the first change in the set is used, and its row index picks the row to check.
            ChangeData changeData = e.getChangeSet()[0];
            int index = changeData.getRowIndex();
            datePropertyChange(key, index);
        }
    }

    private void datePropertyChange(String key, int rowIndex) {
        Date startDate = (Date) getModel().getValue("planstartdate", rowIndex);
        Date finishedDate = (Date) getModel().getValue("planfinishdate", rowIndex);
        // The date just edited wins: with a start date of the 10th, setting the finish date to the
        // 5th moves the start date to the 5th. The setValue call fires propertyChanged again, but
        // both dates are then equal, before() is false, and the chain stops.
        if (finishedDate != null && startDate != null&&finishedDate.before(startDate)) {
            if ("planfinishdate".equals(key)) {
                getModel().setValue("planstartdate", finishedDate, rowIndex);
            } else {
                getModel().setValue("planfinishdate", startDate,
                        rowIndex);
            }


            // rowIndex is zero-based, so one is added to show the row number the user sees; the
            // tip stays for 3000 milliseconds.
            getView().showTipNotification(String.format((ResManager
                            .loadKDString("分录行第%s行计划完成日期不能小于计划开始日期，已同步修改。", "BalanceInvAdviceEditPlugin_6",
                                    "scmc-im-formplugin")), (rowIndex+ 1)),
                    3000);
        }
    }

    private int[] getSelectedRowsIndex() {
        EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
        // These are positions in the entryentity grid, and every index-based lookup in this plugin
        // reads rows by them.
        int[] rowIndex = entryGrid.getSelectRows();
        return rowIndex;
    }
}
