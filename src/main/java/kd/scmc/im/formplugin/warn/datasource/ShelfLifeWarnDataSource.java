/*
 * Finds inventory balance rows whose expiry date falls within the material's warning lead time.
 * queryInvAccs reads all balance-table fields for rows with a positive base quantity and a future
 * expiry. It subtracts reservations through ReserveHelper and keeps only rows still available.
 * getData groups material master ids by org and loads, per org, the material inventory info
 * records that have warning lead enabled. It walks the balance rows again and collects the ids
 * where today plus the lead time reaches the expiry date. buildWarnParam then reloads those ids as
 * full balance objects. The field tree uses a clone of the balance entity with the lot field
 * removed.
 */
package kd.scmc.im.formplugin.warn.datasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.formplugin.warn.WarnHelper;
import kd.scmc.im.utils.DateUtils;
import kd.scmc.sbs.business.reservation.ReserveHelper;

public class ShelfLifeWarnDataSource implements IEarlyWarnDataSource
{
    private static final Log log = LogFactory.getLog(ShelfLifeWarnDataSource.class);
    /**
     * Names the dataset query issued in queryInvAccs.
     */
    private static final String algoKey = ShelfLifeWarnDataSource.class.getName();

    public List<QFilter> buildFilter(String dataSource, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext)
    {
        return null;
    }

    public DynamicObjectCollection getData(String dataSource, List<QFilter> filterList, EarlyWarnContext context)
    {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        QFilter customFilter = WarnHelper.buildQFilter(context.getCustomConditionDataMap(),
                MetadataServiceHelper.getDataEntityType(InvAccConst.getBalTb()));
        List<String> selectorSet = buildSelectorSet();
        // queryInvAccs also appends "id" to this list, so the selected fields include the row id
        // read later.
        DataSet invAccs = queryInvAccs(customFilter, selectorSet);
        // A DataSet is consumed by iteration, so the grouping pass gets a copy and the original is
        // kept for the row walk further down.
        Map<Long, Set<Long>> orgToMaterialsMapping = getOrgToMaterialsMapping(invAccs.copy());
        if (orgToMaterialsMapping.isEmpty())
        {
            return collection;
        }
        Map<Long, Map<Object, DynamicObject>> orgMaterialInfoMap = new HashMap<>(16);
        for (Entry<Long, Set<Long>> entry : orgToMaterialsMapping.entrySet())
        {
            Long orgId = entry.getKey();
            Map<Object, DynamicObject> invInfo = getMaterialInventoryInfos(entry);
            // Orgs with no enabled info record are left out, so the lookup in the row walk returns
            // null for them and their rows are skipped.
            if (invInfo.isEmpty())
            {
                continue;
            }
            orgMaterialInfoMap.put(orgId, invInfo);
        }
        // 收集符合预警条件的invAccIds开始
        Set<Long> invAccIds = new HashSet<>(16);
        for (Row invAcc : invAccs)
        {
            Long org = invAcc.getLong("org");
            Map<Object, DynamicObject> materialInfoMap = orgMaterialInfoMap.get(org);
            if (materialInfoMap != null && !materialInfoMap.isEmpty())
            {
                Long materialMasterId = invAcc.getLong("material");
                // The info map is keyed by masterid.id, which matches the balance row's material
                // column.
                DynamicObject materialInfo = materialInfoMap.get(materialMasterId);
                if (materialInfo != null)
                {
                    Date expiryDate = invAcc.getDate("expirydate");
                    String leadTimeUnit = materialInfo.getString("leadtimeunit");
                    Long warnLeadTime = materialInfo.getLong("warnleadtime");
                    Long invAccId = invAcc.getLong("id");
                    // The rule uses the current time, so the same row can begin warning on a later
                    // run without its data changing.
                    boolean isWarning = getIsWarning(expiryDate, warnLeadTime, leadTimeUnit);
                    if (isWarning)
                    {
                        invAccIds.add(invAccId);
                    }
                }
            }
        }
        // 收集符合预警条件的invAccIds结束
        // 根据invAccids收集List<DynamicObject>开始
        collection = buildWarnParam(invAccIds);
        // 根据invAccids收集List<DynamicObject>结束
        return collection;
    }

    private List<String> buildSelectorSet()
    {
        List<String> selectorSet = new ArrayList<>(16);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(InvAccConst.getBalTb());
        // Selects every field of the balance entity so the loaded rows carry all columns the warn
        // filter and rule may read.
        selectorSet.addAll(dt.getAllFields().keySet());
        return selectorSet;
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
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(InvAccConst.getBalTb());
        try
        {
            //账存表不显示批号字段
            mainEntityType = (MainEntityType) mainEntityType.clone();
            DataEntityPropertyCollection properties = mainEntityType.getProperties();
            for (IDataEntityProperty property : properties) {
                if (property.getName().equals("lot")) {
                    properties.remove(property);
                    // Stops at the first lot property, so iteration does not go on over the
                    // collection just modified.
                    break;
                }
            }
        } catch (CloneNotSupportedException e) {
            log.error("clone即时库存tree node失败", e);
            // A failed clone becomes a business exception with a localized message rather than a
            // checked exception.
            throw new KDBizException(ResManager.loadKDString("clone即时库存属性tree node失败。", "ShelfLifeWarnDataSource_3",
                    "scmc-im-formplugin", new Object[0]));
        }
        TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(mainEntityType, option);
        root.setIsOpened(true);
        return root;
    }

    public TreeNode getMergeMessageFieldTree(String dataSource)
    {
        return getSingleMessageFieldTree(dataSource);
    }

    private DynamicObjectCollection buildWarnParam(Set<Long> invAccIds)
    {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(InvAccConst.getBalTb());
        DynamicObjectCollection collection = new DynamicObjectCollection(mainEntityType, null, new ArrayList(16));
        // Loads the full entity by primary key, giving the message every balance field, not just
        // the queried columns.
        DynamicObject[] shelfLifeWarnParams = BusinessDataServiceHelper.load(invAccIds.toArray(), mainEntityType);
        collection.addAll(Arrays.asList(shelfLifeWarnParams));
        return collection;
    }

    /**
     * 是否预警标志
     * @param expiryDate 有效期
     * @param warnLeadTime 预警提前期
     * @param leadTimeUnit 单位
     * @return 预警日期不早于有效期时为true
     */
    private boolean getIsWarning(Date expiryDate, Long warnLeadTime, String leadTimeUnit)
    {
        Date date = new Date();
        // A negative lead time leaves the date at now, so only rows already expired would warn.
        if (warnLeadTime.intValue() >= 0)
        {
            // Days are the default: the day offset is computed first and replaced only for "month"
            // or "year". Example: lead 30 in days with expiry in 20 days gives now+30 >= expiry,
            // so it warns. Lead 1 in months with expiry in 45 days does not warn.
            date = DateUtils.addDay(new Date(), warnLeadTime.intValue());
            switch (leadTimeUnit)
            {
            case "month":
                date = DateUtils.addMonth(new Date(), warnLeadTime.intValue());
                break;
            case "year":
                date = DateUtils.addYear(new Date(), warnLeadTime.intValue());
                break;
            default:
                break;
            }
        }
        // An expiry exactly equal to the computed date also warns.
        return date.compareTo(expiryDate) >= 0;
    }

    private Map<Object, DynamicObject> getMaterialInventoryInfos(Entry<Long, Set<Long>> entry)
    {
        Long orgId = entry.getKey();
        Set<Long> materialMasterIds = entry.getValue();
        List<String> selectorSet = new ArrayList<>(16);
        selectorSet.add("leadtimeunit");
        selectorSet.add("warnleadtime");
        selectorSet.add("id");
        selectorSet.add("masterid.id");
        // Keeps audited records (status C) with warning lead enabled, for this org's materials and
        // within the org's base-data visibility.
        QFilter qFilter = new QFilter("status", "=", "C");
        QFilter warnFilter = new QFilter("enablewarnlead", "=", "1");
        QFilter masterIdFilter = new QFilter("masterid", "in", materialMasterIds);
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId);
        qFilter.and(warnFilter).and(masterIdFilter).and(baseDataFilter);
        DynamicObject[] materialInfos = BusinessDataServiceHelper.load("bd_materialinventoryinfo", String.join(",", selectorSet), qFilter.toArray());
        Map<Object, DynamicObject> materialInvInfo = new HashMap<>(16);
        for (DynamicObject materialInfo : materialInfos)
        {
            Object masterId = materialInfo.get("masterid.id");
            // Keyed by master id for the balance-row lookup; if two records share a master id, the
            // later one replaces the earlier.
            materialInvInfo.put(masterId, materialInfo);
        }
        return materialInvInfo;
    }

    /**
     * 查询账存并扣减占用
     * 
     * @param customFilter 自定义过滤器
     * @param selectorSet select
     * @return 可用数量大于0的账存数据集
     */
    private DataSet queryInvAccs(QFilter customFilter, List<String> selectorSet)
    {
        // Rows need stock on hand and an expiry still in the future at query time.
        QFilter filter = new QFilter("baseqty", ">", 0).and("expirydate", ">", new Date());
        if (customFilter != null) {
            // The custom condition narrows the base filter only when the warning defines one.
            filter.and(customFilter);
        }
        selectorSet.add("id");
        DataSet queryDataSet = QueryServiceHelper.queryDataSet(algoKey, InvAccConst.getBalTb(), String.join(",", selectorSet), filter.toArray(), null);
        // The reservation helper works on a copy and adds avbbaseqty; only rows with quantity left
        // after reservations are kept.
        DataSet avbbaseqtyDs = ReserveHelper.getAvbbaseqty(queryDataSet.copy()).filter("avbbaseqty > 0");
        return avbbaseqtyDs;
    }

    private Map<Long, Set<Long>> getOrgToMaterialsMapping(DataSet invAccCopy)
    {
        Map<Long, Set<Long>> orgToMaterialsMapping = new HashMap<>(16);
        for (Row row : invAccCopy)
        {
            Long org = row.getLong("org");
            Long materialMasterId = row.getLong("material");
            // Rows lacking an org or material cannot be matched to info records, so they are
            // dropped.
            if (org != null && materialMasterId != null)
            {
                // Creates the org's material set on first sight; repeated materials collapse into
                // one entry.
                orgToMaterialsMapping.putIfAbsent(org, new HashSet<>(1));
                orgToMaterialsMapping.get(org).add(materialMasterId);
            }
        }
        return orgToMaterialsMapping;
    }
}
