/*
 * Post-processes the target bills produced by a conversion. afterConvert first fills operator,
 * operator group and department on bills that have an org but neither an operator nor a group. It
 * does this through handleOperator, setOperator and the two initDept methods, which share one
 * per-call department map. It then reads the conversion's option variables and acts on the
 * splitstrategy variable: "splitrow" clones each entry once per JSON parameter set, and
 * "splitbill" overwrites entries in place from the flat variables. setEntryProp writes quantity,
 * source ids, lot and dates from values keyed by field prefix plus mainbillentryid, and
 * getDesQtyConv converts quantities between units with the material's conversion ratio.
 */
package kd.scmc.im.formplugin.botp;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.utils.IMStringUtils;

public class PurOrderToReciveConvertPlugin extends AbstractConvertPlugIn {
    /**
     * Used only to report a date that fails to parse in setEntryProp.
     */
    private static Log logger = LogFactory.getLog(PurOrderToReciveConvertPlugin.class);

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        //获取目标数据包
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only rows of the main target entity are processed; each element wraps one target bill.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        //设置业务员，经办部门
        this.handleOperator(entitys);
        //分单参数
        OperateOptionPrivate operation = (OperateOptionPrivate)this.getOption();
        //获得转换操作上所有选项变量
        Map<String, String> paramMap =operation.getVariables();
        // With no variables there is nothing to split or override, so the entries stay as
        // converted.
        if (paramMap.size()==0) return;
        //参数key集合
        Set<String> paramKeys = paramMap.keySet();
        // Any other value, including a missing key, falls through every branch below and leaves
        // all entries unchanged.
        Object splitstrategy = paramMap.get("splitstrategy");
        // One formatter serves every setEntryProp call in this run; date values must carry both
        // date and time in this pattern.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
            //拆分后的分录集合
            DynamicObjectCollection splitBillEntrys = new DynamicObjectCollection();
            //拆分后单据序号
            long seq = 1;
            // seq restarts at 1 for each bill and numbers the rebuilt list in output order, so
            // clones and kept entries share one sequence; e.g. entry A split into two, then entry
            // B, gives A1=1, A2=2, B=3.
            for (DynamicObject billentry : billentrys) {
                // A variable keyed by this id, when present, holds the split parameters for this
                // source line.
                String mainBillEntryId = billentry.getString("mainbillentryid");
                //拆分方式为按拆分行拆分：单行多次拆分
                if(paramKeys.contains(mainBillEntryId) && "splitrow".equals(splitstrategy)){
                    //获取拆分分录信息
                    String attr = paramMap.get(mainBillEntryId);
                    // The value is a JSON array. Each element is a map of keys such as "qty_"
                    // suffixed with the same mainbillentryid, and each produces one new entry. An
                    // empty array drops the line from the rebuilt list.
                    List<Map> entryParamList = SerializationUtils.fromJsonString(attr, List.class);
                    // Each clone starts from the source entry and is re-parented to the same bill;
                    // setEntryProp then overwrites only the fields whose values are present and
                    // non-blank.
                    for (Map<String, String> entryParamsMap : entryParamList) {
                        //复制源分录
                        DynamicObject splitEntry = (DynamicObject) OrmUtils.clone(billentry, false, true);
                        //确定分录父节点
                        splitEntry.setParent(billentry.getParent());
                        //设置分录属性
                        this.setEntryProp(entryParamsMap, splitEntry,sf);
                        //重设单行序号
                        splitEntry.set("seq",seq);
                        //装入
                        splitBillEntrys.add(splitEntry);
                        //序号累加
                        seq++;
                    }
                }else if("splitrow".equals(splitstrategy)) {
                    //无拆分信息的分录原样保留，重设序号
                    billentry.set("seq",seq);
                    // The original entry object is reused, so it keeps its place between the
                    // clones of neighbouring lines.
                    splitBillEntrys.add(billentry);
                    seq++;
                }else if("splitbill".equals(splitstrategy)) {//按拆分单拆分
                   // In bill mode every entry reads from the whole variables map through its own
                   // id suffix, and splitBillEntrys stays empty, so the original collection is
                   // kept.
                   this.setEntryProp(paramMap,billentry,sf);
                }
            }
            //更换分录集合
            if(!splitBillEntrys.isEmpty()){
                // The collection is replaced only when at least one line was split; entries
                // without split parameters are carried over as they are, in their order.
                bill.set("billentry",splitBillEntrys);
            }
        }
    }

    /***
     * 设置分录单据体
     * @param paramMap
     * @param entry
     */
    private void setEntryProp(Map<String, String> paramMap, DynamicObject entry,SimpleDateFormat sf) {
        // Every lookup key is a field prefix plus this id, so the map must hold values per source
        // line; a missing or blank value leaves that field as converted.
        String mainBillEntryId = entry.getString("mainbillentryid");
        //数量
        String qtystr = paramMap.get("qty_"+mainBillEntryId);
        //源单号
        String saloutNo = paramMap.get("saloutNo_"+mainBillEntryId);
        //源单id
        String saloutId = paramMap.get("saloutId_"+mainBillEntryId);
        //源单分录id
        String saloutEntryId = paramMap.get("saloutEntryId_"+mainBillEntryId);
        //批号
        String suplot = paramMap.get("suplot_"+mainBillEntryId);
        //生产日期
        String proddate = paramMap.get("proddate_"+mainBillEntryId);
        //到期日期
        String duedate = paramMap.get("duedate_"+mainBillEntryId);
        //设置数量、基本单位数量、辅助计量数量
        if(StringUtils.isNotBlank(qtystr)){
            // A non-numeric quantity throws NumberFormatException, which is not caught here and
            // ends the conversion.
            BigDecimal qty = new BigDecimal(qtystr);
            DynamicObject material = entry.getDynamicObject("material");
            DynamicObject baseUnit = entry.getDynamicObject("baseUnit");
            DynamicObject auxptyUnit = entry.getDynamicObject("unit2nd");
            DynamicObject unit = entry.getDynamicObject("unit");
            // If material or either unit is missing, getDesQtyConv returns zero, so baseqty or
            // qtyunit2nd can become zero while qty keeps the requested value.
            BigDecimal baseqty = getDesQtyConv(material, unit, qty, baseUnit);
            //此处需要根据基本单位数量重算辅助计量单位数量
            BigDecimal auxQty = getDesQtyConv(material, baseUnit, baseqty, auxptyUnit);
            entry.set("qty",qty);
            entry.set("baseqty",baseqty);
            entry.set("qtyunit2nd",auxQty);
        }
        //设置源单号
        if(StringUtils.isNotBlank(saloutNo)){
            entry.set("srcsysbillno",saloutNo);
        }
        //设置源单id
        if(StringUtils.isNotBlank(saloutId)){
            entry.set("srcsysbillid",saloutId);
        }
        //设置源单分录id
        if(StringUtils.isNotBlank(saloutEntryId)){
            entry.set("srcsysbillentryid",saloutEntryId);
        }
        //设置批号
        if(StringUtils.isNotBlank(suplot)){
            entry.set("suplot",suplot);
        }
        //设置生产日期、到期日期
        try {
            if(StringUtils.isNotBlank(proddate)){
                // Both dates share one try block: if producedate fails to parse, expirydate is not
                // attempted. The error is only logged, so the entry keeps its previous dates and
                // the conversion continues.
                entry.set("producedate",sf.parse(proddate));
            }
            if(StringUtils.isNotBlank(duedate)) {
                entry.set("expirydate", sf.parse(duedate));
            }
        } catch (Exception ex) {
            logger.error("时间格式转换异常");
        }
    }

    /**
     * 设置业务员和经办部门
     * @param entitys
     */
    private void handleOperator(ExtendedDataEntity[] entitys){
        // Lives for one afterConvert call. Keys combine org id and current user id, so later bills
        // of the same org reuse the department found for an earlier one.
        Map<String,DynamicObject> deptMap = new HashMap<>(entitys.length);
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObject stkOrgId = dataEntity.getDynamicObject("org");
            DynamicObject operatorId = dataEntity.getDynamicObject("operator");
            DynamicObject operatorgroup = dataEntity.getDynamicObject("operatorgroup");
            // Bills that lack an org or already have an operator or group are skipped, and their
            // department is not touched either.
            if (stkOrgId != null && operatorId == null && operatorgroup == null) {
                this.setOperator(dataEntity, stkOrgId,deptMap);
            }
        }
    }


    /**
     * 按当前用户设置业务员、业务组及经办部门
     * @param dataEntity
     * @param stkOrgId
     */
    private void setOperator(DynamicObject dataEntity, DynamicObject stkOrgId,Map<String,DynamicObject> deptMap) {
        // Looks up enabled inventory operator groups visible to the bill's org, then the current
        // user's non-invalid operator record within those groups. The department is filled only
        // when the bill has none: from the operator's departments when an operator is found,
        // otherwise from the org.
        Long orgId = stkOrgId.getLong("id");
        DynamicObject dept = dataEntity.getDynamicObject("dept");
        QFilter qFilter01 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", Long.valueOf(stkOrgId.getLong("id")));
        QFilter qFilter02 = new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.INVENTORYGRP.getValue());
        qFilter02.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        // An empty result skips the operator lookup and goes straight to the org-based department.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[]{qFilter01, qFilter02});
        long userId = UserServiceHelper.getCurrentUserId();
        String cacheKey = IMStringUtils.append(orgId.toString(),userId);
        if (map.size() != 0) {
            QFilter qFilter1 = new QFilter("operatorgrpid", "in", map.keySet());
            QFilter qFilter2 = new QFilter("operatorid", "=", Long.valueOf(userId));
            QFilter qFilter3 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
            DynamicObject operator = BusinessDataServiceHelper.loadSingleFromCache("bd_operator", "operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype", new QFilter[]{qFilter1, qFilter2, qFilter3});
            if (operator != null) {
                dataEntity.set("operator", operator);
                // The group field takes the operator group loaded by the id held in the operator
                // record's operatorgrpid.
                DynamicObject operatorGroup = BusinessDataServiceHelper.loadSingleFromCache("bd_operatorgroup", "id", (new QFilter("id", "=", Long.valueOf(operator.getLong("operatorgrpid")))).toArray());
                dataEntity.set("operatorgroup", operatorGroup);
                if (dept == null) {
                    this.initDeptByOperator(dataEntity, deptMap, orgId, operator,cacheKey);
                }
            } else {
                // Both fields were already null when handleOperator chose this bill, so these sets
                // keep them empty.
                dataEntity.set("operator", null);
                dataEntity.set("operatorgroup", null);
                if (dept == null) {
                    this.initDeptByOrg(dataEntity, deptMap, orgId,cacheKey);
                }
            }
        } else if (dept == null) {
            this.initDeptByOrg(dataEntity, deptMap, orgId,cacheKey);
        }
    }

    /**
     * 校验是否按业务员设置经办部门
     * @param dataEntity
     * @param deptMap
     * @param orgId
     * @param operator
     */
    private void initDeptByOperator(DynamicObject dataEntity, Map<String, DynamicObject> deptMap, Long orgId, DynamicObject operator,String cacheKey) {
        // A department cached for this org and user, by either this method or initDeptByOrg, is
        // reused without further lookups.
        DynamicObject dept = deptMap.get(cacheKey);
        if (dept != null) {
            dataEntity.set("dept", dept);
        } else {
            // The department must be one of the user's departments and also one of the
            // administrative units returned for the org. The user's list order decides which match
            // wins; if the user has no departments, nothing is set.
            List<Long> userdeptIds = UserServiceHelper.getUserDepartment((Long) operator.getDynamicObject("operatorid").getPkValue(), Boolean.FALSE);
            List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, false);
            if (deptids != null && !deptids.isEmpty()) {
                Set<Long> deptIdSet = new HashSet(deptids);
                if (userdeptIds != null && userdeptIds.size() > 0) {
                    Iterator iterator = userdeptIds.iterator();
                    Long deptId;
                    do {
                        // When no user department lies among the org's units, the method returns
                        // without setting or caching a department, so the next bill of this org
                        // repeats the lookup.
                        if (!iterator.hasNext()) {
                            return;
                        }
                        deptId = (Long) iterator.next();
                    } while (!deptIdSet.contains(deptId));

                    // A new bos_org object carrying only the id is built rather than loading the
                    // department record.
                    dept = BusinessDataServiceHelper.newDynamicObject("bos_org");
                    dept.set("id", deptId);
                    dataEntity.set("dept", dept);
                    deptMap.put(cacheKey, dept);
                }
            } else if (userdeptIds != null && userdeptIds.size() > 0) {
                Long deptId = (Long) userdeptIds.get(0);
                dept = BusinessDataServiceHelper.newDynamicObject("bos_org");
                dept.set("id", deptId);
                dataEntity.set("dept", dept);
                deptMap.put(cacheKey, dept);
            }
        }
    }

    /**
     * 校验无法根据业务员设置经办部门，则根据经营组织设置经办部门
     * @param dataEntity
     * @param deptMap
     * @param orgId
     */
    private void initDeptByOrg(DynamicObject dataEntity, Map<String, DynamicObject> deptMap, Long orgId,String cacheKey) {
        // Order of choice: the cached department, then the first id from getAdminOrgRelation for
        // the org, then the org itself if it appears in the getAllToOrg list. If none applies,
        // nothing is set or cached.
        DynamicObject dept = deptMap.get(cacheKey);
        if (dept != null) {
            dataEntity.set("dept", dept);
        } else {
            List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
            if (deptIds != null && deptIds.size() > 0) {
                Long deptId = (Long) deptIds.get(0);
                dept = BusinessDataServiceHelper.newDynamicObject("bos_org");
                dept.set("id", deptId);
                dataEntity.set("dept", dept);
                deptMap.put(cacheKey, dept);
            } else {
                deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, true);
                if (deptIds != null && deptIds.size() > 0 && deptIds.contains(orgId)) {
                    dept = BusinessDataServiceHelper.newDynamicObject("bos_org");
                    dept.set("id", orgId);
                    dataEntity.set("dept", dept);
                    deptMap.put(cacheKey, dept);
                }
            }
        }
    }


    /***
     * 获取单位转换后的数量
     * @param material
     * @param srcUnit
     * @param srcQty
     * @param desUnit
     * @return
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        // Returns zero for any missing input. Equal units return srcQty unchanged. Otherwise it
        // applies the material master's ratio as srcQty × numerator ÷ denominator at the target
        // unit's precision. A missing conversion, zero numerator, zero rate or blank
        // precisionaccount also gives zero.
        BigDecimal qty = BigDecimal.ZERO;
        if (material == null || srcUnit == null || desUnit == null || srcQty == null) {
            qty = BigDecimal.ZERO;
        }else{
            // Units are compared by primary key; the equal-unit path skips rounding, so the source
            // scale is kept.
            if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
                qty = srcQty;
            }else{
                Long materialId = material.getLong("masterid.id");
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId,(Long) srcUnit.getPkValue(),(Long) desUnit.getPkValue());
                if ((muConv == null) || muConv.getInt("numerator")==0) {
                    return qty;
                } else {
                    //单位转换率
                    final BigDecimal unitRate = new BigDecimal(muConv.getInt("denominator"))
                            .divide(new BigDecimal(muConv.getInt("numerator")), 10, BigDecimal.ROUND_HALF_UP);
                    // A zero denominator makes the rate zero and returns here, which also keeps
                    // the final divide from dividing by zero.
                    if(null == unitRate || unitRate.compareTo(BigDecimal.ZERO) == 0){
                        return qty;
                    }
                    //获取目标单位数量精度等
                    int unitPrecision = desUnit.getInt("precision");
                    // A blank rounding rule returns zero instead of defaulting to half-up.
                    if(!StringUtil.isNotBlank(desUnit.getString("precisionaccount"))){
                        return qty;
                    }
                    int account = desUnit.getInt("precisionaccount");
                    int unitPrecisionType = BigDecimal.ROUND_HALF_UP;
                    // Rule 2 truncates, rule 3 rounds away from zero, and anything else rounds
                    // half up. E.g. srcQty 10, numerator 1, denominator 3, precision 2 gives 3.33
                    // under half-up or rule 2, and 3.34 under rule 3.
                    if (account == 2) {
                        unitPrecisionType = BigDecimal.ROUND_DOWN;
                    } else if (account == 3) {
                        //进一
                        unitPrecisionType = BigDecimal.ROUND_UP;
                    }
                    qty = srcQty.multiply(new BigDecimal(muConv.getInt("numerator")))
                            .divide(new BigDecimal(muConv.getInt("denominator")), unitPrecision, unitPrecisionType);
                }
            }
        }
        return qty;
    }
}
