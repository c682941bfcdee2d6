/*
 * Finds the owner organizations of an inventory organization from its organization relations
 * toward view type 10. Every public method goes through getOwnerRelations, so each call queries
 * the relation service anew.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 货主帮助类：库存组织的货主是组织关系中该库存组织指向的核算组织（视图类型 10）。
 */
public class OwnerHelper {
    private static final String OWNER_VIEW_TYPE = "10";

    /**
     * 库存组织的货主组织id，按组织关系的顺序。
     */
    public static ArrayList<Object> getOwners(Long orgId) {
        ArrayList<Object> owners = new ArrayList<>();
        for (Map<String, Object> relation : getOwnerRelations(orgId)) {
            owners.add(relation.get("orgId"));
        }
        return owners;
    }

    /**
     * 单据上可选的货主：组织关系不区分单据类型，取库存组织的全部货主。
     */
    public static ArrayList<Object> getOwners(Long orgId, Long billTypeId) {
        return getOwners(orgId);
    }

    /**
     * 默认货主：标记为默认的关系，否则第一个货主；没有货主时为 null。
     */
    public static Long getDefaultOwner(Long orgId) {
        // The first relation flagged isDefault wins. Relations [A, B(default)] give B, relations
        // with none flagged give A, and no relations give null.
        List<Map<String, Object>> relations = getOwnerRelations(orgId);
        for (Map<String, Object> relation : relations) {
            if (Boolean.TRUE.equals(relation.get("isDefault"))) {
                return (Long) relation.get("orgId");
            }
        }
        return relations.isEmpty() ? null : (Long) relations.get(0).get("orgId");
    }

    /**
     * 默认货主，同 getDefaultOwner
     */
    public static Object getOwnerDefValue(Long orgId) {
        return getDefaultOwner(orgId);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getOwnerRelations(Long orgId) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setToViewType(OWNER_VIEW_TYPE);
        // Direction toorg asks for the organizations this one points to; orgId and isDefault are
        // then read from each returned map.
        param.setDirectViewType("toorg");
        return (List<Map<String, Object>>) OrgUnitServiceHelper.getOrgRelation(param).get("data");
    }
}
