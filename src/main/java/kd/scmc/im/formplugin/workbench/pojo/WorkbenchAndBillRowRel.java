/*
 * Maps one-based bill row numbers, kept as strings, to workbench row values; each
 * setWorkBenchRowByBillRow call appends the next entry, and getWorkBenchRowByBillRow looks one up
 * by that number.
 */
package kd.scmc.im.formplugin.workbench.pojo;

import java.util.HashMap;
import java.util.Map;

public class WorkbenchAndBillRowRel {
	private Map<String, String> rowRelMap;

	private Map<String, String> getRowRelMap() {
		return rowRelMap;
	}

	private void setRowRelMap(Map<String, String> rowRelMap) {
		this.rowRelMap = rowRelMap;
	}

	/**
	 * The map stays null until the first set call, so call set first.
	 */
	public String getWorkBenchRowByBillRow(String billRow) {
		return getRowRelMap().get(billRow);
	}

	public void setWorkBenchRowByBillRow(String workbenchRow) {
		Map<String, String> rowRelMap = this.getRowRelMap();
		if (rowRelMap == null || rowRelMap.isEmpty())
			rowRelMap = new HashMap<String, String>();
		// Key is the entry count plus one: the first call stores under "1", the second under "2".
		rowRelMap.put((rowRelMap.size() + 1) + "", workbenchRow);
		this.setRowRelMap(rowRelMap);

	}
}
