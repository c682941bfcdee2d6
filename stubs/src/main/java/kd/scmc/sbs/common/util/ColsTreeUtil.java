// Stand-in for a sibling module's column-tree utilities: the nodes the picker returned ([{id, text}]).
package kd.scmc.sbs.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.form.events.ClosedCallBackEvent;

public class ColsTreeUtil {
    public static JSONArray parseReturnData(ClosedCallBackEvent e) {
        Object data = e.getReturnData();
        return data == null ? null : data instanceof JSONArray ? (JSONArray) data : JSON.parseArray(data.toString());
    }
}
