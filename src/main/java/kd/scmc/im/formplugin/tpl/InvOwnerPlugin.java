/*
 * Bill plugin that defaults and restricts the owner on billentry rows. The owner F7 is filtered to
 * the owners returned for the bill's org and bill type. Whenever a row's ownertype is bos_org, the
 * org's default owner is written into that row through dealOwner: for every row on new data, for
 * each added row, and when a row's ownertype changes to bos_org.
 */
package kd.scmc.im.formplugin.tpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Locale;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.utils.CommonUtils;

public class InvOwnerPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // This plugin is registered as the F7 listener of the owner field only when the form has that
    // control.
    BasedataEdit entryOwner = (BasedataEdit)getView().getControl("owner");
    if (entryOwner != null)
      entryOwner.addBeforeF7SelectListener(this); 
  }
  
  public void beforeF7Select(BeforeF7SelectEvent event) {
    String fieldKey = event.getProperty().getName();
    ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
    DynamicObject billType = (DynamicObject)getModel().getValue("billtype");
    switch (fieldKey) {
      case "owner":
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        if (org == null || billType == null)
          break;
        // Without org or bill type, or if no owners are returned, the F7 is left unfiltered.
        ArrayList<Object> array = OwnerHelper.getOwners((Long)org.getPkValue(), (Long)billType.getPkValue());
        if (array.size() != 0) {
          QFilter ownerFilter = new QFilter("id", "in", array);
          showParameter.getListFilterParameter().setFilter(ownerFilter);
        } 
        break;
    } 
  }
  
  public void afterCreateNewData(EventObject e) {
    // A new bill applies the default owner across all of its existing entry rows.
    DynamicObject org = (DynamicObject)getModel().getValue("org");
    dealOwner(org, true, 0);
  }
  
  public void afterAddRow(AfterAddRowEventArgs e) {
    super.afterAddRow(e);
    String entryName = e.getEntryProp().getName();
    // Only rows added to billentry are handled, each one by its own row index.
    if ("billentry".equals(entryName)) {
      DynamicObject org = (DynamicObject)getModel().getValue("org");
      for (RowDataEntity rowData : e.getRowDataEntities()) {
        dealOwner(org, false, rowData.getRowIndex());
      }
    } 
  }
  
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    // Only the first change in the set is examined.
    ChangeData changeSet = e.getChangeSet()[0];
    Object newValue = changeSet.getNewValue();
    Object oldValue = changeSet.getOldValue();
    // A non-null value equal to the old one is ignored, while a null new value always goes on to
    // the switch.
    if (!CommonUtils.isNull(newValue) && newValue.equals(oldValue))
      return; 
    String key = e.getProperty().getName();
    int index = changeSet.getRowIndex();
    switch (key.toLowerCase(Locale.ENGLISH)) {
      case "ownertype":
        // Only a change to bos_org fills in the owner; other owner types leave it as it is.
        if ("bos_org".equals(newValue)) {
          DynamicObject org = (DynamicObject)getModel().getValue("org");
          dealOwner(org, false, index);
        } 
        break;
    } 
  }
  
  private void dealOwner(DynamicObject org, boolean isCreateNew, int rowIndex) {
    // Without an org the owner id stays 0, and that value is still written to bos_org rows.
    Long ownerID = 0L;
    if (!CommonUtils.isNull(org))
      ownerID = OwnerHelper.getDefaultOwner((Long)org.getPkValue()); 
    // When isCreateNew is true, every billentry row is scanned; otherwise only rowIndex is
    // touched, and in both cases only rows whose ownertype is bos_org are changed.
    if (isCreateNew) {
      int entryRowCount = getModel().getEntryRowCount("billentry");
      for (int i = 0; i < entryRowCount; i++) {
        Object OwnerType = getModel().getValue("ownertype", i);
        if ("bos_org".equals(OwnerType))
          getModel().setValue("owner", ownerID, i); 
      } 
    } else {
      Object OwnerType = getModel().getValue("ownertype", rowIndex);
      if ("bos_org".equals(OwnerType))
        getModel().setValue("owner", ownerID, rowIndex); 
    } 
  }
}
