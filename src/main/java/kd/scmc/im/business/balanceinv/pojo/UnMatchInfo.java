/*
 * Wraps one match-detail row with the entity number of its demand source bill. Each getter reads a
 * single field of the row on demand.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 未匹配（采购）的匹配明细行：需求单据、组织、物料，以及未匹配的基本数量（行的匹配基本数量）
 */
public class UnMatchInfo {
    private final DynamicObject matchEntryInfo;
    private final String demandSrcBillEntityNum;

    public UnMatchInfo(DynamicObject matchEntryInfo, String demandSrcBillEntityNum) {
        this.matchEntryInfo = matchEntryInfo;
        this.demandSrcBillEntityNum = demandSrcBillEntityNum;
    }

    public DynamicObject getMatchEntryInfo() {
        return matchEntryInfo;
    }

    public String getDemandSrcBillEntityNum() {
        return demandSrcBillEntityNum;
    }

    public Long getEntryId() {
        return matchEntryInfo.getLong("demandentryid");
    }

    public Long getBillId() {
        return matchEntryInfo.getLong("demandbillid");
    }

    public String getAdviseType() {
        return matchEntryInfo.getString("advicetype");
    }

    public Long getBalanceOrgId() {
        return matchEntryInfo.getLong("balanceorg");
    }

    public Long getDemandOrgId() {
        return matchEntryInfo.getLong("demandorg");
    }

    public String getDemandKind() {
        return matchEntryInfo.getString("demandkind");
    }

    public Long getBizType() {
        return matchEntryInfo.getLong("biztype");
    }

    public Long getMaterialId() {
        return matchEntryInfo.getLong("material");
    }

    public Long getBaseUnitId() {
        return matchEntryInfo.getLong("baseunit");
    }

    public BigDecimal getUnMatchQty() {
        // The unmatched quantity is the row's matchbaseqty field itself, so the caller is expected
        // to pass rows whose matched quantity stands for the part not covered by stock.
        return matchEntryInfo.getBigDecimal("matchbaseqty");
    }
}
