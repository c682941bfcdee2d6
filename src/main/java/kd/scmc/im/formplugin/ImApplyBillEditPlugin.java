/*
 * Serves as the base edit plugin for application bills. At registration it registers itself
 * through FormUtils.addF7Listener with the bill's entity type and hands each F7 event to
 * TransBillCommonBeforeF7SelectListener. After data binding it decides whether the bill was drawn
 * from an upstream bill, then calls the empty enable hooks for the header and for each entry row.
 * Subclasses override those hooks and may call applyUserInit to default the applicant and the
 * department.
 */
package kd.scmc.im.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.formplugin.transbill.TransBillCommonBeforeF7SelectListener;
import kd.scmc.im.utils.FormUtils;

/**
 * 申请单编辑插件基类：申请人、申请部门取当前用户；单据字段的F7过滤交给 TransBillCommonBeforeF7SelectListener；
 * 由上游单据下推（分录有关联记录）的单据按关联锁定字段。
 */
public class ImApplyBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /** 单据 */
    protected DynamicObject bill;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FormUtils.addF7Listener(this, getModel().getDataEntityType());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // A fresh listener is built over the current view for every event, so this plugin keeps no
        // F7 state.
        new TransBillCommonBeforeF7SelectListener(getView()).beforeF7Select(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so the enable state reflects the entry rows actually loaded.
        handleEnable();
    }

    protected DynamicObject getBill(boolean includeEntry) {
        return getModel().getDataEntity(includeEntry);
    }

    /**
     * 申请人为当前用户，申请部门为其所在的第一个部门
     */
    protected void applyUserInit() {
        // Loads the full bos_user record of the current user. If no record is found, both
        // applyuser and applydept are left unchanged.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(UserServiceHelper.getCurrentUserId(), "bos_user");
        if (user == null) {
            return;
        }
        getModel().setValue("applyuser", user);
        DynamicObjectCollection depts = user.getDynamicObjectCollection("entryentity");
        // Takes the department from the first row of the user's entryentity. A user with no rows
        // sets applydept to null.
        getModel().setValue("applydept", depts.isEmpty() ? null : depts.get(0).get("dpt"));
    }

    /**
     * 按是否由上游单据下推，处理单据头及分录行的可编辑性
     */
    protected void handleEnable() {
        DynamicObjectCollection entries = getModel().getEntryEntity("billentry");
        // Only the first entry row's link sub-entry is checked: the bill counts as drawn when that
        // row has at least one link record. A bill with no entries is never drawn.
        boolean isDraw = !entries.isEmpty() && !entries.get(0).getDynamicObjectCollection(getEntryLinkName()).isEmpty();
        setEnable4IsDraw(isDraw);
        // For each row, setEntryOtherEnable runs before setEntryRowEnable4IsDraw, so the
        // drawn-state rule gets the last word on that row.
        for (int i = 0; i < entries.size(); i++) {
            setEntryOtherEnable(entries.get(i), i);
            setEntryRowEnable4IsDraw(i, isDraw);
        }
    }

    /**
     * The no-op hooks below are for subclasses; handleEnable calls this one once and the two row
     * hooks once per entry row.
     */
    protected void setEnable4IsDraw(boolean isDraw) {
    }

    protected void setEntryOtherEnable(DynamicObject billEntry, int rowIndex) {
    }

    protected void setEntryRowEnable4IsDraw(int rowIndex, boolean isDraw) {
    }

    /**
     * 分录中保存与上游单据关联记录的子分录
     */
    protected String getEntryLinkName() {
        // Subclasses override this when their link sub-entry uses another key; handleEnable reads
        // it on the first row only.
        return "billentry_lk";
    }
}
