/*
 * Holds row numbers and row id strings in two independent lists; each set method appends its
 * argument and returns the live list.
 */
package kd.scmc.im.formplugin.workbench.pojo;

import java.util.ArrayList;
import java.util.List;

public class WorkbenchBillRow {
	private List<Integer> rowList = new ArrayList<Integer>();
	private List<String> rowIdList = new ArrayList<String>();

	public List<Integer> getRowList() {
		return rowList;
	}

	public List<Integer> setRowList(Integer row) {
		rowList.add(row);
		return rowList;
	}

	public List<String> getRowIdList() {
		return rowIdList;
	}

	public List<String> setRowIdList(String rowId) {
		rowIdList.add(rowId);
		return rowIdList;
	}
}
