/*
 * Builds delivery records from outbound sales bills whose rows trace back to sale orders, then
 * regroups the result by channel. afterBuildQueryParemeter widens the source fields read.
 * afterConvert then collects each target bill's outbound bill id and entry ids from its
 * ConvertSource rows, and asks a remote service which outbound bills already have a record,
 * aborting if any match. A second service call maps outbound entries to sale order sub-entries.
 * Those sub-entries are queried to fill header and rows, together with serial numbers and a
 * default warehouse. Last of all, rows are split into one bill per channel combination, so every
 * earlier step still sees the bills as the conversion built them.
 */
package kd.scmc.im.formplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.BillTypeParameterHelper;

/**
 * 
 * <p>销售出库单--要货订单下推发货记录业务单据-插件
 */
public class OccSaloubillPushDeliveryrecordPlugin extends AbstractConvertPlugIn {

	/**发货记录单据体-entryKey*/
	private static final String BILLENTRY = "deliverydetail";
	/**
	 * Key of the serial-number sub-entry under each deliverydetail row; it is rebuilt when the
	 * source entry has serial numbers and cleared when it has none.
	 */
	private static final String SUBENTRY = "subentryentity";
	/**订单实体-标识*/		
	private static final String BBC_SALEORDER = "ocbsoc_saleorder";
	/**
	 * Entity key of the target bill, used both to find the converted bill and to create each split
	 * bill.
	 */
	private static final String OCBSOC_DELIVERY_RECORD = "ocbsoc_delivery_record";
	private static final String F_BIZTYPE = "biztype";
	
	/**
	 * Adds the outbound bill id, its biz type and each entry's main bill entry id and source
	 * entity to the source fields loaded, so the id read later from ConvertSource rows through
	 * getFldProperties is available.
	 */
	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		e.addSrcField("id");
		e.addSrcField(F_BIZTYPE);
		e.addSrcField("billentry.mainbillentryid");
		e.addSrcField("billentry.srcbillentity");
		super.afterBuildQueryParemeter(e);
	}
	
/**	 
 	核心操作：填充字段
 */
@Override
public void afterConvert(AfterConvertEventArgs e) {
	super.afterConvert(e);
	ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
	// With no target set there is nothing to fill or split, so every later step is skipped.
	if(entitySet == null) {
		return;
	}
	// Keys are outbound bill ids, values that bill's entry ids in source-row order.
	Map<Long, List<Long>> imSaleOutBillEntryIdsMap = getImSaleOutBillEntryIdsMap(e);
	// The returned ids are compared with the keys of the map, so the service is expected to return
	// outbound bill ids that already have delivery records.
	List<Long> saleOutBillPushDeliveryRecordIds = (List<Long>) DispatchServiceHelper.invokeBizService("occ", "ocbsoc", "OCBSOCBosExtendService", "isSaleOutBillPushDeliveryRecords", new Object[]{imSaleOutBillEntryIdsMap});
	isSaleOutBillPushDeliveryRecord(imSaleOutBillEntryIdsMap, saleOutBillPushDeliveryRecordIds);
	// Outer key is the outbound bill id; the inner map links each outbound entry id to a sale
	// order sub-entry id, where 0 means the entry has no order link.
	Map<Long,Map<Long,Long>> saleOutBillEntryFromSaleOrderEntryMap  = ((Map<Long, Map<Long, Long>>) DispatchServiceHelper.invokeBizService("occ", "ocbsoc", "OCBSOCBosExtendService", "getSaleOutBillEntryFromSaleOrderEntryMaps", new Object[]{imSaleOutBillEntryIdsMap}));
	dealDeliveryRecord(e, saleOutBillEntryFromSaleOrderEntryMap);//填充发货记录
	dealWithChannel(e);
	groupTargeBillByChannel(e);
}
/**
 * <p>按渠道拆分目标单据
 * @param e 
 */
private void groupTargeBillByChannel(AfterConvertEventArgs e) {

	ExtendedDataEntitySet dataEntitySet = e.getTargetExtDataEntitySet();
	ExtendedDataEntity[] entryDataEntitys = dataEntitySet.FindByEntityKey(BILLENTRY);

	Map<String,List<ExtendedDataEntity>> entryMap = new HashMap<>(16);
	for(ExtendedDataEntity entryDataEntity : entryDataEntitys) {
		// Groups rows by their three channel ids, for example a row with 101, 202 and 0 falls
		// under the key "101_202_0".
		String channelIdStr =
				entryDataEntity.getDataEntity().getLong("entryorderchannelid_id")+"_"
						+entryDataEntity.getDataEntity().getLong("orderchannelid_id")+"_"
						+entryDataEntity.getDataEntity().getLong("edistributionchannelid_id");
		List<ExtendedDataEntity> list;
		if(!entryMap.containsKey(channelIdStr)) {
			list = new ArrayList<>(1);
		}else {
			list = entryMap.get(channelIdStr);
		}
		list.add(entryDataEntity);
		entryMap.put(channelIdStr, list);
	}

	int size = entryMap.size();
	// One key means every row shares the same channels, so the converted bills are kept as they
	// are; only two or more keys trigger the split.
	if(size> 1) {
		ExtendedDataEntity[] billDataEntitys = dataEntitySet.FindByEntityKey(OCBSOC_DELIVERY_RECORD);
		List<ExtendedDataEntity> billDataEntityList = new ArrayList<>(size);
		List<ExtendedDataEntity> entryDataEntityList = new ArrayList<>(entryDataEntitys.length);

		int dataEntityIndex = 0;
		// The first converted bill's header serves as the template for every split bill.
		DynamicObject billDynObj = billDataEntitys[0].getDataEntity();
		// Split bills come out in HashMap iteration order, not in the order of the original rows.
		for(Map.Entry<String, List<ExtendedDataEntity>> mapEntry : entryMap.entrySet()) {
			DynamicObject   newBillDynObj
					= BusinessDataServiceHelper.newDynamicObject(OCBSOC_DELIVERY_RECORD);
			copyProperties(newBillDynObj, billDynObj);

			DynamicObjectCollection entryColl = newBillDynObj.getDynamicObjectCollection(BILLENTRY);
			// The copied bill starts with no rows, so each row is added exactly once, to the bill
			// for its own key.
			entryColl.clear();
			int rowIndex = 0;
			for(ExtendedDataEntity entryDataEntity : mapEntry.getValue()) {

				DynamicObject newEntryDynObj = entryDataEntity.getDataEntity();
				// The existing row object is moved rather than rebuilt, so values filled earlier,
				// such as stockid and serial sub-entries, carry over; setParent re-links it to the
				// new bill.
				newEntryDynObj.setParent(newBillDynObj);
				entryColl.add(newEntryDynObj);

				// Each row is registered with its new bill index and its position within that
				// bill, matching the bill registered with the same index below.
				ExtendedDataEntity newEntryDataEntity = new ExtendedDataEntity(newEntryDynObj, dataEntityIndex,
						rowIndex);
				entryDataEntityList.add(newEntryDataEntity);
				rowIndex++;
			}
			ExtendedDataEntity billDataEntity = new ExtendedDataEntity(newBillDynObj,dataEntityIndex,0);
			billDataEntityList.add(billDataEntity);
			dataEntityIndex++;
		}
		ExtendedDataEntitySet extendedEntitySet = new ExtendedDataEntitySet();
		extendedEntitySet.AddExtendedDataEntities(OCBSOC_DELIVERY_RECORD,billDataEntityList);
		extendedEntitySet.AddExtendedDataEntities(BILLENTRY,entryDataEntityList);
		// The rebuilt set replaces the conversion's target set, so the split bills are what gets
		// saved.
		e.setTargetExtDataEntitySet(extendedEntitySet);
	}

	// After the split, all rows of a bill share the same three channel ids, so the first row's
	// values stand for the whole bill header.
	ExtendedDataEntity[] entitys = e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().toString());
	for (ExtendedDataEntity entity : entitys) {
		DynamicObject bill = entity.getDataEntity();
		DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("deliverydetail");
		if(!CollectionUtils.isEmpty(billentrys)) {
			bill.set("receivechannelid",billentrys.get(0).getDynamicObject("orderchannelid"));
			bill.set("customer", billentrys.get(0).getDynamicObject("entryorderchannelid"));
			bill.set("distributionchannelid",billentrys.get(0).getDynamicObject("edistributionchannelid"));
		}
	}
}

/**
 * Copies every property whose name exists on both objects. The deliverydetail collection is left
 * out so the target keeps its own rows.
 */
private void copyProperties(DynamicObject toObj, DynamicObject fromObj) {
	DataEntityPropertyCollection toPs = toObj.getDataEntityType().getProperties();
	DataEntityPropertyCollection fromPs = fromObj.getDataEntityType().getProperties();
	Set<String> fromPsSet = new HashSet<>(fromPs.size());
	for(IDataEntityProperty dp : fromPs) {
		fromPsSet.add(dp.getName());
	}
	String toKey=null,fromKey=null;
	int len = toPs.size();
	for(int i=0;i<len;i++) {
		toKey = toPs.get(i).getName();
		fromKey = toKey;
		if(fromPsSet.contains(fromKey) && !BILLENTRY.equals(toKey)) {
			toObj.set(toKey, fromObj.get(fromKey));
		}
	}
}
/**
 * Fills each target bill from the sale order behind its outbound bill. Bills without source rows,
 * or whose order query finds nothing, keep the values the conversion gave them.
 */
private void dealDeliveryRecord(AfterConvertEventArgs e, Map<Long, Map<Long, Long>> saleOutBillEntryFromSaleOrderEntryMap) {
	ExtendedDataEntity[] entitys = e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().toString());
	for (ExtendedDataEntity entity : entitys) {
		
		DynamicObject bill = entity.getDataEntity();
		Object sourceRows = entity.getValue("ConvertSource");
		boolean isContinue = isContinue(e, sourceRows);
		if(isContinue) {
			continue;
		}
		@SuppressWarnings("unchecked")// 源单表体
		List<DynamicObject> srcRows = (List<DynamicObject>) sourceRows;
		 
		// 取第一行源单数据获取出库单主键
		DynamicObject outbill = srcRows.get(0);
		// All source rows of one target bill belong to one outbound bill, so the first row
		// supplies its id.
		long outBillId = outbill.getLong((IDataEntityProperty) e.getFldProperties().get("id"));
		Map<Long,Long> saleOutBillEntrySrcBillEntryMap = saleOutBillEntryFromSaleOrderEntryMap.get(outBillId);
		
		// A set removes duplicate sub-entry ids; for example mapped values {11, 11, 0} leave {11},
		// and {0, 0} leave nothing, which raises the error.
		Set<Long> srcEntryList = new HashSet<>(saleOutBillEntrySrcBillEntryMap.values());
		srcEntryList.remove(0L);
		if (CollectionUtils.isEmpty(srcEntryList)) {
			throw new KDBizException(ResManager.loadKDString("非“要货订单”下推的单据，无需下推发货记录。", "SaloubillPushDeliveryrecordPlugin_0", "scmc-im-formplugin", new Object[0]));
		}
		
		// Loads only the sale order rows whose sub-entry ids were mapped, one result row per
		// sub-entry.
		QFilter qfilter = new QFilter("itementry.subentryentity.id", "in", srcEntryList.toArray());
		DynamicObjectCollection itementryCollection = 
				(DynamicObjectCollection) QueryServiceHelper.query(
						BBC_SALEORDER,
						"id,billno,billtypeid,saleorgid,itementry.id,itementry.seq,itementry.itemid,itementry.totaloutstockbaseqty,itementry.auxptyid,itementry.approveqty,itementry.subentryentity.id", qfilter.toArray());
		if (CollectionUtils.isEmpty(itementryCollection)) {
			continue;
		}			
		
		setBillDynObj(bill, itementryCollection);
		
		DynamicProperty billentryId = (DynamicProperty) e.getFldProperties().get("billentry.id");
		
		// 获取源单分录主键
		List<Long> imSaleOutBillEntryIds = getEntryIds(srcRows, e);
		
		// Row values are filled after the header, which reads the order's bill type from the first
		// query row.
		setBillentrys( bill,itementryCollection, srcRows, imSaleOutBillEntryIds, saleOutBillEntrySrcBillEntryMap,
				billentryId);
	}
}
/**
 * Target rows and source rows are paired by position: row i of deliverydetail is filled from
 * source row i, matching the order getEntryIds returns.
 */
private void setBillentrys(DynamicObject bill, DynamicObjectCollection itementryCollection, List<DynamicObject> srcRows,
		List<Long> imSaleOutBillEntryIds, Map<Long, Long> saleOutBillEntrySrcBillEntryMap, DynamicProperty billentryId) {
	DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("deliverydetail");
	
	// 拼装订单物料、数量及序列号等属性
	Map<Long, DynamicObject> itemMap = itementryCollection.stream().collect(Collectors.toMap(r -> r.getLong("itementry.subentryentity.id"), r -> r));
	Map<Long, DynamicObject> serialNumberMap = getSerialnumberByBillId(imSaleOutBillEntryIds);
	for (int i = 0; i < billentrys.size(); i++) {
		DynamicObject srcenrty = srcRows.get(i);
		DynamicObject billentry = billentrys.get(i);
		// 出库单分录主键
		Long saleOutBillEntryId = srcenrty.getLong(billentryId);
		
		// 对应的要货订单分录
		Long saleOrderEntryId = saleOutBillEntrySrcBillEntryMap.get(saleOutBillEntryId);
		// A mapped id of 0 marks an entry not created from a sale order; such rows keep their
		// converted item and quantity values.
		if(saleOrderEntryId>0L) {
			DynamicObject saleOrderEntry = itemMap.get(saleOrderEntryId);
			billentry.set("item_id", saleOrderEntry.get("itementry.itemid"));
			billentry.set("auxpty_id", saleOrderEntry.get("itementry.auxptyid"));
			billentry.set("qty", saleOrderEntry.get("itementry.approveqty"));
			billentry.set("mainbillentity", BBC_SALEORDER);
			billentry.set("mainbillid", saleOrderEntry.get("id"));
			billentry.set("mainbillnumber", saleOrderEntry.get("billno"));
			billentry.set("mainbillentryid", saleOrderEntryId);
			billentry.set("mainbillentryseq", saleOrderEntry.get("itementry.seq"));
		}
		
		// 序列号
		DynamicObject serialnumber = serialNumberMap.get(saleOutBillEntryId);
		if(serialnumber != null) {
			addSubentryentity(billentry, serialnumber);
			// With serial numbers, the serial quantity and unit are taken from the row's delivered
			// base quantity and base unit.
			billentry.set("serialqty", billentry.get("deliverbaseqty"));
			billentry.set("serialunit", billentry.get("baseunit"));
		} else {
			// Without serial numbers, any rows the conversion put into the sub-entry are cleared.
			billentry.getDynamicObjectCollection(SUBENTRY).clear();
		}		
	}
}
/**
 * 设置发货记录单据头信息
 */
private void setBillDynObj(DynamicObject bill, DynamicObjectCollection itementryCollection) {
	// 设置供应销售模式
	long bbcSaleOrderBillTypeId = itementryCollection.get(0).getLong("billtypeid");
	// The trade type of the first order row's bill type becomes the purchase and sale model; a
	// bill type id of 0 or an empty trade type leaves the field unchanged.
	if (bbcSaleOrderBillTypeId > 0L) {
		DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter(BBC_SALEORDER,
				bbcSaleOrderBillTypeId);
		if (billTypeParam != null) {
			String tradetype = billTypeParam.getString("tradetype");
			if (StringUtils.isNotEmpty(tradetype)) {
				bill.set("pursalemodel",tradetype);
			}
		}
	}
	// Header channel and customer come from the first row; groupTargeBillByChannel sets them again
	// after regrouping.
	DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("deliverydetail");
	int size = billentrys.size();
	if(size > 0) {
		bill.set("receivechannelid",billentrys.get(0).getDynamicObject("orderchannelid"));
		bill.set("customer", billentrys.get(0).getDynamicObject("entryorderchannelid"));		
	}
}
/**
 * Returns true when the bill has no source rows, null or empty, so dealDeliveryRecord skips it.
 */
private boolean isContinue(AfterConvertEventArgs e, Object sourceRows) {
	boolean isContinue = true;
	if (sourceRows == null) {
		return isContinue;
	}
	@SuppressWarnings("unchecked")// 源单表体
	List<DynamicObject> srcRows = (List<DynamicObject>) sourceRows;
			
	if (srcRows.isEmpty()) {
		return isContinue;
	}
	return false;
}
/**
 * Unlike dealDeliveryRecord, which skips bills without source rows, this method aborts the whole
 * conversion when a target bill has none.
 */
private Map<Long, List<Long>> getImSaleOutBillEntryIdsMap(AfterConvertEventArgs e) {
	ExtendedDataEntity[] entitys = e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().toString());
	Map<Long,List<Long>> imSaleOutBillEntryIdsMap = new HashMap<>(entitys.length);
	for (ExtendedDataEntity entity : entitys) {
		Object sourceRows = entity.getValue("ConvertSource");
		if (sourceRows == null) {
			throw new KDBizException(ResManager.loadKDString("未获取到“销售出库单”信息。", "SaloubillPushDeliveryrecordPlugin_1", "scmc-im-formplugin", new Object[0]));
		}		
		// 源单表体
		@SuppressWarnings("unchecked")
		List<DynamicObject> srcRows = (List<DynamicObject>) sourceRows;		
		if (srcRows.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("未获取到“销售出库单”信息。", "SaloubillPushDeliveryrecordPlugin_1", "scmc-im-formplugin", new Object[0]));
		}				
		// 取第一行源单数据获取出库单主键
		DynamicObject outbill = srcRows.get(0);		
		// 获取源单分录主键
		List<Long> imSaleOutBillEntryIds = getEntryIds(srcRows, e);
		if (imSaleOutBillEntryIds.isEmpty()) {
			continue;
		}
		// Uses the same outbound bill id property that dealDeliveryRecord reads later, so both
		// steps look up the same keys.
		Long outBillId = outbill.getLong((IDataEntityProperty) e.getFldProperties().get("id"));
		imSaleOutBillEntryIdsMap.put(outBillId,imSaleOutBillEntryIds);
	}
	return imSaleOutBillEntryIdsMap;
}
/**
 * Fails the whole push if any outbound bill in this run is among those the service reports as
 * already pushed.
 */
private void isSaleOutBillPushDeliveryRecord(Map<Long, List<Long>> imSaleOutBillEntryIdsMap,
		List<Long> saleOutBillPushDeliveryRecordIds) {
	Set<Long> allImSaleOutBillEntryIds = imSaleOutBillEntryIdsMap.keySet();
	for(Long saleOutBillPushDeliveryRecordId : saleOutBillPushDeliveryRecordIds) {
		if(allImSaleOutBillEntryIds.contains(saleOutBillPushDeliveryRecordId)) {
			throw new KDBizException(ResManager.loadKDString("销售出库单已下推发货记录，不允许多次下推。", "SaloubillPushDeliveryrecordPlugin_2", "scmc-im-formplugin", new Object[0]));
		}
	}
}
/**
 * 获取源单分录主键
 * 
 * @param srcRows
 * @param e
 * @return
 */
private List<Long> getEntryIds(List<DynamicObject> srcRows, AfterConvertEventArgs e) {
	// Reads each source row's billentry.id in row order; an empty or null list gives an empty
	// result.
	if (!CollectionUtils.isEmpty(srcRows)) {
		List<Long> entryIds = new ArrayList<>(srcRows.size());
		for (DynamicObject srcentry : srcRows) {
			entryIds.add(Long.valueOf(srcentry.getLong((IDataEntityProperty) e.getFldProperties().get("billentry.id"))));
		}
		return entryIds;
	}
	return new ArrayList<>(0);
}
/**
 * 获取序列号信息
 */
private Map<Long, DynamicObject> getSerialnumberByBillId(List<Long> imSaleOutBillEntryIds) {
	
	// Loads serial-number relation records for the given outbound entry ids, with their serial
	// number rows.
	QFilter filter = new QFilter("entryid", "in", imSaleOutBillEntryIds);
	DynamicObject[] serialnumbers = BusinessDataServiceHelper.load("sbs_billsnrelation", 
			"billtype,billid,entrykey,entryid,entryentity.snnumber,entryentity.snmainfileid", filter.toArray());
	
	// Size is 0 when the load returns null or nothing, which yields an empty map.
	int size = serialnumbers != null && serialnumbers.length > 0 ? serialnumbers.length : 0;
	Map<Long,DynamicObject> serialnumberMap = new HashMap<>(size);
	if(size > 0) {
		for(DynamicObject serialnumber : serialnumbers) {
			DynamicObjectCollection entryenties = serialnumber.getDynamicObjectCollection("entryentity");
			if (!CollectionUtils.isEmpty(entryenties)) {
				// Records without serial rows are left out; a later record for the same entry id
				// replaces an earlier one.
				serialnumberMap.put(serialnumber.getLong("entryid"),serialnumber);
			}
		}
	}
	return serialnumberMap;
	
}
/**
 * 填充序列号子分录
 */
private void addSubentryentity(DynamicObject billentry,DynamicObject serialnumber) {
	// Rebuilds the row's serial sub-entry from the relation record, numbering new rows from 1.
	if (serialnumber == null
			|| serialnumber.getDynamicObjectCollection("entryentity") == null) {
		return;
	}
	DynamicObjectCollection numberenties = billentry.getDynamicObjectCollection(SUBENTRY);
	if(!CollectionUtils.isEmpty(numberenties)) {
		numberenties.clear();
	}
	DynamicObjectCollection entryenties = serialnumber.getDynamicObjectCollection("entryentity");
	Set<Object> numberset = new HashSet<>(entryenties.size());
	int seq = 1;
	for (DynamicObject entry : entryenties) {
		// New rows take the sub-entry's own row type, so they fit the collection they are added
		// to.
		DynamicObject number = new DynamicObject(numberenties.getDynamicObjectType());
		number.set("seq", Integer.valueOf(seq));
		number.set("serialnumber", entry.get("snnumber"));
		number.set("scmserialid_id", entry.get("snmainfileid"));
		numberset.add(entry.get("snnumber"));
		numberenties.add(number);
		seq = seq + 1;
	}
	// Duplicates show as a set smaller than the list; for example numbers A, B, A give a set of 2
	// against 3 rows, so the push stops.
	if (numberset.size() != entryenties.size()) {
		throw new KDBizException(ResManager.loadKDString("存在重复序列号，无法下推发货记录。", "SaloubillPushDeliveryrecordPlugin_4", "scmc-im-formplugin", new Object[0]));
	}
	billentry.set(SUBENTRY, numberenties);			
}
/**
 * 按订货渠道填充默认仓库
 * @param e
 */
public void dealWithChannel(AfterConvertEventArgs e){
	// Sets each row's warehouse to the default warehouse owned by the row's order channel, with
	// one query per row.
	ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
	String tgtMainType = getTgtMainType().toString();
	if(entitySet == null){
		return;
	}
	ExtendedDataEntity[] extendedDataEntities = entitySet.FindByEntityKey(tgtMainType);
	for(ExtendedDataEntity extendedDataEntity : extendedDataEntities){
		DynamicObject bill = extendedDataEntity.getDataEntity();
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection(BILLENTRY);
		for(DynamicObject entry : entrys){
			Long orderChannelId = entry.getLong("orderchannelid.id");
			QFilter qFilter1 = new QFilter("ownerchannelid", "=", orderChannelId);
			// Only the warehouse flagged as default for that channel matches.
			QFilter qFilter2 = new QFilter("isdefault", "=", "1");
			DynamicObject stock = BusinessDataServiceHelper.loadSingle("ococic_warehouse",
					"id", new QFilter[]{qFilter1, qFilter2});
			// When the channel has no default warehouse, the row keeps the stockid the conversion
			// gave it.
			if (stock != null){
				entry.set("stockid",stock);
			}
		}
	}
}

}
