/*
 * Helper methods for warning features. A FilterCondition is stored as JSON under
 * filterConditionString in a custom-parameter map: parseCustomerParam writes it and
 * parseFilterCondition reads it back. buildQFilter uses that stored condition to build a QFilter
 * for a given entity type. Other helpers fold an inventory DataSet into an org-to-material
 * quantity map, load org records from cache and build im_shelflifewarnparam data packages. Every
 * method is static and the class holds only one constant.
 */
package kd.scmc.im.formplugin.warn;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BigIntProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 预警相关的辅助方法
 */
public class WarnHelper {

	/** 自定义过滤参数 */
	public static final String CONDITION = "filterConditionString";

	public static FilterCondition parseFilterCondition(Map<String, Object> customerParam) {
		// A missing key returns null. A non-String value fails the cast.
		String conditionStr = (String) customerParam.get(CONDITION);
		if (conditionStr == null) {
			return null;
		}
		return (FilterCondition) SerializationUtils.fromJsonString(conditionStr, FilterCondition.class);
	}

	public static Map<String, Object> parseCustomerParam(FilterCondition condition) {
		// A null condition yields an empty map, which parseFilterCondition turns back into null.
		Map<String, Object> param = new HashMap<>();
		if (condition != null) {
			param.put(CONDITION, SerializationUtils.toJsonString(condition));
		}
		return param;
	}

	public static QFilter buildQFilter(Map<String, Object> customerParam, MainEntityType type) {
		FilterCondition condition = parseFilterCondition(customerParam);
		// Returns null when no condition is stored or type is null. buildFilter is called before
		// getQFilter reads the built filter.
		if (condition != null && type != null) {
			FilterBuilder filterBuilder = new FilterBuilder(type, condition);
			filterBuilder.buildFilter();
			return filterBuilder.getQFilter();
		}
		return null;
	}

	/**
	 * Rows with a null org or material are dropped. A repeated org and material pair overwrites,
	 * never sums: rows (1,10,5) and (1,10,3) give {1={10=3}}. The quantity itself may be null.
	 * The DataSet is closed once read.
	 */
	public static Map<Long, Map<Long, BigDecimal>> getOrgToMaterialsMapping(DataSet invAcc) {
		Map<Long, Map<Long, BigDecimal>> orgToMaterialsMapping = new HashMap<>(16);
		try {
			for (Row row : invAcc) {
				Long org = row.getLong("org");
				Long material = row.getLong("material");
				BigDecimal avbBaseQty = row.getBigDecimal("avbbaseqty");
				if (org == null || material == null) {
					continue;
				}
				Map<Long, BigDecimal> materialToInvQty = orgToMaterialsMapping.computeIfAbsent(org, k -> new HashMap<>());
				materialToInvQty.put(material, avbBaseQty);
			}
		} finally {
			// The close sits in a finally block, so the DataSet is also closed when reading a row
			// throws.
			invAcc.close();
		}

		return orgToMaterialsMapping;
	}

	/**
	 * 获取动态对象缓存
	 *
	 * @param orgIds 组织主键
	 * @return 动态对象缓存
	 */
	public static Map<Object, DynamicObject> getDynamicObjectMap(Set<Long> orgIds) {
		// orgIds becomes an in-list on id, and only name, number and id of each bos_org record are
		// loaded.
		QFilter orgFilter = new QFilter("id", "in", orgIds);
		return BusinessDataServiceHelper.loadFromCache("bos_org", "name,number,id", orgFilter.toArray());
	}

	/**
	 * 获取保质期预警表单数据包
	 *
	 * @param invOrg       库存组织
	 * @param createOrg    创建组织
	 * @param materialId   物料
	 * @param avbbaseqty   可用基本单位数量
	 * @param rioqty	  预警数量
	 * @return 保质期预警表单数据包
	 */
	@Deprecated
	public static DynamicObject getShelfLifeWarnDynamicObject(DynamicObject  invOrg, DynamicObject  createOrg, DynamicObject materialId, BigDecimal avbbaseqty, BigDecimal  rioqty) {
		// Builds a new, unsaved package in which the material's id also becomes the package id, so
		// two calls for the same material give the same id. A null org, create org or material
		// leaves that field unset. Both quantities are set as given, null included.
		MainEntityType mainEntityType = EntityMetadataCache
				.getDataEntityType("im_shelflifewarnparam");
		DynamicObject shelfLifeWarnParam = new DynamicObject(mainEntityType);
		if(createOrg!=null) {
			shelfLifeWarnParam.set("createorg", createOrg);
		}
		if(null != invOrg){
			shelfLifeWarnParam.set("org", invOrg);
		}
		if (null != materialId) {
			shelfLifeWarnParam.set("material", materialId);
			shelfLifeWarnParam.set("id", materialId.getLong("id"));
		}
		shelfLifeWarnParam.set("avbbaseqty", avbbaseqty);
		shelfLifeWarnParam.set("warnqty", rioqty);
		return shelfLifeWarnParam;
	}



	/**
	 * 获取保质期预警表单数据包
	 *
	 * @param invOrg       库存组织
	 * @param createOrg    创建组织
	 * @param materialId   物料
	 * @param avbbaseqty   可用基本单位数量
	 * @param rioqty	  预警数量
	 * @param pkId         主键
	 * @return 保质期预警表单数据包
	 */
	public static DynamicObject getShelfLifeWarnDynamicObject(DynamicObject  invOrg, DynamicObject  createOrg, DynamicObject materialId, BigDecimal avbbaseqty, BigDecimal  rioqty, long pkId) {
		MainEntityType mainEntityType = EntityMetadataCache
				.getDataEntityType("im_shelflifewarnparam");
		DynamicObject shelfLifeWarnParam = new DynamicObject(mainEntityType);
		// Marks the entity type's pk property as primary key and stores pkId there, so rows get
		// their own key. id is still copied from the material below. The cast assumes pk is a
		// BigIntProp.
		DynamicProperty idProp = mainEntityType.getProperty("pk");
		((BigIntProp) idProp).setPrimaryKey(true);
		shelfLifeWarnParam.set("pk",pkId);
		if(createOrg!=null) {
			shelfLifeWarnParam.set("createorg", createOrg);
		}
		if(null != invOrg){
			shelfLifeWarnParam.set("org", invOrg);
		}
		if (null != materialId) {
			shelfLifeWarnParam.set("material", materialId);
			shelfLifeWarnParam.set("id", materialId.getLong("id"));
		}
		shelfLifeWarnParam.set("avbbaseqty", avbbaseqty);
		shelfLifeWarnParam.set("warnqty", rioqty);
		return shelfLifeWarnParam;
	}


}
