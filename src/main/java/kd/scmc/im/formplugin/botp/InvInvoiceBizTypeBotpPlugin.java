/*
 * Sets the invoice business type on pushed-down bills that have none. A first pass over the target
 * bills gathers ids. For payable bills (ap_finapbill, ap_busbill) it collects supplier ids when
 * the contact type is bd_supplier, and for other bills it reads the invoice category straight from
 * the supplier field. The collected suppliers are loaded with their invoicecategory, and a
 * business service maps category ids to invoice business types for the target app. A second pass
 * assigns the mapped type and falls back to a fixed default type wherever the map, supplier,
 * category or match is missing; bills that already carry a type are left as they are.
 */
package kd.scmc.im.formplugin.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class InvInvoiceBizTypeBotpPlugin extends AbstractConvertPlugIn {
    //默认开票业务类型ID
    private static final Long DEFAULT_INVOICE_BIZ_ID = 1533341968170710016L;
    //应付单据实体
    private static final String AP_FINAPBILL = "ap_finapbill";
    /**
     * Payable business bill; handled like ap_finapbill, reading the contact fields instead of a
     * supplier field.
     */
    private static final String AP_BUSBILL = "ap_busbill";
    // 应付单据，往来类型
    private static final String ASSTACTTYPE = "asstacttype";
    // 应付单据，往来户
    private static final String ASSTACT = "asstact";

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        // 目标单实体
        String entityKey=this.getTgtMainType().getName();
        String appId = this.getTgtMainType().getAppId();

        ExtendedDataEntity[] dataEntities = targetExtDataEntitySet.FindByEntityKey(entityKey);
        // 默认开票业务类型
        DynamicObject defInvoiceBiz = BusinessDataServiceHelper.loadSingleFromCache("bd_invoicebiztype", "number",
                new QFilter("id", "=", DEFAULT_INVOICE_BIZ_ID).toArray());
        // 查询供应商ids
        Set<Object> supplierIds = new HashSet<>(16);
        // 开票类型ids
        List<Long>  invoiceCateIds = new ArrayList<>(16);
        // The first pass gathers ids only from bills with no invoice business type, so the service
        // call below covers just those bills.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject invoiceBizType = dataEntity.getDynamicObject("invoicebiztype");
            // 开票业务类型为空，进行缓存
            if (invoiceBizType == null) {
                if (AP_FINAPBILL.equals(entityKey) || AP_BUSBILL.equals(entityKey)) { // 应付单据
                    String assTactType = dataEntity.getString(ASSTACTTYPE);
                    DynamicObject supplier = dataEntity.getDynamicObject(ASSTACT);
                    // A contact of another type is skipped here, and such bills get the default
                    // type in the second pass.
                    if ("bd_supplier".equals(assTactType) && supplier != null) {
                        supplierIds.add(supplier.getPkValue());
                    }
                } else { // 采购类 单据 供应商字段统一为supplier
                    DynamicObject supplier = dataEntity.getDynamicObject("supplier");
                    if (supplier != null) {
                        DynamicObject invoiceCategory = supplier.getDynamicObject("invoicecategory");
                        if (invoiceCategory != null) {
                            invoiceCateIds.add(invoiceCategory.getLong("id"));
                        }
                    }
                }

            }
        }

        // 缓存供应商信息
        Map<Object, DynamicObject> cacheSupplierMap = BusinessDataServiceHelper.loadFromCache("bd_supplier", "invoicecategory",
                new QFilter("id", "in", supplierIds).toArray());
        // Categories of payable-bill suppliers are added here from the cached load; purchase-type
        // categories were already added in the first pass.
        for (Map.Entry<Object, DynamicObject> supplierMap : cacheSupplierMap.entrySet()) {
            DynamicObject supplier = supplierMap.getValue();
            DynamicObject invoiceCategory = supplier.getDynamicObject("invoicecategory");
            if (invoiceCategory != null) {
                invoiceCateIds.add(invoiceCategory.getLong("id"));
            }
        }

        // 开票类型 与 开票业务类型映射关系
        Map<Long,DynamicObject> invoiceBizMap = (Map<Long,DynamicObject>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "CommonHelperService",
                "getInvoiceBizTypes", new Object[]{invoiceCateIds, appId});

        // 进行赋值
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject invoiceBizType = dataEntity.getDynamicObject("invoicebiztype");
            // 开票业务类型为空，进行赋值
            if (invoiceBizType == null) {
                // 如果开票类型映射为空，直接取默认值
                if (invoiceBizMap == null) {
                    // A null map means the service returned no mapping, so every bill without a
                    // type gets the default.
                    dataEntity.set("invoicebiztype", defInvoiceBiz);
                } else {
                    DynamicObject supplier = null;
                    if (AP_FINAPBILL.equals(entityKey) || AP_BUSBILL.equals(entityKey)) { // 应付单据
                        String assTactType = dataEntity.getString(ASSTACTTYPE);
                        supplier = "bd_supplier".equals(assTactType) ? dataEntity.getDynamicObject(ASSTACT) : null;
                        if (supplier != null) {
                            // Swaps in the cached supplier, which holds invoicecategory; if
                            // asstacttype is not bd_supplier no supplier is used.
                            supplier = cacheSupplierMap.get(supplier.getPkValue());
                        }
                    } else { // 采购类 单据 供应商字段统一为supplier
                        // Purchase-type bills read the supplier straight from the bill, as in the
                        // first pass.
                        supplier = dataEntity.getDynamicObject("supplier");
                    }
                    // 供应商为空取默认值
                    if (supplier == null) {
                        dataEntity.set("invoicebiztype", defInvoiceBiz);
                    } else {
                        // Example: a supplier with category 7 gets the type mapped to 7; if 7 has
                        // no entry in the map, or the supplier has no category, the bill gets the
                        // default.
                        DynamicObject invoiceType = (DynamicObject) supplier.get("invoicecategory");
                        if (invoiceType != null) {
                            Long invoiceTypeId = invoiceType.getLong("id");
                            // 匹配开票类型对应的开票业务类型
                            DynamicObject newInvoiceBizType = invoiceBizMap.get(invoiceTypeId);
                            if (newInvoiceBizType != null) {
                                dataEntity.set("invoicebiztype", newInvoiceBizType);
                            } else {
                                dataEntity.set("invoicebiztype", defInvoiceBiz);
                            }
                        } else {
                            dataEntity.set("invoicebiztype", defInvoiceBiz);
                        }
                    }
                }
            }
        }
    }
}
