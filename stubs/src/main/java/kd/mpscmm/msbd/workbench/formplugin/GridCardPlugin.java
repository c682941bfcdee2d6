// Stand-in for a sibling module's workbench card plug-in: a form plug-in that hears clicks and items,
// with an event bus between the pages of a workbench (a sender puts {eventId: params} into the
// receiver's page cache "cache_event_params" and runs its operation propertyChangedEvent with the
// variable eventid; the receiver hands the events it listens to to handleEvent), and the card
// settings a user keeps (msbd_wb_cardconfig: user, card, config as JSON).
package kd.mpscmm.msbd.workbench.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class GridCardPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener {
    private final List<String> eventIds = new ArrayList<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        registerEventListener();
    }

    protected void registerEventListener() {
    }

    protected void addEventListener(String... ids) {
        for (String id : ids) {
            eventIds.add(id);
        }
    }

    protected void handleEvent(String eventId, Map<String, Object> eventParams) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (!"propertyChangedEvent".equals(e.getOperateKey())) {
            return;
        }
        String eventId = ((FormOperate) e.getSource()).getOption().getVariableValue("eventid");
        JSONObject events = JSON.parseObject(getPageCache().get("cache_event_params"));
        if (eventId != null && eventIds.contains(eventId) && events != null && events.containsKey(eventId)) {
            handleEvent(eventId, events.getJSONObject(eventId));
        }
    }

    protected void refreshCard(Map<String, String> config) {
    }

    /** The card settings the signed-in user keeps for this form, empty when there are none. */
    @SuppressWarnings("unchecked")
    public Map<String, String> getCurCardConfigMap() {
        DynamicObject config = cardConfig();
        return config == null ? new LinkedHashMap<>() : new LinkedHashMap<>((Map<String, String>) (Map<?, ?>) JSON.parseObject(config.getString("config")));
    }

    /** Keeps the settings given in place of the stored ones and shows the card again with them. */
    public void updateCurCardConfigMap(Map<String, String> settings) {
        DynamicObject config = cardConfig();
        if (config == null) {
            config = BusinessDataServiceHelper.newDynamicObject("msbd_wb_cardconfig");
            config.set("user", UserServiceHelper.getCurrentUserId());
            config.set("card", getView().getEntityId());
        }
        config.set("config", JSON.toJSONString(settings));
        SaveServiceHelper.save(new DynamicObject[] {config});
        refreshCard(getCurCardConfigMap());
    }

    private DynamicObject cardConfig() {
        QFilter filter = new QFilter("user", "=", UserServiceHelper.getCurrentUserId()).and("card", "=", getView().getEntityId());
        return BusinessDataServiceHelper.loadSingleFromCache("msbd_wb_cardconfig", filter.toArray());
    }
}
