/*
 * Lets the user pick a source bill and then choose one of its fields for the current row of the
 * ENTRY grid. Clicking the FIELD_NAME control builds a field tree from the selected bill's
 * metadata and opens it in a modal selector. The chosen path comes back through closedCallBack, is
 * checked against the other rows for duplicates, and is split into entry key, bare field id and
 * display caption. A bill must be selected before the click; changing the bill resets the grid to
 * a single empty row.
 */
package kd.scmc.im.formplugin.setup;

import java.util.EventObject;

import kd.bd.sbd.business.helper.BillTreeBuildParameter;
import kd.bd.sbd.business.helper.EntityParseHelper;
import kd.bd.sbd.utils.StringUtils;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.im.utils.FormUtils;

public class ImBillFieldSettingPlugin extends AbstractBasePlugIn {

    private static final String BILL = "bill";
    private static final String ENTRY = "entry";
    private static final String FIELD_NAME = "fieldname";
    private static final String FIELD = "field";
    private static final String FULLFIELD = "fullfield";
    private static final String ENTRYENTITYID = "entryentityid";

    /**
     * 属性变更事件触发标识
     */
    protected volatile boolean triggerChangeEvent = true;

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);

        // FIELD_NAME is the only control given a click listener here, so click() receives only
        // that key from this registration.
        FormUtils.addClickListener(this, new String[] {FIELD_NAME});
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String name = e.getProperty().getName();
        // Field paths picked for one bill are meaningless for another. Clearing the grid and
        // adding one blank row gives closedCallBack a current row to write the next selection
        // into.
        if (BILL.equals(name)) {
            // 来源单据改变时，删除所有改变数据行，并新增一行用于获取目标单据对应业务字段
            this.getModel().deleteEntryData(ENTRY);
            this.getModel().createNewEntryRow(ENTRY);
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control source = (Control)evt.getSource();
        final String key = source.getKey();
        switch (key) {
            // 来源字段
            case FIELD_NAME:
                this.createAppBillFieldList();
                break;
            default:
                break;
        }

    }

    /**
     * 方法描述：显示来源单单据的待选字段
     * 
     */
    private void createAppBillFieldList() {
        // 根据来源单据编码找到对应的业务对象.
        final DynamicObject appBillDO = (DynamicObject)this.getModel().getValue(BILL);
        // With no bill, or a bill without a primary key, the user gets a tip and no metadata
        // lookup or selector is attempted.
        if ((appBillDO == null) || (appBillDO.getPkValue() == null)) {
            // 源单不能为空
            this.getView().showTipNotification(ResManager.loadKDString("请选择单据。",
                "ImBillFieldSettingPlugin_0", "scmc-im-formplugin", new Object[0]));
            return;
        }
        // The bill's "number" is used as the entity key for the metadata lookup, and the whole
        // field tree of that entity is sent to the selector.
        final String appBill = appBillDO.getString("number");
        final MainEntityType appBillMainType =
            (MainEntityType)MetadataServiceHelper.getDataEntityType(appBill);
        final BillTreeBuildParameter parameter = new BillTreeBuildParameter(appBillMainType);
        final TreeNode appBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
        this.showSelectFieldForm(appBillNode, FIELD_NAME);
    }

    /**
     * The tree is passed as JSON in the "treenodes" custom parameter of bd_selectfield.
     * fieldCtrlKey becomes the close callback's action id, which closedCallBack matches against
     * FIELD_NAME to recognise this selector's result.
     */
    private void showSelectFieldForm(final TreeNode billNode, final String fieldCtrlKey) {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bd_selectfield");
        final String nodesJson = SerializationUtils.toJsonString(billNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, fieldCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String sourceFldKey = closedCallBackEvent.getActionId();
        final Object returnData = closedCallBackEvent.getReturnData();
        if (FIELD_NAME.equalsIgnoreCase(sourceFldKey) && StringUtils.isNotNull(returnData)) {
            String fieldId = returnData.toString();
            final int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY);
            final int size = this.getModel().getEntryRowCount(ENTRY);
            // Every row except the current one is compared by FULLFIELD. Re-picking the field a
            // row already holds is therefore allowed. The exception aborts before any value is
            // written.
            for (int i = 0; i < size; i++) {
                if (rowIndex != i) {
                    final String value = (String)this.getModel().getValue(FULLFIELD, i);
                    if ((value != null) && value.equals(fieldId)) {
                        throw new KDBizException(
                            ResManager.loadKDString("该字段已存在，不能设置重复字段。",
                                "ImBillFieldSettingPlugin_1", "scmc-im-formplugin", new Object[0]));
                    }
                }
            }
            // FULLFIELD keeps the full path exactly as returned, before the prefix is stripped
            // below, so the duplicate check compares full paths.
            this.getModel().setValue(FULLFIELD, fieldId, rowIndex);
            final DynamicObject appBillDO = (DynamicObject)this.getModel().getValue(BILL);
            final String appBill = appBillDO.getString("number");
            final MainEntityType srcbillMainType =
                (MainEntityType)MetadataServiceHelper.getDataEntityType(appBill);
            // For "entryentity.qty", firstProp is "entryentity", fieldId becomes "qty" and
            // ENTRYENTITYID is set to "entryentity". A "billhead." prefix stores null instead. A
            // path with no dot, or one starting with a dot, keeps fieldId whole and leaves
            // ENTRYENTITYID as it was.
            if (fieldId.indexOf('.') > 0) {
                final String firstProp = fieldId.substring(0, fieldId.indexOf('.'));
                fieldId = fieldId.substring(fieldId.indexOf('.') + 1);
                this.getModel().setValue(ENTRYENTITYID,
                    "billhead".equals(firstProp) ? null : firstProp, rowIndex);
            }
            // The caption is resolved from the stripped id against the source bill's metadata.
            // FIELD_NAME shows that caption, while "field" stores the bare id.
            final String fieldCaption =
                EntityParseHelper.buildPropFullCaption(srcbillMainType, fieldId);
            this.getModel().setValue(FIELD_NAME, fieldCaption, rowIndex);
            this.getModel().setValue("field", fieldId, rowIndex);
        }
    }

}
