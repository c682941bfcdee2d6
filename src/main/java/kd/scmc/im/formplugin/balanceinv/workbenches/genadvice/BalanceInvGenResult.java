/*
 * Collects the outcome of one advice-generation run. It holds a success flag with its message, the
 * generated advice objects, the ids of those advice split by whether they came from requisition or
 * safety-stock rows, and the match rows keyed by entry id. Generators add to it in turn and check
 * isSuccess before going on. The save step reads the two id sets to sort save errors by source.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches.genadvice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * <p>
 * 利库建议生成结果
 * </p>
 *
 */
public class BalanceInvGenResult {

	private boolean success = true;
	private String errorMsg;

	private Map<Long, DynamicObject> matchDetailEntry = new HashMap<>(16);

	private List<DynamicObject> genAdviceList = new ArrayList<>();

	private Set<String> reqBillAdviceId = new HashSet<>(16);

	private Set<String> safeStockAdviceId = new HashSet<>(16);

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		// Storing any message, even null, also marks the run as failed, so calling this is how
		// every step reports an error.
		this.success = false;
		this.errorMsg = errorMsg;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public List<DynamicObject> getGenAdviceList() {
		return genAdviceList;
	}

	public void addGenAdviceList(List<DynamicObject> genAdviceList, boolean isReqBill) {
		this.genAdviceList.addAll(genAdviceList);
		// Ids are taken as text so they can be compared with the string keys the save step builds
		// from the primary keys of errors. The whole list goes into genAdviceList and its ids into
		// exactly one of the two sets.
		Set<String> ids = genAdviceList.stream().map(obj -> obj.getString("id")).collect(Collectors.toSet());
		if (isReqBill) {
			this.reqBillAdviceId.addAll(ids);
		} else {
			this.safeStockAdviceId.addAll(ids);
		}
	}

	public void putMatchDetailEntry(Collection<DynamicObject> collection) {
		for (DynamicObject entry : collection) {
			// Rows are keyed by entry id, so a later row with the same entry id replaces an
			// earlier one.
			this.matchDetailEntry.put(entry.getLong("entryentity.id"), entry);
		}
	}

	public Map<Long, DynamicObject> getMatchDetailEntry() {
		return matchDetailEntry;
	}

	public Set<String> getReqBillAdviceId() {
		return reqBillAdviceId;
	}

	public Set<String> getSafeStockAdviceId() {
		return safeStockAdviceId;
	}
}
