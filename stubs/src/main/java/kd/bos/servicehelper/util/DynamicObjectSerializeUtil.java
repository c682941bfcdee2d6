// Stand-in for the platform's serializer of data entities: a JSON array of the entities as the
// stand-in's data files hold them.
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (Object obj : dataEntities) {
            array.add(Store.toJson((DynamicObject) obj));
        }
        return array.toJSONString();
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray array = JSON.parseArray(text);
        Object[] objs = new Object[array.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = Store.fromJson(type, array.getJSONObject(i));
        }
        return objs;
    }
}
