/*
 * Turns unmatched demand rows from a balance-inventory match into advice bills through BOTP
 * conversion. reqGenUnMatchBalanceAdvise wraps each match row as an UnMatchInfo and groups the
 * rows by a "$"-joined key. genUnMatchedBalanceAdvise then converts each group's source entries in
 * one call, and handleAfterUnMatchAdviseConvert completes the header and entry fields of every
 * advice produced. An entry is duplicated when its demand entry owns several unmatched rows. Three
 * org lookup caches live for one call and are shared by all groups, while genResult both stops
 * later groups after a reported failure and collects the converted advices.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches.genadvice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.UnMatchInfo;

public class BalanceInvWbGenUnMatchAdvice {
	
	/**
	 * Resource project name passed to ResManager.loadKDString when the localized error headings
	 * are loaded.
	 */
	public static final String SCMC_IM_FORM = "scmc-im-formplugin";
	
	private static Log logger = LogFactory
			.getLog("kd.scmc.im.formplugin.balanceinv.workbenches.helper.BalanceInvWbGenUnMatchAdviceHelper");
	
	/**调用botp凭分录生成利库建议
	 * @param matchDetailEntry
	 * @param balanceScheme
	 * @param genResult
	 */
	public void reqGenUnMatchBalanceAdvise(List<DynamicObject> matchDetailEntry,
			BalanceInventoryScheme balanceScheme, BalanceInvGenResult genResult) {
		// Rows with equal group keys go into one conversion; a HashMap keeps no fixed order, so
		// groups are processed in hash order rather than input order.
		Map<String,List<UnMatchInfo>> unMatchGroupInfo = new HashMap<>(16);
		//获取未匹配明细信息与分组信息
		for (DynamicObject matchEntry : matchDetailEntry) {
			//构建未匹配信息对象
			UnMatchInfo unMatchInfo = BalanceInvExecuteHelper.buildUnMatchInfo(matchEntry, "pm_requirapplybill");
			//获取未进行配单的分组key值
			String unMatchGroupKey = getUnMatchGroupValue(unMatchInfo,balanceScheme);
			//按照分组逻辑保存未配单明细
			unMatchGroupInfo.computeIfAbsent(unMatchGroupKey, k -> new ArrayList<UnMatchInfo>())
				.add(unMatchInfo);
		}
		// An empty input leaves the map empty, so no conversion runs and genResult is left
		// untouched.
		genUnMatchedBalanceAdvise(balanceScheme,unMatchGroupInfo,matchDetailEntry,genResult);
	}
	
	
	/**获取未匹配数据的分组字段值
	 * @param unMatchInfo
	 * @param scheme
	 * @return
	 */
	private String getUnMatchGroupValue(UnMatchInfo unMatchInfo, BalanceInventoryScheme scheme) {
		// The key is "$"-joined values led by the advice type; with no split rules, advice type A,
		// balance org 100 and demand org 200 start the key as "A$100$200$", followed by demand
		// kind, source entity and biz type.
		List<String> splitRuleFields = scheme.getSplitRuleFields();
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
			// With split rules the default org, kind, entity and biz-type parts are dropped; only
			// the advice type plus each listed match-entry field, read as a string in list order,
			// forms the key.
			for (String splitRuleField : splitRuleFields) {
				groupValueSb.append(matchEntryInfo.getString(splitRuleField)).append("$");
			}
		}
		return groupValueSb.toString();
	}

	
	/**生成未匹配单据利库建议
	 * @param balanceScheme
	 * @param groupedUnMatchMap
	 * @param matchDetailEntry
	 * @param genResult 
	 */
	private void genUnMatchedBalanceAdvise(BalanceInventoryScheme balanceScheme,
			Map<String, List<UnMatchInfo>> groupedUnMatchMap, List<DynamicObject> matchDetailEntry, BalanceInvGenResult genResult) {
		
		// Lookup caches handed to the helper methods for every entry of every group in this call,
		// so an org already resolved can be reused: demand org to inventory org, and purchase org
		// to accounting org and to inventory org.
		Map<Long,Long> demandOrgCache = new HashMap<>(16);
		Map<Long,Long> purOrg2AccountOrgCache = new HashMap<>(16);
		Map<Long,Long> purOrg2InvOrgCache = new HashMap<>(16);
		
		String outPutResultEntity = balanceScheme.getDemandModel().getOutPutResultEntity();
		
		for (List<UnMatchInfo> unMatchInfoList : groupedUnMatchMap.values()) {
			if (!genResult.isSuccess() || unMatchInfoList == null || unMatchInfoList.isEmpty()) {
				//生成利库建议失败后，不再触发
				continue;
			}
			// The first row decides the source entity, BOTP rule and entry field for the whole
			// group; under the default key every row shares that entity because it is part of the
			// key.
			String demandSrcBillEntityNum = unMatchInfoList.get(0).getDemandSrcBillEntityNum();
			String botpRuleId = (String) balanceScheme.getDemandDsMap().get(demandSrcBillEntityNum);
			String demandEntryField = BalanceInvExecuteHelper.getDemandEntryField(demandSrcBillEntityNum,balanceScheme);
			// One selected row per unmatched row, addressing the demand bill by id and its entry
			// by entry id inside demandEntryField.
			List<ListSelectedRow> rowList = new ArrayList<>(unMatchInfoList.size());
			// Keyed by demand entry id; a demand entry can own several unmatched rows of this group,
			// and each later becomes its own advice entry.
			Map<Long,List<UnMatchInfo>> groupEntryIdMap = new HashMap<>(16);
			for (UnMatchInfo unMatchInfo : unMatchInfoList) {
				ListSelectedRow selectedRow = new ListSelectedRow();
				selectedRow.setPrimaryKeyValue(unMatchInfo.getBillId());
				selectedRow.setEntryEntityKey(demandEntryField);
				selectedRow.setEntryPrimaryKeyValue(unMatchInfo.getEntryId());
				rowList.add(selectedRow);
				groupEntryIdMap.computeIfAbsent(unMatchInfo.getEntryId(), k -> new ArrayList<UnMatchInfo>())
						.add(unMatchInfo);
			}
			
			ConvertOperationResult covertResult = BalanceInvExecuteHelper.convertBill(demandSrcBillEntityNum, outPutResultEntity, rowList, botpRuleId,false);
			if (!covertResult.isSuccess()) {
				//下推失败，不执行
				StringBuilder errorMsg = new StringBuilder();
				// A failed conversion records a message made of two localized headings and the
				// helper's error text on genResult and moves to the next group; nothing from this
				// group is added.
				errorMsg.append(ResManager.loadKDString("需求申请单生成利库建议失败：", "IM-N-810486", SCMC_IM_FORM, new Object[0]))
				.append("\n")
				.append(ResManager.loadKDString("转换失败：", "IM-N-078141", SCMC_IM_FORM, new Object[0]))
				;
				errorMsg.append(BalanceInvExecuteHelper.getConvertErrorMsg(covertResult));

				genResult.setErrorMsg(errorMsg.toString());
				
				continue;
			}
			MainEntityType balanceAdviseEntity = EntityMetadataCache.getDataEntityType(outPutResultEntity);
			
			List<DynamicObject> balanceAdviseList = covertResult.
					loadTargetDataObjects((objects, dataEntityType) -> BusinessDataServiceHelper.loadRefence(objects,dataEntityType), balanceAdviseEntity);
			for (DynamicObject balanceAdvise : balanceAdviseList) {
				// Header fields of every advice come from the group's first row, including advice
				// type and calculatenum.
				handleAfterUnMatchAdviseConvert(balanceScheme,unMatchInfoList.get(0),balanceAdvise,demandOrgCache,purOrg2AccountOrgCache,purOrg2InvOrgCache,groupEntryIdMap);
			}
			genResult.addGenAdviceList(balanceAdviseList,true);
		}
	}
	
	/**下推完成后，对单据及分录字段进行完善
	 * @param balanceScheme
	 * @param unMatchInfo
	 * @param balanceAdvise
	 * @param demandOrgCache
	 * @param purOrg2AccountOrgCache
	 * @param purOrg2InvOrgCache
	 * @param unMatchMapGByEntryId
	 */
	private void handleAfterUnMatchAdviseConvert(BalanceInventoryScheme balanceScheme, UnMatchInfo unMatchInfo,
			DynamicObject balanceAdvise, Map<Long, Long> demandOrgCache, Map<Long, Long> purOrg2AccountOrgCache,
			Map<Long, Long> purOrg2InvOrgCache, Map<Long, List<UnMatchInfo>> unMatchMapGByEntryId) {
		
		// Sets the header from the scheme and the first row, then walks the converted entries:
		// fills inventory org and purchase data per entry, and writes one entry per unmatched row
		// of that entry's demand entry.
		ORM orm = ORM.create();
		String adviceType = unMatchInfo.getAdviseType();
		Long balanceOrgId = balanceScheme.getBalanceOrgId();
		balanceAdvise.set("org", orm.newDynamicObject("bos_org",balanceOrgId));
		balanceAdvise.set("balanceinvscheme",orm.newDynamicObject("balanceinv_scheme", balanceScheme.getId()));
		balanceAdvise.set("calculatenum", unMatchInfo.getMatchEntryInfo().getString("calculatenum"));
		balanceAdvise.set("advicetype",adviceType);
		// Advice type A counts as a purchase advice: supplyorg is cleared here and handlePurAdvice
		// runs on each entry below.
		boolean isPurAdvice = "A".equals(adviceType);
		if (isPurAdvice) {
			//采购建议清空供应组织
			balanceAdvise.set("supplyorg", 0);
		}
		
		MainEntityType orgEntityType = MetadataServiceHelper.getDataEntityType("bos_org");
		MainEntityType matEntityType = MetadataServiceHelper.getDataEntityType("bd_material");
		MainEntityType unitEntityType = MetadataServiceHelper.getDataEntityType("bd_measureunits");
		
		DynamicObjectCollection entries = balanceAdvise.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection newEntries = new DynamicObjectCollection();
		// seq runs across originals and copies; example: entry E1 with two rows and E2 with one
		// give E1 seq 1, its copy seq 2, E2 seq 3, and because copies are appended after the loop
		// the stored order is E1, E2, copy.
		int seq = 0 ;
		
		for (DynamicObject entry : entries) {
			seq++;
			DynamicObject demandInvOrg = entry.getDynamicObject("invorg");
			if (demandInvOrg == null) {
				// Falls back to an inventory org derived from the entry's demand org only when the
				// converted entry carries none; a null result leaves invorg empty.
				Long demandInvOrgId = BalanceInvExecuteHelper.getDemandInvOrg(entry.get("demandorg"),demandOrgCache);
				if (demandInvOrgId != null) {
					entry.set("invorg", new DynamicObject(orgEntityType,demandInvOrgId));
				}
			}
			if (isPurAdvice) {
				//处理采购建议信息
				BalanceInvExecuteHelper.handlePurAdvice(entry,balanceOrgId,purOrg2AccountOrgCache,purOrg2InvOrgCache);
			}
			long demandSrcEntryId = entry.getLong("demandbillentryid");
			// Assumes every converted entry carries a demandbillentryid that came from this group;
			// otherwise the lookup returns null and size() throws.
			List<UnMatchInfo> entryMatchList = unMatchMapGByEntryId.get(demandSrcEntryId);
			int size = entryMatchList.size();
			UnMatchInfo matchInfo ;
			DynamicObject matchEntry;
			Date finishDate;
			//同一需求分录对应多条未匹配明细时，复制分录
			for (int i = 0; i < size; i++) {
				if (i > 0) {
					seq++;
					// The copy is taken from the current entry after its inventory org and
					// purchase data were set, so it inherits them; copies are held in newEntries
					// so the collection being iterated is not changed mid-loop.
					entry = (DynamicObject) OrmUtils.clone(entry, false, true);
					newEntries.add(entry);
				}
				matchInfo = entryMatchList.get(i);
				//补充p的物料，单位等信息
				if ("invp_safestock_record".equals(matchInfo.getDemandSrcBillEntityNum())) {
					if (entry.get("material") == null) {
						entry.set("material", new DynamicObject(matEntityType,matchInfo.getMaterialId()));
					}
					if (entry.get("baseunit") == null) {
						entry.set("baseunit", new DynamicObject(unitEntityType,matchInfo.getBaseUnitId()));
					}
				}
				matchEntry = matchInfo.getMatchEntryInfo();
				// Writes the advice id and entry seq back onto the match row, linking it to the
				// advice entry it produced.
				matchEntry.set("invadviceseq", seq);
				matchEntry.set("invadvice", balanceAdvise.getString("id"));
				entry.set("seq", seq);
				//执行日期，开始日期赋值为计划完成日期
				finishDate = entry.getDate("planfinishdate");
				entry.set("planstartdate", finishDate);
				// Advice, base and remaining-in-base quantities are all set to this row's
				// unmatched quantity, so each copy carries its own row's amount.
				entry.set("adviseqty", matchInfo.getUnMatchQty());
				entry.set("baseqty", matchInfo.getUnMatchQty());
				entry.set("remaininbaseqty", matchInfo.getUnMatchQty());
			}
		}
		entries.addAll(newEntries);
	}
}
