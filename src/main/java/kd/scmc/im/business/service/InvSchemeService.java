/*
 * Restricts the F7 lists of row owner and keeper fields and supplies default owners, reading the
 * view's data model on each call. Each public F7 method passes setF7Filter three things: a type
 * field, an organization field, and whether the field is an owner or a keeper. setF7Filter applies
 * a filter only when the row's type is "bos_org" and the organization is filled. The outbound
 * variants read "outorg" when the bill's entity type has that property, and "org" otherwise.
 */
package kd.scmc.im.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.utils.CommonUtils;

/**
 * 库存事务服务：分录的货主、保管者。类型为组织（bos_org）时，货主取库存组织的货主（没有货主时不过滤），
 * 保管者为库存组织本身；调出方取调出组织（outorg，单据没有时为 org）。
 */
public class InvSchemeService {
    private static final String ORG = "bos_org";
    /**
     * The view whose model every method reads, so results follow the model's current values rather
     * than values captured at construction.
     */
    private final IFormView view;

    /**
     * Package-private, so instances come from InvSchemeServiceFactory.
     */
    InvSchemeService(IFormView view) {
        this.view = view;
    }

    public void setOwnerF7Select(BeforeF7SelectEvent e, int row) {
        setF7Filter(e, row, "ownertype", "org", true);
    }

    public void setKeeperF7Select(BeforeF7SelectEvent e, int row) {
        setF7Filter(e, row, "keepertype", "org", false);
    }

    public void setOutOwnerF7Select(BeforeF7SelectEvent e, int row) {
        setF7Filter(e, row, "outownertype", outOrgKey(), true);
    }

    public void setOutKeeperF7Select(BeforeF7SelectEvent e, int row) {
        setF7Filter(e, row, "outkeepertype", outOrgKey(), false);
    }

    /**
     * 默认货主：组织类型时为库存组织的默认货主
     */
    public Object getDefalutOwner(String ownerType, int row) {
        return getDefaultOwner(ownerType, "org");
    }

    public Object getDefalutOutOwner(String ownerType, int row) {
        return getDefaultOwner(ownerType, outOrgKey());
    }

    private Object getDefaultOwner(String ownerType, String orgKey) {
        DynamicObject org = (DynamicObject) getModel().getValue(orgKey);
        // Yields null unless the type is "bos_org" and the organization is filled, so callers must
        // handle a null default.
        return ORG.equals(ownerType) && org != null ? OwnerHelper.getDefaultOwner((Long) org.getPkValue()) : null;
    }

    private void setF7Filter(BeforeF7SelectEvent e, int row, String typeKey, String orgKey, boolean owner) {
        DynamicObject org = (DynamicObject) getModel().getValue(orgKey);
        // Any type other than "bos_org", including null since equals is called on the constant,
        // leaves the list unfiltered.
        if (!ORG.equals(getModel().getValue(typeKey, row)) || org == null) {
            return;
        }
        // Owner fields filter by the ids OwnerHelper returns for the organization, while keeper
        // fields filter by the organization's own id.
        Object ids = owner ? OwnerHelper.getOwners((Long) org.getPkValue()) : org.getPkValue();
        // When CommonUtils.isNull reports no ids, the list is left unfiltered rather than emptied.
        if (CommonUtils.isNull(ids)) {
            return;
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id", "in", ids));
    }

    private String outOrgKey() {
        // The check uses entity metadata, so bills without an "outorg" property use "org" for both
        // inbound and outbound sides.
        return getModel().getDataEntityType().getProperty("outorg") == null ? "org" : "outorg";
    }

    private IDataModel getModel() {
        return view.getModel();
    }
}
