/*
 * Bill form plugin that sets up the ffiltergrid filter control from custom parameters passed when
 * the form is opened. Given an entity number, it builds that entity's filter columns with optional
 * flex-field and head-only flags, drops the two materialmasterid.auxpty columns, and resets the
 * grid's condition; with no entity number, the grid is emptied. In both cases the grid is then
 * pushed to the client.
 */
package kd.scmc.im.formplugin.tpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;

import org.apache.commons.lang3.StringUtils;

public class FieldHandlePlugin extends AbstractBillPlugIn {
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    String entityTypeStr = (String)getView().getFormShowParameter().getCustomParams().get("entitynumber");
    String onlyHeadField = (String)getView().getFormShowParameter().getCustomParams().get("onlyheadfield");
    String needFlexField = (String)getView().getFormShowParameter().getCustomParams().get("needflexfield");
    FilterGrid filterGrid = (FilterGrid)getView().getControl("ffiltergrid");
    // A null or empty entitynumber clears the condition, the columns and the entity number.
    if (StringUtils.isEmpty(entityTypeStr)) {
      filterGrid.SetValue(new FilterCondition());
      filterGrid.setFilterColumns(new ArrayList<>());
      filterGrid.setEntityNumber(null);
    } else {
      MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityTypeStr);
      GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(entityType);
      // The flags are strings: only the text true turns an option on, any other non-empty text
      // turns it off, and a missing flag leaves the default in place.
      if (StringUtils.isNotEmpty(needFlexField))
        getFilterFieldsParameter.setNeedFlexField(String.valueOf(true).equals(needFlexField)); 
      if (StringUtils.isNotEmpty(onlyHeadField))
        getFilterFieldsParameter.setOnlyMainEntityField(String.valueOf(true).equals(onlyHeadField)); 
      // Splitting on the comma yields the two field names that are left out below.
      List<String> removeCols = Arrays.asList("materialmasterid.auxpty.number,materialmasterid.auxpty.name".split("\\,"));
      List<Map<String, Object>> filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
      // Each column map is matched on its fieldName entry, and every matching column is removed.
      filterColumns = filterColumns.stream().filter(i -> !removeCols.contains((String)i.get("fieldName"))).collect(Collectors.toList());
      filterGrid.SetValue(new FilterCondition());
      filterGrid.setFilterColumns(filterColumns);
      filterGrid.setEntityNumber(entityType.getName());
    } 
    // The grid setup is sent to the client in both branches.
    getView().updateView("ffiltergrid");
  }
}
