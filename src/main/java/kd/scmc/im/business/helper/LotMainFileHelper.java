/*
 * Keeps lot numbers on bill entries in step with the lot master. It filters the lot lookup by the
 * row's material, copies a picked lot's number into the number field, and finds or creates the lot
 * master record for each row's typed number. A lot field whose key ends in 1 reads material1
 * instead of material.
 */
package kd.scmc.im.business.helper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 批号主档帮助类：批号主档（bd_lot）属于物料，按物料及批号唯一。
 */
public class LotMainFileHelper {
    /**
     * 批号F7只列出分录行物料的批号
     */
    public static void setLotMainfFileF7Filter(BeforeF7SelectEvent e, DynamicObject bill, DynamicObject entry, String lotFieldPath) {
        // Only the last segment of a dotted path is the field key on the row.
        String lotKey = lotFieldPath.substring(lotFieldPath.lastIndexOf('.') + 1);
        DynamicObject material = entry == null ? null : entry.getDynamicObject(getMaterialKey(lotKey));
        // Lots belong to the material master, so masterid_id is used. With no row or no material,
        // 0 is used so the list stays filtered.
        Object masterId = material == null ? 0L : material.get("masterid_id");
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("material", "=", masterId));
    }

    /**
     * 选择批次后，批号字段取批次的编码（不联动批号的修改）
     */
    public static void changeLot(PropertyChangedArgs e, IDataModel model, IFormView view, String entryKey, int row,
            String lotFieldPath, String lotNumberField) {
        DynamicObject lot = (DynamicObject) e.getChangeSet()[0].getNewValue();
        // Setting the value with change events off stops handlers from reacting to the number
        // change.
        DataChangeHelper.setValue(model, lotNumberField, lot == null ? null : lot.getString("number"), row, false);
        view.updateView(lotNumberField, row);
    }

    /**
     * 分录行录入的批号在批号主档中按物料、批号找到或新建，并回填批号字段
     */
    public static void handleLotMainFileNumber(IFormView view, DynamicObject bill, DynamicObjectCollection rows, String itemKey,
            String lotFieldPath, String lotNumberField) {
        String lotKey = lotFieldPath.substring(lotFieldPath.lastIndexOf('.') + 1);
        String materialKey = getMaterialKey(lotKey);
        for (int i = 0; i < rows.size(); i++) {
            String number = rows.get(i).getString(lotNumberField);
            DynamicObject material = rows.get(i).getDynamicObject(materialKey);
            // Rows with no typed number or no material are left alone.
            if (StringUtils.isBlank(number) || material == null) {
                continue;
            }
            QFilter filter = new QFilter("number", "=", number).and("material", "=", material.get("masterid_id"));
            // Lots are looked up by number and material master together, so the same number under
            // two materials is two separate lots.
            DynamicObject lot = BusinessDataServiceHelper.loadSingleFromCache("bd_lot", "id", filter.toArray());
            if (lot == null) {
                lot = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_lot"));
                lot.set("number", number);
                lot.set("material", material.get("masterid_id"));
                // A new lot is saved immediately so that it has a primary key to write back to the
                // row.
                SaveServiceHelper.save(new DynamicObject[] {lot});
            }
            // The loop index i is used as the entry row for both the write and the repaint.
            rows.get(i).set(lotKey, lot.getPkValue());
            view.updateView(lotKey, i);
        }
    }

    /**
     * 批号唯一性控制范围（供应链参数 sbs_scmcapplevelparam 的 unqctrl）；未设置时为 0
     */
    public static int getUnqctrl() {
        DynamicObject param = QueryServiceHelper.queryOne("sbs_scmcapplevelparam", "unqctrl", new QFilter[0]);
        // Reads a single parameter row with no filter. If there is no row, the result is 0.
        return param == null ? 0 : param.getInt("unqctrl");
    }

    /** 批次字段对应的物料字段：转换后批次（lot1）对应 material1，其余对应 material */
    private static String getMaterialKey(String lotKey) {
        // For example, lot1 gives material1 and lot gives material.
        return lotKey.endsWith("1") ? "material1" : "material";
    }
}
