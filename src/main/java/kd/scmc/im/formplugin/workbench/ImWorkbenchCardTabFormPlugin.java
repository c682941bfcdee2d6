package kd.scmc.im.formplugin.workbench;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FmtInfoUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MaterielEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BillTypeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.mpscmm.msbd.workbench.formplugin.GridCardPlugin;
import kd.scmc.im.business.workbench.InterfaceCfgField;
import kd.scmc.im.business.workbench.WorkbenchBeforeF7SelectHelper;
import kd.scmc.im.business.workbench.WorkbenchFieldsConditionShowAndLockHelper;
import kd.scmc.im.business.workbench.WorkbenchPropertyChangeHelper;
import kd.scmc.im.business.workbench.WorkbenchServiceHelper;

import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * Registers itself as the before-F7 listener on the basedata-style editors that onGetControl
 * creates, so every lookup on those fields is routed through beforeF7Select.
 */
public class ImWorkbenchCardTabFormPlugin extends GridCardPlugin implements RowClickEventListener, BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(ImWorkbenchCardTabFormPlugin.class);

    /**
     * 获取目标单据类型
     */
    private final static String CAKEY_TAR_ENTITY_TYPE_KEY = "tarEntityType";

    /**
     * 是否从BOTP转单带入数据
     */
    private final static String DATA_FROM_BOTP_KEY = "dataFromBOTP";

    /**
     * Entity number whose metadata supplies the field definitions, server editors and cloned
     * properties for every configured field key.
     */
    private final static String IM_WORKBENCH_MODAL = "im_workbench_modal";

    /**
     * 实体属性缓存
     */
    private final MultiKeyMap<String, EntityItem> entityItemCache = new MultiKeyMap<>();

    /**
     * 实体缓存
     */
    private final Map<String, MainEntityType> mainEntityTypeCache = new HashMap<>(4);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Sets up the card when data is bound. Any exception is logged and shown as an error
     * notification rather than thrown, so the form still opens, possibly without some tabs or
     * data.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        try {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The show parameters are cast to a fastjson JSONObject; if they are not one, the cast
            // fails and the catch below reports it.
            JSONObject paramMap = (JSONObject) formShowParameter.getCustomParams();
            // 目标单据实体
            String type = (String) paramMap.get("type");
            // 缓存起来，后面调用多
            this.getPageCache().put(CAKEY_TAR_ENTITY_TYPE_KEY, type);
            // 隐藏所有页签
            Tab tab = this.getView().getControl("tabap");
            // The keys of every tab page are collected and hidden in one call, so the only tabs
            // left visible are those the loop below turns back on because they received configured
            // fields.
            List<Control> items = tab.getItems();
            String[] array = items.stream().map(Control::getKey).toArray(String[]::new);
            this.getView().setVisible(false, array);

            // 构建所需要显示页签
            Map<String, FieldsetPanelAp> tabFieldsMap = buildTabColumnPanelApMap();
            for (Map.Entry<String, FieldsetPanelAp> fieldsetPanelApEntry : tabFieldsMap.entrySet()) {
                String tabKey = fieldsetPanelApEntry.getKey();
                // 设置页签可见
                this.getView().setVisible(true, tabKey);
                // 往容器中加入
                FieldsetPanelAp fieldsetPanelAp = fieldsetPanelApEntry.getValue();
                // The form must have a container keyed tabKey + "fieldap". Only the children built
                // from the panel are appended to it, not the panel (keyed "fieldap1") itself,
                // matching the items loadCustomControlMetas sends to the client under the same id.
                Container myFldPanel = this.getView().getControl(tabKey + "fieldap");
                myFldPanel.getItems().addAll(((Container) fieldsetPanelAp.buildRuntimeControl()).getItems());
                // 生成control索引，用于引入控件的回调
                this.getView().createControlIndex(myFldPanel.getItems());
            }

            // 父界面行ID与目标单据数据
            String rowId = (String) paramMap.get("rowId");
            // rowData is a row of the target bill serialized by the parent; when it is empty,
            // nothing is filled, but lock and visibility are still applied below.
            String rowData = (String) paramMap.get("rowData");
            // 填充列数据
            if (!StringUtils.isEmpty(rowData)) {
                // Deserialized with the bill type just cached, and only the first object of the
                // result is used as the bill.
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(type);
                Object[] cacheData = DynamicObjectSerializeUtil.deserialize(rowData, dataEntityType);
                DynamicObject rowDataDynamicObject = (DynamicObject) cacheData[0];
                // 填充带入数据
                fillColumnData(rowId, rowDataDynamicObject);
            }
            // 设置界面属性
            setPageShowProperty();
        } catch (Exception ex) {
            // Logged with the full stack, while the user sees only the exception message.
            logger.error("库存工作台详情页数据加载异常：", ex);
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * 生成对应Tab页面接口
     *
     * @return map
     */
    private Map<String, FieldsetPanelAp> buildTabColumnPanelApMap() {

        // Goes through the page cache, so the configuration is loaded from the database only on
        // the first call in a page.
        List<InterfaceCfgField> interfaceFieldList = getInterfaceFieldFromCache();
        return this.buildTabColumnPanelApMap(interfaceFieldList);
    }

    /**
     * 生成对应Tab页面
     *
     * @param interfaceFieldList 映射字段集合
     * @return map
     */
    private Map<String, FieldsetPanelAp> buildTabColumnPanelApMap(List<InterfaceCfgField> interfaceFieldList) {

        // Maps tab key to the panel holding that tab's fields. It is a HashMap, so callers iterate
        // tabs in no fixed order, while fields inside one panel keep configuration order.
        Map<String, FieldsetPanelAp> tabFieldsMap = new HashMap<>(8);
        // The modal entity's runtime metadata is read again on each call; field definitions come
        // from it, not from the form's own type.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(IM_WORKBENCH_MODAL, MetaCategory.Entity), MetaCategory.Entity);

        for (InterfaceCfgField interfaceCfg : interfaceFieldList) {
            String wbTab = interfaceCfg.getTab();
            boolean isShow = interfaceCfg.getShow();
            boolean isLock = interfaceCfg.getLock();
            boolean mustInput = interfaceCfg.getMustInput();
            // A shown field is visible in all listed statuses; a hidden one gets an empty status
            // list.
            String visible = isShow ? "init,new,edit,view,submit,audit" : "";
            // A field with no tab is forced into baseinfotab and made invisible even if configured
            // as shown. For example, tab "" with show=true yields tab baseinfotab and visible "".
            if (StringUtils.isBlank(wbTab)) {
                visible = "";
                wbTab = "baseinfotab";
            }
            // The tab key is copied to an effectively final local for the lambda; the panel is
            // created once per tab as a wrapping row, and later fields of the same tab reuse it.
            String finalWbTab = wbTab;
            FieldsetPanelAp fieldsetPanelAp = tabFieldsMap.computeIfAbsent(wbTab, k -> {
                FieldsetPanelAp headAp = new FieldsetPanelAp();
                headAp.setDirection("row");
                headAp.setWrap(true);
                headAp.setKey(finalWbTab + "fieldap1");
                return headAp;
            });
            String interfaceField = interfaceCfg.getInterfaceField();
            // The field definition is looked up by the configured key in the modal entity's
            // metadata; its name becomes the control caption.
            Field<?> fieldByKey = entityMetadata.getFieldByKey(interfaceField);
            FieldAp fieldAp = new FieldAp();
            fieldAp.setId(interfaceField);
            fieldAp.setKey(interfaceField);
            fieldAp.setName(fieldByKey.getName());
            fieldAp.setFireUpdEvt(true);
            fieldAp.setF7MultipleSelect(false);
            fieldAp.setQuickAddNew(false);
            // Configured locks apply in the new, edit, submit and audit statuses; an unlocked
            // field gets an empty status list.
            fieldAp.setLock(isLock ? "new,edit,submit,audit" : "");
            fieldAp.setVisible(visible);
            // The required flag comes from configuration and is set on the metadata field object
            // before it is attached.
            fieldByKey.setMustInput(mustInput);
            fieldAp.setField(fieldByKey);
            // A bill-type field is replaced on the control by a plain basedata field that carries
            // the same key, base entity, name, data type, edit style, features and required flag.
            if (fieldByKey instanceof BillTypeField) {
                BasedataField basedataField = new BasedataField();
                basedataField.setKey(fieldByKey.getKey());
                basedataField.setBaseEntityId(((BillTypeField) fieldByKey).getBaseEntityId());
                basedataField.setName(fieldByKey.getName());
                basedataField.setBizDataType(fieldByKey.getBizDataType());
                basedataField.setBasedataEditStyle(((BillTypeField) fieldByKey).getBasedataEditStyle());
                basedataField.setFeatures(fieldByKey.getFeatures());
                basedataField.setMustInput(fieldByKey.isMustInput());
                fieldAp.setField(basedataField);

            }
            fieldsetPanelAp.getItems().add(fieldAp);
        }


        // Tabs with no configured fields are absent from the map, which is why beforeBindData
        // leaves them hidden.
        return tabFieldsMap;
    }


    /**
     * 获取接口映射关系
     *
     * @return 返回接口映射关系
     */
    private List<InterfaceCfgField> getInterfaceFieldFromCache() {
        // The page cache holds the field list as JSON under "interfaceFieldCache". Later calls
        // return a freshly deserialized list each time, so changes made to a returned list are not
        // kept.
        String interfaceFieldCache = this.getPageCache().get("interfaceFieldCache");
        if (StringUtils.isEmpty(interfaceFieldCache)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            JSONObject paramMap = (JSONObject) formShowParameter.getCustomParams();
            // "id" is the primary key of the interface configuration record.
            Object id = paramMap.get("id");
            List<InterfaceCfgField> interfaceFieldList = this.getInterfaceFieldList(id);
            this.getPageCache().put("interfaceFieldCache", SerializationUtils.toJsonString(interfaceFieldList));
            return interfaceFieldList;
        }
        return SerializationUtils.fromJsonStringToList(interfaceFieldCache, InterfaceCfgField.class);
    }

    /**
     * 获取接口映射关系
     *
     * @param interfaceCfgId 配置接口id
     * @return 接口映射关系集合
     */
    private List<InterfaceCfgField> getInterfaceFieldList(Object interfaceCfgId) {
        // With no id the card has no configured fields, so no tab is shown and nothing is filled.
        if (Objects.isNull(interfaceCfgId)) {
            return Collections.emptyList();
        }
        // The id is parsed from its string form; a non-numeric value throws NumberFormatException.
        long cfgId = Long.parseLong(interfaceCfgId.toString());
        DynamicObject interfaceCfgDy = BusinessDataServiceHelper.loadSingle(cfgId, "im_wb_interfacecfg");
        // A missing configuration record gives an empty field list, the same result as a missing
        // id.
        if (interfaceCfgDy == null) {
            return Collections.emptyList();
        }
        return WorkbenchServiceHelper.getInterfaceFieldList(interfaceCfgDy);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * 获取实体属性
     *
     * @param entityType 实体标识
     * @param field      字段key
     */
    private EntityItem findEntityItem(String entityType, String field) {
        // Loads the runtime metadata of the entity and stores each of its items under the two keys
        // (entity number, item key), then returns the item for the requested field, or null if the
        // entity has no item with that key.
        if (!entityItemCache.containsKey(entityType)) {
            EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityType, MetaCategory.Entity), MetaCategory.Entity);
            for (EntityItem<?> entityItem : entityMeta.getItems()) {
                entityItemCache.put(entityType, entityItem.getKey(), entityItem);
            }
        }
        return entityItemCache.get(entityType, field);
    }


    @Override
    public void loadCustomControlMetas(final LoadCustomControlMetasArgs e) {
        // Runs when control metadata is sent to the client. The field list is built from the id in
        // the event's own show parameter rather than from the page cache.
        super.loadCustomControlMetas(e);
        Map<String, Object> customParams = ((FormShowParameter) e.getSource()).getCustomParams();
        Object id = customParams.get("id");
        List<InterfaceCfgField> interfaceFieldList = this.getInterfaceFieldList(id);
        // 再构建一次界面布局
        Map<String, FieldsetPanelAp> tabFieldsMap = buildTabColumnPanelApMap(interfaceFieldList);
        for (Map.Entry<String, FieldsetPanelAp> fieldsetPanelApEntry : tabFieldsMap.entrySet()) {
            String tabKey = fieldsetPanelApEntry.getKey();
            FieldsetPanelAp fieldsetPanelAp = fieldsetPanelApEntry.getValue();
            // Each entry tells the client that the container tabKey + "fieldap" holds the field
            // controls built for that tab; these are the same containers beforeBindData fills on
            // the server side.
            Map<String, Object> headMap = new HashMap<>();
            headMap.put("id", tabKey + "fieldap");
            Map<String, Object> itemMap = fieldsetPanelAp.createControl();
            headMap.put("items", itemMap.get("items"));
            e.getItems().add(headMap);
        }

    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Supplies the server editor for a requested key. Keys that are not properties of the
        // modal entity return early, leaving whatever the base class set.
        super.onGetControl(e);
        String field = e.getKey();
        // Property types are judged from the modal entity, not the form's extended type. The
        // branches are tested in order and the first match wins, so a property matching an earlier
        // branch never reaches the BasedataProp branch.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(IM_WORKBENCH_MODAL);
        IDataEntityProperty property = mainEntityType.findProperty(field);
        if (property == null) {
            return;
        }
        // The bill-number field gets a plain text editor regardless of its property type.
        if ((mainEntityType instanceof BillEntityType) && field.equals(((BillEntityType) mainEntityType).getBillNo())) {
            // 单据编号
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(e.getKey());
            textEdit.setView(this.getView());
            e.setControl(textEdit);
        } else if (property instanceof ItemClassTypeProp) {
            // 物料分类
            Field entityItem = (Field) this.findEntityItem(IM_WORKBENCH_MODAL, field);
            // Item-class-type fields get the editor their metadata field builds, without an F7
            // listener.
            FieldEdit edit = entityItem.buildServerEditor();
            edit.setKey(e.getKey());
            edit.setView(this.getView());
            e.setControl(edit);
        } else if (property instanceof ItemClassProp) {
            // 物料小类
            Field entityItem = (Field) this.findEntityItem(IM_WORKBENCH_MODAL, field);
            FieldEdit edit = entityItem.buildServerEditor();
            edit.setKey(e.getKey());
            edit.setView(this.getView());
            // The F7 listener is attached only when the editor built from metadata turns out to be
            // a basedata editor.
            if (edit instanceof BasedataEdit) {
                ((BasedataEdit) edit).addBeforeF7SelectListener(this);
            }
            e.setControl(edit);
        } else if (property instanceof MaterielProp) {
            // 物料
            MaterielEdit materielEdit = new MaterielEdit();
            materielEdit.setKey(field);
            materielEdit.setView(this.getView());
            materielEdit.addBeforeF7SelectListener(this);
            e.setControl(materielEdit);
        } else if (property instanceof FlexProp) {
            // 辅助属性
            Field entityItem = (Field) this.findEntityItem(IM_WORKBENCH_MODAL, field);
            // Flex fields also use the metadata-built editor and get no F7 listener.
            FieldEdit flexEdit = entityItem.buildServerEditor();
            flexEdit.setKey(field);
            flexEdit.setView(this.getView());
            e.setControl(flexEdit);
        } else if (property instanceof UnitProp) {
            // 计量单位
            Field entityItem = (Field) this.findEntityItem(IM_WORKBENCH_MODAL, field);
            // The editor built for a unit field is cast to UnitEdit so the F7 listener can be
            // attached.
            UnitEdit unitEdit = (UnitEdit) entityItem.buildServerEditor();
            unitEdit.setKey(field);
            unitEdit.setView(this.getView());
            unitEdit.addBeforeF7SelectListener(this);
            e.setControl(unitEdit);
        } else if (property instanceof BasedataProp) {
            // 基础资料
            BasedataEdit basedataEdit = new BasedataEdit();
            basedataEdit.setKey(field);
            basedataEdit.setView(this.getView());
            basedataEdit.addBeforeF7SelectListener(this);
            e.setControl(basedataEdit);
        } else if (property instanceof MuliLangTextProp || property instanceof TextProp) {
            // 多语文本
            TextEdit edit = new TextEdit();
            edit.setKey(field);
            edit.setView(this.getView());
            e.setControl(edit);
        }
        // 其他控件类型按字段元数据构建编辑器
        else{
            // Any other property type found in the modal entity uses the editor its metadata field
            // builds.
            Field entityItem = (Field) this.findEntityItem(IM_WORKBENCH_MODAL, field);
            FieldEdit edit = entityItem.buildServerEditor();
            edit.setKey(e.getKey());
            edit.setView(this.getView());
            e.setControl(edit);
        }
    }

    /**
     * 构建实体类型
     *
     * @param e 事件参数
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType oldMainType = e.getOriginalEntityType();
        try {
            MainEntityType newMainType = createNewEntityType(oldMainType);
            e.setNewEntityType(newMainType);
        } catch (Exception exp) {
            throw new KDException(exp, new ErrorCode("getEntityType", exp.getMessage()));
        }
    }

    /**
     * 构建界面实体
     *
     * @param oldMainType 模板实体
     * @return 新构建的实体
     * @throws CloneNotSupportedException 克隆异常
     * @throws InstantiationException     实例化异常
     * @throws IllegalAccessException     非法异常
     */
    private MainEntityType createNewEntityType(MainEntityType oldMainType) throws CloneNotSupportedException, InstantiationException, IllegalAccessException {

        // Reads the configuration through the page cache, so the show parameter "id" must be
        // available when the entity type is built.
        List<InterfaceCfgField> interfaceFieldList = this.getInterfaceFieldFromCache();
        // The original type is cloned and left unchanged; all additions go to the clone.
        MainEntityType newMainType = (MainEntityType) oldMainType.clone();
        //  克隆配置字段的属性
        for (InterfaceCfgField interfaceCfgField : interfaceFieldList) {
            // 有缓存优先缓存
            MainEntityType mainEntityType = mainEntityTypeCache.get(IM_WORKBENCH_MODAL);
            if (mainEntityType == null) {
                mainEntityType = MetadataServiceHelper.getDataEntityType(IM_WORKBENCH_MODAL);
                mainEntityTypeCache.put(IM_WORKBENCH_MODAL, mainEntityType);
            }
            String fieldKey = interfaceCfgField.getInterfaceField();
            IDataEntityProperty property = mainEntityType.findProperty(fieldKey);
            // Configured keys the modal entity does not define are skipped, so they get no
            // property on the form.
            if (property == null) {
                continue;
            }
            if (property instanceof ItemClassTypeProp) {
                DynamicProperty newProp = (DynamicProperty) property.clone();
                // The clone's ordinal from the modal entity is reset to -1 before it joins the new
                // type, as in the fallback branch.
                newProp.setOrdinal(-1);
                newMainType.addProperty(newProp);
            } else if (property instanceof ItemClassProp) {
                // 物料小类
                String fieldRefId = fieldKey + "_id";
                DynamicSimpleProperty refIdProp = (DynamicSimpleProperty) mainEntityType.findProperty(fieldRefId);

                ItemClassProp newProp = (ItemClassProp) property.clone();
                DynamicSimpleProperty newIdProp = (DynamicSimpleProperty) refIdProp.clone();
                newProp.setOrdinal(-1);
                newIdProp.setOrdinal(-1);
                newMainType.registerSimpleProperty(newIdProp);
                newProp.setRefIdProp(newMainType.getProperty(fieldRefId));
                newMainType.registerComplexProperty(newProp);

            } else if (property instanceof FlexProp) {
                // 辅助属性
                String fieldRefId = fieldKey + "_id";
                DynamicSimpleProperty refIdProp = (DynamicSimpleProperty) mainEntityType.findProperty(fieldRefId);

                FlexProp newProp = (FlexProp) property.clone();
                DynamicSimpleProperty newIdProp = (DynamicSimpleProperty) refIdProp.clone();

                newProp.setOrdinal(-1);
                newIdProp.setOrdinal(-1);

                newProp.setRefIdProp(newIdProp);
                newMainType.registerSimpleProperty(newIdProp);
                newMainType.registerComplexProperty(newProp);
            } else if (property instanceof BasedataProp) {
                // 基础资料
                String fieldRefId = fieldKey + "_id";
                // A new instance of the old property's exact class is created rather than a clone,
                // so subclasses keep their type, and only name, display name, alias, base entity,
                // complex type and ref-id are carried over.
                BasedataProp oldBdProp = (BasedataProp) property;
                String alias = oldBdProp.getAlias();
                // The id property is cloned from the old property's own ref-id, and its reference
                // name is set to key + "_id".
                IDataEntityProperty refIdProp = ((BasedataProp) property).getRefIdProp();
                DynamicSimpleProperty refId = (DynamicSimpleProperty) refIdProp.clone();
                BasedataProp basedataProp = (BasedataProp) oldBdProp.getClass().newInstance();
                basedataProp.setName(fieldKey);
                basedataProp.setDisplayName(oldBdProp.getDisplayName());
                basedataProp.setDbIgnore(false);
                basedataProp.setAlias(alias);
                String baseEntityId = oldBdProp.getBaseEntityId();
                // Without a base entity id the field is skipped after all, and neither it nor its
                // id property is registered.
                if (baseEntityId == null) {
                    continue;
                }
                basedataProp.setOrdinal(-1);
                refId.setOrdinal(-1);
                basedataProp.setBaseEntityId(baseEntityId);
                // The complex type is the data entity type of the base entity, resolved through
                // the metadata cache.
                basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(baseEntityId));
                basedataProp.setRefIdProp(refId);
                basedataProp.setRefIdPropName(fieldRefId);
                newMainType.registerSimpleProperty(refId);

                newMainType.registerComplexProperty(basedataProp);
            } else if (property instanceof TextProp) {
                // Text fields get a fresh TextProp with only name, display name, an empty alias
                // and dbIgnore false; no ordinal is reset here because nothing is cloned.
                TextProp newProp = new TextProp();
                newProp.setName(fieldKey);
                newProp.setDisplayName(property.getDisplayName());
                newProp.setDbIgnore(false);
                newProp.setAlias("");
                newMainType.registerSimpleProperty(newProp);
            } else {
                // 其他属性直接克隆
                DynamicProperty newProp = (DynamicProperty) property.clone();
                // 重新给一个属性序号
                newProp.setOrdinal(-1);
                newMainType.addProperty(newProp);
            }
        }
        return newMainType;
    }

    /**
     * Subscribes to the two event ids handled in handleEvent, after the base class registers its
     * own.
     */
    @Override
    protected void registerEventListener() {
        super.registerEventListener();
        this.addEventListener("propertyChangedEvent", "rowChangedEvent");
    }

    @Override
    protected void handleEvent(String eventId, Map<String, Object> eventParams) {
        super.handleEvent(eventId, eventParams);
        // The base handler runs first, then the two subscribed ids are dispatched; other ids are
        // left to the base class.
        if ("propertyChangedEvent".equals(eventId)) {
            this.propertyChangeEvent(eventParams);
        } else if ("rowChangedEvent".equals(eventId)) {
            this.rowChangeEvent(eventParams);
        }
    }

    /**
     * Handles the parent moving to another row. The bill type is read from the page cache, so
     * beforeBindData must already have stored it.
     */
    private void rowChangeEvent(Map<String, Object> eventParams) {
        String rowId = (String) eventParams.get("rowId");
        String rowData = (String) eventParams.get("rowData");
        if (!StringUtils.isEmpty(rowData)) {
            String type = getPageCache().get(CAKEY_TAR_ENTITY_TYPE_KEY);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(type);
            Object[] cacheData = DynamicObjectSerializeUtil.deserialize(rowData, dataEntityType);
            DynamicObject rowDataDynamicObject = (DynamicObject) cacheData[0];
            // 填充带入数据
            fillColumnData(rowId, rowDataDynamicObject);
        }
        // Lock and visibility are reapplied even when no row data came with the event.
        setPageShowProperty();
    }

    /**
     * Writes a value pushed in from outside the card. Errors are logged and shown, not thrown.
     */
    private void propertyChangeEvent(Map<String, Object> eventParams) {
        try {
            String key = (String) eventParams.get("key");
            Object val = eventParams.get("val");
            IDataEntityProperty property = this.getModel().getProperty(key);
            // Keys that are not properties of the card's model are ignored.
            if (property == null) {
                return;
            }
            // The value is written in the model's init mode, unlike the local edits handled in
            // propertyChanged, which relay each change outward; updateView after endInit pushes
            // the new value to the client.
            this.getModel().beginInit();

            this.getModel().setValue(key, val);

            if (property instanceof MaterielProp) {
                this.materielPropChange(key);
            } else if (property instanceof UnitProp) {
                DynamicObject unit = (DynamicObject) this.getModel().getValue(key);
                unitPropFormat(property, key, unit);
            }

            this.getModel().endInit();
            this.getView().updateView(key);
            // Lock rules run before show rules for the changed key, with -1 as the row index, the
            // same as in propertyChanged.
            List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(getView());
            // 0.调用字段的只读表达式
            WorkbenchFieldsConditionShowAndLockHelper.propertyChangeLock(this.getView(), this.getModel().getDataEntity(), isDataFromBOTP(), key, -1,fieldsMappingList);
            // 1.调用字段的显示条件
            WorkbenchFieldsConditionShowAndLockHelper.propertyChangeShow(this.getView(), this.getModel().getDataEntity(), key,fieldsMappingList);
        } catch (Exception e) {
            logger.error("给详情页设置发生异常：", e);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        try {
            // The property is looked up on the card's own extended entity type.
            IDataEntityProperty property = this.getModel().getDataEntityType().findProperty(key);

            if (property instanceof MaterielProp) {
                // The material's number and name are changed inside the model's object, so the
                // view is refreshed explicitly afterwards.
                this.materielPropChange(key);
                this.getView().updateView(key);
            } else if (property instanceof UnitProp) {
                DynamicObject unit = (DynamicObject) this.getModel().getValue(key);
                unitPropFormat(property, key, unit);
            }
            // The new value is sent out of the card before lock, show and the shared change logic
            // run.
            WorkbenchServiceHelper.detailSendPropertyChangeEvent(this.getView(), key, newValue);

            boolean dataFromBOTP = isDataFromBOTP();
            List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(getView());
            // 0.调用字段的只读表达式
            WorkbenchFieldsConditionShowAndLockHelper.propertyChangeLock(this.getView(), this.getModel().getDataEntity(), dataFromBOTP, key, -1,fieldsMappingList);
            // 1.调用字段的显示条件
            WorkbenchFieldsConditionShowAndLockHelper.propertyChangeShow(this.getView(), this.getModel().getDataEntity(), key,fieldsMappingList);
            // The shared change handler gets the key, new and old values, row index -1, the BOTP
            // flag, the view and this plugin.
            WorkbenchPropertyChangeHelper.propertyChange(key, newValue, oldValue, -1, isDataFromBOTP(),this.getView(),this);
        } catch (Exception ex) {
            logger.error(ex);
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * 物料字段发生变化时带入物料的编码和名称
     *
     * @param key 字段
     */
    private void materielPropChange(String key) {
        // Copies number and name from the material's master record onto the material object held
        // in the model. Nothing happens when the field is empty or masterid is not an object, and
        // since the model value is changed in place, callers must refresh the view themselves.
        DynamicObject materielDym = (DynamicObject) this.getModel().getValue(key);
        if (materielDym == null
                || !(materielDym.get("masterid") instanceof DynamicObject)) {
            return;
        }
        DynamicObject masterDym = materielDym.getDynamicObject("masterid");
        // 与物料主档的编码和名称保持一致
        materielDym.set("number", masterDym.getString("number"));
        materielDym.set("name", masterDym.getString("name"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Hands the lookup to the shared helper with the target bill type from the page cache as
        // form id. A failure is logged and shown, but the selection event is not cancelled here.
        String key = evt.getProperty().getName();
        String formId = this.getView().getPageCache().get(CAKEY_TAR_ENTITY_TYPE_KEY);
        try {
            WorkbenchBeforeF7SelectHelper.beforeF7Select(key, evt, this.getView(), formId);
        } catch (Exception e) {
            logger.error("字段beforeF7事件发生异常：", e);
            this.getView().showErrorNotification(e.getMessage());
        }

    }

    /**
     * 填充列数据
     *
     * @param rowId          行ID
     * @param tarBillData    目标单据数据
     */
    private void fillColumnData(String rowId, DynamicObject tarBillData) {
        // Copies configured values from the target bill into the model. With an entry key, only
        // entries whose id string equals rowId are used; for example, an entry with id 1001
        // matches rowId "1001". If several entries match, the last one wins; if none match,
        // nothing is set.
        List<InterfaceCfgField> interfaceCfgFieldList = this.getInterfaceFieldFromCache();
        String tarBillEntryKey = WorkbenchServiceHelper.getTarBillEntryKey(interfaceCfgFieldList);
        IDataModel model = this.getModel();
        // All writes happen in init mode between beginInit and endInit, and the view is refreshed
        // after the loop instead of once per field.
        model.beginInit();
        if (StringUtils.isNotEmpty(tarBillEntryKey)) {
            DynamicObjectCollection tarBillEntryCollection = tarBillData.getDynamicObjectCollection(tarBillEntryKey);
            for (DynamicObject tarBillEntry : tarBillEntryCollection) {
                String entryId = tarBillEntry.getString("id");
                if (!rowId.equals(entryId)) {
                    continue;
                }
                for (InterfaceCfgField interfaceCfgField : interfaceCfgFieldList) {
                    String interfaceField = interfaceCfgField.getInterfaceField();
                    String tarBillField = interfaceCfgField.getTarBillField();
                    // A target field written as "entry.field" is read from the matched entry row,
                    // "entry.sub.field" from its first sub-entry row, and a name without a dot from
                    // the bill header, as the list reads it.
                    Object tarBillValue = WorkbenchServiceHelper.getValue(tarBillData, tarBillEntry, tarBillField);
                    model.setValue(interfaceField, tarBillValue);
                    IDataEntityProperty property = this.getModel().getDataEntityType().findProperty(interfaceField);
                    if (property instanceof MaterielProp) {
                        this.materielPropChange(interfaceField);
                    } else if (property instanceof UnitProp) {
                        // The raw value from the target bill is used for the unit format and must
                        // be a unit object or null.
                        this.unitPropFormat(property, interfaceField, tarBillValue);
                    }
                }
            }
        } else {
            for (InterfaceCfgField interfaceCfgField : interfaceCfgFieldList) {
                String interfaceField = interfaceCfgField.getInterfaceField();
                String tarBillField = interfaceCfgField.getTarBillField();
                // Without an entry key, the target field name is read directly from the bill,
                // without the path handling used above.
                Object tarBillValue = tarBillData.get(tarBillField);
                model.setValue(interfaceField, tarBillValue);
                IDataEntityProperty property = this.getModel().getDataEntityType().findProperty(interfaceField);
                if (property instanceof MaterielProp) {
                    this.materielPropChange(interfaceField);
                } else if (property instanceof UnitProp) {
                    this.unitPropFormat(property, interfaceField, tarBillValue);
                }
            }
        }
        model.endInit();
        // Only fields with a non-blank tab are refreshed; fields without a tab sit hidden in
        // baseinfotab.
        for (InterfaceCfgField interfaceCfgField : interfaceCfgFieldList) {
            String wbTab = interfaceCfgField.getTab();
            if (StringUtils.isNotBlank(wbTab)) {
                String interfaceField = interfaceCfgField.getInterfaceField();
                this.getView().updateView(interfaceField);
            }
        }
    }

    /**
     * 数量精度处理
     *
     * @param property   属性
     * @param dataValue  值
     */
    private void unitPropFormat(IDataEntityProperty property, String interfaceField, Object dataValue) {
        // Sets the number display format for the given field from the unit and the material. If
        // the form has no "materiel" property or it is empty, the material passed on is null.
        IDataEntityProperty materielProperty = this.getModel().getDataEntityType().findProperty("materiel");
        DynamicObject materiel = null;
        if (materielProperty != null) {
            // 取物料
            DynamicObject materielInvInfo = (DynamicObject) this.getModel().getValue("materiel");
            if (materielInvInfo != null) {
                // The format uses the material's master record, not the material object itself.
                materiel = materielInvInfo.getDynamicObject("masterid");
            }
        }
        IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
        service.setNumFmtInfo(interfaceField, FmtInfoUtils.getUnitFmt((UnitProp) property, (DynamicObject) dataValue, materiel));
    }

    /**
     * 获取来源是否BOTP
     */
    private boolean isDataFromBOTP() {
        // Only the exact string "true" counts as true; a missing key falls back to "false", and
        // "TRUE" gives false.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String dataFromBOTPStr = (String) customParams.getOrDefault(DATA_FROM_BOTP_KEY, "false");
        boolean dataFromBOTP = false;
        if ("true".equals(dataFromBOTPStr)) {
            dataFromBOTP = true;
        }
        return dataFromBOTP;
    }

    /**
     * 设置界面属性
     */
    private void setPageShowProperty() {
        // Applies the configured and condition-based lock and visibility to every configured
        // field.
        List<InterfaceCfgField> interfaceCfgFieldList = this.getInterfaceFieldFromCache();
        boolean dataFromBOTP = isDataFromBOTP();
        for (InterfaceCfgField interfaceCfgField : interfaceCfgFieldList) {
            setFieldLockAndShow(dataFromBOTP, interfaceCfgField);
        }
    }

    /**
     * 页面字段锁定，显示设置
     *
     * @param dataFromBOTP       是否BOTP
     * @param interfaceCfgField  配置字段
     */
    private void setFieldLockAndShow(boolean dataFromBOTP, InterfaceCfgField interfaceCfgField) {
        // 锁定，显示设置
        String interfaceKey = interfaceCfgField.getInterfaceField();
        boolean lock = interfaceCfgField.getLock();
        boolean show = interfaceCfgField.getShow();

        // A field is disabled when either the configuration or the condition rules lock it. For
        // example, lock=false with a locking condition still disables it.
        boolean conditionLock = WorkbenchFieldsConditionShowAndLockHelper.isLock(this.getModel().getDataEntity(), dataFromBOTP, interfaceKey);
        if (conditionLock || lock) {
            this.getView().setEnable(false, interfaceKey);
        } else {
            this.getView().setEnable(true, interfaceKey);
        }

        // A field is visible only when both the configuration and the condition rules allow it.
        // For example, show=true with a failing condition still hides it.
        boolean conditionShow = WorkbenchFieldsConditionShowAndLockHelper.isShow(this.getModel().getDataEntity(), interfaceKey);
        if (!show || !conditionShow) {
            this.getView().setVisible(false, interfaceKey);
        } else {
            this.getView().setVisible(true, interfaceKey);
        }
    }

    /**
     * 确认回调事件
     *
     * @param e 事件参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only the "MaterialLifeDate" confirmation is handled here; other callbacks are left to
        // the base class.
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        if ("MaterialLifeDate".equals(callBackId)) {
            String customVaule = e.getCustomVaule();
            // The custom value is a JSON list where each map holds a row index plus the new and
            // old produce and expiry dates as strings.
            List<Map<String, Object>> alertMsgList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(customVaule, List.class);
            for (int i = 0; i < alertMsgList.size(); i++) {
                Map<String, Object> params = alertMsgList.get(i);
                Date newExpirydate = WorkbenchServiceHelper.parseDate((String) params.get("newExpiryDate"));
                Date newProducedate = WorkbenchServiceHelper.parseDate((String) params.get("newProduceDate"));
                // Each entry is handled independently, so one answer applies to every listed row.
                int rowIndex = (Integer) params.get("index");
                // Yes applies the new dates; any other result restores the old ones. Both are
                // written through setValueNoChange for the entry's row.
                if (MessageBoxResult.Yes.equals(result)) {
                    // 采用新的生产日期、失效日期
                    WorkbenchServiceHelper.setValueNoChange("producedate", newProducedate, rowIndex, this.getView());
                    WorkbenchServiceHelper.setValueNoChange("expiredate", newExpirydate, rowIndex, this.getView());
                } else {
                    // 恢复原生产日期、失效日期
                    Date oldProduceDate = WorkbenchServiceHelper.parseDate((String) params.get("oldProduceDate"));
                    Date oldExpiryDate = WorkbenchServiceHelper.parseDate((String) params.get("oldExpiryDate"));
                    WorkbenchServiceHelper.setValueNoChange("producedate", oldProduceDate, rowIndex, this.getView());
                    WorkbenchServiceHelper.setValueNoChange("expiredate", oldExpiryDate, rowIndex, this.getView());
                }
            }
        }
    }
}
