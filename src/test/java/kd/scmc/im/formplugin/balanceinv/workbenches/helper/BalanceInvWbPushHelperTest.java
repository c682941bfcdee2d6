/*
 * Opens one advice, passes its first plugin and one selected row to
 * BalanceInvWbPushHelper.showPushForm, and reads the last log line and the opparam JSON of the
 * last form shown. It checks for a modal push dialog with callback pushFormClose, the source
 * entity, one rule to im_transapply, and the selected primary key.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.scmc.im.formplugin.BillTestBase;

public class BalanceInvWbPushHelperTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "balanceinv-data.json";
    }

    @Test
    public void pushDialogOffersTheTransferApplyRuleForTheSelectedAdvices() {
        open("bos_org");
        view = host.open("im_balanceinv_advice", 3000000001L);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(3000000001L));
        BalanceInvWbPushHelper.showPushForm(view.getPlugins().get(0), rows);
        // The last log line is the one written by the show call.
        String shown = view.log.get(view.log.size() - 1);
        assertTrue(shown, shown.startsWith("show botp_convertop caption 下推") && shown.endsWith("as Modal callback pushFormClose"));
        // opparam is a JSON string in the last shown form's custom params, parsed here with
        // fastjson.
        JSONObject param = JSON.parseObject(view.shown.get(view.shown.size() - 1).getCustomParam("opparam"));
        assertEquals("im_balanceinv_advice", param.getString("entityNumber"));
        assertEquals("im_transapply", param.getJSONArray("bills").getJSONObject(0).getString("entityNumber"));
        assertEquals(1, param.getJSONArray("bills").getJSONObject(0).getJSONArray("rules").size());
        assertEquals(3000000001L, param.getJSONArray("selectedRows").getJSONObject(0).getLongValue("primaryKeyValue"));
    }
}
