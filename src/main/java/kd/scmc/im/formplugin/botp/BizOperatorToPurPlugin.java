/*
 * Fills the purchaser on converted bills from the source bill's bizoperator field. For each target
 * bill, the operator id from its first source row is matched to a pur_bizperson record through
 * that record's person field. The record's id goes into the bill header's person and, where the
 * materialentry entry has a purchaser property, into every entry row. A bill is left unchanged
 * when the field is absent, when the operator is empty or zero, or when no record matches.
 */
package kd.scmc.im.formplugin.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizOperatorToPurPlugin extends AbstractConvertPlugIn {

    private static final String PUR_OPERATOR = "bizoperator";

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // Requests the operator field, so that its property can be read in afterFieldMapping.
        e.addSrcField("bizoperator");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntities) {
            @SuppressWarnings("unchecked")
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // Only the first source row is read, so a bill merged from several source rows takes
            // that row's operator.
            DynamicObject srcRow = srcRows.get(0);
            DynamicProperty property = (DynamicProperty) (e.getFldProperties().get(PUR_OPERATOR));
            if (property == null) {
                continue;
            }
            Long operator = (Long) property.getValue(srcRow);
            if (null == operator || operator.equals(0L)) {
                continue;
            }
            QFilter filter = new QFilter("person", "=", operator);
            // The cache is tried first; on a miss the record is loaded with only its id, which is
            // the only value used.
            DynamicObject person = BusinessDataServiceHelper.loadSingleFromCache("pur_bizperson", new QFilter[] {filter});
            if (null == person) {
                person = BusinessDataServiceHelper.loadSingle("pur_bizperson", "id", new QFilter[] {filter});
            }
            if (null == person) {
                continue;
            }
            billDataEntity.setValue("person_id", person.getPkValue());
            DynamicObject targetObj = billDataEntity.getDataEntity();
            if (targetObj.containsProperty("materialentry")) {
                DynamicObjectCollection materialentry = targetObj.getDynamicObjectCollection("materialentry");
                if (materialentry != null) {
                    // Rows are written only when the entry type declares purchaser, so target
                    // types without that field are skipped.
                    DynamicProperty purchaserProperties = materialentry.getDynamicObjectType().getProperty("purchaser");
                    if (purchaserProperties != null) {
                        for (DynamicObject row : materialentry) {
                            row.set("purchaser_id", person.getPkValue());
                        }
                    }
                }
            }
        }
    }
}
