/*
 * Maintains one inventory operator–material assignment record, whose "controldimension" decides
 * which of operator, operator group, department, material and material group are shown and
 * required. initPage applies that layout after data binding and after a dimension switch has been
 * answered. Switching the dimension asks for confirmation and carries the old value as JSON. Yes
 * clears the relationship fields; Cancel restores the old dimension without raising a change
 * event. Operator and operator-group lookups require an inventory org and are limited to that
 * org's inventory-type operator groups. Picking an operator copies its group into "operatorgroup".
 */
package kd.scmc.im.formplugin.setup;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.business.helper.OperatorGroupHelper;
import kd.mpscmm.msbd.common.enums.OperatorGrpTypeEnum;
import kd.scmc.im.utils.FormUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 库存操作员物料分配
 * 
 * 操作员组类型为库存组
 * 
 */
public class InvOperatorMatPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    /**
     * Callback id that links the confirm shown in showControlDimensionChangeConfirm to the branch
     * in confirmCallBack.
     */
    private static final String CLEAR_OPERATOR_AND_MATERIAL = "clearOperatorAndMaterial";


    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);

        // All four lookups get the org check in beforeF7Select, but only "operator" and
        // "operatorgroup" get a list filter there.
        FormUtils.addF7Listener(this,
            new String[] {"operator", "operatorgroup", "material", "materialgroup"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first change entry is read; its old value is what a cancelled dimension switch
        // restores.
        final ChangeData changeData = e.getChangeSet()[0];
        final String fieldName = e.getProperty().getName();

        switch (fieldName) {
            case "controldimension":
                this.showControlDimensionChangeConfirm(changeData);
                break;
            case "operator":
                this.operatorChanged();
                break;
        }
    }

    /**
     * When operator is cleared, operatorgroup is cleared too; otherwise the operator's
     * "operatorgrpid" becomes the group. In the operator dimensions initPage disables
     * operatorgroup, so this is the only way it gets a value there.
     */
    private void operatorChanged() {
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        final DynamicObject operator = dataEntity.getDynamicObject("operator");
        if (operator == null) {
            this.getModel().setValue("operatorgroup", null);
            return;
        }
        final Object operatorGrpId = operator.get("operatorgrpid");
        this.getModel().setValue("operatorgroup", operatorGrpId);
    }

    /**
     * The model already holds the new dimension when this runs. The previous value therefore
     * travels in the confirm's custom value under "controlDimension" so that Cancel can put it
     * back.
     */
    private void showControlDimensionChangeConfirm(ChangeData changeData) {
        final Map<Object, Object> confirmInfo = new HashMap<>(4);
        confirmInfo.put("controlDimension", changeData.getOldValue());
        final ConfirmCallBackListener cb =
            new ConfirmCallBackListener(CLEAR_OPERATOR_AND_MATERIAL, this);
        this.getView().showConfirm(
            ResManager.loadKDString("控制维度切换，将清除关系设置，是否确认切换？",
                "InvOperatorMatPlugin_1", "scmc-im-formplugin", new Object[0]),
            null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null,
            SerializationUtils.toJsonString(confirmInfo));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        final String fieldKey = e.getProperty().getName();
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        final DynamicObject org = dataEntity.getDynamicObject("org");
        // Without an org the lookup is cancelled for every registered field, because the group
        // filter below needs the org id.
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择库存组织。",
                "InvOperatorMatPlugin_0", "scmc-im-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        final ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        switch (fieldKey) {
            case "operator":
            case "operatorgroup":
                final List<Long> allOperatorGroupIdList = this.getAllOperatorGroupByOrg(org.getLong("id"));
                // The operator list is filtered by each operator's "operatorgrpid", and the group
                // list by the group's own "id". Both are matched against the same inventory-type
                // group ids of the selected org.
                final QFilter groupIdQ =  new QFilter("operator".equals(fieldKey) ? "operatorgrpid" : "id", "in", allOperatorGroupIdList);
                showParameter.getListFilterParameter().setFilter(groupIdQ);
                break;
        }
    }

    private List<Long> getAllOperatorGroupByOrg(final Long orgId) {
        final List<Long> orgIds = new ArrayList<>();
        // The helper takes a list of orgs, so the single org id is wrapped. Only groups of the
        // INVENTORYGRP type are requested.
        orgIds.add(orgId);
        final List<Long> allOperatorGroupIdList =
            OperatorGroupHelper.getAllOperatorGroupByOrgs(orgIds,
                OperatorGrpTypeEnum.INVENTORYGRP.getValue());
        return allOperatorGroupIdList;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        final String callBackId = e.getCallBackId();
        final MessageBoxResult result = e.getResult();
        if (CLEAR_OPERATOR_AND_MATERIAL.equals(callBackId)) {
            final String customValue = e.getCustomVaule();
            // A blank custom value returns before initPage, so neither clearing nor relayout
            // happens.
            if (StringUtils.isBlank(customValue)) {
                return;
            }
            final Map<Object, Object> confirmInfo =
                SerializationUtils.fromJsonString(customValue, Map.class);
            final IDataModel model = this.getModel();
            // On Yes, all five relationship fields are cleared, since they belonged to the old
            // dimension.
            if (MessageBoxResult.Yes.equals(result)) {
                model.setValue("operator", null);
                model.setValue("operatorgroup", null);
                model.setValue("dept", null);
                model.setValue("material", null);
                model.setValue("materialgroup", null);
            } else {
                final Object controlDimension = confirmInfo.get("controlDimension");
                // Setting the value inside beginInit/endInit keeps the restore from being handled
                // as a user change, so the confirm is not raised again. updateView then pushes the
                // restored value to the control.
                model.beginInit();
                model.setValue("controldimension", controlDimension);
                model.endInit();
                this.getView().updateView("controldimension");
            }
            // Runs after both answers with clearing enabled. After Cancel it re-lays out the
            // restored dimension and clears the fields that dimension does not use.
            this.initPage(Boolean.TRUE);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // On load only visibility, required flags and enablement are set; stored values are kept.
        this.initPage(Boolean.FALSE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record starts with no department.
        this.getModel().setValue("dept", null);
    }

    /**
     * Each call first makes all five fields optional and hidden, then the branch for the current
     * dimension marks its pair required and visible. With setValue true, fields the dimension does
     * not use are cleared. For example, "OPERGRP_MATER" shows and requires operatorgroup and
     * material, and clears operator, dept and materialgroup. A value matching no branch leaves all
     * five hidden and optional, with operatorgroup enabled.
     */
    private void initPage(final boolean setValue) {
        final IFormView view = this.getView();
        final IDataModel model = this.getModel();

        final FieldEdit operator = (FieldEdit)view.getControl("operator");
        final FieldEdit material = (FieldEdit)view.getControl("material");
        final FieldEdit operatorGroup = (FieldEdit)view.getControl("operatorgroup");
        final FieldEdit materialGroup = (FieldEdit)view.getControl("materialgroup");
        final FieldEdit dept = (FieldEdit)view.getControl("dept");

        operator.setMustInput(false);
        material.setMustInput(false);
        operatorGroup.setMustInput(false);
        materialGroup.setMustInput(false);
        dept.setMustInput(false);

        view.setVisible(false,
            new String[] {"operator", "material", "operatorgroup", "materialgroup", "dept"});
        final String controlDimension = (String)this.getModel().getDataEntity()
            .getString("controldimension");
        // 默认操作员组可编辑，再按控制维度调整
        view.setEnable(Boolean.valueOf(true), new String[] {"operatorgroup"});
        if ("OPER_MATER".equals(controlDimension)) {
            // 操作员-物料
            operator.setMustInput(true);
            material.setMustInput(true);
            // 根据操作员带出，设置不可改
            view.setEnable(Boolean.valueOf(false), new String[] {"operatorgroup"});
            view.setVisible(true, new String[] {"operator", "material", "operatorgroup"});
            // The operator dimensions clear dept and materialgroup here; operatorgroup keeps the
            // value derived from the operator.
            if (setValue) {
                model.setValue("dept", null);
                model.setValue("materialgroup", null);
            }
        } else if ("OPER_MATERGRP".equals(controlDimension)) {
            // 操作员-物料组
            operator.setMustInput(true);
            materialGroup.setMustInput(true);
            // 根据操作员带出，设置不可改
            view.setEnable(Boolean.valueOf(false), new String[] {"operatorgroup"});
            view.setVisible(true, new String[] {"operator", "materialgroup", "operatorgroup"});
            if (setValue) {
                model.setValue("dept", null);
                model.setValue("material", null);
            }
        } else if ("OPERGRP_MATER".equals(controlDimension)) {
            // 操作员组-物料
            operatorGroup.setMustInput(true);
            material.setMustInput(true);
            view.setVisible(true, new String[] {"material", "operatorgroup"});
            // The group-based dimensions also clear operator, so no operator value remains under a
            // group-level assignment.
            if (setValue) {
                model.setValue("operator", null);
                model.setValue("dept", null);
                model.setValue("materialgroup", null);
            }
        } else if ("OPERGRP_MATERGRP".equals(controlDimension)) {
            // 操作员组-物料组
            operatorGroup.setMustInput(true);
            materialGroup.setMustInput(true);
            view.setVisible(true, new String[] {"materialgroup", "operatorgroup"});
            if (setValue) {
                model.setValue("operator", null);
                model.setValue("dept", null);
                model.setValue("material", null);
            }
        } else if ("DEPT_MATER".equals(controlDimension)) {
            // 部门-物料
            dept.setMustInput(true);
            material.setMustInput(true);
            view.setVisible(true, new String[] {"material", "dept"});
            // The department dimensions clear operator and operatorgroup along with whichever
            // material field is unused.
            if (setValue) {
                model.setValue("operator", null);
                model.setValue("operatorgroup", null);
                model.setValue("materialgroup", null);
            }
        } else if ("DEPT_MATERGRP".equals(controlDimension)) {
            // 部门-物料组
            dept.setMustInput(true);
            materialGroup.setMustInput(true);
            view.setVisible(true, new String[] {"materialgroup", "dept"});
            if (setValue) {
                model.setValue("operator", null);
                model.setValue("operatorgroup", null);
                model.setValue("material", null);
            }
        }
    }

}
