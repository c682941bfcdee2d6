/*
 * Keeps the closer and close date of sctm_scpo source bills in step with their close status when a
 * write-back runs for an audit or unaudit operation. beforeReadSourceBill adds the three fields to
 * the read list so the loaded source entities carry them. afterSaveSourceBill then checks each
 * saved source entity, stamps or clears the closer and date pair, and saves only the entities it
 * changed, in one batch.
 */
package kd.scmc.im.formplugin.wb;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 审核/反审核时按源单委外订单的关闭状态维护其关闭人与关闭日期
 */
public class SctmScpo2InOspurinWriteBackPlugin extends AbstractWriteBackPlugIn {

	private static final Long ADMINISTRATORID = 1L;

	private static final String CLOSESTATUS = "closestatus";
	private static final String CLOSER = "closer";
	private static final String CLOSEDATE = "closedate";

	@Override
	public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {

		super.beforeReadSourceBill(e);

		String opType = getOpType();
		if (!("sctm_scpo".equals(e.getSrcMainType().getName()))) {
			return;
		}
		if (!("audit".equalsIgnoreCase(opType) || "unaudit".equalsIgnoreCase(opType))) {
			return;
		}

		// Without these keys the source entities handed to afterSaveSourceBill would not be loaded
		// with the close fields read and set below.
		e.getFieldKeys().add(CLOSER);
		e.getFieldKeys().add(CLOSEDATE);
		e.getFieldKeys().add(CLOSESTATUS);

	};

	@Override
	public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {

		super.afterSaveSourceBill(e);

		BillEntityType srcSubMainType = e.getSrcSubMainType();
		if (!("sctm_scpo".equals(srcSubMainType.getName()))) {
			return;
		}

		String opType = getOpType();
		if (!("audit".equalsIgnoreCase(opType) || "unaudit".equalsIgnoreCase(opType))) {
			return;
		}

		DynamicObject[] srcDataEntities = e.getSrcDataEntities();
		List<DynamicObject> bills = new ArrayList<>(16);

		for (DynamicObject srcDataEntity : srcDataEntities) {

			if (srcDataEntity.get(CLOSESTATUS).equals("B")) {
				// Stamps only when both fields are empty, so an existing close record is kept; if
				// only one of the two is filled, the entity is left unchanged.
				if (srcDataEntity.get(CLOSER) == null && srcDataEntity.get(CLOSEDATE) == null) {// 源单关闭状态为B
					// 设置关闭标识
					srcDataEntity.set(CLOSER, ADMINISTRATORID);
					srcDataEntity.set(CLOSEDATE, TimeServiceHelper.now());
					bills.add(srcDataEntity);
				}
			} else {// 源单关闭状态!=B

				// Clears only when both are filled; a status other than B with a closer but no
				// date is left as it is.
				if (srcDataEntity.get(CLOSER) != null && srcDataEntity.get(CLOSEDATE) != null) {// 仍带有关闭标识
					// 清理关闭标识
					srcDataEntity.set(CLOSER, null);
					srcDataEntity.set(CLOSEDATE, null);
					bills.add(srcDataEntity);
				}
			}
		}

		// The save is skipped when no entity changed.
		if (bills.size() > 0) {
			SaveServiceHelper.save(bills.toArray(new DynamicObject[bills.size()]));
		}
	}
}
