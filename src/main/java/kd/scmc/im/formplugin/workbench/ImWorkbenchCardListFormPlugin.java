/*
 * Runs an inventory workbench form in which each tab page stands for one enabled
 * im_wb_interfacecfg record. Choosing a tab closes the user's pending tasks for that task type and
 * rebuilds the entry grid's columns from the configuration's field list. It then loads target-bill
 * rows: a blank new bill, BOTP-converted pending tasks, or bills found from source bill numbers
 * typed into the search box or picked from the task list. Selecting a row opens an embedded detail
 * form, or sends it a row-change event, and property changes travel between grid and detail form
 * through page-cache entries and custom events. Per-tab state lives in the page cache under the
 * key constants, while tab order and recent-search history are stored per user. Quantity
 * splitting, image recognition and privacy-agreement steps run as modal forms whose results return
 * through closedCallBack.
 */
package kd.scmc.im.formplugin.workbench;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.gridconfig.GridConfigRenderUtils;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.IconAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.userconfig.GridConfigDAO;
import kd.bos.util.JSONUtils;
import kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.workbench.formplugin.GridCardPlugin;
import kd.mpscmm.msbd.workbench.pojo.IdentifyResultInfo;
import kd.mpscmm.msbd.workbench.util.IdentifyUtils;
import kd.scmc.im.business.workbench.InterfaceCfgField;
import kd.scmc.im.business.workbench.WorkbenchBeforeF7SelectHelper;
import kd.scmc.im.business.workbench.WorkbenchFieldsConditionShowAndLockHelper;
import kd.scmc.im.business.workbench.WorkbenchPropertyChangeHelper;
import kd.scmc.im.business.workbench.WorkbenchServiceHelper;

/**
 * 库存工作台平台
 */
public class ImWorkbenchCardListFormPlugin extends GridCardPlugin
		implements RowClickEventListener, BeforeF7SelectListener, TabSelectListener, EntryGridBindDataListener,
		TreeNodeClickListener, SearchEnterListener {
	/**
	 * Shared logger for the failures this plugin catches and reports as notifications instead of
	 * rethrowing.
	 */
	private static final Log logger = LogFactory.getLog(ImWorkbenchCardListFormPlugin.class);

	/**
	 * Page-cache key for the entry row index, kept as a string, that the detail panel currently
	 * shows. buildDetailPanel compares against it to skip reloading the same row, and handleEvent
	 * parses it to know which grid row a detail-page change belongs to.
	 */
	private static final String DETAIL_ROW_INDEX = "detail_row_index";
	private static final String ENTRY_ENTITY = "entryentity";
	/**
	 * Key of the cached target bill entity number, written by cacheNeedInfo, cleared by
	 * removeCache and passed to F7 filtering and to the detail form.
	 */
	private static final String CAKEY_TAR_ENTITY_TYPE_KEY = "tarEntityType";
	private static final String CAKEY_SRC_ENTITY_TYPE_KEY = "srcEntityType";
	/**
	 * Cached as the string "true" or "false": newTarBill writes "false" and every BOTP-based load
	 * writes "true", but only once conversion has produced rows. It is passed to the detail form
	 * and steers field locking through isDataFromBOTP.
	 */
	private static final String CACHE_DATA_FROM_BOTP_KEY = "dataFromBOTP";
	private static final String INTERFACE_FIELD = "interfacefield";
	/**
	 * Holds the JSON of the interface field list written by cacheNeedInfo; splitQty forwards the
	 * raw string to the split form.
	 */
	private static final String INTERFACE_FIELD_CACHE = "interfaceFieldCache";
	public static final String OCRBILL = "ocrbill";
	public static final String MSBD_IMAGE_SCANNER = "msbd_image_scanner";
	/**
	 * splitQty does not use this; showOcrBillBtn compares the task type id against it, so the
	 * recognition button appears for that one task type only.
	 */
	public static final String KC0101 = "1931214066785723392";
	public static final String SPLITCOUNT = "splitcount";
	public static final String IM_WB_SPLITBILL = "im_wb_splitbill";
	public static final String BILLID = "billid";
	public static final String ROWID = "rowid";
	public static final String USER_AGREEMENT = "userAgreement";
	public static final String TENANT_AGREEMENT = "tenantAgreement";
	public static final String IS_USER_AGREE = "isUserAgree";
	public static final String IS_TENANT_AGREE = "isTenantAgree";
	public static final String AGREEMENT_TYPE = "agreementType";
	public static final String GAI_PRIVACY_AGREEMENT = "gai_privacy_agreement";
	public static final String TENANT_AGREE = "tenantAgree";
	public static final String USER_AGREE = "userAgree";
	/**
	 * License group used by ocrBill when the product version does not parse or compares below 7;
	 * AI_GAIR_ID replaces it otherwise.
	 */
	public static final long GAI_GROUP_ID = 606L;
	public static final String SAVED = "A";
	/**
	 * Page-cache key for the id of the configuration behind the active tab. tabSelected,
	 * loadTaskClassification and cacheNeedInfo write it, and most lookups start from it through
	 * getInterfaceCfg.
	 */
	private static final String INTERFACE_CFG_ID = "interfaceCfgId";
	/**
	 * Close-callback id for the task picker, routed to selectedTaskCallBack in closedCallBack.
	 */
	private static final String SELECTED_TASK_CALLBACK = "selected_task_callback";
	/**
	 * Selector vectors are keyed as this prefix plus a configuration id. click and onGetControl
	 * rely on the prefix to recognise them and strip it to recover the id.
	 */
	private static final String VECTOR_PREFIX = "vectorap";
	/**
	 * The two font classes a selector toggles between. The class a vector currently shows is
	 * remembered in the page cache under that vector's own key, because the control's state cannot
	 * be read back.
	 */
	private static final String UNSELECT_FONT = "kdfont kdfont-fuxuankuangweixuanzhong_yuan";
	private static final String SELECTED_FONT = "kdfont kdfont-fuxuankuangxuanzhong_yuan";
	/**
	 * Page-cache key for the JSON set of configuration ids ticked in the tab-order editor;
	 * moveTaskClassPosition reads it to know what to move.
	 */
	private static final String SELECTED_TASK_TYPE = "cache_selectedTaskType";
	/**
	 * Caps the children shown per configuration in the history tree at 10, while up to 100 records
	 * per user and configuration stay stored before inputBillNoRecord deletes the oldest.
	 */
	private static final int MAX_SHOW_OP_RECORD_ROW = 10;
	private static final int MAX_SAVE_OP_RECORD_ROW = 100;
	private static final String TASK_FLEX_PANEL_PREFIX = "taskflexpanel";
	/**
	 * Page-cache key for a JSON map from display position to "id#name", built by
	 * loadEditInterfaceCfgData and rewritten by each move. After the JSON round trip its keys come
	 * back as strings such as "0", which is why moves look positions up with String.valueOf.
	 */
	private static final String INTERFACE_CFG_ORDER_MAP_CACHE = "interfaceCfgOrderMapCache";
	/**
	 * Key inside the user's card configuration map whose value is a JSON map from configuration id
	 * to saved position; it survives page reloads, unlike the page-cache copy.
	 */
	private static final String INTERFACE_CFG_ORDER_MAP = "interfaceCfgOrderMap";
	/**
	 * The search icon is shown only when a task-create service configuration exists, and clicking
	 * it opens the task picker through click.
	 */
	private static final String SEARCH_VECTOR_AP = "searchvectorap";
	public static final long AI_GAIR_ID = 2026183729222894592L;

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		// Controls are fetched by fixed keys, so each must exist on the form layout. Row clicks
		// drive the detail panel, data binding reapplies display properties, tab selection
		// switches configurations, and the tree and search box start bill-number lookups.
		super.registerListener(e);
		EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
		entryGrid.addRowClickListener(this);
		entryGrid.addDataBindListener(this);
		Tab tab = this.getControl("tabap");
		tab.addTabSelectListener(this);
		// 注册基础资料字段的F7选择监听
		setBaseDataF7Listener();
		// The move-up, move-down and reset buttons belong to the tab-order editor and share the
		// single click handler below.
		Button moveUpBt = this.getControl("moveupbtap");
		moveUpBt.addClickListener(this);
		Button moveDownBt = this.getControl("movedownbtap");
		moveDownBt.addClickListener(this);
		Button resetBt = this.getControl("resetbtap");
		resetBt.addClickListener(this);
		TreeView tree = this.getView().getControl("treeviewap");
		tree.addTreeNodeClickListener(this);
		Search searchAp = this.getView().getControl("searchap");
		searchAp.addEnterListener(this);
		Vector searchVector = this.getView().getControl(SEARCH_VECTOR_AP);
		searchVector.addClickListener(this);
	}

	/**
	 * 输入搜索框监听事件
	 * @param evt
	 */
	@Override
	public void search(SearchEnterEvent evt) {
		// Typed text is looked up with recording turned on, so it enters the recent-search
		// history; tree clicks call the same lookup with recording off so that replaying history
		// does not log it again.
		String text = evt.getText();
		this.inputBillNoChange(text, Boolean.TRUE);
	}

	/**
	 * 任务分类页签
	 * @param evt
	 */
	@Override
	public void tabSelected(TabSelectEvent evt) {
		// The new id must be cached before taskClassificationChange, because getInterfaceCfg and
		// the lookup read it from the cache. The search text is cleared because it belonged to the
		// previous tab.
		String key = evt.getTabKey();
		Tab tab = this.getControl("tabap");
		tab.activeTab(key);
		String nodeId = this.getPageCache().get("nodeClickBillNo");
		Search searchAp = this.getView().getControl("searchap");
		searchAp.setSearchKey("");
		this.cacheInterfaceCfgId(key);
		this.taskClassificationChange(key);
		// A bill number left by treeNodeClick for a tab that was not active is searched only after
		// the columns and data of the new tab are built. It is then removed so that later tab
		// switches do not repeat the search.
		if (StringUtils.isNotBlank(nodeId)) {
			this.inputBillNoChange(nodeId, Boolean.FALSE);
			this.getPageCache().remove("nodeClickBillNo");
		}
	}

	/**
	 * 节点点击监听事件
	 * @param evt
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// In the history tree, child nodes carry a bill number as id and a configuration id as
		// parent, while group nodes have an empty parent.
		TreeNodeClickListener.super.treeNodeClick(evt);
		String nodeId = (String) evt.getNodeId();
		String parentNodeId = (String) evt.getParentNodeId();
		// Clicking a group node has nothing to look up.
		if (StringUtils.isBlank(parentNodeId)) {
			return;
		}
		String selectedInterfaceCfgId = this.getSelectedInterfaceCfgId();
		// When the clicked record belongs to the active tab, the number goes into the search box
		// and is loaded straight away without recording; otherwise the owning tab is activated
		// first.
		if (parentNodeId.equals(selectedInterfaceCfgId)) {
			Search searchAp = this.getView().getControl("searchap");
			searchAp.setSearchKey(nodeId);
			this.inputBillNoChange(nodeId, Boolean.FALSE);
		} else {
			Tab tab = this.getControl("tabap");
			tab.activeTab(parentNodeId);
			// 该条件将激活页签后再执行搜索动作
			this.getPageCache().put("nodeClickBillNo", nodeId);
		}
	}

	/**
	 * 分录表格绑定数据事件
	 * @param e
	 */
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		// Rebinding the grid can reset control states, so display properties are applied again
		// after every bind.
		EntryGridBindDataListener.super.entryGridBindData(e);
		// 设置页面显示属性
		WorkbenchServiceHelper.setPageShowProperty(this.getView(), this.isDataFromBOTP());
	}
	
	/**
	 * 缓存当前选择的任务分类的界面配置id
	 * @param id
	 */
	private void cacheInterfaceCfgId(String id) {
		this.getPageCache().put(INTERFACE_CFG_ID, id);
	}
	
	private DynamicObject getInterfaceCfg() {
		// Reloads the whole configuration from the database on each call instead of caching it;
		// returns null when no tab id is cached. A cached id that is not numeric makes
		// Long.parseLong throw.
		String selectedInterfaceCfgId = this.getSelectedInterfaceCfgId();
		if (StringUtils.isEmpty(selectedInterfaceCfgId)) {
			return null;
		}
		DynamicObject imInterfaceCfg = BusinessDataServiceHelper.loadSingle(Long.parseLong(selectedInterfaceCfgId),
				"im_wb_interfacecfg");
		return imInterfaceCfg;
	}
	
	/**
	 * 获取缓存的界面配置id
	 * @return
	 */
	private String getSelectedInterfaceCfgId () {
		// Returns null until a tab has been chosen or loaded.
		return this.getPageCache().get(INTERFACE_CFG_ID);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	/**
	 * 加载任务分类页签
	 */
	private void loadTaskClassification() {
		/** 页签集合 */
		List<Map<String, Object>> tabPageItems = new ArrayList<>();
		// 首先需要计算用户分类排序情况
		Map<String, Integer> taskClassOrderMap = this.getUserInterfaceCfgOrderMap();
		// Builds one tab page per enabled configuration returned by getTaskClassificationData,
		// orders the tabs by the user's saved order and activates the first one. The DataSet is
		// closed by try-with-resources once iteration ends.
		try (DataSet taskClassificationData = this.getTaskClassificationData()) {
			// With no enabled configuration the whole content area is disabled, the entry rows are
			// cleared and the detail panel is hidden through buildDetailPanel(-1).
			if (CommonUtils.isNull(taskClassificationData) || taskClassificationData.isEmpty()) {
				this.getView().showConfirm(ResManager.loadKDString("没有启用的工作台界面配置，请启用后重试。", "ImWorkbenchCardListFormPlugin_11", 
						"scmc-im-formplugin", new Object[0]), MessageBoxOptions.OK);
				// 直接锁死页面交互，未启用配置不允许交互
				this.getView().setEnable(Boolean.FALSE, "content");
				WorkbenchServiceHelper.clearEntryData(this.getView());
				this.buildDetailPanel(-1);
				
			} else {
				for (Row row : taskClassificationData) {
					String id = row.getString("id");
					String name = row.getString("taskname");
					// An id not yet ranked by the user gets the next free index (the size before it is
					// added). Example: with 2 ids already ordered, a new id gets 2. Unranked ids are
					// appended after the saved ones in query order.
					taskClassOrderMap.putIfAbsent(id, taskClassOrderMap.size());
					// Both counts are null when the left joins found no service configuration or
					// pending task for this task type.
					Integer serviceConfCount = row.getInteger("serviceconfcount");
					Integer taskCount = row.getInteger("taskcount");
					// 任务级服务配置大于0且待办队列数量大于0时标题+队列数量
					if (serviceConfCount != null && serviceConfCount > 0 
							&& taskCount != null && taskCount > 0) {
						// Example: a task named X with 3 pending tasks and at least one service
						// configuration gets the title X（3）; with either count at zero or null the
						// plain name stays.
						name = name + "（" + taskCount + "）";
					}
					TabPageAp tabPageAp = new TabPageAp();
					tabPageAp.setName(new LocaleString(name));
					tabPageAp.setKey(id);
					tabPageItems.add(tabPageAp.createControl());
				}
			}
		}
		if (!tabPageItems.isEmpty()) {
			// Every id received a rank through putIfAbsent above, so the comparator never looks up
			// a missing key. Example: saved order {b=0} and rows a, b give a the rank 1, so the
			// tabs show b then a.
			List<Map<String, Object>> orderDataItems = tabPageItems.stream()
					.sorted(Comparator.comparingInt(o1 -> taskClassOrderMap.get(o1.get("id"))))
					.collect(Collectors.toList());
			Tab tab = this.getControl("tabap");
			tab.addControls(orderDataItems);
			// The first tab after sorting is cached and loaded in the same way a user tab
			// selection is.
			Map<String, Object> firstItemMap = orderDataItems.get(0);
			String id = (String) firstItemMap.get("id");
			// 缓存当前选择的任务分类的界面配置id
			this.cacheInterfaceCfgId(id);
			this.taskClassificationChange(id);
		}
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		// Panels built at run time are not in the form metadata, so the platform asks the plugin
		// for their controls. Selector keys get a Vector with the click listener attached.
		super.onGetControl(e);
		String key = e.getKey();
		if (key.startsWith(VECTOR_PREFIX)) {
			Vector vector = new Vector();
			vector.setKey(key);
			vector.setView(this.getView());
			vector.addClickListener(this);
			e.setControl(vector);
		} else if (key.startsWith("iconap")) {
			Vector vector = new Vector();
			vector.setKey(VECTOR_PREFIX + key.substring("iconap".length()));
			vector.setView(this.getView());
			vector.addClickListener(this);
			e.setControl(vector);
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Restores the grid selection to the focus row the helper reports; a negative index means
		// no row to select.
		int focusLineIndex = WorkbenchServiceHelper.getFocusLineIndex(this.getView());
		if (focusLineIndex >= 0) {
			EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
			entryGrid.selectRows(focusLineIndex);
		}
		// 设置页面显示属性
		WorkbenchServiceHelper.setPageShowProperty(this.getView(), this.isDataFromBOTP());
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The normal layout is shown and the order editor hidden before tabs load. Any failure is
		// logged and shown as a notification so that the page still opens.
		try {
			this.getView().setVisible(Boolean.FALSE, "edittaskpanelap");
			this.getView().setVisible(Boolean.TRUE, "taskgroupflexpanelap", "toolbarflexpanelap",
					"splitcontainerap");
			this.loadTaskClassification();
		} catch (Exception ex) {
			logger.error("加载库存工作台任务分类发生异常：", ex);
			this.getView().showErrorNotification(ex.getMessage());
		}
	}
	
	/**
	 * 设计模式下模拟加载界面配置数据
	 * */
	private void loadDesignModeData() {
		// Switches to the order-editor layout: the editor panel is shown, the normal task panels
		// are hidden and the left side of splitcontainerap1 is collapsed, then the editable tiles
		// are built in the user's order.
		this.getView().setVisible(Boolean.TRUE, "edittaskpanelap");
		this.getView().setVisible(Boolean.FALSE, "taskgroupflexpanelap", "toolbarflexpanelap",
				"splitcontainerap");
		SplitContainer splitControl = this.getControl("splitcontainerap1");
		splitControl.hidePanel(SplitDirection.left, true);
		// 首先需要计算用户分类排序情况
		Map<String, Integer> orderMap = this.getUserInterfaceCfgOrderMap();
		this.loadEditInterfaceCfgData(orderMap);
	}
	
	/**
	 * 加载设计模式下已启用的界面配置数据
	 * @param userOrderMap
	 * */
	private void loadEditInterfaceCfgData(Map<String, Integer> userOrderMap) {
		// Queries the enabled configurations with newest ids first, gives any id without a saved
		// rank the next free rank, then sorts by rank.
		QFilter qFilter = new QFilter("enable", "=", "1");
		DynamicObjectCollection imInterfaceCfgCollection = QueryServiceHelper.query("im_wb_interfacecfg",
				"id,tasktype.id as taskid,tasktype.number as tasknumber,tasktype.name as taskname",
				qFilter.toArray(), "id desc");
		if (imInterfaceCfgCollection == null || imInterfaceCfgCollection.isEmpty()) {
			this.getView().showConfirm(ResManager.loadKDString("没有启用的工作台界面配置，请启用后重试。", "ImWorkbenchCardListFormPlugin_11",
					"scmc-im-formplugin", new Object[0]), MessageBoxOptions.OK);
		} else {
			for (DynamicObject row : imInterfaceCfgCollection) {
				String id = row.getString("id");
				userOrderMap.putIfAbsent(id, userOrderMap.size());
			}
			List<DynamicObject> orderDataList = imInterfaceCfgCollection.stream()
					.sorted(Comparator.comparingInt(o1 -> userOrderMap.get(o1.getString("id"))))
					.collect(Collectors.toList());
			// i is the plain display position 0..n-1, independent of the saved rank values; the
			// cached position map is built on it, and moves later swap these positions.
			int i = 0;
			// 编辑分类下的任务分类控件集合
			List<Map<String, Object>> list = new ArrayList<>(orderDataList.size());
			// 编辑分类时的界面配置顺序缓存
			Map<Integer, String> interfaceCfgOrderMap = new HashMap<>(imInterfaceCfgCollection.size());
			for (DynamicObject row : orderDataList) {
				String id = row.getString("id");
				String name = row.getString("taskname");
				// Each entry is stored as "id#name"; move and reset split on "#" and read the id
				// from part 0 and the name from part 1.
				String key = id + "#" + name;
				interfaceCfgOrderMap.put(i, key);
				FlexPanelAp flexAp = this.buildTaskFlexPanelAp(id, name, false);
				list.add(flexAp.createControl());
				i++;
			}
			// Cached so that move and reset can work without querying the configurations again.
			this.getPageCache().put(INTERFACE_CFG_ORDER_MAP_CACHE, SerializationUtils.toJsonString(interfaceCfgOrderMap));
			// 装载到编辑分类载体下
			Container control = this.getControl("taskpanelap");
			control.addControls(list);
		}
	}
	
	/**
	 * 获取界面配置下的用户排序缓存
	 * @return Map<String, Integer> key为id，value为排序index值
	 * */
	private Map<String, Integer> getUserInterfaceCfgOrderMap() {
		// Reads the saved tab order from the card configuration that the base plugin keeps. The
		// value may already be a map or a JSON string; a missing value or a parse failure gives an
		// empty map, which leaves every configuration in query order.
		Map<String, String> curCardConfigMap = getCurCardConfigMap();
		if (curCardConfigMap == null || curCardConfigMap.isEmpty()) {
			return new HashMap<>(8);
		}
		Object orderMapStr = curCardConfigMap.get(INTERFACE_CFG_ORDER_MAP);
		Map<String, Integer> orderMap;
		if (StringUtils.isNotBlank(orderMapStr)) {
			if (orderMapStr instanceof Map) {
				orderMap = (Map<String, Integer>) orderMapStr;
			} else {
				try {
					orderMap = (Map<String, Integer>) SerializationUtils.fromJsonString(orderMapStr.toString(), 
							Map.class);
				} catch (Exception e) {
					orderMap = new HashMap<>(8);
				}
			}
		} else {
			orderMap = new HashMap<>(8);
		}
		return orderMap;
	}
	
	/**
	 * 创建任务分类的flex控件。该控件包含了任务分类的图标、图标选中按钮、任务分类名称，并对样式进行了加工处理
	 * @param key 控件唯一标识
	 * @param name 任务分类控件名称
	 * @return FlexPanelAp
	 * */
	private FlexPanelAp buildTaskFlexPanelAp(String key, String name, boolean isSelected) {
		// Returns a tile made of an icon, a selector vector and a label. Their keys are derived
		// from the id with different prefixes, iconap, vectorap and label_prefix, so onGetControl
		// and click can tell them apart and map each back to the same configuration.
		FlexPanelAp flexAp = new FlexPanelAp();
		// 这里一定要添加前缀，否则无法根据id删除该控件
		flexAp.setKey(TASK_FLEX_PANEL_PREFIX + key);
		flexAp.setDirection("row");
		flexAp.setAlignItems("center");
		flexAp.setGrow(0);
		flexAp.setJustifyContent("center");
		flexAp.setAlignItems("center");
		flexAp.setShrink(0);
		flexAp.setWidth(new LocaleString("100px"));
		flexAp.setOverflow("hidden");
		Style style = new Style();
		Margin margin = new Margin();
		margin.setRight("12px");
		margin.setLeft("12px");
		margin.setBottom("12px");
		style.setMargin(margin);
		flexAp.setStyle(style);

		IconAp icon = new IconAp();
		icon.setKey("iconap" + key);
		icon.setName(new LocaleString(name));
		icon.setImageKey("/icons/pc/application/danjuzhuanhuan_48_48.png");
		icon.setHeight(new LocaleString("48px"));
		icon.setWidth(new LocaleString("48px"));
		icon.setRadius("6px");
		icon.setImageZoom(true);
		style = new Style();
		margin = new Margin();
		margin.setBottom("3px");
		style.setMargin(margin);
		icon.setStyle(style);

		// The selector starts unticked unless isSelected asks otherwise; moveTaskClassPosition
		// rebuilds moved tiles as ticked because they are still selected.
		VectorAp selector = new VectorAp();
		selector.setKey(VECTOR_PREFIX + key);
		selector.setName(new LocaleString());
		selector.setfontClass(UNSELECT_FONT);
		if (isSelected) {
			selector.setfontClass(SELECTED_FONT);
		}
		selector.setFontSize(13);
		selector.setForeColor("#007fff");
		style = selector.getStyle();
		if (style == null) {
			style = new Style();
		}
		// Negative margins on the selector, and on the label further down, pull them back over the
		// area of the icon within the 100px-wide tile.
		Margin selectorMargin = new Margin();
		selectorMargin.setTop("-35px");
		selectorMargin.setLeft("2px");
		style.setMargin(selectorMargin);
		selector.setStyle(style);
		selector.setAlignSelf("center");

		LabelAp labelMenu = new LabelAp();
		// key 不能和 load 方法下的 tab 页签 id 相同
		labelMenu.setKey("label_prefix" + key);
		labelMenu.setName(new LocaleString(name));
		labelMenu.setWidth(new LocaleString("90px"));
		labelMenu.setHeight(new LocaleString("31px"));
		labelMenu.setTextAlign("center");
		labelMenu.setAutoTextWrap(true);
		labelMenu.setShrink(0);
		labelMenu.setLineHeight("15px");
		style = labelMenu.getStyle();
		if (style == null) {
			style = new Style();
		}
		Margin labelMargin = new Margin();
		labelMargin.setLeft("-15px");
		labelMargin.setTop("5px");
		style.setMargin(labelMargin);
		labelMenu.setStyle(style);
		flexAp.getItems().add(icon);
		flexAp.getItems().add(selector);
		flexAp.getItems().add(labelMenu);
		return flexAp;
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Each click shows that row in the detail panel; buildDetailPanel ignores a click on the
		// row already shown.
		RowClickEventListener.super.entryRowClick(evt);
		int row = evt.getRow();
		this.buildDetailPanel(row);
	}
	
	private void buildDetailPanel(int row) {
		// An index of -1 hides the lower split panel and forgets the cached row, which is how
		// callers clear the detail area.
		if (row == -1) {
			SplitContainer control = this.getControl("splitcontainerap");
			control.hidePanel(SplitDirection.down, true);
			this.getPageCache().remove(DETAIL_ROW_INDEX);
			return;
		}
		String nowRowIndexStr = String.valueOf(row);
		String oldRowIndexStr = this.getPageCache().get(DETAIL_ROW_INDEX);
		// A click on the row that is already shown returns early and does not rebuild the detail
		// form.
		if (nowRowIndexStr.equals(oldRowIndexStr)) {
			return;
		}
		DynamicObjectCollection entryDataColl = (DynamicObjectCollection) this.getModel().getDataEntity(true).get(ENTRY_ENTITY);
		if (entryDataColl == null || entryDataColl.isEmpty()) {
			return;
		}
		// The index is cached before filling so that change events raised while the detail form
		// loads already point to this row.
		this.putCache(DETAIL_ROW_INDEX, String.valueOf(row));
		try {
			String interfaceCfgId = this.getPageCache().get(INTERFACE_CFG_ID);
			DynamicObject entryData = entryDataColl.get(row);
			this.fillDetailData(entryData, interfaceCfgId);
		} catch (Exception e) {
			logger.error("设置详情页数据失败：", e);
			this.getView().showErrorNotification(e.getMessage());
		}
		// Clears the dirty flag so that loading the detail is not reported as a user edit of the
		// form.
		this.clearDataChanged();
	}

	@Override
	protected void registerEventListener() {
		// Subscribes to the custom event id "propertyChangedEvent", which handleEvent and
		// afterDoOperation both recognise.
		super.registerEventListener();

		addEventListener(new String[] { "propertyChangedEvent" });
	}

	@Override
	protected void handleEvent(String eventId, Map<String, Object> eventParams) {
		// Applies a change reported for the row that the detail panel shows, taking its index from
		// DETAIL_ROW_INDEX. Keys that are not properties of this model are ignored.
		super.handleEvent(eventId, eventParams);
		if ("propertyChangedEvent".equals(eventId)) {
			int index = Integer.parseInt(this.getCache(DETAIL_ROW_INDEX));
			try {
				String key = (String) eventParams.get("key");
				Object val = eventParams.get("val");
				IDataEntityProperty property = this.getModel().getProperty(key);
				if (property == null) {
					return;
				}
				// beginInit and endInit keep setValue from raising propertyChanged, so the value
				// is not echoed back to the detail form; updateView then refreshes the cell on
				// screen.
				this.getModel().beginInit();
				this.getModel().setValue(key, val, index);
				this.getModel().endInit();
				this.getView().updateView(key, index);
				// 设置目标单据实体值
				WorkbenchServiceHelper.setTarDynamicObjectValue(index, key, this.getModel().getValue(key), this.getView());
				// 锁定字段
				// 获取字段映射关系配置
				List<InterfaceCfgField> fieldsMappingList = 
						WorkbenchServiceHelper.getFieldsMappingList(this.getView());
				DynamicObject entryRowData = this.getModel().getEntryRowEntity(ENTRY_ENTITY, index);
				WorkbenchFieldsConditionShowAndLockHelper.propertyChangeLock(this.getView(), 
							entryRowData, this.isDataFromBOTP(), key, index, fieldsMappingList);
			} catch (Exception e) {
				logger.error("给分录页设置发生异常：", e);
				this.getView().showErrorNotification(e.getMessage());
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is used, so the key, values and row all come from
		// changeSet[0].
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		Object oldValue = changeSet[0].getOldValue();
		int index = changeSet[0].getRowIndex();
		try {
			// 处理辅助属性值
			if ("auxpty".equals(key) && newValue != null) {
				DynamicObject auxValue = (DynamicObject) newValue;
				long pkValue = (long) auxValue.getPkValue();
				// 无效数据时清空
				if (pkValue == 0L) {
					this.getModel().beginInit();
					this.getModel().setValue(key, null, index);
					this.getModel().endInit();
					return;
				}
				String auxValueStr = auxValue.get("value").toString();
				try {
					Map<String, Object> map = (Map<String, Object>) JSONUtils.cast(auxValueStr, HashMap.class);
					// Drops entries whose value is a blank string or an Integer or Long zero.
					// Example: {"a":"","b":0,"c":"x"} becomes {"c":"x"}.
					Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, Object> entry = iterator.next();
						Object value = entry.getValue();
						if (value instanceof String && StringUtils.isBlank(value)) {
							iterator.remove();
						} else if (value instanceof Integer && (int) value == 0) {
							iterator.remove();
						} else if (value instanceof Long && (long) value == 0L) {
							iterator.remove();
						}
					}
					auxValue.set("value", SerializationUtils.toJsonString(map));
					// 重新set，放值，否则下面的setTarDynamicObjectValue()会报错
					this.getModel().beginInit();
					this.getModel().setValue(key, auxValue, index);
					this.getModel().endInit();
				} catch (IOException ioEx) {
					
				}
			}
			// 同步目标单据实体值
			WorkbenchServiceHelper.setTarDynamicObjectValue(index, key, newValue, this.getView());

			// Changes are forwarded to the detail form only when they happen on the row it shows;
			// edits on other rows just sync the target bill and locks.
			String cacheIndex = this.getCache(DETAIL_ROW_INDEX);
			if (StringUtils.isNotBlank(cacheIndex)) {
				int detailIndex = Integer.parseInt(cacheIndex);
				if (index == detailIndex) {
					// 发送属性变更事件给详情页，不允许跨行，跨行不做处理
					WorkbenchServiceHelper.sendPropertyChangeEvent(this.getView(), key, newValue);
				}
			}
			// 锁定字段
			// 获取字段映射关系配置
			List<InterfaceCfgField> fieldsMappingList = 
					WorkbenchServiceHelper.getFieldsMappingList(this.getView());
			// 数据是否来源botp
			boolean dataFromBOTP = this.isDataFromBOTP();
			DynamicObject entryRowData = this.getModel().getEntryRowEntity(ENTRY_ENTITY, index);
			WorkbenchFieldsConditionShowAndLockHelper.propertyChangeLock(this.getView(), 
					entryRowData, dataFromBOTP, key, index, fieldsMappingList);
			
			// 其他属性值变更
			WorkbenchPropertyChangeHelper.propertyChange(key, newValue, oldValue, 
					index, this.isDataFromBOTP(), this.getView(), this);
		} catch (Exception ex) {
			logger.error(ex);
			this.getView().showErrorNotification(ex.getMessage());
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// Operation results arrive here. The "propertyChangedEvent" operation carries an event id
		// in its option variable "eventid", and the event's parameters are read from the JSON map
		// cached under "cache_event_params" keyed by that id.
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("propertyChangedEvent".equalsIgnoreCase(operateKey)) {
			FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
			// 将事件ID变量传递
			String eventId = operate.getOption().getVariableValue("eventid");
			IPageCache pageCache = this.getPageCache();
			String eventParamStr = pageCache.get("cache_event_params");
			Map<String, Object> eventParams = new HashMap<>(16);
			if (kd.bos.util.StringUtils.isNotEmpty(eventParamStr)) {
				Map<String, Map<String, Object>> cacheEventParams = (Map<String, Map<String, Object>>) SerializationUtils
						.fromJsonString(eventParamStr, Map.class);
				// An unknown event id leaves eventParams empty and still reaches handleEvent.
				if (cacheEventParams.containsKey(eventId)) {
					eventParams = cacheEventParams.get(eventId);
				}
			}
			this.handleEvent(eventId, eventParams);
		} else if (OCRBILL.equals(operateKey)) {
			// The recognition and split flows run inside IdentifyUtils.executeWithCatchException
			// so that their failures are handled there instead of escaping the operation.
			IdentifyUtils.executeWithCatchException(() -> {
				this.ocrBill();
			});
		} else if (SPLITCOUNT.equals(operateKey)) {
			IdentifyUtils.executeWithCatchException(() -> {
				this.splitQty();
			});
		} else if ("deleteentry".equals(operateKey)) {
			// After rows are deleted the detail panel is rebuilt for the first selected row, or
			// hidden when nothing is selected.
			EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
			int[] selectRows = entryGrid.getSelectRows();
			int selectRow = -1;
			if (selectRows != null && selectRows.length > 0) {
				selectRow = selectRows[0];
			}
			this.buildDetailPanel(selectRow);
		}

	}

	/**
	 * 任务分类改变
	 * */
	private void taskClassificationChange(String id) {
		// Switches the workbench to one configuration. Pending tasks are completed first, which
		// also refreshes the count in the tab title; then columns and data are rebuilt; then
		// button and search-icon visibility follow the configuration.
		if (StringUtils.isEmpty(id)) {
			this.getView().showTipNotification(ResManager
					.loadKDString("参数异常，请重新打开页面。", "ImWorkbenchCardListFormPlugin_9", "scmc-im-formplugin", new Object[0]));
			return;
		}
		DynamicObject imInterfaceCfg = BusinessDataServiceHelper.loadSingle(Long.parseLong(id), 
				"im_wb_interfacecfg");
		if (imInterfaceCfg == null) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"找不到对应的任务的界面配置，请确认该任务对应的界面配置是否已被禁用。", "ImWorkbenchCardListFormPlugin_10", 
					"scmc-im-formplugin", new Object[0]));
			return;
		}
		String taskName = imInterfaceCfg.getString("tasktype.name");
		String srcEntityNumber = imInterfaceCfg.getString("srcbill.number");
		long taskId = imInterfaceCfg.getLong("tasktype.id");
		boolean existServiceConf = this.isExistTaskCreateServiceConf(taskId);
		// 完成工作台的待办任务
		this.doTaskComplete(id, taskName, srcEntityNumber, taskId, existServiceConf);
		// 完成待办任务后再构建列和数据
		this.buildColumnAndData(imInterfaceCfg);
		String taskTypeId = imInterfaceCfg.getString("tasktype.id");
		// This argument is the task type id, which showOcrBillBtn compares with KC0101.
		this.showOcrBillBtn(taskTypeId);
		this.showSearchIcon(existServiceConf);
		// 动态调整操作按钮的初始化
		this.showOpBtn(imInterfaceCfg);
	}
	
	/**
	 * 构建列和数据
	 * @param imInterfaceCfg 界面配置的动态实体数据
	 * */
	private void buildColumnAndData(DynamicObject imInterfaceCfg) {
		// Clearing the cache first drops the detail page id and row from the previous tab, so
		// fillDetailData opens a fresh detail form instead of sending events to the old one.
		try {
			// 清除缓存数据
			this.removeCache();
			// 缓存数据
			this.cacheNeedInfo(imInterfaceCfg);
			// 构建列集合
			this.createEntryColumn(imInterfaceCfg);
			// 清除分录数据
			WorkbenchServiceHelper.clearEntryData(this.getView());
			// The detail panel stays hidden until loadEditListData selects a first row.
			SplitContainer control = this.getControl("splitcontainerap");
			control.hidePanel(SplitDirection.down, true);
			this.loadEditListData(imInterfaceCfg);
			WorkbenchServiceHelper.setDataLoadTime(this.getView());
		} catch (Exception e) {
			logger.error(e);
			this.getView().showErrorNotification(e.getMessage());
		}
	}

	/**
	 * 创建分录表格列
	 * @param imInterfaceCfg im_wb_interfacecfg collection
	 */
	private void createEntryColumn(DynamicObject imInterfaceCfg) {
		// Builds a column configuration that starts with every grid column hidden and then moves
		// the configured fields, in order, into the leading slots.
		DynamicObjectCollection interfaceCfgColl = imInterfaceCfg.getDynamicObjectCollection(ENTRY_ENTITY);
		EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);

		List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
		// 默认隐藏所有列
		List<GridConfigurationRow> beans = new ArrayList<>(fieldEdits.size());
		for (int j = 0; j < fieldEdits.size(); j++) {
			FieldEdit fieldEdit = fieldEdits.get(j);
			String fieldKey = fieldEdit.getFieldKey();
			LocaleString fieldName = fieldEdit.getProperty().getDisplayName();
			GridConfigurationRow bean = new GridConfigurationRow();
			bean.setColWidth(0);
			bean.setFreeze(false);
			bean.setHide(true);
			bean.setTextAlign("default");
			bean.setFieldKey(fieldKey);
			bean.setFieldName(fieldName);
			beans.add(bean);
		}

		// 按界面配置的字段顺序交换列位置，并显示配置的字段
		int i = 0;
		// Collects configured fields that have no edit control in the grid, so they can be
		// reported together in one tip.
		Set<String> notFindFieldSet = new HashSet<>(8);
		for (DynamicObject interfaceCfg : interfaceCfgColl) {
			String interfaceField = interfaceCfg.getString(INTERFACE_FIELD);
			for (GridConfigurationRow bean : beans) {
				String fieldKey = bean.getFieldKey();
				LocaleString fieldName = bean.getFieldName();
				// Only key and name are swapped between the two slots; the hide flag stays with
				// the slot, so slot i becomes visible. Example: columns A,B,C,D with config C,A
				// give C,B,A,D and then C,A,B,D, with C and A shown.
				if (fieldKey.equals(interfaceField)) {
					// 将配置字段换到第 i 列
					GridConfigurationRow gridConfigurationRow = beans.get(i);
					bean.setFieldKey(gridConfigurationRow.getFieldKey());
					bean.setFieldName(gridConfigurationRow.getFieldName());

					gridConfigurationRow.setFieldKey(fieldKey);
					gridConfigurationRow.setFieldName(fieldName);
					gridConfigurationRow.setHide(false);
				}
			}
			boolean isMustInput = interfaceCfg.getBoolean("ismustinput");
			FieldEdit control = this.getControl(interfaceField);
			if (control != null) {
				control.setMustInput(isMustInput);
			} else {
				notFindFieldSet.add(interfaceField);
			}
			// i grows even for a field that is not found, so the slot left for it stays hidden and
			// the next configured field goes one slot further.
			i++;
		}
		// 提示编辑列表中不存在的字段
		if (!notFindFieldSet.isEmpty()) {
			String tpl = ResManager.loadKDString("字段“{0}”，在【库存工作台编辑列表栏】中不存在，请联系管理员增加字段。",
					"IM-N-448857", "scmc-im-formplugin", new Object[] { String.join(",", notFindFieldSet) });
			this.getView().showTipNotification(tpl);
		}

		// The configuration is saved for this form id and entry, then applied and the grid rebound
		// so that the new column layout shows at once.
		GridConfigDAO gridConfigDAO = new GridConfigDAO();
		gridConfigDAO.saveGridConfig(this.getView().getFormShowParameter().getFormId(), ENTRY_ENTITY, beans);
		GridConfigRenderUtils.resetGridConfig(this.getView(), ENTRY_ENTITY);
		entryGrid.bindData(new BindingContext(this.getView().getModel().getDataEntity()));
	}

	private void removeCache() {
		// Clears the per-tab keys; INTERFACE_CFG_ID is left in place because cacheNeedInfo writes
		// it again right after this call.
		this.getPageCache().remove(CAKEY_TAR_ENTITY_TYPE_KEY);
		this.getPageCache().remove(CAKEY_SRC_ENTITY_TYPE_KEY);
		this.getPageCache().remove(DETAIL_ROW_INDEX);
		this.getPageCache().remove("detailPageId");
		this.getPageCache().remove(INTERFACE_FIELD_CACHE);
		this.getPageCache().remove("data_load_time");
		this.getPageCache().remove("bill_no_load_time");
	}
	
	/**
	 * 缓存需要的数据
	 * @param imInterfaceCfg 界面配置
	 * */
	private void cacheNeedInfo(DynamicObject imInterfaceCfg) {
		// 缓存字段映射配置
		List<InterfaceCfgField> interfaceFieldList = WorkbenchServiceHelper.getInterfaceFieldList(imInterfaceCfg);
		// Stores the field mapping, the target and source entity numbers and the configuration id
		// for the other steps of the tab load to read.
		String fieldsMapStr = SerializationUtils.toJsonString(interfaceFieldList);
		this.getPageCache().put(INTERFACE_FIELD_CACHE, fieldsMapStr);
		// 缓存目标单据
		String tarEntityNumber = imInterfaceCfg.getString("tarbill.number");
		this.getPageCache().put(CAKEY_TAR_ENTITY_TYPE_KEY, tarEntityNumber);
		// 缓存源单
		String srcEntityNumber = imInterfaceCfg.getString("srcbill.number");
		this.getPageCache().put(CAKEY_SRC_ENTITY_TYPE_KEY, srcEntityNumber);
		// 缓存当前选择的任务分类的界面配置id
		this.getPageCache().put(INTERFACE_CFG_ID, imInterfaceCfg.getString("id"));
	}
	
	private void loadEditListData(DynamicObject imInterfaceCfg) {
		// Chooses how rows load: a task type that is not relation-created gets one blank target
		// bill; a relation-created type with loadtaskdirect gets its pending tasks converted;
		// otherwise the grid stays empty until a search.
		String tarEntityNumber = imInterfaceCfg.getString("tarbill.number");
		String srcEntityNumber = imInterfaceCfg.getString("srcbill.number");
		long taskTypeId = imInterfaceCfg.getLong("tasktype.id");
		boolean loadTaskDirect = imInterfaceCfg.getBoolean("loadtaskdirect");
		boolean isRelationCreate = imInterfaceCfg.getBoolean("tasktype.isrelationcreate");
		DynamicObject botp = imInterfaceCfg.getDynamicObject("botp");
		// 非关联生成时新建一张空的目标单据
		if (!isRelationCreate) {
			this.newTarBill(tarEntityNumber);
		} else if (loadTaskDirect) {
			// 直接加载待办数据
			this.newTarBillByBOTP(srcEntityNumber, taskTypeId, botp);
		}
		DynamicObjectCollection entryDataColl = (DynamicObjectCollection) this.getModel().getDataEntity(true)
				.get(ENTRY_ENTITY);
		if (entryDataColl == null || entryDataColl.isEmpty()) {
			return;
		}
		// The index is cached before the row is selected and filled, so the first row is shown in
		// the detail panel without waiting for a click.
		this.putCache(DETAIL_ROW_INDEX, "0");
		// 设置一行数据为选中
		EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
		entryGrid.selectRows(0);
		this.fillDetailData(entryDataColl.get(0), imInterfaceCfg.getString("id"));
		this.clearDataChanged();
	}

	/**
	 * 通过botp转换，拉取待办数据，并设置回单据模型中
	 * @param srcEntityNumber
	 * @param taskTypeId
	 */
	private void newTarBillByBOTP(String srcEntityNumber, long taskTypeId, DynamicObject botp) {
		// 从待办中获取任务数据
		DynamicObjectCollection taskDataColl = WorkbenchServiceHelper
				.getCurrentUserTaskDataByTaskTypeId(taskTypeId, srcEntityNumber, null);
		// A null bill number fetches every pending task of the task type for the current user. The
		// BOTP flag and the rows are set only when conversion returns bills.
		List<DynamicObject> pushTarBill = new ArrayList<>(16);
		if (taskDataColl == null || taskDataColl.isEmpty()) {
			return;
		}
		pushTarBill = WorkbenchServiceHelper.getTarBillByBOTP(taskDataColl, null, botp, this.getView());
		if (pushTarBill == null || pushTarBill.isEmpty()) {
			return;
		}
		getPageCache().put(CACHE_DATA_FROM_BOTP_KEY, "true");
		WorkbenchServiceHelper.addEntryRowData(pushTarBill, this.getView());
	}

	/**
	 * 根据源单单号查询源单，通过botp转换获取目标单据
	 * @param srcEntityNumber
	 * @param billNo
	 * @param taskTypeId
	 * @param botp
	 * @param existEntryIds
	 * @return
	 */
	private List<DynamicObject> loadBySrcBill(String srcEntityNumber, String billNo, long taskTypeId,
			DynamicObject botp, Set<Long> existEntryIds) {
		// When the task type has a task-create service configuration, numbers may only be loaded
		// through pending tasks, so the direct source lookup is refused with a tip and an empty
		// list.
		boolean existTaskCreateServiceConf = this.isExistTaskCreateServiceConf(taskTypeId);
		List<DynamicObject> pushTarBill = Collections.emptyList();
		// 存在任务创建服务类型时控制必须在待办中才能操作，否则前台提示“录入失败，未找到单据或任务单。”
		if (existTaskCreateServiceConf) {
			this.getView().showTipNotification(ResManager.loadKDString("录入失败，未找到单据或任务单。",
					"ImWorkbenchCardListFormPlugin_0", "scmc-im-formplugin", new Object[0]));
			return pushTarBill;
		}
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(srcEntityNumber);
		// 获取单据编号字段
		String numberField = ((BillEntityType) dataEntityType).getBillNo();
		// 查询所有的源单
		String[] splitBillNos = billNo.split(" ");
		QFilter srcFilter = new QFilter(numberField, "in", splitBillNos);
		List<Object> srcBillIdList = QueryServiceHelper.queryPrimaryKeys(srcEntityNumber, srcFilter.toArray(), null, -1);
		if (srcBillIdList.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("录入失败，未找到单据或任务单。",
					"ImWorkbenchCardListFormPlugin_0", "scmc-im-formplugin", new Object[0]));
			return pushTarBill;
		}
		// Conversion results lose the entries already on the page, matched by source entry id,
		// before they are returned.
		List<DynamicObject> tarBills = WorkbenchServiceHelper.getTarBillByBOTP(srcBillIdList, botp, this.getView());
		// 将已经加入到明细里面的数据移除
		this.removeExistRowData(existEntryIds, tarBills);
		return tarBills;
	}

	private void newTarBill(String tarEntityNumber) {
		// Marks the data as not from BOTP and adds one new blank target bill as the only row
		// source.
		this.getPageCache().put(CACHE_DATA_FROM_BOTP_KEY, "false");
		DynamicObject bizObj = WorkbenchServiceHelper.newTarBill(tarEntityNumber, this.getView());
		WorkbenchServiceHelper.addEntryRowData(Collections.singletonList(bizObj), this.getView());
	}

	/**
	 * 按钮及任务分类选择图标的点击事件
	 */
	@Override
	public void click(EventObject e) {
		// The handler is shared by the search icon, the tile selectors and the three order
		// buttons, and it dispatches on the key of the clicked control.
		super.click(e);
		String controlName = "";
		Object source = e.getSource();
		if (source instanceof Control) {
			controlName = ((Control) source).getKey();
		}
		if (controlName.equals(SEARCH_VECTOR_AP)) {
			// 打开其他列表f7
			this.showSelectedTaskForm();
		} else if (controlName.startsWith(VECTOR_PREFIX)) {
			Vector vectorIcon = (Vector) this.getView().getControl(controlName);
			String vectorUrl = this.getPageCache().get(controlName);
			Set<String> selSet = this.getDesignSelectTaskClass();
			// A vector with no cached font has never been clicked and counts as unticked. The tick
			// toggles, and the configuration id behind the prefix is added to or removed from the
			// selected set.
			if (StringUtils.isBlank(vectorUrl) || UNSELECT_FONT.equals(vectorUrl)) {
				vectorIcon.setFontClass(SELECTED_FONT);
				this.getPageCache().put(controlName, SELECTED_FONT);
				selSet.add(controlName.substring(VECTOR_PREFIX.length()));
			} else {
				vectorIcon.setFontClass(UNSELECT_FONT);
				this.getPageCache().put(controlName, UNSELECT_FONT);
				selSet.remove(controlName.substring(VECTOR_PREFIX.length()));
			}
			// getDesignSelectTaskClass returns a detached set, so the change lasts only because it
			// is written back here.
			this.getPageCache().put(SELECTED_TASK_TYPE, SerializationUtils.toJsonString(selSet));
		} else if (controlName.equals("moveupbtap")) {
			this.moveTaskClassPosition(true);
		} else if (controlName.equals("movedownbtap")) {
			this.moveTaskClassPosition(false);
		} else if (controlName.equals("resetbtap")) {
			this.resetClassPosition();
		}
	}
	
	/**
	 * 分类顺序重置
	 * */
	private void resetClassPosition() {
		// 清空原始控件集合
		Map<String, String> interfaceCfgOrderCacheMap = this.getInterfaceCfgOrderCacheMap();
		// Removes every tile listed in the cached order map, using the same prefixed keys that
		// buildTaskFlexPanelAp gave them.
		List<String> interfaceCfgIdList = new ArrayList<>(16);
		for (String idAndName : interfaceCfgOrderCacheMap.values()) {
			String[] split = idAndName.split("#");
			if (split.length > 0) {
				String interfaceCfgId = split[0];
				interfaceCfgIdList.add(TASK_FLEX_PANEL_PREFIX + interfaceCfgId);
			}
		}
		if (!interfaceCfgIdList.isEmpty()) {
			Container control = this.getControl("taskpanelap");
			control.deleteControls(interfaceCfgIdList.toArray(new String[0]));
		}
		// 重新加载界面配置分类编辑控件集合
		this.loadEditInterfaceCfgData(new HashMap<>(16));
		// 清除原缓存，重新缓存，并保存用户配置
		Map<String, String> curCardConfigMap = getCurCardConfigMap();
		curCardConfigMap.remove(INTERFACE_CFG_ORDER_MAP);
		this.updateCurCardConfigMap(curCardConfigMap);
	}
	
	/**
	 * 任务分类移动位置
	 * @param isMoveUp true 上移，false 下移
	 * */
	private void moveTaskClassPosition(boolean isMoveUp) {
		// Moves each ticked tile one place up or down, rebuilding it in the new slot, then saves
		// the resulting order to the page cache and to the user's card configuration.
		Set<String> designSelectTaskClassSet = this.getDesignSelectTaskClass();
		if (designSelectTaskClassSet.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择需要移动的分类。",
					"ImWorkbenchCardListFormPlugin_12", "scmc-im-formplugin", new Object[0]));
			return;
		}
		Map<String, String> interfaceCfgOrderMap = this.getInterfaceCfgOrderCacheMap();
		// 计算最大索引值
		int total = interfaceCfgOrderMap.size();
		// When every tile is ticked there is nothing to swap with, so nothing happens.
		if (designSelectTaskClassSet.size() == total) {
			return;
		}
		/** 由key记录索引位置 */
		Map<String, Integer> interfaceCfgIdIndexMap = new HashMap<>(interfaceCfgOrderMap.size());
		/** 由id记录任务分类名称 */
		Map<String, String> interfaceCfgIdNameMap = new HashMap<>(interfaceCfgOrderMap.size());
		for (Map.Entry<String, String> orderEntry : interfaceCfgOrderMap.entrySet()) {
			String value = orderEntry.getValue();
			Integer orderNum = Integer.parseInt(orderEntry.getKey());
			String[] split = value.split("#");
			interfaceCfgIdIndexMap.put(split[0], orderNum);
			interfaceCfgIdNameMap.put(split[0], split[1]);
		}
		// 选中的任务分类按当前位置排列：上移升序，下移降序，先移动靠近目标方向的分类
		Comparator<String> indexComparator = Comparator.comparingInt(interfaceCfgIdIndexMap::get);
		List<String> orderSelectIntrefaceCfgIdList =
				designSelectTaskClassSet.stream().sorted(isMoveUp ? indexComparator : indexComparator.reversed())
				.collect(Collectors.toList());
		// 移动控件容器
		Container control = this.getControl("taskpanelap");
		// 变更顺序
		Map<String, Integer> changeIndexMap = new HashMap<>(8);
		// Example: order {0:a,1:b,2:c} with b and c ticked, moving up: b goes to 0 and a drops to
		// 1; then c goes to 1 and a drops to 2, giving {0:b,1:c,2:a}. A tile already at the edge
		// gets -1 and is skipped.
		for (String selectedInterfaceId : orderSelectIntrefaceCfgIdList) {
			String taskName = interfaceCfgIdNameMap.get(selectedInterfaceId);
			int nowIndex = interfaceCfgIdIndexMap.get(selectedInterfaceId);
			int newIndex = this.getNewIndex(isMoveUp, total, nowIndex);
			if (newIndex == -1) {
				continue;
			}
			// 重新构建一个控件
			control.deleteControls(TASK_FLEX_PANEL_PREFIX + selectedInterfaceId);
			FlexPanelAp flexPanelAp = this.buildTaskFlexPanelAp(selectedInterfaceId, taskName, true);
			Map<String, Object> controlMap = flexPanelAp.createControl();
			List<Map<String, Object>> list = new ArrayList<>(8);
			list.add(controlMap);
			// 添加到新位置去
			control.insertControls(newIndex, list);
			// order缓存顺序调整
			String newIndexVal = interfaceCfgOrderMap.get(String.valueOf(newIndex));
			String[] split = newIndexVal.split("#");
			interfaceCfgOrderMap.put(String.valueOf(newIndex), selectedInterfaceId + "#" + taskName);
			// 被占位的分类换到选中分类原来的位置，已移动过的选中分类取其记录的位置
			Integer movedIndex = changeIndexMap.get(selectedInterfaceId);
			if (movedIndex == null) {
				changeIndexMap.put(split[0], Integer.valueOf(nowIndex));
				interfaceCfgOrderMap.put(String.valueOf(nowIndex), newIndexVal);
			} else {
				changeIndexMap.put(split[0], movedIndex);
				interfaceCfgOrderMap.put(String.valueOf(movedIndex), newIndexVal);
			}
			// 原id位置修改
			changeIndexMap.put(selectedInterfaceId, Integer.valueOf(newIndex));
		}
		// Saves the position map for the next move, then inverts it to id-to-position for the card
		// configuration. Example: {0:b,1:c,2:a} is saved as {b:0,c:1,a:2}.
		String orderMapStr = SerializationUtils.toJsonString(interfaceCfgOrderMap);
		this.getPageCache().put(INTERFACE_CFG_ORDER_MAP_CACHE, orderMapStr);
		Map<String, Integer> interfaceCfgOrderCustomMap = new HashMap<>(interfaceCfgOrderMap.size());
		// 用于保存用户配置
		for (Map.Entry<String, String> dataEntry : interfaceCfgOrderMap.entrySet()) {
			String value = dataEntry.getValue();
			Integer orderNum = Integer.parseInt(dataEntry.getKey());
			String[] split = value.split("#");
			interfaceCfgOrderCustomMap.put(split[0], orderNum);
		}
		String interfaceCfgOrderCustomStr = SerializationUtils.toJsonString(interfaceCfgOrderCustomMap);
		Map<String, String> curCardConfigMap = getCurCardConfigMap();
		curCardConfigMap.put(INTERFACE_CFG_ORDER_MAP, interfaceCfgOrderCustomStr);
		this.updateCurCardConfigMap(curCardConfigMap);
	}
	
	private Map<String, String> getInterfaceCfgOrderCacheMap() {
		// Returns an empty map when nothing is cached, so a reset before loading deletes no
		// controls.
		String interfaceCfgOrderStr = this.getPageCache().get(INTERFACE_CFG_ORDER_MAP_CACHE);
		Map<String, String> interfaceCfgOrderMap = new HashMap<>(8);
		if (StringUtils.isNotEmpty(interfaceCfgOrderStr)) {
			interfaceCfgOrderMap = (Map<String, String>) SerializationUtils.fromJsonString(interfaceCfgOrderStr, 
					Map.class);
		}
		return interfaceCfgOrderMap;
	}
	
	/**
	 * 获取新的index索引值
	 * @param isMoveUp 是否是上移
	 * @param total 上限值，即总数
	 * @param nowIndex 当前索引
	 * @return -1时，说明当前已经处于顶端或底端，不能再做移动操作了
	 * */
	private int getNewIndex(boolean isMoveUp, int total, int nowIndex) {
		// Returns the neighbouring position, or -1 at the boundary. Example with 3 tiles: up from
		// 2 gives 1, up from 0 gives -1, down from 0 gives 1, down from 2 gives -1.
		int newIndex;
		if (isMoveUp) {
			if (nowIndex == 0) {
				return -1;
			}
			newIndex = nowIndex - 1;
			if (newIndex <= 0) {
				newIndex = 0;
			}
		} else {
			if (nowIndex == total - 1) {
				return -1;
			}
			newIndex = nowIndex + 1;
			if (newIndex > total - 1) {
				newIndex = total - 1;
			}
		}
		return newIndex;
	}
	
	/**
	 * 获取本次设计选择的任务分类id，一个任务分类能对应一个界面配置
	 * 记录选定的任务分类的控件id，一定要先于 “上移”、“下移”操作
	 * @return 任务分类界面配置id集合
	 * */
	private Set<String> getDesignSelectTaskClass() {
		// Always returns a new mutable set, empty when nothing is cached or parsing yields null.
		String selStr = this.getPageCache().get(SELECTED_TASK_TYPE);
		Set<String> selSet = null;
		if (StringUtils.isNotEmpty(selStr)) {
			selSet = (Set<String>) SerializationUtils.fromJsonString(selStr, Set.class);
			if (selSet == null) {
				selSet = new HashSet<>(8);
			}
		} else {
			selSet = new HashSet<>(8);
		}
		return selSet;
	}
	
	/**
	 * 弹出选择任务的F7页面
	 * */
	private void showSelectedTaskForm() {
		// Opens the platform's F7 list over msbd_wb_task_manage as a modal 960x580 multi-select.
		// The custom parameter wbTaskDomain is set to "IM", and the chosen rows come back through
		// SELECTED_TASK_CALLBACK.
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setFormId("bos_listf7");
		listShowParameter.setBillFormId("msbd_wb_task_manage");
		listShowParameter.setLookUp(true);
		listShowParameter.setF7Style(0);
		listShowParameter.setMultiSelect(true);
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		listShowParameter.setCustomParam("wbTaskDomain", "IM");

		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("580px");
		listShowParameter.setShowTitle(false);
		listShowParameter.getOpenStyle().setInlineStyleCss(css);

		listShowParameter.setCloseCallBack(new CloseCallBack(this, SELECTED_TASK_CALLBACK));
		DynamicObject wbInterfaceCfg = this.getInterfaceCfg();
		// Without a configuration the picker is not opened, because its filter needs the task
		// type.
		if (wbInterfaceCfg == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("找不到对应的界面配置信息，请重新打开页面。",
					"ImWorkbenchCardListFormPlugin_7", "scmc-im-formplugin", new Object[0]));
			return;
		}
		// Lists tasks with status A where the current user is the business user, of the active
		// task type, and, when a source entity is known, of that source entity only.
		QFilter qFilter = new QFilter("taskstatus", "=", "A");
		// 增加登录者必须是业务人员
		qFilter.and("bizuser.operatorid", "=", UserServiceHelper.getCurrentUserId());
		qFilter.and("tasktype", "=", wbInterfaceCfg.getLong("tasktype.id"));
		// 如果存在源单生成目标单据的场景，则添加过滤属性
		String srcEntityType = WorkbenchServiceHelper.getSrcEntityType(this.getView());
		if (StringUtils.isNotEmpty(srcEntityType)) {
			qFilter.and("srcobj.number", "=", srcEntityType);
		}
		listShowParameter.getListFilterParameter().setFilter(qFilter);
		this.getView().showForm(listShowParameter);
	}
	
	/**
	 * 页面缓存
	 * @param key 缓存key
	 * @param value 缓存值value
	 * */
	private void putCache(String key, String value) {
		this.getPageCache().put(key, value);
	}
	
	/**
	 * @param key pageCache缓存Key
	 * @return 根据key获取缓存值
	 * */
	private String getCache(String key) {
		return this.getPageCache().get(key);
	}

	/**
	 * 清空数据变更标识
	 * */
	private void clearDataChanged() {
		// Resets the model's changed flag so that rows loaded by code are not treated as unsaved
		// user edits.
		this.getModel().setDataChanged(false);
	}

	/**
	 * 填充详细信息
	 * @param rowData
	 * @param imInterfaceCfgId
	 */
	private void fillDetailData(DynamicObject rowData, String imInterfaceCfgId) {
		// 获取tab属性，如果未配置，直接不显示
		List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(this.getView());
		// The detail panel is shown only when at least one mapped field is assigned to a tab;
		// otherwise it is hidden and nothing is opened.
		Optional<InterfaceCfgField> existTabField = fieldsMappingList.stream()
				.filter(p -> StringUtils.isNotEmpty(p.getTab())).findAny();
		if (!existTabField.isPresent()) {
			SplitContainer control = this.getControl("splitcontainerap");
			control.hidePanel(SplitDirection.down, true);
			return;
		}
		SplitContainer control = this.getControl("splitcontainerap");
		control.hidePanel(SplitDirection.down, false);
		// Each row starts enabled, then rows that already carry a bill number are disabled, so a
		// row shown earlier cannot leave the panel locked.
		this.getView().setEnable(Boolean.TRUE, "detailflexpanelap");
		String billId = "";
		String rowId = "";
		if (rowData != null) {
			billId = rowData.getString(BILLID);
			rowId = rowData.getString(ROWID);
			String billNo = rowData.getString("billno");
			if (StringUtils.isNotEmpty(billNo)) {
				// 数据已生单，不允许进行界面操作。
				this.getView().setEnable(Boolean.FALSE, "detailflexpanelap");
			}
		}
		String entryRowDynamicDataStr = WorkbenchServiceHelper.getEntryRowStrData(this.getView(), billId);
		Map<String, Object> paramMap = new HashMap<>(8);
		paramMap.put("rowId", rowId);
		paramMap.put("rowData", entryRowDynamicDataStr);
		String detailPageId = this.getPageCache().get("detailPageId");
		// 详情页已打开时发送行变更事件
		if (StringUtils.isNotBlank(detailPageId)) {
			WorkbenchServiceHelper.sendRowChangeEvent(this.getView(), paramMap);
			return;
		}
		paramMap.put("id", imInterfaceCfgId);
		paramMap.put("billId", billId);
		paramMap.put("type", this.getCache(CAKEY_TAR_ENTITY_TYPE_KEY));
		paramMap.put("dataFromBOTP", this.getCache(CACHE_DATA_FROM_BOTP_KEY));
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("im_workbench_dltab");
		formShowParameter.getCustomParams().putAll(paramMap);
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey("detailflexpanelap");
		// The page id is taken from the parameter and cached before showForm, so row changes that
		// follow are routed to this detail form.
		String pageId = formShowParameter.getPageId();
		this.getPageCache().put("detailPageId", pageId);
		this.getView().showForm(formShowParameter);
	}
	
	/**
	 * 当前操作数据是否来源于botp
	 * @return true 来源于botp，false 不是来源于botp
	 * */
	private boolean isDataFromBOTP() {
		// Reads the flag through WorkbenchServiceHelper instead of the raw cache entry.
		return WorkbenchServiceHelper.isDataFromBOTP(this.getView());
	}

	/**
	 * 基础资料beforeF7
	 * @param evt
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// The target entity number from the page cache tells the helper which form the F7 filter
		// is built for; errors are shown as notifications instead of cancelling the event.
		String key = evt.getProperty().getName();
		String formId = this.getView().getPageCache().get(CAKEY_TAR_ENTITY_TYPE_KEY);
		try {
			WorkbenchBeforeF7SelectHelper.beforeF7Select(key, evt, this.getView(), formId);
		} catch (Exception e) {
			logger.error("字段beforeF7事件发生异常：", e);
			this.getView().showErrorNotification(e.getMessage());
		}
	}

	private void setBaseDataF7Listener() {
		// 获取映射的字段
		List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(this.getView());
		// Field types are read from the im_workbench_modal entity metadata. Flex fields and
		// basedata fields register the listener through different methods, and fields without a
		// control on the form are skipped.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("im_workbench_modal");
		for (InterfaceCfgField interfaceCfgField : fieldsMappingList) {
			String interfaceField = interfaceCfgField.getInterfaceField();
			DynamicProperty property = dataEntityType.getProperty(interfaceField);
			if (property instanceof FlexProp) {
				FlexEdit flexEdit = this.getControl(interfaceField);
				if (flexEdit != null) {
					flexEdit.registerBeforeF7SelectListener(this);
				}
				continue;
			} else if (property instanceof BasedataProp) {
				BasedataEdit basedataEdit = this.getControl(interfaceField);
				if (basedataEdit != null) {
					basedataEdit.addBeforeF7SelectListener(this);
				}
			}
		}
	}
	
	private void ocrBill() {
		// Picks the license group from the product version: a value parsing to 7 or more selects
		// AI_GAIR_ID; a value that does not parse is logged and keeps GAI_GROUP_ID.
		String productVersion = LicenseServiceHelper.getProductVersion();
		Long aiGropId = GAI_GROUP_ID;
		try {
			// 产品版本号不低于7时使用新的许可分组
			BigDecimal proVer = new BigDecimal(productVersion);
			if (proVer.compareTo(new BigDecimal("7")) >= 0) {
				aiGropId = AI_GAIR_ID;
			}
		} catch (Exception ex) {
			logger.info("productVersion:" + productVersion);
		}
		LicenseCheckResult licenseCheckResult = LicenseServiceHelper
				.checkUserInGroup(RequestContext.get().getCurrUserId(), aiGropId);
		boolean hasLicense = licenseCheckResult.getHasLicense();
		// Without a license the platform's notice form is shown and recognition does not start.
		if (!hasLicense) {
			FormShowParameter formShowParameter = LicenseServiceHelper
					.buildNoticeFormShowParameter(licenseCheckResult.getMsg(), new ArrayList<>(0));
			this.getView().showForm(formShowParameter);
			return;
		}
		// 校验隐私协议
		boolean result = IdentifyUtils.checkGaiPrivacy(this.getView(), this);
		if (result) {
			this.showImageScanForm();
		}
	}
	
	/**
	 * 打开图片扫描页面
	 */
	private void showImageScanForm() {
		// The scanner's result, a list of IdentifyResultInfo, comes back under MSBD_IMAGE_SCANNER
		// and is passed on to showOcrCreateBillForm.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(MSBD_IMAGE_SCANNER);
		// 打开方式
		OpenStyle openStyle = new OpenStyle();
		openStyle.setShowType(ShowType.Modal);
		parameter.setOpenStyle(openStyle);
		// 关闭回调
		parameter.setCloseCallBack(new CloseCallBack(this, MSBD_IMAGE_SCANNER));
		this.getView().showForm(parameter);
	}
	
	/**
	 * 打开隐私协议页面
	 * 
	 * @param privacyType isUserAgree：用户隐私协议；isTenantAgree：租户隐私协议
	 */
	private void showGaiPrivacy(String privacyType) {
		// The agreement type and the callback id match the privacy type; any other value opens the
		// form with no agreement type and no callback.
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(GAI_PRIVACY_AGREEMENT);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		if (IS_USER_AGREE.equals(privacyType)) {
			fsp.setCustomParam(AGREEMENT_TYPE, USER_AGREEMENT);
			fsp.setCloseCallBack(new CloseCallBack(this, USER_AGREEMENT));
		} else if (IS_TENANT_AGREE.equals(privacyType)) {
			fsp.setCustomParam(AGREEMENT_TYPE, TENANT_AGREEMENT);
			fsp.setCloseCallBack(new CloseCallBack(this, TENANT_AGREEMENT));
		}
		this.getView().showForm(fsp);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// A form closed without returned data is ignored, and every branch below runs inside
		// IdentifyUtils.executeWithCatchException.
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		if (returnData == null) {
			return;
		}
		IdentifyUtils.executeWithCatchException(() -> {
			switch (actionId) {
			case MSBD_IMAGE_SCANNER:
				// 识别结果生单
				if (returnData instanceof List && !((List<IdentifyResultInfo>) returnData).isEmpty()) {
					this.showOcrCreateBillForm((List<IdentifyResultInfo>) returnData);
				}
				break;
			case "msbd_ocr_createbill":
				if (returnData instanceof List && !((List<DynamicObject>) returnData).isEmpty()) {
					WorkbenchServiceHelper.addEntryRowData((List<DynamicObject>) returnData, this.getView());
					// 设置页面显示属性
					WorkbenchServiceHelper.setPageShowProperty(this.getView(), this.isDataFromBOTP());
				}
				break;
			case IM_WB_SPLITBILL:
				if (returnData instanceof List && !((List<DynamicObject>) returnData).isEmpty()) {
					this.dealSplitResult((List<DynamicObject>) returnData);
					// 设置焦点行
					WorkbenchServiceHelper.selectedFocusRow(this.getView());
					// 设置页面显示属性
					WorkbenchServiceHelper.setPageShowProperty(this.getView(), this.isDataFromBOTP());
				}
				break;
			case TENANT_AGREEMENT:
				// 判断租户协议是否同意
				if (returnData instanceof String && TENANT_AGREE.equals(returnData)) {
					boolean userAgree = (boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService",
							IS_USER_AGREE, new Object[] {});
					if (!userAgree) {
						this.showGaiPrivacy(IS_USER_AGREE);
					} else {
						this.showImageScanForm();
					}
				}
				break;
			case USER_AGREEMENT:
				if (returnData instanceof String && USER_AGREE.equals(returnData)) {
					showImageScanForm();
				}
				break;
			case SELECTED_TASK_CALLBACK:
				// 选择任务场景
				this.selectedTaskCallBack((ListSelectedRowCollection) returnData);
				break;
			default:
				break;
			}
		});
	}
	
	/**
	 * 选择任务的callback
	 * @param returnData 选择的任务数据id
	 * */
	private void selectedTaskCallBack(ListSelectedRowCollection returnData) {
		// Fills the search box with the chosen tasks' source bill numbers joined by spaces without
		// running a search, then converts only the tasks that are not already on the page.
		Object[] primaryKeyValues = returnData.getPrimaryKeyValues();
		QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
		DynamicObject interfaceCfg = this.getInterfaceCfg();
		if (interfaceCfg == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("找不到对应的界面配置信息，请重新打开页面。",
					"ImWorkbenchCardListFormPlugin_7", "scmc-im-formplugin", new Object[0]));
			return;
		}
		DynamicObject botp = interfaceCfg.getDynamicObject("botp");
		if (botp == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("当前任务分类绑定的界面配置未配置botp转换规则，请配置后重试。",
					"ImWorkbenchCardListFormPlugin_8", "scmc-im-formplugin", new Object[0]));
			return;
		}
		// 查询选择的任务数据，将源单单据编号设置到搜索框
		DynamicObjectCollection taskDataCollection = QueryServiceHelper.query("msbd_wb_task_manage",
				"id as manangeid,srcid,srcentryid,tasktype,srcentrykey,srcbillno", qFilter.toArray());
		String billNos = taskDataCollection.stream().map(p -> p.getString("srcbillno"))
				.collect(Collectors.joining(" "));
		Search searchAp = this.getView().getControl("searchap");
		searchAp.setSearchKey(billNos);
		// 过滤掉页面上已存在的数据
		DynamicObjectCollection newTaskDataCollection = this.getNeedNewTaskData(taskDataCollection);
		List<DynamicObject> tarBillList;
		// When every chosen task is already on the page, nothing is added and the BOTP flag is
		// left unchanged.
		if (newTaskDataCollection == null || newTaskDataCollection.isEmpty()) {
			return;
		}
		tarBillList = WorkbenchServiceHelper.getTarBillByBOTP(newTaskDataCollection, "", botp, this.getView());
		this.getPageCache().put(CACHE_DATA_FROM_BOTP_KEY, "true");
		WorkbenchServiceHelper.addEntryRowData(tarBillList, this.getView());
		// 设置页面显示属性
		WorkbenchServiceHelper.setPageShowProperty(this.getView(), this.isDataFromBOTP());
	}
	
	/**
	 * 对拆分后的数据进行处理，删除原始行和创建新的行
	 * @param splitInfos
	 */
	private void dealSplitResult(List<DynamicObject> splitInfos) {
		// Replaces the first selected grid row with one row per split result, at the same
		// position. Example: two results for row 3 fill rows 3 and 4, and the later rows move down
		// by one.
		if (splitInfos == null || splitInfos.isEmpty()) {
			return;
		}
		EntryGrid control = this.getControl(ENTRY_ENTITY);
		int[] selectRows = control.getSelectRows();
		int selectRow = selectRows[0];

		String billId = (String) this.getModel().getValue(BILLID, selectRow);
		String entryId = (String) this.getModel().getValue(ROWID, selectRow);
		DynamicObject billInfo = WorkbenchServiceHelper.getEntryRowDynamicData(this.getView(), billId);
		// 获取所有字段映射后的数据
		List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(this.getView());
		// fieldMap maps interface field keys to target bill fields. Only properties of the split
		// result type that are mapped get copied, and materiel is never overwritten.
		Map<String, String> fieldMap = fieldsMappingList.stream().collect(
				Collectors.toMap(InterfaceCfgField::getInterfaceField, InterfaceCfgField::getTarBillField));
		String qtyField = fieldMap.get("qty");
		String entityType = WorkbenchServiceHelper.getTargetEntityType(this.getView());

		DataEntityPropertyCollection properties = splitInfos.get(0).getDataEntityType().getProperties();

		List<String> updateProps = properties.stream().map(prop -> prop.getName())
				.filter(prop -> fieldMap.containsKey(prop)).collect(Collectors.toList());
		updateProps.remove("materiel");
		// 获取生成的分录key
		String entryKey = WorkbenchServiceHelper.getTarBillEntryKey(fieldsMappingList);

		// When the row has a cached target bill and an entry id, the bill's entry is replaced as
		// well: it is located by id, removed, and cloned once per split result.
		if (billInfo != null && StringUtils.isNotBlank(entryId)) {
			// 找到entryid所在的index
			DynamicObjectCollection entries = billInfo.getDynamicObjectCollection(entryKey);
			int index = 0;
			for (DynamicObject entry : entries) {
				if (entryId.equals(entry.getString("id"))) {
					break;
				} else {
					index++;
				}
			}
			DynamicObject entryInfo = entries.get(index);
			entries.remove(index);
			// One new global id is generated per split result; each clone gets its own id and its
			// parent set to the bill.
			long[] ids = DB.genGlobalLongIds(splitInfos.size());
			CloneUtils cloneUtils = new CloneUtils(false, true);
			// The old grid row is deleted before inserting, so each insert at selectRow fills the
			// gap and the next insert goes one row further down.
			getModel().deleteEntryRow(ENTRY_ENTITY, selectRow);
			for (int i = 0; i < splitInfos.size(); i++) {
				DynamicObject splitInfo = splitInfos.get(i);
				DynamicObject newEntry = (DynamicObject) cloneUtils.clone(entryInfo);
				newEntry.set("id", ids[i]);
				newEntry.setParent(billInfo);
				for (String updateProp : updateProps) {
					WorkbenchServiceHelper.setValue(billInfo, newEntry, fieldMap.get(updateProp),
							splitInfo.get(updateProp));
				}
				// 根据数量更新相关数量或者金额字段
				reCalEntry(qtyField, entityType, newEntry);
				// 新增行
				getModel().insertEntryRow(ENTRY_ENTITY, selectRow);
				// 用目标单据分录数据填充新增行
				WorkbenchServiceHelper.appendRowByTarBillEntry(fieldsMappingList, billInfo, newEntry, ids[i],
						selectRow, this.getView());
				entries.add(index, newEntry);
				index++;
				selectRow++;
			}
			// The changed bill is written back to the view's cached bill data before the grid
			// refreshes.
			WorkbenchServiceHelper.updateDynamicObjCache(this.getView(), billInfo);
			this.getView().updateView(ENTRY_ENTITY);
		} else {
			// 没有单据则用新增的方式维护数据
			CloneUtils cloneUtils = new CloneUtils(false, true);
			DynamicObject selectEntryInfo = (DynamicObject) this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectRow);
			getModel().deleteEntryRow(ENTRY_ENTITY, selectRow);
			for (DynamicObject splitInfo : splitInfos) {
				DynamicObject newEntryInfo = (DynamicObject) cloneUtils.clone(selectEntryInfo);
				getModel().createNewEntryRow(ENTRY_ENTITY, selectRow, newEntryInfo);
				for (String updateProp : updateProps) {
					getModel().setValue(updateProp, splitInfo.get(updateProp), selectRow);
				}
				selectRow++;
			}
		}
	}

	private static void reCalEntry(String qtyField, String entityType, DynamicObject newEntry) {
		// The mapped quantity field may be qualified by its entry. Example: x.qty is reduced to
		// qty, while a name with more than one dot skips recalculation.
		String[] split = qtyField.split("\\.");
		if (split.length == 2) {
			qtyField = split[1];
		} else if (split.length != 1) {
			return;
		}
		// Every property the algorithm reports as changed is written onto the new entry.
		Map<String, Object> changePropMaps = AlgorithmHelper.entryCalculate(entityType, newEntry, qtyField);
		if (changePropMaps == null || changePropMaps.isEmpty()) {
			return;
		}
		for (Map.Entry<String, Object> changePropEntry : changePropMaps.entrySet()) {
			String key = changePropEntry.getKey();
			Object value = changePropEntry.getValue();
			newEntry.set(key, value);
		}
	}

	/**
	 * 识别结果生单界面
	 * 
	 * @param identifyResultInfos 识别后的数据信息
	 */
	private void showOcrCreateBillForm(List<IdentifyResultInfo> identifyResultInfos) {
		// The BOTP rule of the active configuration is passed to the creation form; it is null
		// when no tab id is cached.
		String interfaceCfgId = this.getPageCache().get(INTERFACE_CFG_ID);
		String botpRuleId = null;
		if (StringUtils.isNotBlank(interfaceCfgId)) {
			DynamicObject configInfo = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(interfaceCfgId),
					"im_wb_interfacecfg");
			botpRuleId = configInfo.getString("botp.id");
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("msbd_ocr_createbill");
		// 打开方式
		OpenStyle openStyle = new OpenStyle();
		openStyle.setShowType(ShowType.Modal);
		parameter.setOpenStyle(openStyle);
		parameter.setCustomParam("identifyresult", identifyResultInfos);
		parameter.setCustomParam("botprule", botpRuleId);
		// 关闭回调
		parameter.setCloseCallBack(new CloseCallBack(this, "msbd_ocr_createbill"));
		this.getView().showForm(parameter);
	}

	private void splitQty() {
		// Splitting needs exactly one selected row. All failed checks are collected into one
		// confirm message: quantity, materiel and bill status must be configured, materiel must be
		// filled, and a set bill status must equal A.
		EntryGrid control = this.getControl(ENTRY_ENTITY);
		int[] selectRows = control.getSelectRows();
		if (selectRows == null || selectRows.length != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
					"SelectOneEntryToHandleSerialNumber", "scmc-im-formplugin", new Object[0]));
			return;
		}
		int selectRow = selectRows[0];
		// 获取所有字段映射后的数据
		List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(this.getView());

		Map<String, InterfaceCfgField> fieldMap = fieldsMappingList.stream()
				.collect(Collectors.toMap(InterfaceCfgField::getInterfaceField, cfg -> cfg));
		boolean qtyExists = fieldMap.containsKey("qty");
		String tarBillEntryKey = WorkbenchServiceHelper.getTarBillEntryKey(fieldsMappingList);
		StringBuilder errorMsgBuilder = new StringBuilder();
		if (!qtyExists) {
			errorMsgBuilder.append(ResManager.loadKDString("请先在界面配置中配置数量字段。",
					"ImWorkbenchCardListFormPlugin_1", "scmc-im-formplugin", new Object[0])).append("\n");
		}
		if (!fieldMap.containsKey("materiel")) {
			errorMsgBuilder.append(ResManager.loadKDString("请先在界面配置中配置物料编码字段。",
					"ImWorkbenchCardListFormPlugin_4", "scmc-im-formplugin", new Object[0])).append("\n");
		} else {
			if (getModel().getValue("materiel", selectRow) == null) {
				errorMsgBuilder.append(ResManager.loadKDString("请先录入物料编码。",
						"ImWorkbenchCardListFormPlugin_3", "scmc-im-formplugin", new Object[0])).append("\n");
			}
		}
		if (!fieldMap.containsKey("billstatus")) {
			errorMsgBuilder.append(ResManager.loadKDString("请先在界面配置中配置单据状态字段。",		
					"ImWorkbenchCardListFormPlugin_5", "scmc-im-formplugin", new Object[0])).append("\n");
		} else {
			Object billStatus = getModel().getValue("billstatus", selectRow);
			if (billStatus != null && !"A".equals(billStatus)) {
				errorMsgBuilder.append(ResManager.loadKDString("数据已生单不允许拆分数量。",
						"ImWorkbenchCardListFormPlugin_6", "scmc-im-formplugin", new Object[0])).append("\n");
			}
		}
		if (errorMsgBuilder.length() > 0) {
			this.getView().showConfirm("", errorMsgBuilder.toString(), MessageBoxOptions.OK, ConfirmTypes.Default,
					null);

			return;
		}
		String billId = (String) this.getModel().getValue(BILLID, selectRow);
		String entryId = (String) this.getModel().getValue(ROWID, selectRow);
		String billStr = WorkbenchServiceHelper.getEntryRowStrData(this.getView(), billId);
		String fieldMapStr = this.getPageCache().get(INTERFACE_FIELD_CACHE);

		// A field is locked in the split form when the lock helper says so for this row or the
		// interface configuration marks it locked.
		Map<String, Boolean> fieldLockMap = new HashMap<>(fieldsMappingList.size());
		DynamicObject selectEntryData = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectRow);
		boolean dataFromBOTP = this.isDataFromBOTP();
		for (InterfaceCfgField cfgField : fieldsMappingList) {
			boolean lock = WorkbenchFieldsConditionShowAndLockHelper.isLock(selectEntryData, dataFromBOTP, 
					cfgField.getInterfaceField());
			fieldLockMap.put(cfgField.getInterfaceField(), lock || cfgField.getLock());
		}
		String entityType = WorkbenchServiceHelper.getTargetEntityType(this.getView());
		DynamicObjectType rowType = selectEntryData.getDynamicObjectType();
		// The split form receives the bill JSON, the entry id, the field map JSON, the entry key,
		// the entity type, the lock map and the serialized grid row; its result returns through
		// IM_WB_SPLITBILL.
		FormShowParameter formParameter = new FormShowParameter();
		formParameter.setCustomParam("billInfo", billStr);
		formParameter.setCustomParam("entryid", entryId);
		formParameter.setCustomParam("fieldMap", fieldMapStr);
		formParameter.setCustomParam("entryKey", tarBillEntryKey);
		formParameter.setCustomParam("entityType", entityType);
		formParameter.setCustomParam("lockMap", fieldLockMap);
		formParameter.setCustomParam("rowInfo",
				DynamicObjectSerializeUtil.serialize(new Object[] { selectEntryData }, rowType));

		formParameter.setFormId(IM_WB_SPLITBILL);
		OpenStyle style = new OpenStyle();
		style.setShowType(ShowType.Modal);
		formParameter.setOpenStyle(style);
		formParameter.setCloseCallBack(new CloseCallBack(this, IM_WB_SPLITBILL));
		this.getView().showForm(formParameter);
	}

	/**
	 * 刷新界面数据
	 * @param cardConfigMap 配置元数据map
	 */
	@Override
	protected void refreshCard(Map<String, String> cardConfigMap) {
		// Refreshes through the base card plugin with no extra behaviour.
		super.refreshCard(cardConfigMap);
	}
	
	private void showOcrBillBtn(String interfaceCfgId) {
		// Shows the recognition button only for the task type id that equals KC0101; showOpBtn
		// leaves this button alone.
		if (KC0101.equals(interfaceCfgId)) {
			this.getView().setVisible(true, OCRBILL);
		} else {
			this.getView().setVisible(false, OCRBILL);
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Handles the "MaterialLifeDate" confirmation. Its custom value is a JSON list with one
		// entry per row, holding the row index and the old and new production and expiry dates as
		// strings.
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		MessageBoxResult result = e.getResult();
		if ("MaterialLifeDate".equals(callBackId)) {
			String customVaule = e.getCustomVaule();
			List<Map<String, Object>> alertMsgList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(customVaule,
					List.class);
			for (int i = 0; i < alertMsgList.size(); i++) {
				Map<String, Object> params = alertMsgList.get(i);
				Date newExpirydate = WorkbenchServiceHelper.parseDate((String) params.get("newExpiryDate"));
				Date newProducedate = WorkbenchServiceHelper.parseDate((String) params.get("newProduceDate"));
				int rowIndex = (int) params.get("index");
				// Yes writes the new dates and any other answer restores the old ones;
				// setValueNoChange sets them without raising a new round of change handling.
				if (MessageBoxResult.Yes.equals(result)) {
					WorkbenchServiceHelper.setValueNoChange("producedate", newProducedate, rowIndex, this.getView());
					WorkbenchServiceHelper.setValueNoChange("expiredate", newExpirydate, rowIndex, this.getView());
				} else {
					Date oldProduceDate = WorkbenchServiceHelper.parseDate((String) params.get("oldProduceDate"));
					Date oldExpiryDate = WorkbenchServiceHelper.parseDate((String) params.get("oldExpiryDate"));
					WorkbenchServiceHelper.setValueNoChange("producedate", oldProduceDate, rowIndex, this.getView());
					WorkbenchServiceHelper.setValueNoChange("expiredate", oldExpiryDate, rowIndex, this.getView());
				}
			}
		}
	}
	
	/**
	 * 执行任务完成
	 * @param srcEntityNumber
	 * @param taskTypeId
	 */
	private void doTaskComplete(String key, String taskName, String srcEntityNumber, long taskTypeId, 
			boolean existTaskCreateServiceConf) {
		// Nothing is completed when the configuration has no source entity. The source id and
		// source entry id of each pending task of the current user are sent to the completion
		// service.
		if (StringUtils.isEmpty(srcEntityNumber)) {
			return;
		}
		// 从待办中获取任务数据
		DynamicObjectCollection taskDataColl = WorkbenchServiceHelper
				.getCurrentUserTaskDataByTaskTypeId(taskTypeId, srcEntityNumber, "");
		if (taskDataColl == null || taskDataColl.isEmpty()) {
			return;
		}
		List<Map<String, String>> taskData = new ArrayList<>(taskDataColl.size());
		for (DynamicObject task : taskDataColl) {
			Map<String, String> dataMap = new HashMap<>(2);
			dataMap.put("id", task.getString("srcid"));
			dataMap.put("rowid", task.getString("srcentryid"));
			taskData.add(dataMap);
		}
		Map<String, Object> compulteResMap = Collections.emptyMap();
		int taskCount = taskDataColl.size();
		try {
			compulteResMap = WorkbenchServiceHelper.doTaskComplete(taskData, srcEntityNumber, taskTypeId);
			String success = (String) compulteResMap.getOrDefault("success", "false");
			int num = (int) compulteResMap.getOrDefault("num", 0);
			// 接口返回操作成功
			if ("true".equals(success) && num > 0) {
				taskCount = taskCount - num;
				if (taskCount <= 0) {
					taskCount = 0;
				}
			}
		} catch (Exception e) {
			logger.error("调用微服务进行工作台任务完成服务发生异常：", e);
		}
		// 存在任务创建服务配置时再变更数量
		if (existTaskCreateServiceConf) {
			this.updateTaskCount(key, taskName, taskCount);
		}
	}
	
	/**
	 * 是否存在任务级服务配置
	 * @param taskTypeId 任务类型id
	 * @return true 存在，false 不存在
	 * */
	private boolean isExistTaskCreateServiceConf (long taskTypeId) {
		// 任务创建服务
		QFilter taskServiceConfQf = new QFilter("enable", "=", "1");
		// True when an enabled msbd_task_service_conf record exists in the fixed group for this
		// task type.
		taskServiceConfQf.and("group", "=", Long.valueOf(1931298209213604864L));
		taskServiceConfQf.and("taskservicegroup", "=", taskTypeId);
		return QueryServiceHelper.exists("msbd_task_service_conf", taskServiceConfQf.toArray());
	}
	
	/**
	 * 更新任务数量
	 * @param key 任务分类id
	 * @param taskName 任务分类名称
	 * @param taskCount 任务分类任务数量
	 * */
	private void updateTaskCount(String key, String taskName, int taskCount) {
		// Builds the metadata patch {"text": {language: title}} for the current request language
		// only. A count of zero or less shows the plain name.
		Map<String, Object> map = new HashMap<>(2);
		Map<String, Object> textMap = new HashMap<>(2);
		map.put("text", textMap);
		String taskShowName = taskName + "（" + taskCount + "）";
		if (taskCount <= 0) {
			taskShowName = taskName;
		} 
		textMap.put(RequestContext.get().getLang().name(), taskShowName);
		// 更新待办任务数量显示
		this.getView().updateControlMetadata(key, map);
	}
	
	/**
	 * 获取任务分类数据，用于加载任务分类页签使用
	 * @return 任务分类数据
	 * */
	private DataSet getTaskClassificationData() {
		// 已启用的界面配置数据
		QFilter qFilter = new QFilter("enable", "=", "1");
		// 可用的界面配置信息
		DataSet taskTypeData = QueryServiceHelper.queryDataSet("query_interfaceCfg_data", 
				"im_wb_interfacecfg","id,loadtaskdirect,tasktype.id as taskid,"
						+ "tasktype.number as tasknumber,tasktype.name as taskname,"
						+ "tasktype.isrelationcreate as isrelationcreate,"
						+ "srcbill.number as srcentitynumber",
				qFilter.toArray(), "id desc");
		// Combines three queries for the tab builder: the enabled configurations, the number of
		// enabled service configurations in the fixed group per task type, and the current user's
		// status-A tasks per task type. Both counts are left-joined on the task id, and the caller
		// must close the result.
		QFilter taskServiceConfQf = new QFilter("enable", "=", "1");
		taskServiceConfQf.and(new QFilter("group", "=", Long.valueOf(1931298209213604864L)));
		DataSet taskServiceConfData = QueryServiceHelper.queryDataSet("query_taskServiceConf_data",
				"msbd_task_service_conf", "taskservicegroup", taskServiceConfQf.toArray(), null)
				.groupBy(new String[] {"taskservicegroup"}).count().finish();
		QFilter taskManageQf = new QFilter("taskstatus", "=", "A");
		taskManageQf.and("bizuser.operatorid", "=", UserServiceHelper.getCurrentUserId());
		// 获取待办队列数据
		DataSet taskManageData = QueryServiceHelper.queryDataSet("query_taskManage_data", 
				"msbd_wb_task_manage", "tasktype", taskManageQf.toArray(), null)
				.groupBy(new String[] {"tasktype"}).count().finish();
		// 合并数据
		taskTypeData = taskTypeData.join(taskServiceConfData, JoinType.LEFT).on("taskid", "taskservicegroup")
				.select(new String[] { "id", "loadtaskdirect", "taskid", "tasknumber", "taskname", 
						"isrelationcreate", "srcentitynumber" }, 
						new String[] { "count as serviceconfcount" , "taskservicegroup" })
				.finish();
		taskTypeData = taskTypeData.join(taskManageData, JoinType.LEFT).on("taskid", "tasktype")
				.select(new String[] { "id", "loadtaskdirect", "taskid", "tasknumber", "taskname", 
						"isrelationcreate", "srcentitynumber" , "serviceconfcount"}, 
						new String[] { "count as taskcount" })
				.finish();
		return taskTypeData;
	}
	
	/**
	 * 搜索，是否显示搜索图标
	 * */
	private void showSearchIcon(boolean existTaskCreateServiceConf) {
		// The icon that opens the task picker is visible only for task types with a task-create
		// service configuration.
		this.getView().setVisible(existTaskCreateServiceConf, SEARCH_VECTOR_AP);
	}
	
	/**
	 * 搜索框单号改变，根据单号查询数据
	 * @param billNo 输入框输入的搜索单号
	 * @param needRecord 是否需要记录的操作记录中
	 * */
	private void inputBillNoChange (String billNo, boolean needRecord) {
		// Loads rows for one or more space-separated source bill numbers: pending tasks first, the
		// source bills directly when there are none. Rows already on the page for those numbers
		// are removed first so they reload fresh.
		if (StringUtils.isEmpty(billNo)) {
			return;
		}
		// 获取当前选择的界面配置
		DynamicObject interfaceCfg = this.getInterfaceCfg();
		if (interfaceCfg == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("找不到对应的界面配置信息，请重新打开页面。",
					"ImWorkbenchCardListFormPlugin_7", "scmc-im-formplugin", new Object[0]));
			return;
		}
		long taskTypeId = interfaceCfg.getLong("tasktype.id");
		String srcEntityNumber = interfaceCfg.getString("srcbill.number");
		DynamicObject botp = interfaceCfg.getDynamicObject("botp");
		if (botp == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("当前任务分类绑定的界面配置未配置botp转换规则，请配置后重试。",
					"ImWorkbenchCardListFormPlugin_8", "scmc-im-formplugin", new Object[0]));
			return;
		}
		// Recording happens before any data is loaded, so a search is logged even when it finds
		// nothing.
		if (needRecord) {
			this.inputBillNoRecord(billNo);
		}
		// 根据用户的当前任务id和单号获取待办数据
		DynamicObjectCollection taskDataColl = WorkbenchServiceHelper
				.getCurrentUserTaskDataByTaskTypeId(taskTypeId, srcEntityNumber, billNo);
		// 将界面中已存在的数据，根据单号进行删除
		this.removeExistEntryRowByBillNo(billNo);
		// 从页面录入的分录数据中获取源单分录id
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
		// Source row ids are collected after the old rows were removed, so those rows do not stop
		// their own reload.
		Set<Long> existEntryIds = entryEntity.stream().map(entry -> entry.getLong("sourcerowid"))
				.collect(Collectors.toSet());
		List<DynamicObject> tarBillList = new ArrayList<>(16);
		if (taskDataColl != null && !taskDataColl.isEmpty()) {
			tarBillList = WorkbenchServiceHelper.getTarBillByBOTP(taskDataColl, billNo, botp, this.getView());
			this.removeExistRowData(existEntryIds, tarBillList);
		} else {
			// 没有待办数据时，根据源单单号通过botp获取
			tarBillList = this.loadBySrcBill(srcEntityNumber, billNo, taskTypeId, botp, existEntryIds);
		}
		if (tarBillList == null || tarBillList.isEmpty()) {
			return;
		}
		// 主要用于控制操作按钮的功能
		this.getPageCache().put(CACHE_DATA_FROM_BOTP_KEY, "true");
		WorkbenchServiceHelper.addEntryRowData(tarBillList, this.getView());
		// 设置页面显示属性
		WorkbenchServiceHelper.setPageShowProperty(this.getView(), this.isDataFromBOTP());
		String[] splitBillNos = billNo.split(" ");
		// 记录数据加载的时间
		WorkbenchServiceHelper.setBillNoLoadTime(this.getView(), splitBillNos);
	}
	
	/**
	 * 移除页面已存在的数据
	 * @param existEntryIds 已存在的数据中源单id
	 * @param tarBillList 加工后的目标单据数据，该数据 botp 转换后获取
	 * */
	private void removeExistRowData(Set<Long> existEntryIds, List<DynamicObject> tarBillList) {
		// 字段配置信息
		List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(this.getView());
		// 目标单据分录key
		String tarBillEntryKey = WorkbenchServiceHelper.getTarBillEntryKey(fieldsMappingList);
		// 字段配置信息中源单分录id
		Optional<InterfaceCfgField> first = fieldsMappingList.stream()
				.filter(field -> "sourcerowid".equals(field.getInterfaceField()))
				.findFirst();
		// 目标单据包含源单分录id的字段
		if (StringUtils.isBlank(tarBillEntryKey) || !first.isPresent()) {
			// Without a target entry key or a sourcerowid mapping there is no field to compare, so
			// nothing is removed.
			return;
		}
		// Entries whose source entry id, read through the mapped target field, is already on the
		// page are removed from each converted bill in place.
		String srcEntryIdField = first.get().getTarBillField();
		for (DynamicObject tarBill : tarBillList) {
			DynamicObjectCollection entries = tarBill.getDynamicObjectCollection(tarBillEntryKey);
			Iterator<DynamicObject> iterator = entries.iterator();
			while (iterator.hasNext()) {
				DynamicObject entry = iterator.next();
				Object srcEntryId = WorkbenchServiceHelper.getValue(tarBill, entry, srcEntryIdField);
				if (existEntryIds.contains(srcEntryId)) {
					iterator.remove();
				}
			}
		}
	}
	
	/**
	 * 获取需要新增的数据集合
	 * @param taskDataCollection 待办队列数据。通过选择的任务类型和页面上的源单信息拼装查询出来的待办队列数据
	 * @return 差集后的待办队列数据
	 * */
	private DynamicObjectCollection getNeedNewTaskData(DynamicObjectCollection taskDataCollection) {
		// With no rows on the page every task is new. Otherwise tasks are keyed by source id and
		// source entry id joined as text, for example 10 and 5 give "105", and the keys matching
		// page rows are removed.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
		if (entryEntity == null || entryEntity.isEmpty()) {
			return taskDataCollection;
		}
		// key为源单id+源单分录id
		Map<String, DynamicObject> taskDataMap =
				taskDataCollection.stream().collect(Collectors.toMap(data -> data.getString("srcid") + data.getString("srcentryid"), data -> data));
		List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(this.getView());
		for (DynamicObject entryData : entryEntity) {
			String id = entryData.getString(BILLID);
			String sourceId = entryData.getString("sourcebillid");
			String sourceEntryId = entryData.getString("sourcerowid");
			if (StringUtils.isEmpty(id)) {
				continue;
			}
			// 优先使用源单id和源单分录id
			if (StringUtils.isNotEmpty(sourceId) && StringUtils.isNotEmpty(sourceEntryId)) {
				taskDataMap.remove(sourceId);
				String key = sourceId + sourceEntryId;
				taskDataMap.remove(key);
			} else {
				DynamicObject entryRowDynamicData = WorkbenchServiceHelper.getEntryRowDynamicData(this.getView(), id);
				if (entryRowDynamicData == null) {
					continue;
				}
				String tarBillEntryKey = WorkbenchServiceHelper.getTarBillEntryKey(fieldsMappingList);
				InterfaceCfgField sourBillIdCfg = WorkbenchServiceHelper.getInterfaceFieldByKey(fieldsMappingList, "sourcebillid");
				String tarBillIdField = sourBillIdCfg.getTarBillField();
				if (StringUtils.isEmpty(tarBillIdField)) {
					continue;
				}
				if (!StringUtils.isEmpty(tarBillEntryKey)) {
					DynamicObjectCollection entryCollection = entryRowDynamicData.getDynamicObjectCollection(tarBillEntryKey);
					InterfaceCfgField sourBillRowIdCfg = WorkbenchServiceHelper.getInterfaceFieldByKey(fieldsMappingList, "sourcerowid");
					String tarBillRowIdField = sourBillRowIdCfg.getTarBillField();
					if (StringUtils.isEmpty(tarBillRowIdField)) {
						continue;
					}
					for (DynamicObject tarEntryData : entryCollection) {
						String tarBillRowId = tarEntryData.getString(tarBillRowIdField);
						String tarBillId = "";
						// A qualified mapping such as entry.field means the source id is stored on
						// each entry row, so only the part after the dot is read from the entry.
						if (tarBillIdField.contains(".")) {
							String[] split = tarBillIdField.split("\\.");
							tarBillId = tarEntryData.getString(split[1]);
						} else {
							tarBillId = entryRowDynamicData.getString(tarBillIdField);
						}
						taskDataMap.remove(tarBillId);
						String key = tarBillId + tarBillRowId;
						taskDataMap.remove(key);
					}
				} else {
					String tarBillId = entryRowDynamicData.getString(tarBillIdField);
					taskDataMap.remove(tarBillId);
				}
			}
		}
		// 最后取剩下的值，转换为集合。
		return taskDataMap.values().stream().collect(Collectors.toCollection(DynamicObjectCollection::new));
	}
	
	/**
	 * 根据配置动态显示按钮,特殊按钮处理：ocrbill
	 * @param imInterfaceCfg 界面配置
	 */
	private void showOpBtn(DynamicObject imInterfaceCfg) {
		// Each configured button is shown or hidden by its isbtshow flag; the recognition button
		// is skipped because showOcrBillBtn sets it from the task type.
		DynamicObjectCollection btEntryCollection = imInterfaceCfg.getDynamicObjectCollection("entrybtentity");
		if (btEntryCollection == null || btEntryCollection.isEmpty()) {
			return;
		}
		for (DynamicObject btEntryData : btEntryCollection) {
			String btn = btEntryData.getString("btn");
			if (OCRBILL.equals(btn)) {
				continue;
			}
			boolean isBtShow = btEntryData.getBoolean("isbtshow");
			getView().setVisible(isBtShow, btn);
		}
	}
	
	/**
	 * 每次根据单号查询，将单号记录
	 * @param billNo
	 * */
	private void inputBillNoRecord(String billNo) {
		// Numbers are de-duplicated. Records this user already has for the same configuration and
		// number get a new createtime, while new numbers are saved and added to the history tree.
		String[] splitBillNos = billNo.split(" ");
		Set<String> billNos = Arrays.stream(splitBillNos).collect(Collectors.toSet());
		String selectedInterfaceCfgId = this.getSelectedInterfaceCfgId();
		long interfaceCfgId = Long.parseLong(selectedInterfaceCfgId);
		// 查询最近操作分录数据参数id和billNo是否存在，存在更新createtime,不存在就新增
		QFilter qFilter = new QFilter("billno", "in", billNos);
		qFilter.and("creator", "in", UserServiceHelper.getCurrentUserId());
		qFilter.and("interfacecfg","=",interfaceCfgId);
		DynamicObjectCollection existBillNoColl =
				QueryServiceHelper.query("im_wb_recent_op_record", "id,billno", qFilter.toArray());
		Map<String, Long> existBillNoMap =
				existBillNoColl.stream().collect(Collectors.toMap(p -> p.getString("billno"), p -> p.getLong("id")));
		List<DynamicObject> saveRecentList = new ArrayList<>(splitBillNos.length);
		List<DynamicObject> updateRecentList = new ArrayList<>(splitBillNos.length);
		for (String splitBillNo : billNos) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("im_wb_recent_op_record");
			dynamicObject.set("billno", splitBillNo);
			dynamicObject.set("creator",UserServiceHelper.getCurrentUserId());
			dynamicObject.set("interfacecfg",interfaceCfgId);
			Long id = existBillNoMap.getOrDefault(splitBillNo, 0L);
			if (id > 0) {
				dynamicObject.set("id", id);
				dynamicObject.set("createtime", System.currentTimeMillis());
				updateRecentList.add(dynamicObject);
			} else {
				saveRecentList.add(dynamicObject);
			}
		}
		if (!saveRecentList.isEmpty()) {
			Object[] saveData = SaveServiceHelper.save(saveRecentList.toArray(new DynamicObject[0]));
			this.updateNode(saveData);
		}
		if (!updateRecentList.isEmpty()) {
			SaveServiceHelper.update(updateRecentList.toArray(new DynamicObject[0]));
		}
		// 超过最大保存数量时删除最早的记录
		QFilter qCountFilter = new QFilter("creator", "in", UserServiceHelper.getCurrentUserId());
		qCountFilter.and("interfacecfg","=",interfaceCfgId);
		List<Object> objects = QueryServiceHelper.queryPrimaryKeys("im_wb_recent_op_record",
				qCountFilter.toArray(), "createtime asc", -1);
		// Keeps at most 100 records per user and configuration by deleting the oldest by
		// createtime. Example: 103 records delete the first 3.
		if (objects != null && !objects.isEmpty() && objects.size() > MAX_SAVE_OP_RECORD_ROW) {
			int removeCount = objects.size() - MAX_SAVE_OP_RECORD_ROW;
			List<Object> removeIdList = objects.subList(0, removeCount);
			QFilter idF = new QFilter("id", "in", removeIdList);
			DeleteServiceHelper.delete("im_wb_recent_op_record", idF.toArray());
		}
	}
	
	/**
	 * 后台添加操作记录，节点添加数据，前台更新树
	 * @param saveData 保存的数据
	 */
	private void updateNode(Object[] saveData) {
		// New child nodes use the configuration id as parent and the bill number as id and text,
		// the same form loadRecentOpRecord builds.
		List<TreeNode> nodes = new ArrayList<>(saveData.length);
		for (Object saveDatum : saveData) {
			DynamicObject saveDy = (DynamicObject) saveDatum;
			String interfaceCfg = saveDy.getString("interfacecfg");
			String saveBillNo = saveDy.getString("billno");
			TreeNode treeNode = new TreeNode(interfaceCfg, saveBillNo, saveBillNo);
			nodes.add(treeNode);
		}
		String nodeStr = this.getPageCache().get("recordTreeNodes");
		// With no cached tree, or no group for the active configuration, the whole tree is rebuilt
		// from the database, which already holds the records just saved.
		if (StringUtils.isBlank(nodeStr)) {
			this.loadRecentOpRecord();
			return;
		}
		List<TreeNode> treeNodeList = SerializationUtils.fromJsonStringToList(nodeStr, TreeNode.class);
		String selectedInterfaceCfgId = this.getSelectedInterfaceCfgId();
		Optional<TreeNode> firstInterfaceCfg =
				treeNodeList.stream().filter(p -> p.getId().equals(selectedInterfaceCfgId)).findFirst();
		// 更新当前界面配置节点数据
		if (!firstInterfaceCfg.isPresent()) {
			this.loadRecentOpRecord();
			return;
		}
		TreeNode treeNode = firstInterfaceCfg.get();
		treeNodeList.removeIf(p -> p.getId().equals(selectedInterfaceCfgId));
		List<TreeNode> children = treeNode.getChildren();
		TreeView control = this.getControl("treeviewap");
		// New numbers go to the front of the group, which is cut to 10 children before the node is
		// updated, re-added to the cached list and expanded.
		children.addAll(0, nodes);
		if (children.size() > MAX_SHOW_OP_RECORD_ROW) {
			treeNode.setChildren(children.subList(0, MAX_SHOW_OP_RECORD_ROW));
		}
		control.updateNode(treeNode);
		treeNodeList.add(treeNode);
		control.expand(selectedInterfaceCfgId);
		String treeNodeStr = SerializationUtils.toJsonString(treeNodeList);
		this.getPageCache().put("recordTreeNodes", treeNodeStr);
	}
	
	/**
	 * 加载最近操作记录
	 */
	private void loadRecentOpRecord() {
		// Reads the current user's records for enabled configurations, newest first, and splits
		// them by configuration. Only the first 10 of each group become tree children.
		QFilter qFilter = new QFilter("creator", "in", UserServiceHelper.getCurrentUserId());
		qFilter.and("interfacecfg.enable", "=", '1');
		DataSet[] dataSets =
				QueryServiceHelper
						.queryDataSet(
								"im_op_record_count", "im_wb_recent_op_record", "id,billno,"
										+ "interfacecfg.id as interfacecfgid,"
										+ " interfacecfg.tasktype.name as taskname," 
										+ "createtime",
								qFilter.toArray(), "createtime desc")
						.splitByGroup(new String[] {"interfacecfgid"});
		if (dataSets == null || dataSets.length == 0) {
			return;
		}
		Map<String, List<Map<String, String>>> taskMapList = new HashMap<>(16);
		for (DataSet dataSet : dataSets) {
			try (DataSet limitDataSet = dataSet.limit(0, MAX_SHOW_OP_RECORD_ROW)) {

                for (Row row : limitDataSet) {
                    Map<String, String> dataMap = new HashMap<>(4);
                    String interfaceCfgId = row.getString("interfacecfgid");
                    String taskName = row.getString("taskname");
                    String billNo = row.getString("billno");
                    dataMap.put("interfacecfgid", interfaceCfgId);
                    dataMap.put("taskname", taskName);
                    dataMap.put("billno", billNo);
                    List<Map<String, String>> mapList = taskMapList.computeIfAbsent(interfaceCfgId,
                            k -> new ArrayList<>(16));
                    mapList.add(dataMap);
                }
            }
		}
		// 首先需要计算用户分类排序情况
		Map<String, Integer> orderMap = this.getUserInterfaceCfgOrderMap();
		// Groups are ordered like the tabs; configurations with no saved rank are appended.
		for (String key : taskMapList.keySet()) {
			orderMap.putIfAbsent(key, orderMap.size());
		}
		List<String> orderInterfaceCfgIdList =
				taskMapList.keySet().stream().sorted(Comparator.comparingInt(orderMap::get))
				.collect(Collectors.toList());
		List<TreeNode> parentNodes = new ArrayList<>(16);
		for (String interfaceCfgId : orderInterfaceCfgIdList) {
			List<Map<String, String>> mapList = taskMapList.get(interfaceCfgId);
			if (mapList == null || mapList.isEmpty()) {
				continue;
			}
			String taskName = mapList.get(0).get("taskname");
			// Group nodes have an empty parent id, which treeNodeClick uses to ignore clicks on
			// them.
			TreeNode treeNode = new TreeNode("", interfaceCfgId, taskName);
			List<TreeNode> nodes = new ArrayList<>(mapList.size());
			for (Map<String, String> dataMap : mapList) {
				String billNo = dataMap.get("billno");
				nodes.add(new TreeNode(interfaceCfgId, billNo, billNo));
			}
			treeNode.addChildren(nodes);
			parentNodes.add(treeNode);
		}
		TreeView control = this.getControl("treeviewap");
		control.addNodes(parentNodes);
		String nodeStr = SerializationUtils.toJsonString(parentNodes);
		this.getPageCache().put("recordTreeNodes", nodeStr);
	}
	
	/**
	 * 根据单号删除页面中已存在的分录数据
	 * */
	private void removeExistEntryRowByBillNo(String billNo) {
		// Collects the indexes of rows whose source bill number is among the space-separated
		// numbers, deletes them without raising change events, then refreshes the grid.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
		// 将源单单据编号以空格分割，同时获取字段源单单据编号
		String[] splitBillNos = billNo.split(" ");
		Set<String> billNoSet = new HashSet<>(Arrays.asList(splitBillNos));
		Set<Integer> delRows = new HashSet<>(8);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            String sourceBillNo = entry.getString("sourcebillno");
            if (StringUtils.isBlank(sourceBillNo)) {
            	continue;
            }
            // 说明页面上有该单号数据，将该数据删除，重新加载
            if (billNoSet.contains(sourceBillNo)) {
				delRows.add(i);
            }
        }
		int[] array = delRows.stream().mapToInt(Integer::intValue).toArray();
        this.getModel().beginInit();
        this.getModel().deleteEntryRows(ENTRY_ENTITY, array);
        this.getModel().endInit();
		this.getView().updateView(ENTRY_ENTITY);
	}
}
