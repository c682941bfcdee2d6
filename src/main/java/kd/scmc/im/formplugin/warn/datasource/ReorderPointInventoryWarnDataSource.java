/*
 * Finds materials whose available stock has dropped below their reorder point and builds one
 * warning record for each. getData turns the warning's custom conditions into a balance filter and
 * queries the available stock. It groups the results by organization id and then by material
 * master id, and returns an empty collection at once when nothing matches. For each organization,
 * getInvInfo loads the material inventory settings that have the reorder point alert enabled.
 * buildWarnParam compares each setting's reorderpointqty with the grouped quantity and appends
 * warnings to the collection shared across all organizations. Single and merged messages both use
 * the field tree of im_shelflifewarnparam.
 */
package kd.scmc.im.formplugin.warn.datasource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.InvaccDataSetHelper;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.formplugin.warn.WarnHelper;

/**
 * @description 到订货点库存预警 数据源
 *
 */
public class ReorderPointInventoryWarnDataSource implements IEarlyWarnDataSource {

    /**
     * getData writes any exception from the lookup here before rethrowing it.
     */
    private final static Log log = LogFactory.getLog(ReorderPointInventoryWarnDataSource.class);


    /**
     * Returns null; getData ignores its filterList argument and relies only on the custom
     * conditions in the context.
     */
    @Override
    public List<QFilter> buildFilter(String s, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        return null;
    }

    /**
     * @description 数据
     * @param dataSource
     * @param filterList
     * @param context
     * @return kd.bos.dataentity.entity.DynamicObjectCollection
     */
    @Override
    public DynamicObjectCollection getData(String dataSource, List<QFilter> filterList, EarlyWarnContext context) {
        // Created before the try, so the empty result and the filled result come back the same
        // way.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        try {

            //根据自定义条件过滤库存
            QFilter customFilter = WarnHelper.buildQFilter(context.getCustomConditionDataMap()
                    , MetadataServiceHelper.getDataEntityType(InvAccConst.getBalTb()));

            //查询可用库存
            DataSet invAccs = InvaccDataSetHelper.queryInvAccs(customFilter);

            // Outer keys are organization ids; each inner map goes from material master id to the
            // available quantity checked against the reorder point.
            Map<Long, Map<Long, BigDecimal>> orgToMaterialsMapping = WarnHelper.getOrgToMaterialsMapping(invAccs);
            //判断是否存在
            if (orgToMaterialsMapping.isEmpty()) {
                // Nothing matched the custom conditions, so the organization and material lookups
                // are skipped.
                return collection;
            }
            //获取库存组织
            Map<Object, DynamicObject> orgMap = WarnHelper.getDynamicObjectMap(orgToMaterialsMapping.keySet());
            for (Map.Entry<Long, Map<Long, BigDecimal>> entry : orgToMaterialsMapping.entrySet()) {
                //查询开启预警的物料库存信息
                Map<Object, DynamicObject> invInfo = getInvInfo(entry);
                //生成已预警信息
                buildWarnParam(collection, invInfo, entry, orgMap);
            }
        } catch (Exception e) {
            // Logged and rethrown unchanged; the try body throws no checked exception, so
            // rethrowing Exception needs no throws clause.
            log.error(e);
            throw e;
        }
        return collection;
    }

    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String s) {
        return null;
    }

    @Override
    public TreeNode getSingleMessageFieldTree(String s) {
        PropTreeBuildOption option = new PropTreeBuildOption();
        // False includes fields that are not stored columns as well as physical ones.
        option.setOnlyPhysicsField(false);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
        TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(mainEntityType, option);
        root.setIsOpened(true);
        return root;
    }

    @Override
    public TreeNode getMergeMessageFieldTree(String s) {
        // Merged messages use the single-message tree as it is.
        return getSingleMessageFieldTree(s);
    }

    /**
     * @description 计算是否预警
     * @param warnqty
     * @param avbbaseqty
     * @return java.lang.Boolean
     */
    private Boolean getIsWarning(BigDecimal warnqty, BigDecimal avbbaseqty) {
        //报警
        Boolean warn = false;
        // Without an available quantity there is nothing to compare, so no warning is raised.
        if (avbbaseqty == null) {
            return warn;
        }
        // Strictly below: with reorderpointqty 20, an available 15 gives compare -1 and warns,
        // while exactly 20 gives 0 and does not.
        int compare = avbbaseqty.compareTo(warnqty);
        if (compare < 0) {
            warn = true;
        }
        return warn;
    }

    /**
     * @description 库存信息
     * @param entry
     * @return 物料库存信息
     */
    private Map<Object, DynamicObject> getInvInfo(Map.Entry<Long, Map<Long, BigDecimal>> entry) {
        Long orgId = entry.getKey();
        Map<Long, BigDecimal> subMap = entry.getValue();
        // Only materials with balance rows in this organization are looked up.
        Set<Long> materialMasterIds = subMap.keySet();
        //物料信息 判断物料是否开启了预警
        List<String> selectorSet = new ArrayList<>(16);
        selectorSet.add("isreorderpointalert");//是否订货点预警
        selectorSet.add("reorderpointqty");//订货点库存量
        selectorSet.add("id");
        selectorSet.add("masterid.id");
        selectorSet.add("createorg");
        // Combined by and with the reorder point flag equal to 1, the organization's master ids
        // and the base data filter for bd_materialinventoryinfo and this organization.
        QFilter qFilter = new QFilter("status", "=", "C");
        QFilter warnFilter = new QFilter("isreorderpointalert", "=", "1");
        QFilter masterIdFilter = new QFilter("masterid", "in", materialMasterIds);
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId);
        qFilter.and(warnFilter).and(masterIdFilter).and(baseDataFilter);
        // The returned map is keyed by primary key, and its records hold only the selected fields.
        Map<Object, DynamicObject> materialInvInfo = BusinessDataServiceHelper
                .loadFromCache("bd_materialinventoryinfo"
                        , String.join(",", selectorSet)
                        , qFilter.toArray());
        return materialInvInfo;
    }

    /**
     * @description 生成报警信息
     * @param collection
     * @param invInfo
     * @param entry
     * @param orgMap
     */
    private void buildWarnParam(DynamicObjectCollection collection, Map<Object, DynamicObject> invInfo
            , Map.Entry<Long, Map<Long, BigDecimal>> entry
            , Map<Object, DynamicObject> orgMap) {
        //库存组织
        Long invOrgId = entry.getKey();
        //存货辅助账
        Map<Long, BigDecimal> materialToInvQty = entry.getValue();
        DynamicObject invOrg = orgMap.get(invOrgId);
        //循环开启预警的物料信息 判断库存是否开启了预警
        Set<Map.Entry<Object, DynamicObject>> entrySet = invInfo.entrySet();
        // One id is reserved per loaded setting, the most that could ever warn.
        long[] pkIds = DB.genGlobalLongIds(entrySet.size());
        // Moves only when a record is built, so pkIds is used in order and never overrun.
        int index = 0;
        for (Map.Entry<Object, DynamicObject> invInfoEntry : entrySet) {
            DynamicObject invInfoDy = invInfoEntry.getValue();
            BigDecimal reorderPointQty = invInfoDy.getBigDecimal("reorderpointqty");
            DynamicObject masterId = invInfoDy.getDynamicObject("masterid");
            DynamicObject createOrg = invInfoDy.getDynamicObject("createorg");
            // Looked up by master id, the same key as the quantity map; a miss gives null and so
            // no warning.
            BigDecimal avbBaseQty = materialToInvQty.get(masterId.getLong("id"));
            Boolean isWarning = getIsWarning(reorderPointQty, avbBaseQty);
            //库存量低于订货点库存量 则生成信息
            if (isWarning) {
                // Both the available quantity and the reorder point go into the record, the
                // observed value next to the threshold it fell below.
                DynamicObject shelfLifeWarnDynamicObject = WarnHelper.getShelfLifeWarnDynamicObject(invOrg, createOrg
                        , masterId, avbBaseQty, reorderPointQty
                        , pkIds[index]);
                collection.add(shelfLifeWarnDynamicObject);
                index ++;
            }
        }
    }



}
