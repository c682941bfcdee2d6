/*
 * Finds an organization's base currency by first resolving the company that owns it, falling back
 * to the organization itself. The currency and rate table are then read off that org record.
 * getCurrency builds on getCurrencyAndExRateTable and loads the currency record from the cache.
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 币别帮助类：组织所属公司（没有时为组织本身）的本位币（basecurrency）及汇率表（exratetable）。
 */
public class CurrencyHelper {
    /**
     * 本位币 baseCurrencyID 与汇率表 exchangeRateTableID；没有本位币时为 null
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, true, true);
        // When a company is found, currency settings come from the company's record, not from the
        // organization passed in.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(company == null ? orgId : company.get("id"), "bos_org");
        // A missing org record or missing base currency makes the whole result null, so callers
        // must check before reading keys.
        if (org == null || org.getDynamicObject("basecurrency") == null) {
            return null;
        }
        Map<String, Long> result = new HashMap<>();
        result.put("baseCurrencyID", org.getDynamicObject("basecurrency").getLong("id"));
        DynamicObject exRateTable = org.getDynamicObject("exratetable");
        // A missing rate table still returns the map, with null under exchangeRateTableID.
        result.put("exchangeRateTableID", exRateTable == null ? null : exRateTable.getLong("id"));
        return result;
    }

    /**
     * 组织的本位币（bd_currency）；没有时为 null
     */
    public static DynamicObject getCurrency(Long orgId) {
        Map<String, Long> currency = getCurrencyAndExRateTable(orgId);
        return currency == null ? null : BusinessDataServiceHelper.loadSingleFromCache(currency.get("baseCurrencyID"), "bd_currency");
    }
}
