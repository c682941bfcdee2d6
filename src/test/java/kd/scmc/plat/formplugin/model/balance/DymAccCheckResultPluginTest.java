/*
 * Opens plat_dymacccheckresult through a new Host, takes its first plugin and expects fixed text
 * from both checks: "" from dsAccCheck and "method deprecated" from dynAccCheck, even for null
 * input.
 */
package kd.scmc.plat.formplugin.model.balance;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.Host;

public class DymAccCheckResultPluginTest {
    @Test
    public void deprecatedChecksReturnTheirFixedAnswers() {
        DymAccCheckResultPlugin plugin = (DymAccCheckResultPlugin) new Host().open("plat_dymacccheckresult").getPlugins().get(0);
        assertEquals("", plugin.dsAccCheck(1L).toString());
        assertEquals("method deprecated", plugin.dynAccCheck(null).toString());
    }
}
