/*
 * Runs an assembly bill form that has a parent entry grid (billentry) and, under each parent row,
 * a sub-entry grid (afterentity) whose fields carry a "1" suffix. The sub rows' qty1 and the
 * parent qty are kept linked through usagerate in both directions: qty1 is parent qty times
 * usagerate, and editing qty1 recomputes usagerate. The parent's inventory type, status, owner and
 * keeper are copied down to its sub rows. The class also fills in lot numbers from a remote
 * service, enables location fields per warehouse, and sets the currency from the organization.
 */
package kd.scmc.im.formplugin.assemblybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.formplugin.ImTransformBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens for row clicks on both grids so that the location field's enabled state is recomputed
 * whenever the user moves between rows.
 */
public class AssembBillEdit extends ImTransformBillEditPlugin implements RowClickEventListener
{
    /**
     * Row clicks on billentry and afterentity both go to entryRowClick, which handles the two
     * grids the same way.
     */
    public void registerListener(EventObject e) {
      super.registerListener(e);
      this.addItemClickListeners(new String[] { "scmcgenlotnum" });
      EntryGrid grid = (EntryGrid)getControl("billentry");
      grid.addRowClickListener(this);
      
      this.addItemClickListeners(new String[] { "advcontoolbarap1" });
      
      EntryGrid afterGrid = (EntryGrid)getControl("afterentity");
      afterGrid.addRowClickListener(this);
    }
    
    /**
     * Field enablement is set after binding because it depends on the row values that binding
     * loads.
     */
    public void afterBindData(EventObject e) {
      super.afterBindData(e);
      setAfterMaterialEntryKeeperEnable();
      setBeforeMaterialEntryLocationEnable();
    }

    
    public void entryRowClick(RowClickEvent evt) { setBeforeMaterialEntryLocationEnable(); }
    
    /**
     * Walks each afterentity row in the model, disables location1 when the row's warehouse has
     * location management turned off, and passes the row's material and its master material to
     * setSubEntryByMaterial. An empty or null collection returns at once.
     */
    private void setBeforeMaterialEntryLocationEnable() {
      
      IDataModel model = getModel();
      DynamicObjectCollection collections = model.getEntryEntity("afterentity");
      if (collections == null || collections.size() == 0) {
        return;
      }
      
      for (int i = 0; i < collections.size(); i++) {
        DynamicObject single = (DynamicObject)collections.get(i);
        
        DynamicObject warehouse = single.getDynamicObject("warehouse1");
        // A row with no warehouse is left as it is; only a warehouse whose isopenlocation is false
        // disables the field.
        if (warehouse != null && !warehouse.getBoolean("isopenlocation")) {
          getView().setEnable(Boolean.FALSE, i, new String[] { "location1" });
        }
        
        DynamicObject material = single.getDynamicObject("material1");
        DynamicObject masterMaterial = null;
        // The master material is looked up only for a non-null material, so setSubEntryByMaterial
        // can receive null for both.
        if (material != null) {
          masterMaterial = MaterialHelper.getMaterialByMatBiz(material);
        }
        setSubEntryByMaterial(material, masterMaterial, i);
      } 
    }

    /**
     * Disables keeper on each billentry row whose keepertype is "bos_org"; rows with any other or
     * a null keeper type keep their current state.
     */
    private void setAfterMaterialEntryKeeperEnable() {
      IDataModel model = getModel();
      DynamicObjectCollection collections = model.getEntryEntity("billentry");
      if (collections == null || collections.size() == 0) {
        return;
      }
      
      for (int i = 0; i < collections.size(); i++) {
        DynamicObject single = (DynamicObject)collections.get(i);
        String keeperType = single.getString("keepertype");
        if (keeperType != null && "bos_org".equals(keeperType)) {
          getView().setEnable(Boolean.FALSE, i, new String[] { "keeper" });
        }
      } 
    }
    
    /**
     * After the lot numbers are generated, the lot main-file handling runs even when getLotCode
     * returned without calling the service.
     */
    public void itemClick(ItemClickEvent evt) {
      super.itemClick(evt);
      String itemKey = evt.getItemKey();
      switch (itemKey) {
        case "scmcgenlotnum":
          getLotCode();
          saveLotMainFileInfo(itemKey, getModel());
          break;
        default:
          break;
      }
    }

    /**
     * Fills blank lot numbers through the remote LotCodeRuleService, telling it which entry,
     * material and lot fields to use through the param map. The service returns a map from 1-based
     * row sequence to either a lot number or a message that starts with "ERROR".
     */
    private void getLotCode() {
      IDataModel model = getView().getModel();
      Map<String, String> param = new HashMap<>(16);
      param.put("entryfield", "billentry");
      param.put("material", "material");
      param.put("lotmap", "lotnumber");
      
      DynamicObject dataEntity = model.getDataEntity(true);
      
      DynamicObjectCollection entryEntity = model.getEntryEntity("billentry");
      
      boolean flag = false;
      
      // only generate when some lot-managed row has a blank lot number
      if (dataEntity != null) {
        
        // Stops at the first lot-managed row whose lot number is null or blank; if no such row
        // exists the lot service is never called.
        for (Iterator iterator = entryEntity.iterator(); iterator.hasNext(); ) { DynamicObject row = (DynamicObject)iterator
              .next();
          String lotnum = row.getString("lotnumber");
          if (row.getBoolean("material.enablelot")) {
            
            if (lotnum == null || StringUtils.isEmpty(lotnum.trim())) {
              flag = true;
              break;
            } 
          } }
      
      }
      
      if (!flag) {
        return;
      }
      
      // The whole bill and its entries are sent together, so the service decides which rows get
      // numbers; the code below only applies what it returns.
      Map<Integer, String> map = (Map<Integer, String>)DispatchServiceHelper.invokeBizService("bd", "sbd", "LotCodeRuleService", "getLotCode", new Object[] { dataEntity, entryEntity, param });
      
      String lotKey = "lotnumber";
      StringBuilder sb = new StringBuilder();
      // Values are written inside beginInit/endInit so that the lot field changes raise no change
      // events; the rows changed are recorded so that they can be refreshed one by one afterwards.
      getView().getModel().beginInit();
      List<Integer> index = new ArrayList<>();
      Set<Map.Entry<Integer, String>> entrySet = map.entrySet();
      for (Map.Entry<Integer, String> entry : entrySet) {
        Integer seq = entry.getKey();
        String msg = entry.getValue();
        // The "ERROR" prefix is removed and each message is put on its own line. For example, an
        // entry {2, "ERRORxyz"} adds "xyz\n" and leaves row index 1 unchanged.
        if (msg.startsWith("ERROR")) {
          sb.append(msg.substring("ERROR".length())).append("\n"); continue;
        } 
        // The sequence is 1-based and the model row index is 0-based, so seq 3 writes to row index
        // 2.
        getView().getModel().setValue(lotKey, msg, seq.intValue() - 1);
        index.add(Integer.valueOf(seq.intValue() - 1));
      } 
      
      getView().getModel().endInit();
      // The view is refreshed only for rows that received a lot number, because values set during
      // init are not pushed to the view.
      index.forEach(p -> getView().updateView(lotKey, p.intValue()));

      
      // The error messages that were collected are shown together in one dialog after all
      // successful numbers have been applied.
      if (sb.length() > 0) {
        getView().showMessage(ResManager.loadKDString("生成批号异常", "AssembBillEdit_0", "scmc-im-formplugin", new Object[0]), sb.toString(), MessageTypes.Commit);
      }
    }
    
    /**
     * Passes the field names of the lot reference (billentry.lot) and the lot number to the
     * helper, together with the bill, its entries and the clicked item key.
     */
    private void saveLotMainFileInfo(String itemKey, IDataModel model)
    {
      String lotidField = "billentry.lot";
      String lotnumber = "lotnumber";
      DynamicObject bill = model.getDataEntity();
      DynamicObjectCollection entryEntity = model.getEntryEntity("billentry");
      LotMainFileHelper.handleLotMainFileNumber(getView(), bill, entryEntity, itemKey, lotidField, lotnumber);
    }
    

    @Override
    public void afterCreateNewData(EventObject e)
    {
      super.afterCreateNewData(e);
      setCurrency();
    }
    
    /**
     * Sets the bill currency to the organization's base currency. Clears it when there is no
     * organization or when the helper returns no currency map.
     */
    private void setCurrency()
    {
      DynamicObject org = (DynamicObject)getModel().getValue("org");
      if (org == null)
      {
        getModel().setValue("currency", null);
        return;
      }
      // The organization's primary key is cast to Long, so it must be stored as a Long id.
      Long orgId = (Long)org.getPkValue();
      Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
      if (map == null)
      {

        getModel().setValue("currency", null);
        return;
      }
      // If the map has no "baseCurrencyID" key, currency is set to null.
      getModel().setValue("currency", map.get("baseCurrencyID"));
    }
    

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e)
    {
      // Only the material1 selector gets an extra filter; the superclass still handles every
      // field, including material1, after that filter is added.
      String name = e.getProperty().getName();
      ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
      IDataModel model = getModel();
      switch (name) {
        case "material1":
          beforeMaterial1Select(e);
          break;
        default: 
          break;
      }
      super.beforeF7Select(e);
    }
    
    /**
     * Limits the material1 list so that it excludes any material sharing a master id with the
     * material on the current billentry row. For example, if that row's material has master id
     * 100, then "masterid.id != 100" is added. Nothing is added when the parent row has no
     * material.
     */
    private void beforeMaterial1Select(BeforeF7SelectEvent e) {
      IDataModel model = getModel();
      int parentindex = model.getEntryCurrentRowIndex("billentry");
      DynamicObject material = (DynamicObject)model.getValue("material", parentindex);
      if (material == null) {
        return;
      }
      ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
      
      showParameter.getListFilterParameter().getQFilters()
        .add(new QFilter("masterid.id", "!=", Long.valueOf(material.getLong("masterid.id"))));
    }

    /**
     * Dispatches field changes to the handlers that keep parent and sub-entry rows consistent.
     */
    public void propertyChanged(PropertyChangedArgs e)
    {
      // The thread-local flag suppresses all handling, the superclass included, only when it is
      // explicitly false; a null flag lets processing go on.
      Boolean triggerChangeEventLocal = (Boolean)DataChangeHelper.triggerChangeEventLocal.get();
      if (triggerChangeEventLocal != null && 
        !triggerChangeEventLocal.booleanValue())
      {
        return;
      }
      super.propertyChanged(e);
      String propName = e.getProperty().getName();
      switch (propName) {

        case "usagerate":
        // A change to either usage rate or component material recomputes that sub row's qty1 from
        // the parent qty.
        case "material1":

          useageratePropertyChange(e);
          break;

        case "material":

          materialPropertyChange(e);
          break;
        case "invtype":
        case "invstatus":
        case "owner":
        case "keeper":
          // Only the first changed row is used, and the parent field is copied into the matching
          // "1" field of every sub row under it.
          setAllSubEntryValueAsParent(propName, e.getChangeSet()[0].getRowIndex());
          break;
        case "warehouse1":
          beforeWarehousePropertyChange(e);
          break;
        case "qty":
          qtyPropetyChange(e);
          break;
        
        case "qtyunit2nd":
          qtyUnit2PropetyChange(e);
          break;
        
        case "qty1":
          beforeQtyPropertyChange(e);
          break;
        
        case "qtyunit2nd1":
          beforeQtyUnit2PropertyChange(e);
          break; }
    }
    
    /**
     * Copies one parent field into the matching sub field of all sub rows of the given parent row.
     * For example, parentKey "owner" writes "owner1".
     */
    private void setAllSubEntryValueAsParent(String parentKey, int parentIndex)
    {
      IDataModel model = getModel();
      // The values are set directly on the row objects inside init, so no property-change events
      // run for the sub rows.
      model.beginInit();
      DynamicObject row = model.getEntryRowEntity("billentry", parentIndex);
      DynamicObjectCollection entries = row.getDynamicObjectCollection("afterentity");
      String subkey = parentKey + "1";
      Object value = row.get(parentKey);
      for (int i = 0; i < entries.size(); i++) {
        ((DynamicObject)entries.get(i)).set(subkey, value);
      }
      model.endInit();

      
      // The refresh count comes from the model's current afterentity rows, not from the collection
      // updated above.
      int entryRowCount = getModel().getEntryRowCount("afterentity");
      for (int i = 0; i < entryRowCount; i++) {
        getView().updateView(subkey, i);
      }
    }
    
    /**
     * Enables location1 only when the newly chosen warehouse manages locations, and clears any
     * earlier location in both cases because it may not belong to the new warehouse.
     */
    private void beforeWarehousePropertyChange(PropertyChangedArgs e) {
      ChangeData data = e.getChangeSet()[0];
      DynamicObject newWarehouse = (DynamicObject)data.getNewValue();
      if (newWarehouse != null && newWarehouse.getBoolean("isopenlocation")) {
        getView().setEnable(Boolean.TRUE, data.getRowIndex(), new String[] { "location1" });
      } else {
        getView().setEnable(Boolean.FALSE, data.getRowIndex(), new String[] { "location1" });
      } 
      setValue("location1", null, data.getRowIndex(), false);
    }
    
    /**
     * Derives usagerate as qty1 divided by the parent qty, to 10 decimal places with rounding mode
     * 4 (half up). For example, qty1 3 and qty 7 give 0.4285714286.
     */
    private void beforeQtyPropertyChange(PropertyChangedArgs e) {
      IDataModel model = getModel();
      ChangeData data = e.getChangeSet()[0];
      BigDecimal beforeMaterialQty = (BigDecimal)data.getNewValue();
      int parentRowIndex = data.getParentRowIndex();
      BigDecimal qty = (BigDecimal)model.getValue("qty", parentRowIndex);
      

      BigDecimal useageRate = null;
      // A null or zero parent qty gives a rate of 0 rather than a division by zero.
      if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
        useageRate = BigDecimal.ZERO;
      } else {
        useageRate = beforeMaterialQty.divide(qty, 10, 4);
      } 
      

      int rowIndex = data.getRowIndex();

      
      // The rate is written inside init so that it does not raise the usagerate change handler,
      // which would recompute qty1 from the rounded rate.
      model.beginInit();
      model.setValue("usagerate", useageRate, rowIndex, parentRowIndex);
      model.endInit();
      getView().updateView("usagerate", rowIndex, parentRowIndex);
    }
    
    /**
     * Recomputes usagerate from the row's current qty1 when the second unit quantity changes,
     * using the same zero guard and 10-digit half-up division as the qty1 handler. Unlike that
     * handler, it writes through setValue rather than inside init.
     */
    private void beforeQtyUnit2PropertyChange(PropertyChangedArgs e) {
      IDataModel model = getModel();
      ChangeData data = e.getChangeSet()[0];
      BigDecimal beforeMaterialQty = data.getDataEntity().getBigDecimal("qty1");
      
      int parentRowIndex = data.getParentRowIndex();
      
      BigDecimal qty = (BigDecimal)model.getValue("qty", parentRowIndex);
      

      BigDecimal useageRate = null;
      if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
        useageRate = BigDecimal.ZERO;
      } else {
        useageRate = beforeMaterialQty.divide(qty, 10, 4);
      } 

      
      int rowIndex = data.getRowIndex();
      setValue("usagerate", useageRate, rowIndex, false);
    }
    
    /**
     * When the parent material changes, all afterentity rows are deleted, because components
     * chosen for the old material are excluded or set for it only.
     */
    private void materialPropertyChange(PropertyChangedArgs e) {
      getModel().deleteEntryData("afterentity");
    }
    
    /**
     * Recomputes qty1 for every sub row under the changed parent row from the new parent qty.
     */
    private void qtyPropetyChange(PropertyChangedArgs e) {
      IDataModel model = getModel();
      ChangeData changeData = e.getChangeSet()[0];
      BigDecimal qty = (BigDecimal)changeData.getNewValue();
      int parentRowIndex = changeData.getRowIndex();
      DynamicObjectCollection subEntrys = (DynamicObjectCollection)model.getValue("afterentity", parentRowIndex);
      int size = subEntrys.size();
      for (int i = 0; i < size; i++) {
        setBeforeAssembQty(i, qty, parentRowIndex);
      } 
    }

    
    /**
     * Uses the parent row's stored qty. The loop bound is the size of the model's current
     * afterentity collection.
     */
    private void qtyUnit2PropetyChange(PropertyChangedArgs e) {
      IDataModel model = getModel();
      ChangeData changeData = e.getChangeSet()[0];
      BigDecimal qty = changeData.getDataEntity().getBigDecimal("qty");
      int size = model.getEntryEntity("afterentity").size();

      
      for (int i = 0; i < size; i++)
      {
        setBeforeAssembQty(i, qty, changeData.getRowIndex());
      }
    }
    
    /**
     * Recomputes qty1 for the one changed sub row from its parent's qty and the current usagerate.
     */
    private void useageratePropertyChange(PropertyChangedArgs e) {
      ChangeData changeData = e.getChangeSet()[0];
      int parentRowIndex = changeData.getParentRowIndex();
      BigDecimal qty = (BigDecimal)getModel().getValue("qty", parentRowIndex);
      int rowIndex = changeData.getRowIndex();
      setBeforeAssembQty(rowIndex, qty, parentRowIndex);
    }
    
    /**
     * Cancels adding sub rows, and the sub-entry inventory query, when the current billentry row
     * has no material, and shows a tip instead.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args)
    {
      super.beforeDoOperation(args);
      String key = FormUtils.getOpKey(args);
      switch (key) {
        case "newafterentry":
        case "after_scmcinvquery":
          IDataModel model = getModel();
          int parentindex = model.getEntryCurrentRowIndex("billentry");
          Object material = model.getValue("material", parentindex);
          if (material == null) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("请选择组装后的物料。", "AssembBillEdit_2", "scmc-im-formplugin", new Object[0]));
          } 
          break;
      } 
    }

    
    /**
     * Only rows added to afterentity get defaults; other entries are left to the superclass.
     */
    public void afterAddRow(AfterAddRowEventArgs e)
    {
      super.afterAddRow(e);
      String name = e.getEntryProp().getName();
      switch (name) {
        case "afterentity":
          afterentryAddRow(e);
          break;
      } 
    }
    
    /**
     * Each new sub row gets qty1 from the current parent row's qty and usagerate, then inherits
     * the parent's inventory type, status, owner type, owner, keeper type and keeper.
     */
    private void afterentryAddRow(AfterAddRowEventArgs e) {
      IDataModel model = getModel();
      int parentRowIndex = model.getEntryCurrentRowIndex("billentry");
      BigDecimal qty = (BigDecimal)model.getValue("qty", parentRowIndex);
      RowDataEntity[] rowDataEntities = e.getRowDataEntities();
      for (RowDataEntity rowDataEntity : rowDataEntities) {
        int rowIndex = rowDataEntity.getRowIndex();
        setBeforeAssembQty(rowIndex, qty, parentRowIndex);

        
        setSubEntryValueFromParent(rowIndex, parentRowIndex, new String[] { "invtype", "invstatus", "ownertype", "owner", "keepertype", "keeper" });
      } 
    }
    
    /**
     * Computes qty1 as parent qty times usagerate, with no rounding. For example, qty 5 and rate
     * 0.4 give 2.0. The quantity tip is shown before the value is written, and the product is also
     * returned.
     */
    private BigDecimal setBeforeAssembQty(int rowIndex, BigDecimal qty, int parentRowIndex) {
      IDataModel model = getModel();
      BigDecimal useageRate = (BigDecimal)model.getValue("usagerate", rowIndex, parentRowIndex);
      BigDecimal beforeAssembQty = qty.multiply(useageRate);
      
      showQtyErrorTip(beforeAssembQty);
      model.setValue("qty1", beforeAssembQty, rowIndex, parentRowIndex);
      return beforeAssembQty;
    }
    
    public static void showQtyErrorTip(BigDecimal qtyAmount) { CommonUtils.showQtyErrorTip(qtyAmount); }
    
    /**
     * For each parent key, reads the parent row's value and writes it into the key with a "1"
     * suffix on the given sub row.
     */
    private void setSubEntryValueFromParent(int rowIndex, int parentIndex, String... parentKey) {
      IDataModel model = getModel();
      for (String key : parentKey) {
        String subkey = key + "1";
        Object value = model.getValue(key, parentIndex);
        setValue(subkey, value, rowIndex, true);
      } 
    }
    

    /**
     * Imported bills get their currency set again from the organization, as new bills do in
     * afterCreateNewData.
     */
    public void afterImportData(ImportDataEventArgs e)
    {
      super.afterImportData(e);
      setCurrency();
    }
}
