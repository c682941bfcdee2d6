/*
 * Drives workbench advice generation for a batch of match rows. Rows are sorted by demand bill
 * type and advice type, the scheme is loaded, and up to three generators fill one shared
 * BalanceInvGenResult, each running only while the earlier ones left it successful. On success the
 * advice are saved in a new transaction, the match rows are rewritten to hold saved bill numbers,
 * and automatic release is attempted, with its failures only logged. Save errors are grouped into
 * requisition and safety-stock messages by looking up each error's primary key in the result's id
 * sets.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches.genadvice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.StepResult;

/**
 * <p>
 * 利库建议生成
 * </p>
 *
 */
public class BalanceInvWbConfirm {

	private static final String SCMC_IM_FORM = "scmc-im-formplugin";
	private static final Log log = LogFactory.getLog(BalanceInvWbConfirm.class);

	/**
	 * 工作台利库建议的生成
	 *
	 * @param matchDetailCol
	 * @param schemeId
	 * @return
	 */
	public BalanceInvGenResult genBalanceAdvise(DynamicObjectCollection matchDetailCol, Long schemeId) {
		// 需要保存的实体
		List<DynamicObject> matchDetailInfo = new ArrayList<>();

		// 需求类型单据-符合计算规则
		List<DynamicObject> reqMatchEntry = new ArrayList<>(16);

		// 需求申请单-超出计算规则
		List<DynamicObject> reqUnMatchEntry = new ArrayList<>(16);

		// 安全库存记录单
		List<DynamicObject> safeStockEntry = new ArrayList<>(16);

		// 匹配结果筛选,区分单据类型
		matchDetailFilter(matchDetailCol, reqMatchEntry, reqUnMatchEntry, safeStockEntry, matchDetailInfo);

		// 读取利库方案
		DynamicObject scheme = BalanceInvExecuteHelper.getBalanceSchemeInfo(schemeId);
		BalanceInventoryScheme inventoryScheme = new BalanceInventoryScheme(scheme);

		// 生成利库建议
		BalanceInvGenResult genResult = new BalanceInvGenResult();
		// Every input row is registered here, including rows with stock type B that the filter
		// drops.
		genResult.putMatchDetailEntry(matchDetailCol);

		// 需求申请单符合计算规则部分
		if (!reqMatchEntry.isEmpty()) {
			new BalanceInvWbGenMatchAdvice().reqGenMatchBalanceAdvise(reqMatchEntry, inventoryScheme, genResult);
		}

		// 需求申请单未筛选计算规则
		if (genResult.isSuccess() && !reqUnMatchEntry.isEmpty()) {
			new BalanceInvWbGenUnMatchAdvice().reqGenUnMatchBalanceAdvise(reqUnMatchEntry, inventoryScheme, genResult);
		}

		// 安全库存记录单生成利库建议
		if (genResult.isSuccess() && !safeStockEntry.isEmpty()) {
			new BalanceInvWbSafeStockGenAdvice().safeStockGenBalanceAdvise(safeStockEntry, inventoryScheme, genResult);
		}

		// 如果成功,进行保存并进行回写供需结果
		if (genResult.isSuccess()) {
			// Only filtered rows are written back, so rows with stock type B are neither saved
			// here nor given a bill number.
			saveAdviseWriteBack(matchDetailInfo, genResult);
		}

		// 如生成成功,进行自动投放,投放异常只记录日志
		if (genResult.isSuccess()) {
			try {
				// Release runs after the save transaction has closed, so an exception here is only
				// logged, genResult stays successful, and the saved advice remain.
				Set<Long> adviceIdSet = genResult.getGenAdviceList().stream().map(advice -> advice.getLong("id"))
						.collect(Collectors.toSet());
				// 根据单据直接执行自动投放
				StepResult stepResult = new StepResult();
				BalanceInvExecuteHelper.autoOutPut(adviceIdSet, inventoryScheme, stepResult);
				log.info("自动投放执行：" + stepResult.getStepResult() + "日志信息：" + stepResult.getDetailMsg());
			} catch (Exception e) {
				log.info("利库建议自动投放执行异常：" + ExceptionUtils.getExceptionStackTraceMessage(e));
			}
		}

		// 当前利库建议
		return genResult;
	}

	/**
	 * 匹配明细按需求单据类型筛选: 需求申请单按建议类型分为符合/超出计算规则两部分, 安全库存记录单单独处理
	 *
	 * @param matchDetailCol
	 * @param reqMatchEntry
	 * @param reqUnMatchEntry
	 * @param safeStockMatchEntry
	 * @param matchDetailInfo
	 */
	private void matchDetailFilter(DynamicObjectCollection matchDetailCol, List<DynamicObject> reqMatchEntry,
			List<DynamicObject> reqUnMatchEntry, List<DynamicObject> safeStockMatchEntry,
			List<DynamicObject> matchDetailInfo) {
		for (DynamicObject entry : matchDetailCol) {
			// 记录需要需要保存的单据
			String billType = entry.getString("demandbilltype");
			String stockType = entry.getString("invstocktype");
			String adviceType = entry.getString("advicetype");
			// For requisition rows, advice types A and F choose the unmatched-rule generator. For
			// safety-stock records, only A and F rows generate anything. Example: a
			// pm_requirapplybill row of type C goes to reqMatchEntry, while an
			// invp_safestock_record row of type C goes to no generator.
			boolean purOutOrFocus = "A".equals(adviceType) || "F".equals(adviceType);
			if (!"B".equals(stockType)) {
				if ("pm_requirapplybill".equals(billType)) {
					if (purOutOrFocus) {
						reqUnMatchEntry.add(entry);
					} else {
						reqMatchEntry.add(entry);
					}
				} else if ("invp_safestock_record".equals(billType) && purOutOrFocus) {
					safeStockMatchEntry.add(entry);
				}
				// Every non-B row is kept for write-back, including rows that no generator picked
				// up.
				matchDetailInfo.add(entry);
			}
		}
	}

	/**
	 * 保存利库建议并进行回写
	 * @param matchInfoList
	 * @param genResult
	 */
	public void saveAdviseWriteBack(List<DynamicObject> matchInfoList, BalanceInvGenResult genResult) {
		List<DynamicObject> balanceAdviseList = genResult.getGenAdviceList();
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				// 批量保存利库建议,关闭互斥回写
				OperateOption option = OperateOption.create();
				option.setVariableValue("mutex_writeback", "false");
				OperationResult result = SaveServiceHelper.saveOperate("im_balanceinv_advice",
						balanceAdviseList.toArray(new DynamicObject[0]), option);
				// 保存后的单据编号,用于回写匹配明细
				Map<Object, String> billNos = result.getBillNos();

				// 判断错误信息
				if (!result.isSuccess()) {

					// 根据当前需要保存的单据,区分需求单据类型(传送过来的错误信息无需求单据类型)
					String errorInfo = parseErrorMsg(getOperateErrorMsg(result), genResult.getReqBillAdviceId(),
							genResult.getSafeStockAdviceId());
					genResult.setErrorMsg(errorInfo);
				} else {
					for (DynamicObject matchInfo : matchInfoList) {
						// 回写利库建议单据编号：生成时记下的是建议id的文本，单据编号按主键（Long）取
						String adviceId = matchInfo.getString("invadvice");
						// A non-numeric stored id makes Long.valueOf throw, which the catch turns
						// into a failed run and a rollback. An empty value is written back
						// unchanged.
						matchInfo.set("invadvice", StringUtils.isNotEmpty(adviceId) ? billNos.get(Long.valueOf(adviceId)) : adviceId);
					}
				}
			} catch (Exception e) {
				final StringBuilder exceptionMsg = new StringBuilder(
						ResManager.loadKDString("利库建议保存发生异常：", "IM-N-027102", SCMC_IM_FORM));
				exceptionMsg.append(BalanceInvExecuteHelper.getExceptionMessage(e));
				// 如果批量保存发生异常,本次生成利库建议失败
				genResult.setErrorMsg(exceptionMsg.toString());
			} finally {
				// Rollback depends only on the result flag, so a result that was already failed
				// when passed in also rolls back a successful save.
				if (!genResult.isSuccess()) {
					txHandle.markRollback();
				}
			}
		}
	}

	/**
	 * 获取错误信息
	 * 
	 * @param opResult
	 * @return
	 */
	private Map<String, String> getOperateErrorMsg(OperationResult opResult) {
		Map<String, String> errorMap = new HashMap<>();
		List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
		// 表单level的错误信息
		if (allErrorOrValidateInfo != null && !allErrorOrValidateInfo.isEmpty()) {
			for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
				Object billId = operateInfo.getPkValue();
				// Messages for the same primary key are concatenated, each ending in a newline,
				// under the key's text so it can match the string ids stored by addGenAdviceList.
				errorMap.putIfAbsent(billId.toString(), "");
				errorMap.put(billId.toString(), errorMap.get(billId.toString()) + operateInfo.getMessage() + "\n");
			}
		}
		// 通用错误信息
		String msg = opResult.getMessage();
		if (StringUtils.isNotEmpty(msg)) {
			// The general message goes under key "0", which lands in otherInfo unless an advice id
			// is literally "0".
			errorMap.put("0", msg);
		}
		return errorMap;
	}

	/**
	 * 根据错误信息返回单据id,建议单据id区分单据类型
	 * 
	 * @param errorInfo
	 * @param reqIds
	 * @param safeStockIds
	 * @return
	 */
	private String parseErrorMsg(Map<String, String> errorInfo, Set<String> reqIds, Set<String> safeStockIds) {
		StringBuilder reqMsg = new StringBuilder();

		StringBuilder stockMsg = new StringBuilder();

		// 未正确识别的信息
		StringBuilder otherInfo = new StringBuilder();

		for (Map.Entry<String, String> entry : errorInfo.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (reqIds.contains(key)) {
				reqMsg.append(value);
			} else if (safeStockIds.contains(key)) {
				stockMsg.append(value);
			} else {
				otherInfo.append(value);
			}
		}
		// A heading is prepended only to a section that has text. Requisition messages come first,
		// then safety-stock ones.
		if (reqMsg.length() > 0) {
			reqMsg.insert(0, "\n");
			reqMsg.insert(0, ResManager.loadKDString("需求申请单生成利库建议失败：", "IM-N-810486", SCMC_IM_FORM));
		}
		if (stockMsg.length() > 0) {
			stockMsg.insert(0, "\n");
			stockMsg.insert(0, ResManager.loadKDString("安全库存记录生成利库建议失败：", "IM-N-130526", SCMC_IM_FORM));
			reqMsg.append("\n").append(stockMsg);
		}
		// Unrecognised messages are returned only when both sections are empty. Example: only a
		// general message under "0" is returned as is, but one requisition error plus a general
		// message returns just the requisition part.
		if (reqMsg.length() <= 0 && otherInfo.length() > 0) {
			reqMsg.append(otherInfo);
		}
		return reqMsg.toString();
	}

}
