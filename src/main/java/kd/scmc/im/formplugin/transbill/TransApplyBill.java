/*
 * Drives the edit form of a transfer application bill. On a new bill or an added row it fills each
 * entry row's outgoing and incoming org, keepers and owners from the header org, the transfer type
 * and whether inventory is enabled for that org. Field edits then cascade: warehouses and
 * locations are cleared, keepers and owners are recomputed, and editability is switched per row.
 * It also narrows F7 lookups and locks or unlocks fields by bill status and by whether the rows
 * came from an upstream link. orgOwnerCache maps an org id to its default owner id and is shared
 * by dealOwner and dealInOwner. initEntryRow must run before these two methods, because they read
 * the orgs it writes.
 */
package kd.scmc.im.formplugin.transbill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.formplugin.ImApplyBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

/**
 * 调拨申请单编辑插件
 *
 */
public class TransApplyBill extends ImApplyBillEditPlugin{
	
	
	/**
	 * 组织到默认货主的缓存
	 * */
	private Map<Long, Long> orgOwnerCache = new HashMap<>(16);
	
	
	/**
	 * 给分录字段注册F7监听
	 * 
	 */
	@Override
	public void registerListener(EventObject e) {
		// The parent's listeners are registered first. The eight listed warehouse, location, org
		// and owner fields are then hooked so that beforeF7Select below runs for them.
		super.registerListener(e);
		
		// 对字段设置F7过滤
		FormUtils.addF7Listener(this, new String[] {"inwarehouse", "inlocation", "warehouse", "location", "inorg", "outorg", "owner", "inowner"});
		
	}

	/**
	 * Steps run in a fixed order: user defaults, the header bill, row 0's domain defaults,
	 * initEntryRow, and only then the owners, because dealOwner and dealInOwner read the orgs that
	 * initEntryRow sets.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		this.applyUserInit();
		
		// bill is inherited; it is reloaded here and then read for org and transtype.
		bill = this.getBill(true);
		
		DynamicObject applyOrg = bill.getDynamicObject("org");
		
		// Without a header org, row 0 gets no org, keeper or owner defaults.
		if ( null == applyOrg ) {return;}
		
		//如果是微仓，货主类型，默认供应商
		DynamicObject bizType = this.getModel().getDataEntity().getDynamicObject("biztype");
		// For a business type whose domain is "6", row 0 gets a supplier owner type, an org
		// receiving owner type and the inventory type numbered 113.
		if ( null != bizType && "6".equals(bizType.get("domain")) ) {
			
			DynamicObject vmiInvType = BusinessDataServiceHelper.loadSingleFromCache( "bd_invtype" , "number", new QFilter( "number" , "=" , "113").toArray());
			
			this.getModel().setValue( "ownertype", "bd_supplier", 0);
			this.getModel().setValue( "inownertype", "bos_org", 0);
			this.getModel().setValue( "invtype", vmiInvType, 0);
		}
		String transType = bill.getString("transtype");
		// applyOrg is known to be non-null here, so its id feeds the inventory-enabled check
		// directly.
		boolean isStartInv = NewInvOrgHelper.isStartInv((Long)applyOrg.getPkValue());
		initEntryRow(transType, 0,isStartInv);//把转出、转入组织以及保管者字段设置上相关的值
		
		DynamicObject outOrg = (DynamicObject) this.getModel().getValue("outorg", 0);
		DynamicObject inOrg = (DynamicObject) this.getModel().getValue("inorg", 0);
		// dealOwner acts only when ownertype is bos_org. dealInOwner clears inowner when inOrg is
		// null, which is the case after initEntryRow cleared it.
		dealOwner(outOrg, 0);	
		dealInOwner(inOrg, 0);
		
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		
		String key = e.getOperateKey();
		
		// 单据操作事件处理
		switch (key) {
		// A close operation locks the form, but only when the resulting status is "D".
		case "bar_closestatus":
			disableAll();
			break;
		// The three reopening operations unlock the form and then reapply the locks that derive
		// from link records.
		case "bar_unclosestatus":
		case "unsubmit":
		case "unaudit":
			enableAll();
			// 处理基于关联的锁定字段
			handleEnable();
		default:
			break;
		}

	}

	/**
	 * 关闭时对界面限制
	 * */
	private void disableAll() {

		Object status = this.getModel().getValue("billstatus");
		// 如果是关闭状态
		if ("D".equals(status)) {
				
			getView().setEnable(false, new String[] {"billentry", "org", "biztype", "transtype", "biztime", "applyuser", "settlecurrency", "comment", "applydept","applyuser" , "addrow", "deleterow", "fillbatch", "attachmentpanel"});

		}
	}
	
	/**
	 * 反关闭时对界面限制
	 * */
	private void enableAll() {

		// org and biztype are not unlocked here; setEnable4IsDraw governs them.
		getView().setEnable(true, new String[] { "billentry", "transtype", "biztime","applyuser", "settlecurrency", "comment", "applydept" ,"applyuser", "addrow", "deleterow", "fillbatch", "attachmentpanel"});
		// A bill whose first row has link records keeps the add-row button locked.
		if(isDrawByBOTP()) {
			getView().setEnable(false, new String[] { "addrow"});
			
		}
	}
	
	@Override
	protected void setEnable4IsDraw(boolean isDraw) {
		super.setEnable4IsDraw(isDraw);
		IFormView view = this.getView();
		// Header org, business type and bill type are locked for linked bills and editable
		// otherwise.
		view.setEnable(!isDraw, new String[] {"org" , "biztype" ,"billtype"});
	}
	
	
	@Override
	protected void setEntryOtherEnable(DynamicObject billEntry, int rowIndex) {
		//调用父的设置
		super.setEntryOtherEnable(billEntry, rowIndex);
		
		
	// The incoming location is editable only when the row's incoming warehouse manages locations;
	// with no warehouse it stays locked.
	DynamicObject warehouse = billEntry.getDynamicObject("inwarehouse");
	if ( warehouse != null) { 
		boolean isOpenLocation = warehouse.getBoolean( "isopenlocation");
		getView().setEnable(isOpenLocation, rowIndex, new String[] {"inlocation"});
	}else {
		getView().setEnable( false, rowIndex, new String[] {"inlocation"});
	}
		
	// The incoming org is editable only for transfer type "B"; under any other type it is locked.
	String transType = this.getModel().getDataEntity().getString("transtype");
	 	 getView().setEnable("B".equals(transType), rowIndex, new String[] {"inorg"});// 转入单位
	}
	

	
	
	@Override
	protected void setEntryRowEnable4IsDraw(int index, boolean isDraw) {
		super.setEntryRowEnable4IsDraw(index, isDraw);
		
	}

	
	/**
	 * A negative row or a null type leaves the row unchanged. With inventory enabled and type "A",
	 * both orgs become the header org, and each keeper whose type is bos_org gets that org's id.
	 * Every other case clears the orgs and keepers and locks the warehouses and the receiving
	 * owner.
	 */
	private void initEntryRow(String transType, int row,boolean isStartInv ) {
		
		// 行转入单位默认带出组织
		if (row < 0 || null == transType) {
			return;
		}
		
		DynamicObject applyOrg = this.getModel().getDataEntity().getDynamicObject("org");
		if (isStartInv && "A".equals(transType) ) {
			// 转出单位默认带出单据组织
			this.getModel().setValue("outorg", applyOrg == null ? null : applyOrg, row);
			// 转入单位默认设置为当前单据组织
			this.getModel().setValue("inorg", applyOrg == null ? null : applyOrg, row);
			
			
			Object inkeeperType = this.getModel().getValue("inkeepertype", row);
			
			if ("bos_org".equals(inkeeperType)) {
				// 设置调入保管者
				this.getModel().setValue("inkeeper",
						applyOrg == null ? null : applyOrg.getPkValue() , row);
			}
			
			Object keeperType = this.getModel().getValue("keepertype", row);
			
			if ("bos_org".equals(keeperType)) {
			//设置调出保管者
			this.getModel().setValue("keeper",
					applyOrg == null ? null : applyOrg.getPkValue() , row);
			}
			
		}else {
			this.getModel().setValue("outorg", null, row);	
			this.getModel().setValue("inorg", null, row);	
			this.getModel().setValue("inkeeper"
					, null, row);
			this.getModel().setValue("keeper"
					, null, row);
			// These fields stay locked until an org is chosen; changeOutOrg and the inorg change
			// re-enable them.
			this.getView().setEnable(false, row,new String[]{ "warehouse","inwarehouse","inowner"});
		 }
		getView().setEnable("B".equals(transType), row, new String[] {"inorg"});// 转入单位
		// Locations stay locked until a warehouse that manages locations is picked, which
		// dealLoaction handles.
		getView().setEnable(false, row,  new String[] {"location"});
		getView().setEnable(false, row,  new String[] {"inlocation"});

	}
	
	/**
	 * Runs only for owner type bos_org. The org's default owner is taken from the cache or looked
	 * up and cached. For example, two rows with out org 100 look it up once. If the lookup yields
	 * null, the stored null reads as a miss and the lookup repeats.
	 */
	private void dealOwner( DynamicObject org, int rowIndex) {
		if ( org ==null) {return;}
		Object ownerType = this.getModel().getValue("ownertype", rowIndex);
		// 如果选择组织
		if ("bos_org".equals(ownerType)) {
			//查询默认货主
			Long ownerID = 0L;
			Long cacheOwnerId = orgOwnerCache.get( (Long)org.getPkValue());
			
			if (cacheOwnerId != null) {
				ownerID = cacheOwnerId;
			}
			else {
				 ownerID = (Long) OwnerHelper.getOwnerDefValue( (Long)org.getPkValue());
				 orgOwnerCache.put( (Long)org.getPkValue(), ownerID);
			}
		this.getModel().setValue("owner",
					ownerID, rowIndex);
			
		
		}
	}
	/**
	 * A null org clears inowner. Otherwise the org's default owner id comes from the same cache
	 * dealOwner uses, but only when a bill type is set. Without a bill type the id stays 0 and is
	 * still passed on.
	 */
	private void dealInOwner( DynamicObject org, int rowIndex) {
		if ( org ==null) {
			this.getModel().setValue("inowner", null, rowIndex);
			return;}
		Long ownerID = 0L;
		DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
		if (org != null && billType != null) {
					Long cacheOwnerId = orgOwnerCache.get( (Long)org.getPkValue());
					if (cacheOwnerId != null) {
						ownerID = cacheOwnerId;
					}
					else {
						 ownerID = (Long) OwnerHelper.getOwnerDefValue( (Long)org.getPkValue());
						 orgOwnerCache.put( (Long)org.getPkValue(), ownerID);
					}
		}
		processTransBill(ownerID, billType, rowIndex);
	}
	/**
	 * 处理收货货主字段，rowIndex等于-1的时候表示批量填充
	 * */
	private void processTransBill( Long ownerID, DynamicObject billType, int rowIndex) {
		// Nothing is written unless the row's receiving owner type is bos_org.
		Object inOwnerType = this.getModel().getValue("inownertype", rowIndex);
		if (!"bos_org".equals(inOwnerType)) {
			return;
		}
		String transType = this.getModel().getDataEntity().getString("transtype");
		// For type "A" the caller's owner id is written, which is derived from whatever org the
		// caller passed. A rowIndex of -1 writes it to every row.
		if ("A".equals(transType) ) {
			// 收货货主默认带出传入的货主
			if (rowIndex != -1) {
			this.getModel().setValue("inowner",
					ownerID , rowIndex);
			}else {
				int rows = this.getModel().getEntryRowCount("billentry");
				for ( int i = 0; i < rows; i++) {
					this.getModel().setValue("inowner",
							ownerID , i);
				}
			}
		}else {
			// For other types the passed id is ignored, and the default owner of the row's own
			// inorg is looked up without the cache. In this branch a rowIndex of -1 writes no row.
			ownerID =  0L;
			//获取调入组织
			DynamicObject inOrg = (DynamicObject) this.getModel().getValue("inorg", rowIndex);
			
			// An empty incoming org or bill type leaves inowner as it was.
			if ( CommonUtils.isNull(inOrg) || CommonUtils.isNull(billType)) { return; }
			
			//查询默认货主
				ownerID = (Long) OwnerHelper.getOwnerDefValue( (Long)inOrg.getPkValue());
			
				if (rowIndex != -1) {
				    this.getModel().setValue("inowner", ownerID, rowIndex);
				}
				 
		}
	
	}
	

	/**
	 * 在增行的时候，初始化行上的组织与货主
	 * 
	 * */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		
		String entryName = e.getEntryProp().getName();

		if ("billentry".equals(entryName)) {
			RowDataEntity[] rows = e.getRowDataEntities();
			// The inventory type is loaded once and reused for every added row.
			DynamicObject vmiInvType = BusinessDataServiceHelper.loadSingleFromCache( "bd_invtype" , "number", new QFilter( "number" , "=" , "113").toArray());
			for (RowDataEntity row : rows) {
				String transType = this.getModel().getDataEntity().getString("transtype");
				DynamicObject applyOrg = this.getModel().getDataEntity().getDynamicObject("org");
				
				//新增一行需要判断申请组织是否已启用
					boolean isStartInv = applyOrg != null && NewInvOrgHelper.isStartInv((Long)applyOrg.getPkValue());
					initEntryRow( transType, row.getRowIndex(),isStartInv);
					
				DynamicObject outOrg = (DynamicObject) this.getModel().getValue("outorg", row.getRowIndex());
				//如果不等于空才去处理货主
				if (!CommonUtils.isNull(outOrg)) {
						// dealOwner runs after initEntryRow, since outorg is only filled there.
						dealOwner(outOrg, row.getRowIndex());	
				}
					//如果是微仓的话，则默认货主类型为供应商
				DynamicObject bizType = this.getModel().getDataEntity().getDynamicObject("biztype");
				// Added rows under a domain "6" business type get the same type defaults that
				// afterCreateNewData gives row 0.
				if ( null != bizType && "6".equals(bizType.get("domain")) ) {
					this.getModel().setValue("invtype", vmiInvType, row.getRowIndex());
					this.getModel().setValue("ownertype", "bd_supplier", row.getRowIndex());
			        this.getModel().setValue("inownertype", "bos_org", row.getRowIndex());
			        
				}
				// Each new row gets its receiving owner set here.
				DynamicObject org = (DynamicObject) getModel().getValue( "inorg", row.getRowIndex());
				dealInOwner(org, row.getRowIndex());
				
			}
			
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		// Every change in the set is handled, so a batch change updates each reported row.
		for (ChangeData changeSet : e.getChangeSet()) {

		Object newValue = changeSet.getNewValue();
		Object oldValue = changeSet.getOldValue();
		// A non-null value equal to the old one is skipped. A null-to-null change is still
		// handled, so clearing an empty inorg still clears inwarehouse.
		if (!CommonUtils.isNull(newValue) && newValue.equals(oldValue)) {
			continue;
		}

		// The property name is the same for every entry in the set; only the row index differs.
		String key = e.getProperty().getName();
		int rowIndex = changeSet.getRowIndex();
		IDataModel model = this.getModel();
		DynamicObject outOrg = (DynamicObject) this.getModel().getValue("outorg");
		Object transType = this.getModel().getValue("transtype");
		// Lower-casing with a fixed locale keeps key matching independent of the default locale.
		switch (key.toLowerCase(Locale.ENGLISH)) {
		case "transtype":
			// 调拨类型变化
			boolean drawDyBotp = isDrawByBOTP();
			if(drawDyBotp) {
				botpChange(newValue, model);
			}else {
				changeTransType(newValue, model);
			}
			
			break;
		case "outorg":
			changeOutOrg(newValue, rowIndex, model , transType);
			break;
		case "inorg":
			// 转入单位变化
			Object inOrgPK = newValue == null ? null : ((DynamicObject) newValue).getPkValue();
			
			Object inkeeperType = model.getValue("inkeepertype");

			// The incoming keeper follows the new org only when the keeper type is bos_org;
			// otherwise it is cleared.
			model.setValue("inkeeper",
					"bos_org".equals(inkeeperType) ? inOrgPK : null, rowIndex);
			// 清空转入仓库
			model.setValue("inwarehouse", null, rowIndex);
			// The incoming warehouse and receiving owner unlock only once an incoming org exists,
			// undoing the lock set by initEntryRow.
			this.getView().setEnable(newValue != null,rowIndex,new String[] {"inwarehouse","inowner"});
			dealInOwner((DynamicObject)newValue, rowIndex);
			
			break;
		// 处理仓库与仓位禁用
		case "warehouse":
			// The location is cleared first, and dealLoaction then decides from the new warehouse
			// whether it can be edited.
			model.setValue( "location", null, rowIndex);
			this.dealLoaction( newValue , rowIndex , "location" ) ;
			
			break;
		case "inwarehouse":
			model.setValue( "inlocation", null, rowIndex);
			this.dealLoaction( newValue , rowIndex , "inlocation" ) ;
			break;
		case "ownertype" :
			// Outside domain "6", the receiving owner type mirrors the owner type.
			DynamicObject bizType = model.getDataEntity().getDynamicObject("biztype");
			if ( null != bizType && !"6".equals(bizType.get("domain")) ) {
				model.setValue( "inownertype" , newValue , rowIndex);
			}
			
			//如果类型为组织则需要去获取其默认的货主
			if ("bos_org".equals(newValue) &&!CommonUtils.isNull(outOrg)) {
				int entryRowCount = this.getModel().getEntryRowCount("billentry");
				for (int i=0;i<entryRowCount;i++) {
					dealOwner((DynamicObject) model.getValue("outorg", i), i);	
				}
			} 
			if ( null != bizType && !"6".equals(bizType.get("domain")) ) {
				model.setValue( "inownertype" , newValue , rowIndex);
			}
			break;
		case "inkeepertype" :
			// Switching the incoming keeper type to bos_org copies the row's incoming org id.
			// Other types leave the keeper untouched.
			if ( "bos_org".equals(newValue)) {
				DynamicObject inOrg = (DynamicObject) model.getValue("inorg", rowIndex);
				model.setValue( "inkeeper", inOrg== null ? null : inOrg.getPkValue(), rowIndex);
			}
			break;
		case "keepertype" :
			if ( "bos_org".equals(newValue)) {
				outOrg = (DynamicObject) model.getValue("outorg", rowIndex);
				model.setValue( "keeper", outOrg== null ? null : outOrg.getPkValue(), rowIndex);
			}
			break;
		case "inownertype" :
			//如果类型为组织则需要去获取其默认的货主
				if ("bos_org".equals(newValue)) {
					DynamicObject entryInOrg = null;
					entryInOrg = (DynamicObject) this.getModel().getValue("inorg", rowIndex);
					dealInOwner(entryInOrg, rowIndex);
				
				}
			 
			break;
		case "entryinorg":
			dealInOwner(( DynamicObject)newValue, rowIndex);
			break;
		case "owner":
			
			// Under type "A", the receiving owner mirrors the owner whenever a receiving owner
			// type is set. For example, choosing owner X also writes X to inowner.
			if ("A".equals(transType)) {
				Long inOwnerId = newValue == null ? null : (Long) ((DynamicObject) newValue).getPkValue();
				//收货货主类型不为空时才同步收货货主
				if (this.getModel().getValue("inownertype", rowIndex) != null) {
					this.getModel().setValue("inowner", inOwnerId, rowIndex);
				}
			}
			break;
		case "applydept":
			// 申请部门变化
			applyDeptChanged();

			break;
		default:
			break;
		}
		}

	}
	
	
	/**
	 * 根据botp表单变化的时候做出相应的处理
	 * @param newValue 新的调拨类型
	 * @param model 数据模型
	 */
	private void  botpChange(Object newValue, IDataModel model) {
		// Only outgoing warehouses are cleared; linked rows keep their incoming side.
		this.clearFiled( "warehouse");
		int count = model.getEntryRowCount("billentry");
		
		DynamicObject applyOrg = this.getModel().getDataEntity().getDynamicObject("org");
		boolean isStartInv = NewInvOrgHelper.isStartInv((Long)applyOrg.getPkValue());
		for (int i = 0; i<count; i++ ) {
			initEntryRowByBotp((String) newValue,  i,isStartInv);
		} 
				
	}
	
	/**
	 * Like initEntryRow, but inorg and its editability are left untouched. The fallback branch
	 * clears only outorg and the keepers, and locks only the outgoing warehouse.
	 */
	private void initEntryRowByBotp(String transType, int row,boolean isStartInv ) {
		
		// 行转出单位默认带出组织
		if (row < 0 || null == transType) {
			return;
		}
		
		DynamicObject applyOrg = this.getModel().getDataEntity().getDynamicObject("org");
		if (isStartInv && "A".equals(transType)) {
			// 转出单位默认带出单据组织
			this.getModel().setValue("outorg", applyOrg == null ? null : applyOrg, row);
			
			Object inkeeperType = this.getModel().getValue("inkeepertype", row);
			
			if ("bos_org".equals(inkeeperType)) {
				// 设置调入保管者
				this.getModel().setValue("inkeeper",
						applyOrg == null ? null : applyOrg.getPkValue() , row);
			}
			
			Object keeperType = this.getModel().getValue("keepertype", row);
			
			if ("bos_org".equals(keeperType)) {
			//设置调出保管者
			this.getModel().setValue("keeper",
					applyOrg == null ? null : applyOrg.getPkValue() , row);
			}
			
		}else {
			this.getModel().setValue("outorg", null, row);	
			this.getModel().setValue("inkeeper"
					, null, row);
			this.getModel().setValue("keeper"
					, null, row);
			this.getView().setEnable(false, row,new String[]{ "warehouse"});
		 }
	}
	
	
	/**
	 * 申请部门变化 根据部门获取用户并赋值申请人
	 */
	private void applyDeptChanged() {

		// Users whose department entry matches the chosen department are candidates. The logged-in
		// user is preferred; otherwise the first map entry is used, so the choice follows the
		// map's iteration order.
		IDataModel model = this.getModel();

		DynamicObject applyDept = (DynamicObject) model.getValue("applydept");

		// 部门为空
		if (null == applyDept) {

			model.setValue("applyuser", null);
			return;
		} else {

			// 设置申请人范围
			QFilter qFilter = new QFilter("entryentity.dpt", "=", applyDept.getPkValue());

			Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache(
					"bos_user", qFilter.toArray());

			// 如果部门没有关联用户,则清空申请人
			if (null == userMap || userMap.size() == 0) {
				model.setValue("applyuser", null);
			} else {
				// 优先设置申请人为登录用户
				String userId = RequestContext.get().getUserId();
				DynamicObject toUser = null;
				for (Map.Entry<Object, DynamicObject> userEntry : userMap.entrySet()) {
					String userIdTmp = userEntry.getKey().toString();
					// The current user id is compared as a string with each map key's toString
					// form.
					if (userId.equals(userIdTmp)) {
						// 返回登录用户的用户对象
						toUser = userEntry.getValue();
						break;
					}
				}
				if (toUser == null) {
					toUser = userMap.entrySet().iterator().next().getValue();
				}
				model.setValue("applyuser", toUser);
			}

		}

	}

	/**
	 * Clears the row's outgoing warehouse and unlocks it only when an org is set. It sets or
	 * clears the owner from the org, and sets the keeper to the org id when the keeper type is
	 * bos_org. Under type "A", the incoming org mirrors the outgoing org: out org 100 on row 2
	 * puts 100 in row 2's inorg. The receiving owner is then derived from the outgoing org.
	 */
	private void changeOutOrg(Object newValue, int rowIndex, IDataModel model  , Object transType  ) {
		// 转出单位变化
		model.setValue("warehouse", null, rowIndex);
		
		this.getView().setEnable(newValue != null,rowIndex,new String[]{"warehouse"});
		//获取调拨类型
		Object  transtype=  model.getValue("transtype");
		//转出单位不为空时获取其默认货主
		if (!CommonUtils.isNull(newValue)) {
			dealOwner((DynamicObject)newValue,rowIndex);
		} else {
			getModel().setValue("owner",
					null, rowIndex);
		}
		
		Object outOrgPK = newValue == null ? null : ((DynamicObject) newValue).getPkValue();

		if("A".equals(transtype)) {
			
			//设置转入库存组织
			if ("A".equals(transType)) {
				model.setValue("inorg", outOrgPK, rowIndex);
			}
			//设置转入货主
			dealInOwner((DynamicObject)newValue, rowIndex);
		}
		
		Object keeperType = model.getValue("keepertype");
		
		model.setValue("keeper",
				"bos_org".equals(keeperType) ? outOrgPK : null, rowIndex);
		
		
	}

	/**
	 * Both warehouses are cleared in every row before the rows are reinitialised. A missing header
	 * org counts as not enabled, so every row's orgs are cleared.
	 */
	private void changeTransType(Object newValue, IDataModel model ) {
		// 切换调拨类型时清空转入仓库和转出仓库
		clearFiled( "inwarehouse","warehouse");
		
		int count = model.getEntryRowCount("billentry");
		
		DynamicObject applyOrg = this.getModel().getDataEntity().getDynamicObject("org");
		boolean isStartInv = applyOrg != null && NewInvOrgHelper.isStartInv((Long)applyOrg.getPkValue());
		
		for (int i = 0; i<count; i++ ) {
			
			initEntryRow((String) newValue,  i,isStartInv);
		}
	}

	/**
	 * 是否是botp转单的 
	 * @return
	 */
	private boolean isDrawByBOTP() {
		// Only the first row is inspected; the bill counts as drawn when row 0 has at least one
		// link record. An empty grid counts as not drawn.
		DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
		if(entrys == null || entrys.size() == 0) {
			return false;
		}else {
			DynamicObjectCollection linkColl = entrys.get(0).getDynamicObjectCollection("invbillentry_lk");
			if(linkColl != null && linkColl.size() > 0) {
				return true;
			}else {
				return false;
			}
		}
			
	}
	
	/**
	 * Sets each named field to null in every row; an empty grid returns at once.
	 */
	private void clearFiled(String... entryFields) {
	
		DynamicObjectCollection appEntry = this.getModel().getEntryEntity("billentry");
		
		if ( null == appEntry || 0 == appEntry.size() ) {return;}
		
		for (int i = 0; i < appEntry.size(); i++) {
			
				for (int j =0; j<entryFields.length; j++) {
					this.getModel().setValue(entryFields[j], null, i);
				}
				
		}
	}
	
	/**
	 * A null warehouse clears and locks the location. Otherwise only editability changes, so
	 * callers clear the location first.
	 */
	private void dealLoaction(Object newValue ,int rowIndex, String location) {
		
		if ( null == newValue) {
			this.getModel().setValue( location, null, rowIndex);
			this.getView().setEnable( false , rowIndex ,  new String[]{location});
			return;
		}
		
		boolean isopenlocation = ((DynamicObject)newValue).getBoolean( "isopenlocation");
		this.getView().setEnable( isopenlocation , rowIndex ,  new String[]{location});
		
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

		String fieldKey = e.getProperty().getName();
		
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
		String transType = (String) this.getModel().getValue("transtype");
		//不满足主组织校验时取消选择
		boolean isMainOrg = ImBillEditHelper.isMainOrgByF7(getView(), getModel(),fieldKey);
		if(!isMainOrg) {
			e.setCancel(true);
			return;
		}
		
		switch( fieldKey ) {
				// Each org lookup is filtered against the org on the other side of the same row.
				case "inorg":
					DynamicObject outOrg = (DynamicObject) this.getModel().getValue("outorg",e.getRow());
					beforeInOrOutOrgSelect( outOrg, qFilters, transType);
					break;
				case "outorg":
					DynamicObject inOrg = (DynamicObject) this.getModel().getValue("inorg",e.getRow());
					beforeInOrOutOrgSelect( inOrg, qFilters, transType);
					break;
				case "warehouse":
					IDataModel model = this.getModel();
					DynamicObject org = (DynamicObject) model.getValue("outorg",e.getRow());
					// The outgoing warehouse list depends on the row's outgoing org. Other
					// registered fields, including inwarehouse, fall through to the parent.
					commonWareHouseFilter(org, e);
						
					break;
				case "org":
					beforeSelectOrg(e);
					break;
		
			default:
				super.beforeF7Select(e);
				break;
		}	
		
	}

	
	/**
	 * Offers only orgs in view "05". For type "B" the opposite org is excluded. Orgs are further
	 * limited to those with an im_invstart record whose startstatus is "B".
	 */
	private void beforeInOrOutOrgSelect(DynamicObject inOrOutOrg, List<QFilter> qFilters, String transType) {
		
		List<Long> orgList = OrgUnitServiceHelper.getAllOrgByViewNumber("05", false);
		qFilters.add(new QFilter("id","in",orgList));
		
		// 相同单位禁止转移
		if (inOrOutOrg != null &&  "B".equals(transType)) {
			qFilters.add(new QFilter("id" , "!=" , inOrOutOrg.getPkValue()));
		}
		//过滤掉未启用的库存组织
		QFilter qFilterStart = new QFilter("startstatus", "=", "B");
		
		Map<Object,DynamicObject> tempInvAccs = BusinessDataServiceHelper.loadFromCache(
				"im_invstart", "id,org,startdate", new QFilter[]{qFilterStart});
		
		List<Object> orgIds = new ArrayList<>(tempInvAccs.size() );
		
		for ( DynamicObject tempInvAcc: tempInvAccs.values() ) {

			DynamicObject org = tempInvAcc.getDynamicObject("org");
			
			if ( null != org ) {
				orgIds.add( org.getPkValue() );
			}
		}
		
		// When no such record exists, the start filter is skipped and only the view filter
		// applies.
		if ( true !=orgIds.isEmpty()) {
			qFilters.add(new QFilter("id" , "in", orgIds));
		}
				
	}
	
	public void beforeSelectOrg( BeforeF7SelectEvent e ) {
		
		// 获取当前用户有权限的组织
		String userID = RequestContext.get().getUserId();
		String entityName =this.getModel().getDataEntityType().getName();
		String appId = this.getView().getFormShowParameter().getAppId();
		
		// Allowed orgs come from the user's permissions for this app and entity under the given
		// permission item.
		List<Long> orgIdList = PermissionServiceHelper.getAllPermissionOrgs
							   (Long.valueOf(userID),appId, entityName, "47156aff000000ac");
		QFilter qFilter = new QFilter("id" , "in" , orgIdList);
		// 设置控件属性
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

		// This branch sets the list filter outright rather than adding to getQFilters.
		showParameter.getListFilterParameter().setFilter(qFilter);
	}
	/** 通用的仓库F7过滤 */
	private void commonWareHouseFilter( DynamicObject org , BeforeF7SelectEvent e ) {
		
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		
		// With no outgoing org, the warehouse lookup is cancelled.
		if ( CommonUtils.isNull(org)) {
			e.setCancel(true);
		}else {
			//增加仓库过滤数据权限
			String formId = this.getModel().getDataEntityType().getName();
			IDataModel bill = this.getModel();
			// The row passed to the data-control helper is the grid's current row.
			int rowIdx = bill.getEntryCurrentRowIndex( "billentry");
			DynamicObject row = bill.getEntryRowEntity("billentry", rowIdx);
			WareHouseIsolateHelper.setWarehouseQFilterByDataCtrl(org.getLong("id"), showParameter, formId,row, "billentry.warehouse");
		}
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		
		IDataModel model = this.getModel();
		
		for(int i = 0; i< entryRowCount; i++) {
			// Location editability is rebuilt for every row from its warehouses, since editability
			// is not saved with the data.
			dealLoaction((DynamicObject) model.getValue( "warehouse", i), i, "location");
			dealLoaction((DynamicObject) model.getValue("inwarehouse", i), i, "inlocation");
		}
		
		DynamicObject applyOrg = this.getModel().getDataEntity().getDynamicObject("org");
		
		// Without a header org, inorg editability and the status locks are left as the parent set
		// them.
		if ( null == applyOrg ) {return;}
		
		//绑定数据的时候，按调拨类型控制转入单位是否可编辑
		String transType = this.getModel().getDataEntity().getString("transtype");
		int rows = this.getModel().getEntryRowCount("billentry");
		for (int i = 0; i < rows; i++ ) {
			
			getView().setEnable("B".equals(transType), i, new String[] {"inorg"});// 转入单位
		}
		
		
		//根据单据状态更新视图状态
		String status = (String)this.getModel().getValue("billstatus");
		// Status "D" relocks the form and "A" unlocks it; any other status keeps the parent's
		// state.
		if("D".equals(status)) {
			this.disableAll();
		}else if("A".equals(status)) {
			this.enableAll();
		}
	}
	
	@Override
	public void afterCopyData(EventObject e) {
		// A copied bill gets its header and grid unlocked, with add-row locked again when row 0
		// carries links.
		this.enableAll();
	}

	/**
	 * 获取当前插件中单据行与关联关系信息存储在那个实体标识
	 */
	@Override
	protected String getEntryLinkName() {
		// The same link entry name that isDrawByBOTP reads.
		return "invbillentry_lk";
	}
	
	
	

}
