package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 批号主档帮助类：批号主档（bd_lot）属于物料。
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
}
