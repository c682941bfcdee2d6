/*
 * Fills in the delivery-record bills produced by converting sales outbound bills.
 * afterBuildQueryParemeter adds the source fields that later steps read. afterConvert then
 * collects each source bill's entry ids and asks the drp bbc service which bills already have
 * delivery records, stopping the push if any match. It then fetches the mapping from outbound
 * entries to sales order entries, and finally copies order data, sales channels and serial numbers
 * onto each target's delivery detail rows. Each step reads the targets through their ConvertSource
 * rows.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *
 *@Description  从销售出库单下推发货记录
 **/
public class SaloubillPushDeliveryrecordPlugin extends AbstractConvertPlugIn {

    // 发货明细单据体标识
	private static final String BILLENTRY = "deliverydetail";
	// 子单据体（序列号）
	private static final String SUBENTRY = "subentryentity";
	// 来源单据销售订单实体 
	private static final String BBC_SALEORDER = "bbc_saleorder";
	
	/**
	 * Only source bills whose biztype equals this id are handled: dealDeliveryRecord skips other
	 * bills, while getImSaleOutBillEntryIdsMap rejects them with an exception.
	 */
	private static final long BIZTYPE = 422876630176775168l;
	
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // Adds source fields so they are loaded into the source rows; id and biztype are later
        // read from the first source row of each target through e.getFldProperties().
        e.addSrcField("id");
        e.addSrcField("biztype"); // 业务类型
        e.addSrcField("billentry.mainbillentryid");//主单据分录id
        e.addSrcField("billentry.srcbillentity");// 来源单据实体
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // 获取生成的单据
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        if(entitySet == null) {
            return;
        }
        
        // This runs first and throws if a target has no source rows or a different biztype, so the
        // whole conversion fails before any target is changed.
        Map<Long, List<Long>> imSaleOutBillEntryIdsMap = getImSaleOutBillEntryIdsMap(e);
        // The returned list is compared with the map's keys, which are outbound bill ids, in the
        // next call.
        List<Long> saleOutBillPushDeliveryRecordIds = (List<Long>) DispatchServiceHelper.invokeBizService("drp",
                "bbc", "BBCBosExtendService",
                "isSaleOutBillPushDeliveryRecords", new Object[] {
                        imSaleOutBillEntryIdsMap });// 动态的去调用其他系统的服务方法
        // The duplicate-push check happens before any delivery row is written, so a repeated push
        // fails without partial changes.
        isSaleOutBillPushDeliveryRecord(imSaleOutBillEntryIdsMap, saleOutBillPushDeliveryRecordIds);
        // The result is keyed by outbound bill id, then by outbound entry id, and gives a sales
        // order entry id; a value of 0 is treated below as an entry with no sales order source.
        Map<Long, Map<Long, Long>> saleOutBillEntryFromSaleOrderEntryMap = (Map<Long, Map<Long, Long>>) DispatchServiceHelper
				.invokeBizService("drp", "bbc", "BBCBosExtendService",
						"getSaleOutBillEntryFromSaleOrderEntryMaps", new Object[] {
								imSaleOutBillEntryIdsMap });
        dealDeliveryRecord(e, saleOutBillEntryFromSaleOrderEntryMap);
    }
    
    /**
     * ConvertSource 来源销售出库单
     * 来源单id：销售渠道+数量+商品+辅助属性
     * 获取销售订单商品、数量
     * @param e
     * @param saleOutBillEntryFromSaleOrderEntryMap
     */
    private void dealDeliveryRecord(AfterConvertEventArgs e, Map<Long, Map<Long, Long>> saleOutBillEntryFromSaleOrderEntryMap) {
    	// 获取生成的发货记录单
    	ExtendedDataEntity[] entitys = e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().toString());
    	// Each target is handled on its own: order data, serial numbers and sales channels are
    	// filled per target bill.
    	for (ExtendedDataEntity entity : entitys) {
			DynamicObject bill = entity.getDataEntity();// 发货单
			// 来源单据
            Object sourceRows = entity.getValue("ConvertSource");
            if (sourceRows != null) {
				List<DynamicObject> srcRows = (List<DynamicObject>) sourceRows;
				if (srcRows == null || srcRows.isEmpty()) continue;
				// biztype and id are taken from the first source row only.
				DynamicObject outbill = srcRows.get(0);
				// 判断是否为物料类销售
		    	if (BIZTYPE != outbill.getLong(e.getFldProperties().get("biztype"))) {
		    		continue;
		    	}
		    	// 获取来源销售出库单Id
		    	Long outBillId = outbill.getLong(e.getFldProperties().get("id"));
		    	
		    	// 获取来源销售出库单分录id
                List<Long> imSaleOutBillEntryIds = getEntryIds(srcRows, e);
                if (imSaleOutBillEntryIds == null || imSaleOutBillEntryIds.isEmpty()) {
                    continue;
                }
		    	
		    	// For example, {11→501, 12→0} for this bill gives the set {501} once 0 is removed
		    	// below.
		    	Map<Long, Long> saleOutBillEntrySrcBillEntryMap = saleOutBillEntryFromSaleOrderEntryMap.get(outBillId);
		    	Set<Long> srcEntryList = new HashSet<Long>(saleOutBillEntrySrcBillEntryMap.values());
		    	srcEntryList.remove(0L);
		    	// If every entry maps to 0, the push is aborted for the whole conversion, not just
		    	// for this target.
		    	if (srcEntryList.size() == 0) {
		    		throw new KDBizException(ResManager.loadKDString("非“要货订单”下推的单据，无需下推发货记录。",
                        "SaloubillPushDeliveryrecordPlugin_0", "scmc-im-formplugin", new Object[0]));
		    	}
		    	// Queries only the sales order lines that these outbound entries came from.
		    	QFilter qfilter = new QFilter("itementry.id", "in", srcEntryList.toArray());
		    	DynamicObjectCollection itementryCollection = QueryServiceHelper.query(BBC_SALEORDER, 
		    			"id,billno,customer.id,owner.id,saleorgid,itementry.id,itementry.seq"
		    			+ ",itementry.item_id,itementry.assistattr_id,itementry.deliveredqty"
		    			, qfilter.toArray());
		    	if (itementryCollection == null || itementryCollection.size() <= 0) {
		    		continue;
		    	}
		    	DynamicObjectCollection billentrys = bill.getDynamicObjectCollection(BILLENTRY);// 发货明细
		    	// Keys are sales order entry ids, so each delivery row can find its order line
		    	// directly.
		    	Map<Long, DynamicObject> itemMap = itementryCollection.stream().collect(Collectors.toMap(r -> r.getLong("itementry.id"), r -> r));
		    	
		    	
		    	// Serial number records, keyed by outbound entry id, for this target's source
		    	// entries.
		    	Map<Long, DynamicObject> serialNumberMap = getSerialnumberByBillId(imSaleOutBillEntryIds, billentrys);

		    	Set<Long> saleorgIds = new HashSet<Long>(billentrys.size());
		    	// Delivery row i is paired with source row i by position, so the detail rows must
		    	// match srcRows in count and order.
		    	for (int i = 0; i< billentrys.size(); i++) {
		    		DynamicObject srcenrty = srcRows.get(i);
		    		DynamicObject billentry = billentrys.get(i);
		    		Long saleOutBillEntryId = srcenrty.getLong(e.getFldProperties().get("billentry.id")); // 销售出库单分录id
		    		Long saleOrderEntryId = saleOutBillEntrySrcBillEntryMap.get(saleOutBillEntryId); // 销售订单分录id
		    		
		    		// Entries mapped to 0 keep their converted values and add no sales org to the
		    		// channel lookup.
		    		if (saleOrderEntryId > 0) {// 排除掉“无来源单据”的分录
		    			DynamicObject saleOrderEntry = itemMap.get(saleOrderEntryId);
		    			
		    			// 商品
		    			billentry.set("item_id", saleOrderEntry.get("itementry.item_id"));
		    			// 辅助属性
		    			billentry.set("assistattr_id", saleOrderEntry.get("itementry.assistattr_id"));
		    			// 实际发货数量
		    			billentry.set("deliveredqty", saleOrderEntry.get("itementry.deliveredqty"));
		    			// 来源单实体
		    			billentry.set("mainbillentity", BBC_SALEORDER);
		    			// 来源单Id
		    			billentry.set("mainbillid", saleOrderEntry.get("id"));
		    			// 来源单编号
		    			billentry.set("mainbillnumber", saleOrderEntry.get("billno"));
		    			// 来源单据分录Id
		    			billentry.set("mainbillentryid", saleOrderEntryId);
		    			// 供货渠道
		    			billentry.set("supplychannelid_id", saleOrderEntry.get("owner.id"));
		    			// 订货渠道
		    			billentry.set("orderchannelid_id", saleOrderEntry.get("customer.id"));
		    			// 销售组织
		    			billentry.set("saleorg_id", saleOrderEntry.get("saleorgid"));
		    			// 来源单据分录行号
		    			billentry.set("mainbillentryseq", saleOrderEntry.get("itementry.seq"));
		    			
		    			// Collected so setSaleOrgChannelid can look up internal channels for these
		    			// orgs in one query.
		    			saleorgIds.add(saleOrderEntry.getLong("saleorgid"));
		    		}
		    		// 如果销售出库单上有序列号信息，下推到发货记录单上
		    		DynamicObject serialnumber = serialNumberMap.get(saleOutBillEntryId);
		    		if (serialnumber != null) {
		    			addSubentryentity(billentry, serialnumber);
		    			// The serial quantity and unit copy the row's base delivery quantity and
		    			// base unit.
		    			billentry.set("serialqty", billentry.get("deliverbaseqty"));
		    			billentry.set("serialunit", billentry.get("baseunit"));
		    		}
				}
		    	
		    	// Runs after every row of this target is filled, because it reads saleorg_id from
		    	// each row.
		    	setSaleOrgChannelid(billentrys, saleorgIds);
			}
		}	
	}

	/**
	 *  获取销售出库单、销售出库单分录的Map
	 * @param e
	 */
	private Map<Long, List<Long>> getImSaleOutBillEntryIdsMap(AfterConvertEventArgs e) {
		// 获取生成的发货记录单
    	ExtendedDataEntity[] entitys = e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().toString());
    	// Maps outbound bill id to the outbound entry ids of its source rows, for the remote
    	// service calls.
    	Map<Long, List<Long>> imSaleOutBillEntryIdsMap = new HashMap<>(entitys.length);
    	for (ExtendedDataEntity entity : entitys) {
			// 来源单据
            Object sourceRows = entity.getValue("ConvertSource");
            if (sourceRows == null) {
            	throw new KDBizException(ResManager.loadKDString("未获取到“销售出库单”信息。", "SaloubillPushDeliveryrecordPlugin_1",
                        "scmc-im-formplugin", new Object[0]));
            }
            
            List<DynamicObject> srcRows = (List<DynamicObject>) sourceRows;
            if (srcRows == null || srcRows.isEmpty()) {
            	throw new KDBizException(ResManager.loadKDString("未获取到“销售出库单”信息。", "SaloubillPushDeliveryrecordPlugin_1",
                        "scmc-im-formplugin", new Object[0]));
            }
            
            DynamicObject outbill = srcRows.get(0);
            // 判断是否为物料类销售
	    	if (BIZTYPE != outbill.getLong(e.getFldProperties().get("biztype"))) {
	    		throw new KDBizException(ResManager.loadKDString("非物料类销售业务类型，无需下推发货记录。",
						"SaloubillPushDeliveryrecordPlugin_3", "scmc-im-formplugin", new Object[0]));
	    	}
	    	
	    	// 获取来源销售出库单对应出库单分录
            List<Long> imSaleOutBillEntryIds = getEntryIds(srcRows, e);
            if (imSaleOutBillEntryIds == null || imSaleOutBillEntryIds.isEmpty()) {
                continue;
            }
	    	
	    	// 记录出库单id与其分录id的对应关系
	    	Long outBillId = outbill.getLong(e.getFldProperties().get("id"));
	    	// If two targets share one outbound bill, the later put replaces the earlier entry
	    	// list.
	    	imSaleOutBillEntryIdsMap.put(outBillId, imSaleOutBillEntryIds);
    	}
    	return imSaleOutBillEntryIdsMap;
	}

    /**
     * keySet holds outbound bill ids; the method throws at the first returned id found among them,
     * and an empty returned list passes.
     */
    private void isSaleOutBillPushDeliveryRecord(Map<Long, List<Long>> imSaleOutBillEntryIdsMap, List<Long> saleOutBillPushDeliveryRecordIds) {
		Set<Long> allImSaleOutBillEntryIds = imSaleOutBillEntryIdsMap.keySet();
		for (Long saleOutBillPushDeliveryRecordId : saleOutBillPushDeliveryRecordIds) {
			if (allImSaleOutBillEntryIds.contains(saleOutBillPushDeliveryRecordId)) {
				throw new KDBizException(ResManager.loadKDString("销售出库单已下推发货记录，不允许多次下推。",
                        "SaloubillPushDeliveryrecordPlugin_2", "scmc-im-formplugin", new Object[0]));
			}
		}
	}

	/**
     * 设置内外部销售渠道信息。
     * @param billentrys
     * @param saleorgIds
     */
    private void setSaleOrgChannelid(DynamicObjectCollection billentrys, Set<Long> saleorgIds) {
        // Finds internal customers whose bizgroup is a collected sales org. For example, org 100
        // with internal customer 900 gives {100→900}, so each row with saleorg_id 100 gets
        // saleorgchannelid_id 900. Rows with an unmatched org get null, and if no customer is
        // found, the rows are left untouched.
        QFilter qfilter = new QFilter("bizgroup", "in", saleorgIds);
        qfilter.and("isinnerorg", "=", true);
        DynamicObject[] customers = BusinessDataServiceHelper.load("mdr_customer",
                "id,bizgroup.id", qfilter.toArray());
        if (customers != null && customers.length > 0) {
            Map<Long, Long> saleorgMap = new HashMap<Long, Long>(customers.length);
            // 内部销售渠道与销售组织对应
            for (DynamicObject customer : customers) {
                saleorgMap.put(customer.getLong("bizgroup.id"), customer.getLong("id"));
            }
            for (DynamicObject billentry : billentrys) {
                Long customerId = saleorgMap.get(billentry.getLong("saleorg_id"));
                billentry.set("saleorgchannelid_id", customerId);
            }
        }
    }
  
	/**
	 * 获取出库单分录id
	 * @param srcRows
	 * @param e
	 * @return
	 */
	private List<Long> getEntryIds(List<DynamicObject> srcRows, AfterConvertEventArgs e) {
		// Returns null for no rows; callers treat null and an empty list alike and skip the
		// target.
		if (srcRows == null || srcRows.size() <= 0) return null;
		List<Long> entryIds = new ArrayList<Long>(srcRows.size());
		
		for (DynamicObject srcentry : srcRows) {
			// Adds one id per source row, in row order, keeping duplicates.
			entryIds.add(srcentry.getLong(e.getFldProperties().get("billentry.id")));
		}
		
		return entryIds;
	}
	
	/**
	 * 获取销售出库单序列号中间表的所有出库单信息
	 * @param imSaleOutBillEntryIds
	 * @param billentrys
	 * @return
	 */
	private Map<Long, DynamicObject> getSerialnumberByBillId(List<Long> imSaleOutBillEntryIds, DynamicObjectCollection billentrys) {
		// Loads serial relation records whose entryid is any of the given outbound entries.
		QFilter filter = new QFilter("entryid", "in", imSaleOutBillEntryIds);
		DynamicObject[] serialnumbers = BusinessDataServiceHelper.load("sbs_billsnrelation",
                "billtype,billid,entrykey,entryid,entryentity.snnumber,entryentity.snmainfileid", filter.toArray());
		int size = serialnumbers != null && serialnumbers.length > 0 ? serialnumbers.length : 0;
		Map<Long, DynamicObject> serialnumberMap = new HashMap<Long, DynamicObject>(size);
		if (size > 0) { 
			DynamicObjectCollection entryenties;
			for (DynamicObject serialnumber : serialnumbers) {
				entryenties = serialnumber.getDynamicObjectCollection("entryentity");
				if (entryenties != null && entryenties.size() > 0) {
					// Records without serial lines are left out; when several records share one
					// entryid, the last one loaded is kept.
					serialnumberMap.put(serialnumber.getLong("entryid"), serialnumber);
				}
			}
		}
		return serialnumberMap;
	}
	
	/**
	 * 将序列号添加发货记录单的子分录中。
	 * @param billentry
	 * @param serialnumber
	 */
	private void addSubentryentity(DynamicObject billentry, DynamicObject serialnumber) {
		if (serialnumber == null || serialnumber.getDynamicObjectCollection("entryentity") == null) {
			return;
		}
		
		DynamicObjectCollection numberenties = billentry.getDynamicObjectCollection(SUBENTRY);
		DynamicObjectCollection entryenties = serialnumber.getDynamicObjectCollection("entryentity");
		// A set of snnumber values detects duplicates. For example, lines A, B, A give a set of
		// size 2, which is not 3, so the push is aborted. The check runs after the rows have been
		// added.
		Set<Object> numberset = new HashSet<Object>(entryenties.size());
		for (DynamicObject entry : entryenties) {
			DynamicObject number = new DynamicObject(numberenties.getDynamicObjectType());
			number.set("serialnumber", entry.get("snnumber"));// 序列号
			number.set("scmserialid_id", entry.get("snmainfileid"));
			numberset.add(entry.get("snnumber"));
			numberenties.add(number);
		}
		if (numberset.size() != entryenties.size()) {
			throw new KDBizException(ResManager.loadKDString("存在重复序列号，无法下推发货记录。",
                    "SaloubillPushDeliveryrecordPlugin_4", "scmc-im-formplugin", new Object[0]));
		}
		// Stores the collection that the new serial rows were added to back on the delivery row.
		billentry.set(SUBENTRY, numberenties);
	}

}
