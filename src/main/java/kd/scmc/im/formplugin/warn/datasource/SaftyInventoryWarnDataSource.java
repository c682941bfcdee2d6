/*
 * Builds safety-stock warning rows for the early-warning framework. getData turns the warning's
 * custom conditions into a filter on the balance table and asks WarnHelper to group the matching
 * inventory into a per-org map of material master id to quantity. For each org it then loads the
 * material inventory info records that have safety-stock alert switched on. It keeps each material
 * whose quantity is below its safety quantity as an im_shelflifewarnparam object built by
 * WarnHelper. The message field trees come from that same entity, so the warn objects and the
 * fields offered to users match.
 */
package kd.scmc.im.formplugin.warn.datasource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
 * 安全库存预警，数据源构造区间。
 * 构造查询的数据集
 */
public class SaftyInventoryWarnDataSource implements IEarlyWarnDataSource
{
    private static final Log log = LogFactory.getLog(SaftyInventoryWarnDataSource.class);

    /**
     * Returns null; getData never reads filterList and takes its conditions from the context's
     * custom condition map instead.
     */
    public List<QFilter> buildFilter(String dataSource, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext)
    {
        return null;
    }

    public DynamicObjectCollection getData(String dataSource, List<QFilter> filterList, EarlyWarnContext context)
    {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
        // The collection is typed with im_shelflifewarnparam so the objects added by
        // buildWarnParam fit the entity the field tree is built from.
        DynamicObjectCollection collection = new DynamicObjectCollection(mainEntityType, null, new ArrayList(16));
        try
        {
            QFilter customFilter = WarnHelper.buildQFilter(context.getCustomConditionDataMap(),
                    MetadataServiceHelper.getDataEntityType(InvAccConst.getBalTb()));
            DataSet invAccs = InvaccDataSetHelper.queryInvAccs(customFilter);
            Map<Long, Map<Long, BigDecimal>> orgToMaterialsMapping = WarnHelper
                    .getOrgToMaterialsMapping(invAccs);
            // With no matching inventory there is nothing to compare, so an untyped empty
            // collection is returned instead of the typed one.
            if (orgToMaterialsMapping.isEmpty())
            {
                return new DynamicObjectCollection();
            }
            // Org objects are loaded once for every org key, so buildWarnParam only does map
            // lookups per org.
            Map<Object, DynamicObject> orgMap = WarnHelper.getDynamicObjectMap(orgToMaterialsMapping.keySet());
            Set<Entry<Long, Map<Long, BigDecimal>>> entrySet = orgToMaterialsMapping.entrySet();
            for (Entry<Long, Map<Long, BigDecimal>> entry : entrySet)
            {
                Map<Object, DynamicObject> invInfo = getInvInfo(entry);
                buildWarnParam(collection, invInfo, entry, orgMap);
            }
            return collection;
        } catch (Exception e)
        {
            // The error is logged and then rethrown, so the framework still sees the failure.
            log.error(e);
            throw e;
        }
    }

    /**
     * 构造预警参数
     * 
     * @param collection 预警集合
     * @param invInfo 库存信息表
     * @param entry org对应物料ID集合
     * @param orgMap 库存组织Map(id,dy)
     */
    private void buildWarnParam(DynamicObjectCollection collection, Map<Object, DynamicObject> invInfo,
            Entry<Long, Map<Long, BigDecimal>> entry, Map<Object, DynamicObject> orgMap)
    {
        Long invOrgId = entry.getKey();
        Map<Long, BigDecimal> materialToInvQty = entry.getValue();
        DynamicObject invOrg = orgMap.get(invOrgId);
        Set<Entry<Object, DynamicObject>> entrySet = invInfo.entrySet();
        // One global id is drawn for every loaded info record, but index advances only on a
        // warning, so index never runs past the array. For example, 5 records with 2 below safety
        // stock draw 5 ids and use pkIds[0] and pkIds[1].
        long[] pkIds = DB.genGlobalLongIds(entrySet.size());
        int index = 0;
        for (Entry<Object, DynamicObject> invInfoEntry : entrySet)
        {
            DynamicObject invInfoDy = invInfoEntry.getValue();
            BigDecimal safeInvQty = invInfoDy.getBigDecimal("saftyinvqty");
            DynamicObject masterId = invInfoDy.getDynamicObject("masterid");
            DynamicObject createOrg = invInfoDy.getDynamicObject("createorg");
            // The quantity map is keyed by material master id. A material with no entry gives null
            // here, and getIsWarning treats null as no warning.
            BigDecimal avbBaseQty = materialToInvQty.get((Long) masterId.getPkValue());
            Boolean isWarning = getIsWarning(safeInvQty, avbBaseQty);
            if (isWarning)
            {
                DynamicObject shelfLifeWarnDynamicObject = WarnHelper.getShelfLifeWarnDynamicObject(invOrg, createOrg, masterId, avbBaseQty, safeInvQty,
                        pkIds[index]);
                collection.add(shelfLifeWarnDynamicObject);
                index++;
            }
        }
    }

    /**
     * 获取目标组织id库存信息
     * 
     * @param entry 组织id-物料ID
     * @return 库存信息表
     */
    private Map<Object, DynamicObject> getInvInfo(Entry<Long, Map<Long, BigDecimal>> entry)
    {
        Long orgId = entry.getKey();
        Map<Long, BigDecimal> subMap = entry.getValue();
        Set<Long> materialMasterIds = subMap.keySet();
        List<String> selectorSet = new ArrayList<>();
        selectorSet.add("issaftyinvalert");
        selectorSet.add("saftyinvqty");
        // Keeps records with status C and the safety alert flag on, limited to this org's
        // materials, plus the base-data visibility filter for the org.
        QFilter qFilter = new QFilter("status", "=", "C");
        QFilter warnFilter = new QFilter("issaftyinvalert", "=", "1");
        QFilter masterIdFilter = new QFilter("masterid", "in", materialMasterIds);
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId);
        qFilter.and(warnFilter).and(masterIdFilter).and(baseDataFilter);
        selectorSet.add("id");
        selectorSet.add("masterid.id");
        selectorSet.add("createorg");
        // buildWarnParam reads only the values of this map, taking masterid from each record, so
        // the map's key is never used.
        Map<Object, DynamicObject> materialInvInfo = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
                String.join(",", selectorSet), qFilter.toArray());
        return materialInvInfo;
    }

    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String dataSource)
    {
        return null;
    }

    public TreeNode getSingleMessageFieldTree(String dataSource)
    {
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setOnlyPhysicsField(false);
        // Uses the same im_shelflifewarnparam entity that getData fills, so every field of the
        // warn objects can be picked for messages.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
        TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(mainEntityType, option);
        root.setIsOpened(true);
        return root;
    }

    public TreeNode getMergeMessageFieldTree(String dataSource)
    {
        // Merged messages offer exactly the single-message field tree.
        return getSingleMessageFieldTree(dataSource);
    }

    /**
     * 生成是否预警flag
     * 
     * @param warnqty 安全库存数量
     * @param avbbaseqty 可用数量
     * @return 可用数量小于安全库存数量时为true
     */
    private Boolean getIsWarning(BigDecimal warnqty, BigDecimal avbbaseqty)
    {
        // Examples: safety 100 with quantity 80 gives true; quantity 100 gives false, because
        // being equal does not warn; a null quantity gives false.
        Boolean warn = Boolean.FALSE;
        if (avbbaseqty == null)
        {
            return warn;
        }
        if (avbbaseqty.compareTo(warnqty) < 0)
        {
            warn = Boolean.TRUE;
        }
        return warn;
    }

}
