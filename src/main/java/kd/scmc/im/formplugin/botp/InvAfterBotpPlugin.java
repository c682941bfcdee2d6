/*
 * Fills in target bills after a push-down conversion in inventory. afterConvert reads the target
 * bills, checks that the organisation has stock enabled and looks up the bill type's default line
 * type. For each bill it then checks transfer-in materials (direct transfer bills only) and, if
 * the bill has entries, runs addprop. addprop applies shared defaults and scheme handling, then
 * for each entry fills the line type, material name, auxiliary unit and possibly the auxiliary
 * quantity, and last calls setOtherProp, the hook for subclasses. afterConvert sets bizType,
 * defaultLineType and isExitLineType, and addprop reads them, so addprop relies on afterConvert
 * having run first.
 */
package kd.scmc.im.formplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.ImBillBotpHelp;
import kd.scmc.im.business.helper.InvBillCalcHelper;
import kd.scmc.im.business.helper.SetValueForBotpWBHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Description:   下推后插件基类
 */
public class InvAfterBotpPlugin extends AbstractConvertPlugIn {
	
	/*单据类型*/
	private DynamicObject bizType;
	/*默认行类型*/
	private DynamicObject defaultLineType;
	
	/**
	 * True when the target main entity has a linetype property; it is set once per conversion and
	 * checked for each entry in addprop.
	 */
	private boolean isExitLineType = false;
	
	/**
	 * 下推后事件
	 */
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		// 目标单据
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		// 目标主实体
		String tgtMainType = getTgtMainType().toString();
		// Only the target bills of the main entity are handled; the lookup key is the entity
		// type's string form.
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
		// 目标单据是否存在行类型字段
		IDataEntityProperty property = getTgtMainType().findProperty("linetype");
		this.isExitLineType =  property == null ? false: true;
		
		// 行类型ID
		Long defaultLineTypeId = null;
		// 组织
		DynamicObject org = null;
		// Leaves bizType and org from the last target bill; the stock check and the default line
		// type below are based on those values.
		for (ExtendedDataEntity entity : entitys) {
			bizType = entity.getDataEntity().getDynamicObject("bizType");
			org = entity.getDataEntity().getDynamicObject("org");
		}
		
		// With no organisation here, or no bill type below, the method returns before any bill or
		// entry is filled.
		if (org == null) {
			return;
		}
		
		// 判断组织是否启用库存
		checkOrg(org);
		
		if (bizType == null) {
			return;
		}

		List<Long> bizTypes = new ArrayList<>(1);
		bizTypes.add(bizType.getLong("id"));
		//获取单据类型默认行类型
		Map<Long, LineTypeParam> lineTypeByBillType = BillTypeMaterialHelper.getLineTypeByBillType(bizTypes);
		// A default is taken only when the bill type has an entry whose default is enabled;
		// otherwise defaultLineTypeId stays null.
		if(lineTypeByBillType.size()!=0) {
			LineTypeParam lineTypeParam = lineTypeByBillType.get(bizType.getLong("id"));
			if(lineTypeParam != null && lineTypeParam.isDeafaultEnable()) {
				defaultLineTypeId = lineTypeParam.getDeafaultLineType();
			}
		}
		
		// 缓存默认行类型
		defaultLineType = BusinessDataServiceHelper.loadSingleFromCache("bd_linetype", "number",
				new QFilter("id", "=", defaultLineTypeId).toArray());
		
		for (int i = 0; i < entitys.length; i++) {
			ExtendedDataEntity entity = entitys[i];
			DynamicObject obj = entity.getDataEntity();
			DynamicObjectCollection entrycols = obj.getDynamicObjectCollection("billentry");
			// 直接调拨单校验调入组织物料信息
			if("im_transdirbill".equalsIgnoreCase(tgtMainType)) {
				checkMaterial4InOrg(obj,entrycols);
			}		
			if (entrycols.size()>0) {
				addprop(tgtMainType,obj,entrycols);
			}
		}
	}

	/**
	 * 校验组织是否启用库存
	 * @param org 组织
	 */
	private void checkOrg(DynamicObject org) {
		// Stock counts as enabled when an im_invstart record exists for this organisation with
		// startstatus B; otherwise the push-down fails with a message naming the organisation.
		Object pkValue = org.getPkValue();
		QFilter qFilter = new QFilter("startstatus", "=", "B");
		qFilter.and("org", "=", pkValue);
		boolean exists = QueryServiceHelper.exists("im_invstart", qFilter.toArray());
		if (!exists) {
			throw new KDBizException(String.format(ResManager.loadKDString("组织‘%s’未启用库存。", "InvAfterBotpPlugin", "scmc-im-formplugin", new Object[0]), org.getString("name")));
		}
	}

	@SuppressWarnings("rawtypes")
	private void addprop(String tgtMainType,DynamicObject obj, DynamicObjectCollection entrycoll) {

		//公共字段赋值
		ImBillBotpHelp.setDefultVaule(tgtMainType,obj);
		
		// 处理入库方案
		DynamicObject invScheme = obj.getDynamicObject("invscheme");
		ImBillBotpHelp.dealEntryScheme(obj, entrycoll, invScheme);
		
		// 采购入库单按引入逻辑补充赋值
		String billName = getTgtMainType().getName();
		if ("im_purinbill".equals(billName)) {
			SetValueForBotpWBHelper.purInSetValueByImport(obj);
		}
		
		// When the mapping rule gives qtyunit2nd a value by any of the handled convert types, the
		// quantity from the rule is kept; only an unmapped field is recalculated below.
		Object fieldKeyRule = getFieldKeyRule("qtyunit2nd");		
		
		int size = entrycoll.size();
		// 换算率、单位精度缓存
		Map<String, String> cacheMap = new HashMap<>(size);
		for (int rowIndex = 0; rowIndex < size; rowIndex++) {
			DynamicObject entry = (DynamicObject) entrycoll.get(rowIndex);
			DynamicObject linetype = null;
			if (this.isExitLineType) {
				linetype = entry.getDynamicObject("linetype");
			}
			// An entry line type is kept as is; only a missing one gets the bill type default, which
			// may itself be null. A target without the field is left untouched.
			if (this.isExitLineType && linetype == null) {
				entry.set("linetype", defaultLineType);
			} else if (linetype != null) {
				entry.set("linetype", linetype);
			}
			
			String materialname = entry.getString("materialname");
			// Only an empty material name is filled, from the material's master data name; a name
			// already mapped from the source is kept.
			if(materialname == null || materialname.equals("")) {
				DynamicObject material = entry.getDynamicObject("material");
				if(material != null) {
					entry.set("materialname", material.getString("masterid.name"));
				}
			}	
			
			// 设置辅单位
			ImBillBotpHelp.setEntryAuxptyUnit(entry);
			
			if (fieldKeyRule == null) {
				// 计算辅助数量
				InvBillCalcHelper.entryAuxptyQtyCalc(entry, tgtMainType, cacheMap);
			}
				
			// Called last for each entry, so subclass logic sees the line type, name, unit and
			// quantity already set.
			setOtherProp(entry);
		}

	}

	/**
	 * 设置其他目标字段值，子类实现具体扩展逻辑
	 * @param entry
	 */
	public void setOtherProp(DynamicObject entry) {
		//子实现
	}
	
	/**
	 * 获取目标字段的映射规则，未配置时返回null
	 */
	private Object getFieldKeyRule(String tarField) {
		// Scans every field map item for the target key; if several match, the last one wins. The
		// result is the source field key, formula, condition set or constant, by convert type, and
		// stays null when nothing matches or the type is none of these four.
		Object fieldKeyRule = null;
		List<FieldMapItem> fieldMaps = getRule().getFieldMapPolicy().getFieldMaps();
		if (fieldMaps == null) return fieldKeyRule;
		
		if (tarField == null) return fieldKeyRule;
		
		for (FieldMapItem fieldMapItem : fieldMaps) {
			String targetFieldKey = fieldMapItem.getTargetFieldKey();
			if (tarField.equals(targetFieldKey)) {
				String sourceFieldKey = fieldMapItem.getSourceFieldKey();
				CRFormula formula = fieldMapItem.getFormula();
				CRFormula constant = fieldMapItem.getConstant();
				CRValByConditions CRValByConditions = fieldMapItem.getValByConditions();
				int fieldConvertTypeValue = fieldMapItem.getFieldConvertType().getValue();
				if (fieldConvertTypeValue == FieldConvertType.SourceField.getValue()) {
					fieldKeyRule = sourceFieldKey;
				}
				if (fieldConvertTypeValue == FieldConvertType.Formula.getValue()) {
					fieldKeyRule = formula;
				}
				if (fieldConvertTypeValue == FieldConvertType.ByCondition.getValue()) {
					fieldKeyRule = CRValByConditions;
				}
				if (fieldConvertTypeValue == FieldConvertType.CONSTANT.getValue()) {
					fieldKeyRule = constant;
				}
			}
		}
		return fieldKeyRule;
	}


	/**
	 * 校验调入方物料在调入方组织下是否存在物料信息
	 * @param obj 主实体dyo
	 * @param entrycoll 分录dyoc
	 */
	private void checkMaterial4InOrg(DynamicObject obj, DynamicObjectCollection entrycoll) {
		// 调入方组织
		DynamicObject inOrg = obj.getDynamicObject("org");
		if (inOrg == null) {
			return;
		}
		// Limits material inventory info to what the transfer-in organisation may use under base
		// data control.
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long) inOrg.getPkValue());
		// 分录物料
		Map<Object, DynamicObject> materialMap = new HashMap<>(entrycoll.size());
		for (DynamicObject entry : entrycoll) {
			DynamicObject material = entry.getDynamicObject("material");
			if (material != null) {
				// Keyed by master id, so several entries with the same material collapse into one
				// check.
				materialMap.put(material.getLong("masterid.id"), material);
			}
		}
		// 无物料时直接返回
		if (materialMap.size() == 0) {
			return;
		}
		List<String> errMaterialList = new ArrayList<>();
		// 物料库存信息
		Map<Object, DynamicObject> materialInfo = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
				"enablelot", new QFilter[] {
						new QFilter("masterid.id", "in", materialMap.keySet()),//调入方组织存在物料
						baseDataFilter});//限制调入方组织
		Set<Object> inOrgMasterIds = new HashSet<>(8);
		if (materialInfo != null) {
			for (Map.Entry<Object, DynamicObject> materialEntry : materialInfo.entrySet()) {
				DynamicObject materialValue = materialEntry.getValue();
				inOrgMasterIds.add(materialValue.get("masterid.id"));
			}
		}	
		
		// Example: entries with masters 1, 2 and 2 give keys {1, 2}; if only master 1 has
		// inventory info in the organisation, master 2's name goes into the error list.
		for (Map.Entry<Object, DynamicObject> entry : materialMap.entrySet()) {
			DynamicObject entryValue = entry.getValue();
			Object masterId = entry.getKey();
			if (!inOrgMasterIds.contains(masterId)) {
				errMaterialList.add(entryValue.getString("masterid.name"));
			}
		}
		
		if (errMaterialList.size() > 0) {
			// All missing materials are reported together, joined by commas, with the organisation
			// name.
			String errMaterials = StringUtils.join(errMaterialList, ',');
			throw new KDBizException(CommonUtils.getCodeErrorMessage(
					new InvBillErrorCode().getERROR_INORG_NOT_MATERIALINFO(),
					new Object[]{errMaterials, inOrg.getString("name")}));
		}
	}
}
