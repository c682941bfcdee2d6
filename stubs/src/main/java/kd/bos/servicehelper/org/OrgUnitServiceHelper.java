// Stand-in for the platform's organization service over the store. Relations between organizations
// are rows of bos_orgrelation (org, toorg, viewtype, isdefault): "toorg" asks for the orgs that the
// org relates to in a view, "fromorg" for the orgs that relate to it. An org's functions are the codes
// listed in bos_org.orgfunc ("05,06"); its company is bos_org.company.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import standin.Store;

public class OrgUnitServiceHelper {
    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        boolean from = "fromorg".equals(param.getDirectViewType());
        QFilter filter = new QFilter(from ? "toorg" : "org", "=", param.getOrgId());
        filter.and("viewtype", "=", param.getToViewType());
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject rel : Store.get().select("bos_orgrelation", filter)) {
            Map<String, Object> row = new HashMap<>();
            row.put("orgId", rel.get(from ? "org_id" : "toorg_id"));
            row.put("isDefault", rel.getBoolean("isdefault"));
            data.add(row);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        return result;
    }

    /** The departments (administrative orgs) that the orgs relate to in the administrative view. */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean onlyEnable) {
        List<Long> depts = new ArrayList<>();
        for (DynamicObject rel : Store.get().select("bos_orgrelation", new QFilter("org", "in", orgIds)
                .and("viewtype", "=", OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType()))) {
            depts.add((Long) rel.get("toorg_id"));
        }
        return depts;
    }

    /** The orgs that the org relates to in the view toViewType, with the org itself when it has that function. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        List<Long> orgs = new ArrayList<>();
        if (includeSelf && checkOrgFunction(orgId, toViewType)) {
            orgs.add(orgId);
        }
        for (DynamicObject rel : Store.get().select("bos_orgrelation", new QFilter("org", "=", orgId).and("viewtype", "=", toViewType))) {
            orgs.add((Long) rel.get("toorg_id"));
        }
        return orgs;
    }

    /** The orgs that have the function (view) of the number, as bos_org.orgfunc lists it. */
    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean onlyEnable) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : Store.get().select("bos_org")) {
            if (checkOrgFunction((Long) org.getPkValue(), viewNumber)) {
                orgs.add((Long) org.getPkValue());
            }
        }
        return orgs;
    }

    /** The company of the org: id, number and name, or null when it has none. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeSelf, boolean onlyEnable) {
        DynamicObject org = Store.get().find("bos_org", orgId);
        DynamicObject company = org == null ? null : org.getDynamicObject("company");
        if (company == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("id", company.getPkValue());
        result.put("number", company.getString("number"));
        result.put("name", company.getString("name"));
        return result;
    }

    public static boolean checkOrgFunction(Long orgId, String orgFunc) {
        DynamicObject org = Store.get().find("bos_org", orgId);
        return org != null && Arrays.asList(org.getString("orgfunc").split(",")).contains(orgFunc);
    }
}
