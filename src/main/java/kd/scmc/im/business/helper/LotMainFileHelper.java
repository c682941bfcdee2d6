package kd.scmc.im.business.helper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 批号主档帮助类：批号主档（bd_lot）属于物料，按物料及批号唯一。
 */
public class LotMainFileHelper {
    /**
     * 批号F7只列出分录行物料的批号；批号字段 lot、lot1 分别对应物料字段 material、material1
     */
    public static void setLotMainfFileF7Filter(BeforeF7SelectEvent e, DynamicObject bill, DynamicObject entry, String lotFieldPath) {
        String lotKey = lotFieldPath.substring(lotFieldPath.lastIndexOf('.') + 1);
        DynamicObject material = entry == null ? null : entry.getDynamicObject("material" + lotKey.substring("lot".length()));
        Object masterId = material == null ? 0L : material.get("masterid_id");
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("material", "=", masterId));
    }

    /**
     * 分录行录入的批号在批号主档中按物料、批号找到或新建，并回填批号字段
     */
    public static void handleLotMainFileNumber(IFormView view, DynamicObject bill, DynamicObjectCollection rows, String itemKey,
            String lotFieldPath, String lotNumberField) {
        String lotKey = lotFieldPath.substring(lotFieldPath.lastIndexOf('.') + 1);
        String materialKey = "material" + lotKey.substring("lot".length());
        for (int i = 0; i < rows.size(); i++) {
            String number = rows.get(i).getString(lotNumberField);
            DynamicObject material = rows.get(i).getDynamicObject(materialKey);
            if (StringUtils.isBlank(number) || material == null) {
                continue;
            }
            QFilter filter = new QFilter("number", "=", number).and("material", "=", material.get("masterid_id"));
            DynamicObject lot = BusinessDataServiceHelper.loadSingleFromCache("bd_lot", "id", filter.toArray());
            if (lot == null) {
                lot = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_lot"));
                lot.set("number", number);
                lot.set("material", material.get("masterid_id"));
                SaveServiceHelper.save(new DynamicObject[] {lot});
            }
            rows.get(i).set(lotKey, lot.getPkValue());
            view.updateView(lotKey, i);
        }
    }
}
