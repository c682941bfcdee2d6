/*
 * Callbacks for writing inventory query results back into a bill. The returned data passes through
 * unchanged, and no extra filter or extra update fields are added. The target row is refreshed
 * both before a new row is created and after a row is written, provided the form has that entry.
 */
package kd.scmc.im.business.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 库存应用的库存查询服务（scmc/im/InvqueryService）：库存查询返回数据写回单据行时的回调。
 * 库存单据不改写返回数据，也不加扩展过滤和扩展赋值字段；行写入前后，单据界面上有该分录时刷新该行。
 */
public class InvqueryService {
    /**
     * 库存查询返回的数据：库存应用按原样使用
     */
    public JSONObject dealReturnData(IFormView view, JSONObject returnData) {
        return returnData;
    }

    /**
     * 库存查询的扩展过滤：库存单据不加
     */
    public QFilter getExpandFilter(IFormView view, String entryKey, int row, String key) {
        // Null means the query gets no extra condition.
        return null;
    }

    /**
     * 库存查询返回时的扩展赋值字段：库存单据没有
     */
    public List<Map<String, String>> getExpandUpdateFields(IFormView view, String entryKey, int row, String operateKey) {
        // A new empty mutable list on each call, never null.
        return new ArrayList<>();
    }

    /**
     * 新增行写入前
     */
    public void beforeCreateRow(IFormView view, String entryKey, int selectRow, int newRow, String operateKey) {
        refreshRow(view, entryKey, newRow);
    }

    /**
     * 行写入后
     */
    public void afterReturnRow(IFormView view, String entryKey, int selectRow, int row, String operateKey) {
        refreshRow(view, entryKey, row);
    }

    private void refreshRow(IFormView view, String entryKey, int row) {
        // The row is refreshed only when the entity type has an entity with this key, so calls for
        // an entry the form lacks do nothing.
        if (view.getModel().getDataEntityType().getAllEntities().containsKey(entryKey)) {
            view.updateView(entryKey, row);
        }
    }
}
