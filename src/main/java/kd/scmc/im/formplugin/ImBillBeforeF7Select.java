/*
 * Narrows the pick lists that an inventory bill form opens for its fields. beforeF7Select is the
 * one entry point. It first cancels the selection when the field's organization is not the main
 * one. Then it dispatches on the field key to a handler that reads the form's data model and
 * writes conditions into the list's filter parameter. Several handlers depend on a field chosen
 * earlier and throw KDBizException when it is empty: operator group needs the operator, location
 * needs the warehouse, and unit, version and configured code need the material. The only shared
 * state is the form view passed to the constructor.
 */
package kd.scmc.im.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.BizCategoryEnum;
import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MaterialWhRelationHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OperatorGroupHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.business.service.InvSchemeService;
import kd.scmc.im.business.service.InvSchemeServiceFactory;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.enums.StatusEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

public class ImBillBeforeF7Select {

    /**
     * Property path on the material list, appended as a true-valued condition by beforeMaterial
     * for a fixed set of bill forms.
     */
    private static final String MASTERID_ENABLEVMI = "masterid.enablevmi";
    /**
     * Form view the selection events come from; getModel re-reads the data model through it on
     * every call, so handlers always see the current field values.
     */
    private IFormView view = null;

    public ImBillBeforeF7Select(IFormView view) {
        super();
        this.view = view;
    }

    /**
     * f7选择前置操作
     * 
     * @param e
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Field key of the property being selected; every branch below is chosen from it, and the
        // first matching branch wins.
        String fieldKey = e.getProperty().getName(); // 字段标识

        // 当前单据标识
        String formid = getModel().getDataEntityType().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter(); // F7列表参数对象
        IDataModel bill = getModel();
        // 判断当前组织是否是主组织，如果不是主组织，不允许录入
        boolean isMainOrg = ImBillEditHelper.isMainOrgByF7(view, bill, fieldKey);
        if (!isMainOrg) {
            e.setCancel(true);
            return;
        }

        // Row taken from the event; only the owner and keeper handlers use it, while the other
        // row-based handlers use the entry grid's current row below.
        int row = e.getRow();

        // Current row of the "billentry" grid, used to read row-level values such as material,
        // base unit and warehouse for the row being edited.
        int rowIndex = getModel().getEntryCurrentRowIndex("billentry");
        // 业务类型
        if ("biztype".equals(fieldKey)) {
            beforeBizTypeSelect(formid, showParameter);
        } else if ("linetype".equals(fieldKey)) {
            beforeLineType(showParameter, formid);
        } else if ("org".equals(fieldKey)) {
            beforeOrg(showParameter);
        } else if ("warehouse".equals(fieldKey)
            || "outwarehouse".equals(fieldKey)) { // 仓库
            beforeWarehouse(e, showParameter, bill);
        } else if ("location".equals(fieldKey) || "outlocation".equals(fieldKey)) { // 仓位
            beforeLocation(e, showParameter, bill, rowIndex, fieldKey);
        } else if ("invscheme".equals(fieldKey)) { // 库存方案
            beforeInvscheme(formid, showParameter);
        } else if ("invstatus".equals(fieldKey)) {
            // For the initial bill and the location transfer bill the inventory status list is
            // left unfiltered.
            if (!isInitBill()) {
                // 库存状态
                beforeInvTypeOrStatus(e, formid, bill, "invstatusentry", "invstatus");
            }
        } else if ("invtype".equals(fieldKey)) { // 库存类型
            beforeInvTypeOrStatus(e, formid, bill, "invtypeentry", "invtype");
        } else if ("outinvstatus".equals(fieldKey)) { // 调出库存状态
            beforeInvTypeOrStatus(e, formid, bill, "outinvstatusentry", "outinvstatus");
        } else if ("outinvtype".equals(fieldKey)) { // 调出库存类型
            beforeInvTypeOrStatus(e, formid, bill, "outinvtypeentry", "outinvtype");
        } else if ("material".equals(fieldKey)) {
            // 物料
            beforeMaterial(showParameter, bill, formid);
            // Runs after beforeMaterial, so the warehouse setup restriction is layered on the
            // material filters already added.
            MaterialWhRelationHelper.addWarehouseSetupFilter(e, showParameter, bill, "warehouse");
        } else if ("mversion".equals(fieldKey)) { // 物料版本
            beforeMversion(showParameter, bill, rowIndex);
        } else if ("unit".equals(fieldKey)) { // 单位
            beforeUnit(showParameter, bill, rowIndex);
        } else if (fieldKey.equalsIgnoreCase("operator")
            || fieldKey.equalsIgnoreCase("outoperator")) {// 业务员
            beforeOperator(showParameter, bill, fieldKey);
        } else if (fieldKey.equalsIgnoreCase("operatorgroup")
            || fieldKey.equalsIgnoreCase("outoperatorgroup")) {// 库存组
            // An empty branch on purpose: any key containing "auxpty" that reaches here opens
            // without added filters; earlier branches are still checked first.
            beforeOperatorGroup(showParameter, bill, fieldKey);
        } else if (fieldKey.contains("auxpty")) {
            // 辅助属性：不设置过滤
        } else if (fieldKey.equalsIgnoreCase("owner") || fieldKey.equalsIgnoreCase("keeper")
            || fieldKey.equalsIgnoreCase("outowner") || fieldKey.equalsIgnoreCase("outkeeper")) {
            // The inventory scheme service decides owner and keeper filters; when the factory
            // returns null, those lists open without added filters.
            InvSchemeService service = InvSchemeServiceFactory.getService(view);
            if (service != null) {
                switch (fieldKey) {
                    case "owner":
                        service.setOwnerF7Select(e, row);
                        break;
                    case "keeper":
                        service.setKeeperF7Select(e, row);
                        break;
                    case "outowner":
                        service.setOutOwnerF7Select(e, row);
                        break;
                    case "outkeeper":
                        service.setOutKeeperF7Select(e, row);
                        break;
                    default:
                        break;
                }
            }
        } else if (fieldKey.equalsIgnoreCase("lot")) {
            // Lot filtering is delegated to the lot helper, which receives the whole bill and the
            // current entry row.
            beforeSelectInlot(e, fieldKey);
        } else if (fieldKey.equalsIgnoreCase("tracknumber")) {
            beforeTrackNumOrConfigCode(showParameter, rowIndex, fieldKey);
        } else if (fieldKey.equalsIgnoreCase("configuredcode")) {
            beforeTrackNumOrConfigCode(showParameter, rowIndex, fieldKey);
        }
    }

    /**
     * @param showParameter
     * @param rowIndex
     * @param fieldKey
     */
    private void beforeTrackNumOrConfigCode(final ListShowParameter showParameter, final int rowIndex,
        final String fieldKey) {
        // Stays null when the configured code is requested on a row without material, and in that
        // case null is passed to setFilter.
        QFilter qFilter = null;
        if (fieldKey.equalsIgnoreCase("configuredcode")) {
            Object value = getModel().getValue("material", rowIndex);
            if (value != null) {
                DynamicObject material = (DynamicObject)value;
                // The configured-code filter is keyed by the material's master id, so all material
                // versions that share one master see the same codes.
                qFilter = InvBillHelper.getConfigureCodeFilter(material.get("masterid.id"));
            }
        } else {
            // The track number filter does not depend on the row, so rowIndex is not read on this
            // path.
            qFilter = InvBillHelper.getTrackNumberFilter();
        }
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    private void beforeSelectInlot(final BeforeF7SelectEvent e, final String fieldKey) {
        final IDataModel model = getModel();
        final DynamicObject bill = model.getDataEntity();
        int rowIndex = getModel().getEntryCurrentRowIndex("billentry");
        final DynamicObject selectEntry = model.getEntryRowEntity("billentry", rowIndex);
        // Qualifies the field with its entry, for example "lot" becomes "billentry.lot", the form
        // the lot helper expects.
        String lotidField = "billentry." + fieldKey;
        LotMainFileHelper.setLotMainfFileF7Filter(e, bill, selectEntry, lotidField);
    }



    /**
     * 库存组f7过滤
     * 
     * @param showParameter
     * @param bill
     * @param filedKey 字段标识
     */

    private void beforeOperatorGroup(final ListShowParameter showParameter, final IDataModel bill,
        final String filedKey) {
        // Inbound groups are scoped by "org" and outbound groups by "outorg", so the two sides of
        // a transfer can use different organizations.
        String orgField = "org";
        if (filedKey.equals("outoperatorgroup")) {
            orgField = "outorg";
        }
        DynamicObject org = (DynamicObject)bill.getValue(orgField);
        // The outbound inventory group reads its salesperson from "outoperator", matching outorg.
        DynamicObject operator =
            (DynamicObject)bill.getValue(filedKey.equals("outoperatorgroup") ? "outoperator" : "operator");
        if (operator == null) {
            // With no operator chosen, the condition "id = 0" is set, so the list is meant to show
            // nothing until an operator is entered.
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", 0));
        } else {
            operator =
                BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
            // Only groups that the operator's user belongs to within the organization's inventory
            // groups are listed; getOperatorGroupByUser returns an empty list when there are none.
            QFilter qFilter = new QFilter("id", "in", getOperatorGroupByUser(
                (Long)operator.getDynamicObject("operatorid").getPkValue(), org));
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 业务员过滤
     * 
     * @param showParameter
     * @param bill
     * @param fieldKey 字段标识
     */
    private void beforeOperator(final ListShowParameter showParameter, final IDataModel bill,
        final String fieldKey) {
        String orgField = "org";
        if (fieldKey.equals("outoperator")) {
            orgField = "outorg";
        }
        DynamicObject org = (DynamicObject)bill.getValue(orgField);
        if (org == null) {
            // The always-false condition "1 = 2" means no operator can be chosen before the
            // organization is filled in.
            showParameter.getListFilterParameter()
                .setFilter(new QFilter("1", "=", 2));
            return;
        }
        long userId = UserServiceHelper.getCurrentUserId();
        String formId = getModel().getDataEntityType().getName();
        Map<String, Object> customParas = this.getView().getFormShowParameter().getCustomParams();
        // When the form is opened with both "sourceformid" and "orgViewType", the app parameter is
        // looked up for the source form, not the current one; if either is missing, the current
        // form id is kept.
        if (customParas != null && null != customParas.get("sourceformid")
            && null != customParas.get("orgViewType")) {
            formId = (String)customParas.get("sourceformid");
        }
        Object operatorGroupIsolate = AppParameterHelper.getAppParameterByFormId(formId,
            (Long)org.getPkValue(), "foperatorgroupisolate");
        // Only a Boolean true turns isolation on; a null or non-Boolean parameter falls to the
        // organization-based branch.
        if (operatorGroupIsolate instanceof Boolean && (Boolean)operatorGroupIsolate) {
            // 功能开关启用，业务员过滤增加业务组织
            QFilter qFilter1 = OperatorGroupHelper.getOperatorGroupByUserForAll(userId, org);
            QFilter qFilter2 = new QFilter("opergrptype", "=", getOperatorGroupType());
            QFilter qFilter3 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
            // Isolation mode filters by the groups the current login user may see, not by every
            // group of the organization.
            showParameter.getListFilterParameter().setFilter(qFilter2.and(qFilter3).and(qFilter1));
        } else {
            QFilter qFilter1 =
                new QFilter("operatorgrpid", "in", getOperatorGroupByOrg((Long)org.getPkValue()));
            QFilter qFilter2 = new QFilter("opergrptype", "=", getOperatorGroupType());
            QFilter qFilter3 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
            showParameter.getListFilterParameter()
                .setQFilters(Arrays.asList(qFilter1, qFilter2, qFilter3));
        }
    }

    /**
     * 在基本单位基础上过滤辅助单位
     *
     * @param showParameter
     * @param bill
     * @param rowIndex
     */
    private void beforeUnit(final ListShowParameter showParameter, final IDataModel bill, final int rowIndex) {
        // Starts at zero; it is overwritten below either from a reference object's primary key or
        // by casting the raw field value.
        Long masterMaterialId = 0L;
        Object material = bill.getValue("material", rowIndex);
        Object masterMaterial = material;
        // 如果不存在物料主档字段，则取物料值，否则取物料主档值
        if (MetaDataHelper.isExistField(bill, "billentry", "materialmasterid")) {
            masterMaterial = bill.getValue("materialmasterid", rowIndex);
        }
        if (masterMaterial instanceof DynamicObject) {
            masterMaterialId = (Long)((DynamicObject)masterMaterial).getPkValue();
        } else {
            masterMaterialId = (Long)masterMaterial;
        }
        DynamicObject baseUnit = (DynamicObject)bill.getValue("baseunit", rowIndex);
        // 调系统API，在基本单位基础之上过滤
        Long srcmuId = baseUnit == null ? 0L : (Long)baseUnit.getPkValue();
        List<Long> unitIds =
                BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1", Boolean.TRUE);
        QFilter qFilter = new QFilter("id", "in", unitIds);
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 物料过滤
     * 
     * @param showParameter
     * @param bill
     * @param formId 当前单据标识
     */
    private void beforeMaterial(final ListShowParameter showParameter, final IDataModel bill,
        final String formId) {
        DynamicObject org = (DynamicObject)bill.getValue("org");
        DynamicObject billType = (DynamicObject)bill.getValue("billtype");
        // Bill type is checked even when the organization is empty, so this exception can occur
        // before any filter is built.
        if (billType == null) {
            throw new KDBizException(ResManager.loadKDString("请录入单据类型。",
                    "ImBillBeforeF7Select_1", "scmc-im-formplugin", new Object[0]));
        }
        DynamicObject bizType = (DynamicObject)bill.getValue("biztype");
        if (org != null) {
            QFilter qFilter = new QFilter("masterid.status", "=", "C");
            qFilter.and("masterid.enable", "=", "1");
            // 非期初单据按行类型对应的服务属性过滤物料
            if (!formId.equals("im_initbill")) {
                if (bizType == null) {
                    throw new KDBizException(ResManager.loadKDString("请录入业务类型。",
                        "ImBillBeforeF7Select_2", "scmc-im-formplugin", new Object[0]));
                }
                DynamicObject lineType = (DynamicObject)bill.getValue("linetype");
                if (lineType == null) {
                    throw new KDBizException(ResManager.loadKDString("请录入行类型。",
                        "ImBillBeforeF7Select_3", "scmc-im-formplugin", new Object[0]));
                }
                QFilter[] qFilterByLineType = BillTypeMaterialHelper.getQFilterByLineType(
                    (Long)billType.getPkValue(), (Long)bizType.getPkValue(), (Long)lineType.getPkValue(),
                    true);
                if (qFilterByLineType != null) {
                    // Only the value of the first filter from the line-type helper is used; null
                    // or Integer 1 adds no service attribute condition.
                    Object value = qFilterByLineType[0].getValue();
                    if (value != null && !value.equals(1)) {
                        QFilter serviceAttrFilter =
                            QFilter.sqlExpress("masterid.id", "in", " ( select fid from t_bd_mtsserviceattribute where fbasedataid = " + value + " ) ");
                        qFilter.and(serviceAttrFilter);
                    }
                }
            }
            qFilter.and("status", "=", "C");
            qFilter.and("enable", "=", "1");
            if (bizType != null) {
                // The material-type restriction always uses the BZ business category, not a
                // category read from the chosen business type.
                String bizCategory = BizCategoryEnum.BZ.getValue();
                String bizNum = bizType.getString("number");
                // 以下业务类型不按业务种类限制物料类型
                if (!"111".equals(bizNum) && !"1111".equals(bizNum) && !"322".equals(bizNum)) {
                    // This call can add the material-type condition to qFilter and also adds
                    // qFilter to the list's filters.
                    getMaterialFilterByMaterialType(showParameter, qFilter, bizCategory);
                }
                // Business types whose domain is "6" add the VMI condition for the five listed
                // forms; other forms are unaffected.
                if ("6".equals(bizType.get("domain"))) {
                    switch (formId) {
                        case "im_purreceivebill":
                        case "im_purinbill":
                        case "im_materialreqoutbill":
                        case "im_otheroutbill":
                        case "im_saloutbill":
                            qFilter.and(MASTERID_ENABLEVMI, "=", Boolean.TRUE);
                            break;
                        default:
                            break;
                    }
                }
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            } else {
                // Without a business type there are no material-type or VMI conditions, only the
                // status, enable and (for non-initial bills) service attribute ones.
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }

    /**
     * 库存状态或库存类型过滤
     * 
     * @param e
     * @param formId 当前单据标识
     * @param bill
     * @param entry 库存方案分录标识
     * @param entryField 分录字段标识
     */
    private void beforeInvTypeOrStatus(final BeforeF7SelectEvent e, final String formId,
        final IDataModel bill, final String entry, final String entryField) {
        // For the location transfer bill getInvScheme always returns null, so this handler reaches
        // inventoryNotAllowNull there and sets no filter.
        DynamicObject invScheme = getInvScheme(formId, bill);
        if (null == invScheme) {
            // Throws only for bills other than the initial bill and location transfer; for those
            // two the list opens unfiltered.
            inventoryNotAllowNull();
        } else {
            DynamicObjectCollection entries = invScheme.getDynamicObjectCollection(entry);
            Set<Object> invTypeOrStatusIds = new HashSet<>();
            if (entries != null) {
                // Collects the referenced ids from each scheme entry row; a Set removes repeats,
                // so two rows pointing to one status give one id.
                entries.forEach(c -> invTypeOrStatusIds.add(c.getDynamicObject(entryField).get("id")));
            }
            // When the scheme has no entry rows, the set is empty and the resulting "id in"
            // condition is meant to show nothing.
            setInvTypeOrStatusF7Filter(e, invTypeOrStatusIds);
        }
    }

    /**
     * 库存方案过滤
     * 
     * @param formid 当前单据标识
     * @param showParameter
     */
    private void beforeInvscheme(final String formid, final ListShowParameter showParameter) {
        IDataModel bill = getModel();
        DynamicObject bizType = (DynamicObject)bill.getValue("biztype");
        if (null == bizType) {
            // A business type must be chosen first, because the scheme is matched through its
            // business type entry rows.
            throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_BIZTYPE()));
        }
        QFilter qFilter = new QFilter("billform", "=", formid);
        qFilter.and("bitypeentry.biztype", "=", bizType.getPkValue());
        qFilter.and("enable", "=", Boolean.TRUE);
        // Only schemes whose business type row allows manual adding can be picked by hand on this
        // form.
        qFilter.and("bitypeentry.allowmanualadd", "=", "1");
        showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter.toArray()));
    }

    /**
     * 库存方案-查询当前单据使用的库存方案是否存在
     * 
     * @param formId 当前单据标识
     * @param bill
     * @return
     */
    private DynamicObject getInvScheme(String formId, IDataModel bill) {
        // The location transfer bill never reads "invscheme", so it always gets null here.
        DynamicObject scheme = "im_locationtransfer".equals(formId) ? null
            : (DynamicObject)bill.getValue("invscheme");
        DynamicObject invScheme = null;
        if (scheme != null && scheme.getPkValue() != null) {
            // Loads the full scheme through the cache so that its entry collections, such as
            // "invstatusentry", can be read.
            invScheme =
                BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), "im_invscheme");
        }
        return invScheme;
    }

    /**
     * 物料版本过滤
     * 
     * @param showParameter
     * @param bill
     * @param rowIndex
     */
    private void beforeMversion(final ListShowParameter showParameter, final IDataModel bill,
        final int rowIndex) {
        DynamicObject materialInvInfo = (DynamicObject)bill.getValue("material", rowIndex);
        if (materialInvInfo == null) {// 物料不存在时，报错
            throw new KDBizException(ResManager.loadKDString("请先选择物料",
                "ImBillBeforeF7Select_0", "scmc-im-formplugin", new Object[0]));
        }
        showParameter.getListFilterParameter().getQFilters()
            .add(new QFilter("material", "=", materialInvInfo.getLong("masterid_id")));
    }

    /** 仓库过滤 */
    private void beforeWarehouse(final BeforeF7SelectEvent e, final ListShowParameter showParameter,
        final IDataModel bill) {
        // 按数据隔离控制过滤仓库

        DynamicObject org = (DynamicObject)bill.getValue("org");
        if (org == null) {
            // Without an organization, a tip is shown and the selection is cancelled rather than
            // opening an empty list.
            this.getView()
                .showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG(),
                    new Object[0]));
            e.setCancel(true);
            return;
        } else {
            int rowIdx = bill.getEntryCurrentRowIndex("billentry");
            // The current entry row and the field key ("warehouse" or "outwarehouse") go to the
            // isolation helper, which builds the warehouse filter.
            DynamicObject row = bill.getEntryRowEntity("billentry", rowIdx);
            String formId = this.getModel().getDataEntityType().getName();
            WareHouseIsolateHelper.setWarehouseQFilterByDataCtrl(org.getLong("id"), showParameter,
                formId, row, e.getProperty().getName());
        }
    }

    /**
     * 仓位过滤
     * 
     * @param e
     * @param showParameter
     * @param bill
     * @param rowIndex
     * @param fieldKey
     */
    private void beforeLocation(final BeforeF7SelectEvent e, final ListShowParameter showParameter,
        final IDataModel bill, final int rowIndex, final String fieldKey) {
        // "location" reads the "warehouse" field and any other key (here "outlocation") reads
        // "outwarehouse", so each side uses its own warehouse.
        String warehousefieldKey = ("location").equals(fieldKey) ? "warehouse" : "outwarehouse";
        DynamicObject warehouse = (DynamicObject)bill.getValue(warehousefieldKey, rowIndex);
        if (null == warehouse) {
            this.getView().showTipNotification(
                CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_WAREHOUSE(), new Object[0]));
            e.setCancel(true);
        } else {
            // 按所选仓库构建仓位过滤条件
            QFilter qFilter1 = WarehouseHelper.buildLocationQFilter(warehouse);
            // setFilter replaces any earlier main filter with the location condition for the
            // chosen warehouse.
            showParameter.getListFilterParameter().setFilter(qFilter1);
        }
    }

    /**
     * 组织过滤
     * 
     * @param showParameter
     */
    private void beforeOrg(final ListShowParameter showParameter) {
        String formid = getModel().getDataEntityType().getName();// 当前单据标识
        // Only inventory organizations that the user has permission for and that have started, for
        // this form and app, can be chosen.
        Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formid, showParameter.getAppId());
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgIdList));

    }

    /**
     * 业务类型过滤
     * 
     * @param formid 当前单据标识
     * @param showParameter
     */
    private void beforeBizType(final String formid, final ListShowParameter showParameter) {
        List<QFilter> filterList = new ArrayList<>(3);
        QFilter qFilter1 = new QFilter("billentity.billform", "=", formid);
        QFilter qFilter2 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        QFilter qFilter3 = new QFilter("enable", "=", "1");
        filterList.add(qFilter1);
        filterList.add(qFilter2);
        filterList.add(qFilter3);
        showParameter.getListFilterParameter().setQFilters(filterList);
    }

    /**
     * 业务类型过滤
     * 
     * @param formId 当前单据标识
     * @param showParameter
     */
    private void beforeBizTypeSelect(final String formId, final ListShowParameter showParameter) {
        // The bill type must be chosen first, because the selectable business types come from the
        // bill type and form pair.
        DynamicObject billType = (DynamicObject)this.getModel().getValue("billtype");
        if (billType == null) {
            throw new KDBizException(ResManager.loadKDString("请录入单据类型。",
                "ImBillBeforeF7Select_1", "scmc-im-formplugin", new Object[0]));
        }
        List<Object> bizTypeIds = BizTypeHelper.getBizTypeIds(billType.getPkValue(), formId);
        // 其他入库单、其他出库单分别排除指定的业务类型
        Object[] objects = {1037687972641726464L, 1037688326724870144L};
        if ("im_otherinbill".equals(formId) && bizTypeIds.contains(objects[0])) {
            bizTypeIds.remove(objects[0]);
        } else if ("im_otheroutbill".equals(formId) && bizTypeIds.contains(objects[1])) {
            bizTypeIds.remove(objects[1]);
        }
        if (bizTypeIds != null) {
            // The list is limited to the remaining ids; for example, if the helper returns the
            // first fixed id plus one more on the other inbound bill, only that other id stays.
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", bizTypeIds));
        }
    }

    /**
     * 行类型过滤
     * 
     * @param showParameter
     * @param formId 当前单据标识
     */
    private void beforeLineType(final ListShowParameter showParameter, String formId) {
        DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
        // Stays an empty list when the helper returns no mapping, giving an "id in" condition with
        // no ids.
        List<Long> bizTypes = new ArrayList<>(16);
        List<Long> lineTypes = new ArrayList<>(16);
        if (bizType == null) {
            throw new KDBizException(ResManager.loadKDString("请录入业务类型。",
                "ImBillBeforeF7Select_2", "scmc-im-formplugin", new Object[0]));
        }
        bizTypes.add(bizType.getLong("id"));
        Map<Long, LineTypeParam> lineTypeByBillType = BillTypeMaterialHelper.getLineTypeByBillType(bizTypes);
        if (lineTypeByBillType.size() != 0) {
            LineTypeParam lineTypeParam = lineTypeByBillType.get(bizType.getLong("id"));
            // Takes the line type ids from the value of the first filter in the business type's
            // LineTypeParam.
            lineTypes = (List<Long>)lineTypeParam.getLineTypeQf()[0].getValue();
            // The purchase receipt bill keeps every line type from the helper; other forms keep
            // only those checked below.
            if (lineTypes != null && !"im_purreceivebill".equals(formId)) {
                Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bd_linetype", new QFilter("id", "in", lineTypes).toArray());
                for (Iterator<Long> iterator = lineTypes.iterator(); iterator.hasNext();) {
                    Long next = iterator.next();
                    DynamicObject lineType = dynamicObjectMap.get(next);
                    if (lineType == null) {
                        // Ids with no line type record in the cache are dropped, so they cannot be
                        // picked.
                        iterator.remove();
                        continue;
                    }
                    DynamicObject entity = lineType.getDynamicObject("serviceattribute").getDynamicObject("entity");
                    String entityNum = entity.getString("number");
                    // Keeps only line types whose service attribute entity number is
                    // "bd_material"; for example, from ids [A, B], if B's entity is another type,
                    // only [A] remains.
                    if(!"bd_material".equals(entityNum)){
                        iterator.remove();
                    }
                }
            }
        }
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", lineTypes));
    }

    /**
     * 根据业务种类对应的物料类型，设置物料过滤。
     * 
     * @param showParameter
     * @param qFilter
     * @param bizCategory
     */
    private void getMaterialFilterByMaterialType(final ListShowParameter showParameter, final QFilter qFilter,
        final String bizCategory) {
        // 返回的是物料类型number
        List<String> materialTypes = BizTypeHelper.getMaterialQFilterByBizCategory(bizCategory);// 根据业务种类取物料类型
        // A null or empty material-type list adds no condition, so every material type passes.
        if (materialTypes != null && materialTypes.size() != 0) {
            qFilter.and("masterid.materialtype", "in", materialTypes);
        }
        // Adds qFilter to the list's filter conditions; the caller can still append more
        // conditions to the same object afterwards.
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * 根据传入的库存状态id过滤
     * 
     * @param e
     * @param invStatusIds 库存状态id
     */
    private void setInvTypeF7Filter(BeforeF7SelectEvent e, Set<Object> invStatusIds) {
        // 获取过滤条件
        ListFilterParameter listFilterParameter =
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter();
        // 获取指定的库存状态注入过滤条件
        QFilter f = new QFilter("id", "in", invStatusIds);
        f.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        listFilterParameter.setFilter(f);

    }

    /**
     * 设置库存状态或库存类型过滤条件
     * 
     * @param e
     * @param invTypeOrStatusIds 库存状态或库存类型id
     */
    private void setInvTypeOrStatusF7Filter(BeforeF7SelectEvent e, Set<Object> invTypeOrStatusIds) {
        // 获取过滤条件
        ListFilterParameter listFilterParameter =
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter();
        // 获取指定的库存状态或库存类型注入过滤条件
        QFilter f = new QFilter("id", "in", invTypeOrStatusIds);
        // Only enabled statuses or types from the scheme are shown; an id that is in the scheme
        // but disabled is filtered out.
        f.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        listFilterParameter.setFilter(f);
    }

    /**
     * 根据userid 和 组织获取业务员所属库存组id
     * 
     * @param userId
     * @param org
     * @return
     */
    private ArrayList<Long> getOperatorGroupByUser(long userId, DynamicObject org) {
        ArrayList<Long> operatorGroupList = new ArrayList<>();
        // Operator rows are matched by the "operatorid" user, the inventory group type, not
        // invalid, and membership in the organization's inventory groups.
        QFilter qFilter1 = new QFilter("operatorid", "=", userId);
        QFilter qFilter2 = new QFilter("opergrptype", "=", getOperatorGroupType());
        qFilter2.and("invalid", "=", InvalidEnum.NO.getValue());
        QFilter qFilter3 = new QFilter("operatorgrpid", "in", getOperatorGroupByOrg((Long)org.getPkValue()));
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator",
            new QFilter[] {qFilter1, qFilter2, qFilter3});
        if (null != map && !map.isEmpty()) {
            ArrayList<DynamicObject> list = new ArrayList<>(map.values());
            for (int i = 0; i < list.size(); i++) {
                // One group id is added per matching operator row; repeats are kept, and the
                // result is only used in an "id in" condition.
                operatorGroupList.add(list.get(i).getLong("operatorgrpid"));
            }
            return operatorGroupList;
        }
        return operatorGroupList;
    }

    /**
     * 根据orgId查询库存组
     * 
     * @param orgId 当前组织ID
     * @return
     */
    private ArrayList<Long> getOperatorGroupByOrg(long orgId) {
        ArrayList<Long> operatorGroupList = new ArrayList<>();
        // The base data filter limits groups to those the organization can use; the type and
        // enable conditions keep only enabled inventory groups.
        QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
        QFilter qFilter2 = new QFilter("operatorgrouptype", "=", getOperatorGroupType());
        qFilter2.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
            new QFilter[] {qFilter1, qFilter2});
        if (map == null || map.isEmpty()) {
            return operatorGroupList;
        }
        ArrayList<DynamicObject> list = new ArrayList<>(map.values());
        for (int i = 0; i < list.size(); i++) {
            // Collects the primary keys of the groups found; an empty result gives an empty list,
            // not null.
            operatorGroupList.add((Long)list.get(i).getPkValue());
        }
        return operatorGroupList;
    }

    /**
     * 获取业务组类型：库存组
     * 
     * @return
     */
    private String getOperatorGroupType() {
        // The operator and group filters above all use the inventory group type.
        return OperatorGrpTypeEnum.INVENTORYGRP.getValue();
    }

    /**
     * 获取仓位id
     * 
     * @param locationCol
     * @return
     */
    private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
        List<Long> ids = new ArrayList<Long>();
        if (locationCol == null || locationCol.size() == 0) {
            return ids;
        }
        for (DynamicObject locDym : locationCol) {
            DynamicObject location = locDym.getDynamicObject("location");
            ids.add((Long.valueOf(location.getPkValue().toString())));
        }
        return ids;
    }

    /**
     * 获取model
     * 
     * @return
     */
    private IDataModel getModel() {
        // Reads the model from the view on each call instead of caching it.
        return getView().getModel();
    }

    /**
     * 获取view
     * 
     * @return
     */
    private IFormView getView() {
        return this.view;
    }

    private boolean isInitBill() {
        // The form id decides both whether inventory status filtering is skipped and whether a
        // missing inventory scheme is an error.
        String formId = getModel().getDataEntityType().getName();
        return "im_initbill".equalsIgnoreCase(formId)
            || "im_locationtransfer".equalsIgnoreCase(formId);
    }

    private void inventoryNotAllowNull() {
        if (!isInitBill()) {
            // Blocks the pick when an ordinary bill has no inventory scheme, because its statuses
            // and types come only from the scheme.
            throw new KDBizException(CommonUtils
                .getCodeErrorMessage(new InvBillErrorCode().getERROR_INVVENTORY_NOT_NULL()));
        }
    }
}
