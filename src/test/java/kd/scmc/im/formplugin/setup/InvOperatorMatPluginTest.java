/*
 * Tests the operator-material relation form im_operatormaterial: which fields a new form shows,
 * the filters of the operator and group F7s, how an operator fills its group, and the confirmation
 * that guards a change of control dimension. head writes a header field of the current view.
 */
package kd.scmc.im.formplugin.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.scmc.im.formplugin.BillTestBase;

public class InvOperatorMatPluginTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "setup-data.json";
    }

    @Before
    public void setUp() {
        open("im_operatormaterial");
    }

    private void head(String field, Object value) {
        view.getModel().setValue(field, value);
    }

    @Test
    public void newFormShowsTheOperatorAndMaterialDimension() {
        // A new form starts on the operator-and-material dimension, with operatorgroup visible but
        // locked and dept empty.
        assertTrue(logged("visible [operator, material, operatorgroup] true"));
        assertTrue(logged("enable [operatorgroup] false"));
        assertNull(value("dept"));
    }

    @Test
    public void operatorF7sListTheOrgsInventoryGroupsAndNeedAnOrg() {
        // Both F7s are limited to group 121 from the fixture data.
        assertEquals("[operatorgrpid in [121]]", host.f7(view, "operator", 0).filters.toString());
        assertEquals("[id in [121]]", host.f7(view, "operatorgroup", 0).filters.toString());
        head("org", null);
        // With no org the material F7 is cancelled.
        assertTrue(host.f7(view, "material", 0).cancel);
    }

    @Test
    public void operatorSetsItsGroup() {
        // Operator 131 fills its group 121, and clearing the operator clears the group.
        head("operator", 131L);
        assertEquals(121L, value("operatorgroup"));
        head("operator", null);
        assertNull(value("operatorgroup"));
    }

    @Test
    public void dimensionChangeAsksToClearTheRelation() {
        head("operator", 131L);
        head("controldimension", "DEPT_MATER");
        // Declining the confirmation puts the dimension back to OPER_MATER.
        host.confirm(view, "clearOperatorAndMaterial", false);
        assertEquals("OPER_MATER", value("controldimension"));
        head("controldimension", "DEPT_MATER");
        // Accepting it clears the operator and shows material and dept.
        host.confirm(view, "clearOperatorAndMaterial", true);
        assertNull(value("operator"));
        assertTrue(logged("visible [material, dept] true"));
    }
}
