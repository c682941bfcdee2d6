/*
 * Builds advice from match rows; the confirm step passes requisition rows whose advice type is
 * neither A nor F. Rows are grouped by the scheme's split-rule fields or a default key, and each
 * group is converted through BOTP from its demand bill into advice. Each advice is then filled
 * from the group's first row and from per-demand-entry summaries of matched quantity. Entries
 * whose demand entry has several supply combinations are cloned, and match rows are stamped with
 * the advice sequence and id for the later write-back. The first conversion failure stops the run.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches.genadvice;

import java.util.ArrayList;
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
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.SumMatchInfo;

/**
 * <p>
 * 利库建议生成
 * </p>
 *
 */
public class BalanceInvWbGenMatchAdvice {

	public static final String SCMC_IM_FORM = "scmc-im-formplugin";

	/**
	 * 需求申请单生成利库建议
	 *
	 * @param matchDetailEntry
	 * @param balanceScheme
	 * @param genResult
	 */
	public void reqGenMatchBalanceAdvise(List<DynamicObject> matchDetailEntry, BalanceInventoryScheme balanceScheme,
			BalanceInvGenResult genResult) {
		// 结果输出单据类型
		String outPutResultEntity = balanceScheme.getDemandModel().getOutPutResultEntity();

		// 匹配结果根据匹配组进行分组
		Map<String, List<DynamicObject>> groupedMatchMap = buildGroupMatch(matchDetailEntry, balanceScheme);

		// 根据需求单分组的结果,生成每一条利库建议
		Map<Long, Long> demandOrgCache = new HashMap<>(16);

		// Groups are visited in HashMap order. Once genResult has failed, the loop still runs but
		// does nothing.
		for (List<DynamicObject> matchInfoList : groupedMatchMap.values()) {
			// 执行异常,跳过后续生成建议
			if (genResult.isSuccess()) {
				if (matchInfoList != null && !matchInfoList.isEmpty()) {
					// 取分组首行
					DynamicObject topMatchInfoEntry = matchInfoList.get(0);

					// 根据单据类型,取到明细字段
					String demandSrcBillEntityNum = topMatchInfoEntry.getString("demandbilltype");
					// 需求单转利库建议的转换规则id
					String botpRuleId = (String) balanceScheme.getDemandDsMap().get(demandSrcBillEntityNum);
					// 生成利库建议-根据需求申请单获取明细字段
					String demandEntryField = BalanceInvExecuteHelper.getDemandEntryField(demandSrcBillEntityNum,
							balanceScheme);
					// 需求信息
					List<ListSelectedRow> rowList = new ArrayList<>(matchInfoList.size());
					// 按需求分录汇总匹配结果
					Map<Long, SumMatchInfo> splitMap = new HashMap<>();

					for (DynamicObject matchInfo : matchInfoList) {
						// 库存类型为B的匹配结果不生成建议
						String invType = matchInfo.getString("invstocktype");
						// The confirm step already drops B rows before calling this, so this check
						// repeats that filter here.
						if (!"B".equals(invType)) {
							// 汇总供需结果
							Long entryID = matchInfo.getLong("demandentryid");
							// Each demand entry gets one SumMatchInfo. Its groups are read back
							// later as matchbaseqty with their rows under resultList, one advice
							// entry per group.
							if (!splitMap.containsKey(entryID)) {
								SumMatchInfo sumMatchInfo = new SumMatchInfo();
								sumMatchInfo.setGroup("supplyinvorg", "supplywarehouse", "supplylocation",
										"supplystoretype", "invstatus");
								sumMatchInfo.setSum("matchbaseqty");
								splitMap.put(entryID, sumMatchInfo);
							}
							splitMap.get(entryID).addMatchResultInfo(matchInfo);

							// 每一行需求创建一个选择行
							ListSelectedRow selectedRow = buildListSelectedRow(demandEntryField, matchInfo);
							// One selected row is added per match row, so a demand entry matched
							// twice is passed to the conversion twice.
							rowList.add(selectedRow);
						}
					}
					if (rowList.size() > 0) {
						// 需求单转换为利库建议单
						List<DynamicObject> balanceAdviseList = convertAdvise(outPutResultEntity,
								demandSrcBillEntityNum, botpRuleId, rowList, genResult);
						// 需求申请单生成异常直接返回
						if (!genResult.isSuccess()) {
							// Advice from earlier groups stay in genResult, but the failed flag
							// keeps the caller from saving them.
							return;
						}
						// 设置利库建议单据的值
						for (DynamicObject balanceAdvise : balanceAdviseList) {
							handleAfterMatchAdviseConvert(topMatchInfoEntry, balanceAdvise, balanceScheme, splitMap,
									demandOrgCache);
						}
						// The true flag files these ids as requisition advice, so their save
						// errors get the requisition heading.
						genResult.addGenAdviceList(balanceAdviseList, true);
					}
				}
			}

		}

	}

	/**
	 * 匹配结果根据匹配组进行分组(有特殊字段进行分组)
	 *
	 * @param matchDetailEntry
	 * @param scheme
	 * @return
	 */
	private Map<String, List<DynamicObject>> buildGroupMatch(List<DynamicObject> matchDetailEntry,
			BalanceInventoryScheme scheme) {
		Map<String, List<DynamicObject>> result = new HashMap<>(matchDetailEntry.size());
		List<String> splitRuleFields = scheme.getSplitRuleFields();
		for (DynamicObject dynamicObject : matchDetailEntry) {
			String groupKey = buildMatchGroupKey(dynamicObject, splitRuleFields);
			// Rows with equal keys share one list and keep their input order.
			result.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(dynamicObject);
		}
		return result;
	}

	/**
	 * 组合其他信息
	 *
	 * @param matchEntryInfo
	 * @param splitRuleFields
	 * @return 匹配明细分组键，无拆分规则字段时按默认字段组成，否则按拆分规则字段组成
	 */
	private String buildMatchGroupKey(DynamicObject matchEntryInfo, List<String> splitRuleFields) {
		StringBuilder matchedGroupValueSb = new StringBuilder();
		// 需求归并元素
		if (splitRuleFields.isEmpty()) {
			// 利库建议类型
			matchedGroupValueSb.append(matchEntryInfo.getString("advicetype")).append("$");
			// 需求单据类型
			matchedGroupValueSb.append(matchEntryInfo.getString("demandbilltype")).append("$");
			// 需求组织
			matchedGroupValueSb.append(matchEntryInfo.getString("demandorg")).append("$");
			// 存货组织
			matchedGroupValueSb.append(matchEntryInfo.getString("invorg")).append("$");
			// 供应组织
			matchedGroupValueSb.append(matchEntryInfo.getString("supplyorg")).append("$");
			// 供应货主
			if ("C".equals(matchEntryInfo.getString("supplytype")) || "D".equals(matchEntryInfo.getString("supplytype"))
					) {
				matchedGroupValueSb.append(matchEntryInfo.getString("supplyowner")).append("$");
			}
			// 业务类型
			matchedGroupValueSb.append(matchEntryInfo.getString("biztype")).append("$");
			// 需求种类
			matchedGroupValueSb.append(matchEntryInfo.getString("demandkind")).append("$");
			// 存货状态
			matchedGroupValueSb.append(matchEntryInfo.getString("invstatus")).append("$");
		} else {
			// 按拆分规则字段分组
			for (String splitRuleField : splitRuleFields) {
				// The order of the split-rule fields sets the key text. Example: fields demandorg
				// and invorg with values 100 and 200 give "100$200$".
				matchedGroupValueSb.append(matchEntryInfo.getString(splitRuleField)).append("$");
			}
		}
		return matchedGroupValueSb.toString();
	}

	/**
	 * 构建列表选择行对象
	 *
	 * @param demandEntryField
	 * @param matchInfo
	 * @return {@link ListSelectedRow}
	 */
	private ListSelectedRow buildListSelectedRow(String demandEntryField, DynamicObject matchInfo) {
		ListSelectedRow selectedRow = new ListSelectedRow();
		selectedRow.setPrimaryKeyValue(matchInfo.getLong("demandbillid"));
		selectedRow.setBillNo(matchInfo.getString("demandbillno"));
		// The entry key is the scheme's demand entry field, so the conversion works on the chosen
		// entries rather than on whole bills.
		selectedRow.setEntryEntityKey(demandEntryField);
		selectedRow.setEntryPrimaryKeyValue(matchInfo.getLong("demandentryid"));
		return selectedRow;
	}

	/**
	 * 需求单生成利库建议
	 *
	 * @param targetEntity
	 * @param sourceEntity
	 * @param botpRuleId
	 * @param rowList
	 * @param genResult
	 */
	private List<DynamicObject> convertAdvise(String targetEntity, String sourceEntity, String botpRuleId,
			List<ListSelectedRow> rowList, BalanceInvGenResult genResult) {

		ConvertOperationResult covertResult = BalanceInvExecuteHelper.convertBill(sourceEntity, targetEntity, rowList,
				botpRuleId, false);
		StringBuilder errorMsg = new StringBuilder();
		if (!covertResult.isSuccess()) {
			errorMsg.append(ResManager.loadKDString("需求申请单生成利库建议失败：", "IM-N-810486", SCMC_IM_FORM)).append("\n")
					.append(ResManager.loadKDString("转换失败：", "IM-N-078141", SCMC_IM_FORM));
			// 构建错误信息
			errorMsg.append(BalanceInvExecuteHelper.getConvertErrorMsg(covertResult));
		}

		if (errorMsg.length() > 0) {
			genResult.setErrorMsg(errorMsg.toString());
		}

		// Target objects are loaded even after a failed conversion; the caller checks isSuccess
		// and drops them.
		MainEntityType balanceAdviseEntity = EntityMetadataCache.getDataEntityType(targetEntity);
		List<DynamicObject> balanceAdviseList = covertResult.loadTargetDataObjects(
				(objects, dataEntityType) -> BusinessDataServiceHelper.loadRefence(objects, dataEntityType),
				balanceAdviseEntity);
		return balanceAdviseList;
	}

	/**
	 * 利库建议生成后处理
	 *
	 * @param matchInfoEntry
	 * @param balanceAdvise
	 */
	private void handleAfterMatchAdviseConvert(DynamicObject matchInfoEntry, DynamicObject balanceAdvise,
			BalanceInventoryScheme balanceScheme, Map<Long, SumMatchInfo> splitMap, Map<Long, Long> demandOrgCache) {
		ORM orm = ORM.create();
		// 计算编号
		String calculateNum = matchInfoEntry.getString("calculatenum");
		// 计算编号同步到建议
		balanceAdvise.set("calculatenum", calculateNum);
		// 设置隐藏字段-方案id
		balanceAdvise.set("balanceinvscheme",
				orm.newDynamicObject("balanceinv_scheme", balanceScheme.getId()));
		// 冗余字段,建议类型
		balanceAdvise.set("advicetype", matchInfoEntry.getString("advicetype"));
		// 供应供应方依赖供应类型
		String supplyType = matchInfoEntry.getString("supplytype");
		// For supply types C and D the supplyorg id is stored as a supplier reference; otherwise
		// it is stored as an organisation.
		if ("C".equals(supplyType) || "D".equals(supplyType)) {
			balanceAdvise.set("supplier", orm.newDynamicObject("bd_supplier", matchInfoEntry.getLong("supplyorg")));
		} else {
			// 设置供应组织
			balanceAdvise.set("supplyorg", orm.newDynamicObject("bos_org", matchInfoEntry.getLong("supplyorg")));
		}

		DynamicObjectCollection entries = balanceAdvise.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection newEntries = new DynamicObjectCollection();

		// 实体类型
		MainEntityType orgEntityType = MetadataServiceHelper.getDataEntityType("bos_org");
		String ownerType = matchInfoEntry.getString("supplyownertype");
		MainEntityType ownerEntityType = MetadataServiceHelper.getDataEntityType(ownerType);
		MainEntityType warehouseEntityType = MetadataServiceHelper.getDataEntityType("bd_warehouse");
		MainEntityType locationEntityType = MetadataServiceHelper.getDataEntityType("bd_location");
		MainEntityType invTypeEntityType = MetadataServiceHelper.getDataEntityType("bd_invtype");
		MainEntityType invStatusEntityType = MetadataServiceHelper.getDataEntityType("bd_invstatus");

		int seq = 0;
		for (DynamicObject entry : entries) {
			seq++;
			// 建议未带出存货组织时,根据需求组织取存货组织
			DynamicObject demandInvOrg = entry.getDynamicObject("invorg");
			if (demandInvOrg == null) {
				// demandOrgCache is shared across all advice of the run, so each demand
				// organisation's lookup can be reused.
				Long demandInvOrgId = BalanceInvExecuteHelper.getDemandInvOrg(entry.get("demandorg"), demandOrgCache);
				if (demandInvOrgId != null) {
					entry.set("invorg", new DynamicObject(orgEntityType, demandInvOrgId));
				}
			}
			long demandSrcEntryId = entry.getLong("demandbillentryid");
			// Each advice entry finds its summed match rows through the demand entry id carried
			// over by the conversion.
			SumMatchInfo sumMatchInfo = splitMap.get(demandSrcEntryId);
			int i = 0;
			for (Map<String, Object> sumMatchInfoEntry : sumMatchInfo.getGroupedCollection()) {
				// 分组后第二条生成新的分录对象
				if (i > 0) {
					// 创建新分录
					seq += 1;
					// The clone starts from the entry as just filled for the previous group. The
					// lines below then overwrite its quantity and supply fields.
					entry = (DynamicObject) OrmUtils.clone(entry, false, true);
					entry.setParent(balanceAdvise);
					newEntries.add(entry);
				}
				// 冗余字段
				entry.set("ownertype", ownerType);
				// Owner type and owner come from the group's first row, not from the summed group.
				entry.set("owner", new DynamicObject(ownerEntityType, matchInfoEntry.get("supplyowner")));
				entry.set("adviseqty", sumMatchInfoEntry.get("matchbaseqty"));
				entry.set("baseqty", sumMatchInfoEntry.get("matchbaseqty"));
				entry.set("remaininbaseqty", sumMatchInfoEntry.get("matchbaseqty"));

				// 设置供应
				entry.set("supplyinvorg", new DynamicObject(orgEntityType, sumMatchInfoEntry.get("supplyinvorg")));
				entry.set("supplywarehouse",
						new DynamicObject(warehouseEntityType, sumMatchInfoEntry.get("supplywarehouse")));
				entry.set("supplylocation",
						new DynamicObject(locationEntityType, sumMatchInfoEntry.get("supplylocation")));
				// 供应库存类型及库存状态
				entry.set("supplystoretype",
						new DynamicObject(invTypeEntityType, sumMatchInfoEntry.get("supplystoretype")));
				entry.set("supplystorestate",
						new DynamicObject(invStatusEntityType, sumMatchInfoEntry.get("invstatus")));
				// 维护行号
				for (DynamicObject matchResultEntry : (List<DynamicObject>) sumMatchInfoEntry.get("resultList")) {
					// The id is stored as text; saveAdviseWriteBack parses it back to a Long to
					// look up the saved bill number.
					matchResultEntry.set("invadviceseq", seq);
					matchResultEntry.set("invadvice", balanceAdvise.getString("id"));
				}
				entry.set("seq", seq);
				i++;
			}
		}
		// Clones are gathered separately and added only after the loop, because adding to entries
		// while iterating over it would disturb the iteration.
		entries.addAll(newEntries);
	}

}
