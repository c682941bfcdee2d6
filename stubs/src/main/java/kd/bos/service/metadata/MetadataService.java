// Stand-in for the platform's metadata service: an operation of an entity as JSON, from its metadata.
package kd.bos.service.metadata;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.EntityMetadataCache;

public class MetadataService {
    /** The operation's metadata (key, type, name, parameter, permission), or "" when the entity has none by that key. */
    public String loadEntityOperationMeta(String formId, String operationKey) {
        for (Map<String, Object> operation : EntityMetadataCache.getDataEntityOperate(formId)) {
            if (operationKey.equals(operation.get("key"))) {
                return JSON.toJSONString(operation);
            }
        }
        return "";
    }
}
