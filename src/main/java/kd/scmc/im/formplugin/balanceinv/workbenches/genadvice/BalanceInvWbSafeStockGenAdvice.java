/*
 * Builds balance-inventory advice bills directly, without conversion, from unmatched safe-stock
 * rows. safeStockGenBalanceAdvise groups the rows by the same "$"-joined key as the
 * demand-application path. genUnMatchedBalanceAdvise creates one advice per group with a
 * pre-generated global id, and handleAdvice fills its header and one entry per row while
 * collecting material ids. A second pass, handleEntryPurchaseOrg, sets the purchase org of each
 * entry with a material from one batch category-service call, or else from the balance org's
 * relations, then runs purchase handling. The advices are added to genResult, whose success flag
 * is not checked here.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches.genadvice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.UnMatchInfo;

public class BalanceInvWbSafeStockGenAdvice {

	/**安全库存生成利库建议
	 * @param matchDetailEntry
	 * @param balanceScheme
	 * @param genResult 
	 */
	public void safeStockGenBalanceAdvise(List<DynamicObject> matchDetailEntry, BalanceInventoryScheme balanceScheme, BalanceInvGenResult genResult) {
		List<String> splitRuleFields = balanceScheme.getSplitRuleFields();
		Map<String,List<UnMatchInfo>> unMatchGroupInfo = new HashMap<>(16);
		for (DynamicObject matchEntry: matchDetailEntry) {
			//构建未匹配信息对象
			UnMatchInfo unMatchInfo = BalanceInvExecuteHelper.buildUnMatchInfo(matchEntry, "invp_safestock_record");
			//获取未进行配单的分组key值
			String groupKey = getUnMatchGroupValue(unMatchInfo,splitRuleFields);
			//按照分组逻辑保存未配单明细
			unMatchGroupInfo.computeIfAbsent(groupKey, k -> new ArrayList<UnMatchInfo>())
				.add(unMatchInfo);
		}
		// Empty input creates no advices and leaves genResult untouched.
		if (!unMatchGroupInfo.isEmpty()) {
			genUnMatchedBalanceAdvise(balanceScheme,unMatchGroupInfo,genResult);
		}

	}

	/**
	 * Key: advice type, then either the five default values or each split-rule field of the match
	 * entry, each followed by "$"; rows with equal keys share one advice.
	 */
	private String getUnMatchGroupValue(UnMatchInfo unMatchInfo, List<String> splitRuleFields) {
		StringBuilder groupValueSb = new StringBuilder();
		groupValueSb.append(unMatchInfo.getAdviseType()).append("$");
		if (splitRuleFields.isEmpty()) {
			//未配置拆分规则时，按照默认规则进行配单
			groupValueSb.append(unMatchInfo.getBalanceOrgId()).append("$") // 利库组织
			.append(unMatchInfo.getDemandOrgId()).append("$") // 申请组织
			.append(unMatchInfo.getDemandKind()).append("$") // 需求类型
			.append(unMatchInfo.getDemandSrcBillEntityNum()).append("$") // 单据类型
			.append(unMatchInfo.getBizType()).append("$"); // 业务类型
		}else {
			DynamicObject matchEntryInfo = unMatchInfo.getMatchEntryInfo();
			for (String splitRuleField : splitRuleFields) {
				groupValueSb.append(matchEntryInfo.getString(splitRuleField)).append("$");
			}
		}
		return groupValueSb.toString();
	}

	private void genUnMatchedBalanceAdvise(BalanceInventoryScheme balanceScheme,
			Map<String, List<UnMatchInfo>> groupedUnMatchMap, BalanceInvGenResult genResult) {
		ORM orm = ORM.create();
		// One global id is drawn per group up front; i advances only when an advice is built, and
		// lists created by computeIfAbsent always hold at least one row.
		int size = groupedUnMatchMap.size();
		List<DynamicObject> targetBillList = new ArrayList<>(size);
		// Taken once so every entry of every advice gets the same planfinishdate.
		Date systemDate = new Date();
		Map<Long,Long> demandOrgCache = new HashMap<>(16);
		// Distinct material ids across all groups, gathered so the purchase-org service is called
		// once for the whole batch.
		Set<Long> matIds = new HashSet<>(size);
		long[] adviceIds = DB.genGlobalLongIds(size);
		int i = 0;
		for (List<UnMatchInfo> unMatchInfoList : groupedUnMatchMap.values()) {
			if (unMatchInfoList == null || unMatchInfoList.isEmpty()) {
				continue;
			}
			DynamicObject balanceAdvice = orm.newDynamicObject("im_balanceinv_advice");
			// The id is set before handleAdvice because each match row stores this id as
			// invadvice.
			balanceAdvice.set("id", adviceIds[i++]);
			handleAdvice(balanceScheme,unMatchInfoList,balanceAdvice,systemDate,matIds,demandOrgCache);
			targetBillList.add(balanceAdvice);
		}
		handleEntryPurchaseOrg(targetBillList,matIds,balanceScheme.getBalanceOrgId(),orm);
		genResult.addGenAdviceList(targetBillList,false);
	}

	private void handleAdvice(BalanceInventoryScheme balanceScheme, List<UnMatchInfo> unMatchInfos, DynamicObject balanceAdvise, Date systemDate, Set<Long> matIds, Map<Long,Long> demandOrgCache) {
		ORM orm = ORM.create();
		//单据类型取安全库存记录实体
		DynamicObject safeStockEntityObj = orm.newDynamicObject("bos_entityobject", "invp_safestock_record");
		balanceAdvise.set("org",orm.newDynamicObject("bos_org",balanceScheme.getBalanceOrgId()));
		balanceAdvise.set("balanceinvscheme",orm.newDynamicObject("balanceinv_scheme", balanceScheme.getId()));
		balanceAdvise.set("calculatenum", unMatchInfos.get(0).getMatchEntryInfo().getString("calculatenum"));
		balanceAdvise.set("advicetype",unMatchInfos.get(0).getAdviseType());
		//带上需求类型
		String demandKind = unMatchInfos.get(0).getDemandKind();
		balanceAdvise.set("demandkind",demandKind);
		//业务类型设置为固定值
		balanceAdvise.set("biztype",orm.newDynamicObject("bd_biztype",
				422857170485263360L));
		// The business type set above is a fixed record id, independent of the scheme; new advices
		// start with billstatus A and the current user as creator.
		balanceAdvise.set("billstatus","A");
		balanceAdvise.set("creator",orm.newDynamicObject("bos_user",RequestContext.get().getCurrUserId()));
		MainEntityType orgEntityType = MetadataServiceHelper.getDataEntityType("bos_org");
		MainEntityType matEntityType = MetadataServiceHelper.getDataEntityType("bd_material");
		MainEntityType unitEntityType = MetadataServiceHelper.getDataEntityType("bd_measureunits");
		DynamicObjectCollection entries = balanceAdvise.getDynamicObjectCollection("entryentity");
		// seq numbers the entries 1..n in row order within one advice and is also written back to
		// the match row as invadviceseq.
		int seq = 0;
		for (UnMatchInfo unMatchInfo : unMatchInfos) {
			seq++;
			DynamicObject entry = entries.addNew();
			Long demandBillId = unMatchInfo.getBillId();
			entry.set("seq", seq);
			DynamicObject matchEntry = unMatchInfo.getMatchEntryInfo();
			matchEntry.set("invadviceseq", seq);
			matchEntry.set("invadvice", balanceAdvise.getString("id"));
			entry.set("demandbillid",demandBillId);
			//分录默认未关闭、未作废
			entry.set("isclosed","A");
			entry.set("iscancel","A");
			entry.set("demandorg",new DynamicObject(orgEntityType,unMatchInfo.getDemandOrgId()));
			entry.set("applybilltype",safeStockEntityObj);
			Long materialId = unMatchInfo.getMaterialId();
			matIds.add(materialId);
			//补充P的物料，单位等信息
			if ("invp_safestock_record".equals(unMatchInfo.getDemandSrcBillEntityNum())) {
				if (entry.get("material") == null) {
					entry.set("material", new DynamicObject(matEntityType,materialId));
				}
				if (entry.get("baseunit") == null) {
					entry.set("baseunit", new DynamicObject(unitEntityType,unMatchInfo.getBaseUnitId()));
				}
			}
			//安全库存执行日期置为当前日期
			entry.set("planfinishdate", systemDate);
			entry.set("adviseqty", unMatchInfo.getUnMatchQty());
			entry.set("baseqty", unMatchInfo.getUnMatchQty());
			entry.set("remaininbaseqty",unMatchInfo.getUnMatchQty());
			// When the new entry has no invorg, it falls back to the inventory org derived from
			// the demand org, cached per demand org; a null result leaves it empty.
			DynamicObject demandInvOrg = entry.getDynamicObject("invorg");
			if (demandInvOrg == null) {
				//未取得库存组织时，按照申请组织获取
				Long demandInvOrgId = BalanceInvExecuteHelper.getDemandInvOrg(entry.get("demandorg"),demandOrgCache);
				if (demandInvOrgId != null) {
					entry.set("invorg", new DynamicObject(orgEntityType, demandInvOrgId));
				}
			}
			entry.set("pushstatus","A");
		}
	}

	private void handleEntryPurchaseOrg(List<DynamicObject> targetBillList, Set<Long> matIds, Long balanceOrgId,ORM orm) {
		// Without a balance org no entry gets a purchase org and handlePurAdvice is not run.
		if (balanceOrgId == null) {
			return;
		}
		Map<Long,Long> purOrg2AccountOrgCache = new HashMap<>(16);
		Map<Long,Long> purOrg2InvOrgCache = new HashMap<>(16);
		// One request per distinct material, all for the balance org, with base data type "2" and
		// business type "3".
		List<Map<String, Object>> paramList = new ArrayList<Map<String, Object>>(matIds.size());
		Object check;
		for (Long matId : matIds) {
			Map<String, Object> paramMap = new HashMap<String, Object>(4);
			paramMap.put("baseDataType", "2");
			paramMap.put("orgId", balanceOrgId);
			paramMap.put("baseDataId", matId);
			paramMap.put("bizType", "3");
			paramList.add(paramMap);
		}
		// A single batch call to the bd/pbd ICategoryService.batchGetPurChaseOrg service covers
		// all materials and passes the safe-stock record entity.
		Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
				"bd", "pbd",
				"ICategoryService", "batchGetPurChaseOrg", new Object[]{paramList, "invp_safestock_record"});
		Map<String, Object> purchaseOrgMap;
		// Stays empty when the call fails or returns no data, so every entry then falls back to
		// the org-relation lookup.
		Map<String, Map<String, Object>> dataMap = new HashMap<String, Map<String,Object>>(16);
		if (result != null && (Boolean) result.get("success")) {
			check = result.get("data");
			if (check != null) {
				dataMap = (Map<String, Map<String, Object>>) check;
			}
		}
		StringBuilder cacheKeySb ;
		Map<Long,Long> purRelationOrgCache = new HashMap<>();
		for (DynamicObject advice : targetBillList) {
			DynamicObjectCollection entrySet = advice.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrySet) {
				Object material = entry.get("material");
				if (material == null) {
					continue;
				}
				Object materialId = ((DynamicObject) material).getPkValue();
				cacheKeySb = new StringBuilder();
				// Key order is org, material, business type, base data type; example: balance org
				// 100 and material 5 give "100-5-3-2", which must match the keys in the service's
				// data map.
				cacheKeySb.append(balanceOrgId).append("-").append(materialId).append("-").append("3").append("-").append("2");
				Object purchaseOrg = dataMap.get(cacheKeySb.toString());
				if (purchaseOrg == null) {
					// With no per-material answer the purchase org related to the balance org is
					// used; otherwise orgId is read from the returned map.
					purchaseOrg = getPurOrgByRelation(balanceOrgId,purRelationOrgCache);
				}else {
					purchaseOrgMap = (Map<String, Object>) purchaseOrg;
					purchaseOrg = purchaseOrgMap.get("orgId");
				}
				// purorg is set only when one was found, but purchase handling below runs for
				// every entry with a material either way.
				if (purchaseOrg != null) {
					entry.set("purorg", orm.newDynamicObject("bos_org",purchaseOrg));
				}
				
				//处理采购建议信息
				BalanceInvExecuteHelper.handlePurAdvice(entry,balanceOrgId,purOrg2AccountOrgCache,purOrg2InvOrgCache);
			}
		}
	}

	/**
	 * Resolves the purchase org for a balance org once per call: the org itself if flagged
	 * fispurchase, else its default related org, else the first related org; example: org 100 not
	 * a purchase org with relations 300 and 400 (default) gives 400, cached as 100 to 400.
	 */
	private Long getPurOrgByRelation(Long balanceOrgId, Map<Long, Long> purRelationOrgCache) {
		Long purchaseOrgId = purRelationOrgCache.get(balanceOrgId);
		if (purchaseOrgId != null) {
			// 0 marks a balance org already found to have no purchase org
			return purchaseOrgId == 0L ? null : purchaseOrgId;
		}

		// Loads only the fispurchase field of the balance org, from cache.
		DynamicObject purchaseOrg = BusinessDataServiceHelper.loadSingleFromCache(balanceOrgId, "bos_org", "fispurchase");
		if (purchaseOrg.getBoolean("fispurchase")) {
			purRelationOrgCache.put(balanceOrgId,balanceOrgId);
			return balanceOrgId;
		}

		// Queries the org relations that start from the balance org, with the view type and
		// direction set below.
		OrgRelationParam param = new OrgRelationParam();
		param.setOrgId(balanceOrgId);
		param.setToViewType("02");
		param.setDirectViewType("toorg");
		Map<String, Object> orgRelationMap = OrgUnitServiceHelper.getOrgRelation(param);
		List<Map<String, Object>> orgRelations = (List<Map<String, Object>>) orgRelationMap.get("data");
		if (orgRelations != null && !orgRelations.isEmpty()) {
			for (Map<String, Object> orgRelation : orgRelations) {
				if (Boolean.TRUE.equals(orgRelation.get("isDefault"))) {
					purchaseOrgId = (Long) orgRelation.get("orgId");
					break;
				}
			}
			// No relation marked isDefault: the first returned relation's orgId is used.
			if (purchaseOrgId == null) {
				purchaseOrgId = (Long) orgRelations.get(0).get("orgId");
			}
		}
		// 0L is cached when nothing is found, so later calls also return null without a lookup.
		purRelationOrgCache.put(balanceOrgId,purchaseOrgId == null ? 0L : purchaseOrgId);
		return purchaseOrgId;
	}
}
