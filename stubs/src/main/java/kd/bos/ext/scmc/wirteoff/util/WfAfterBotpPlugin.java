// Stand-in for the platform's write-off plug-in after a push; the code names it only as a logger's class.
package kd.bos.ext.scmc.wirteoff.util;

public class WfAfterBotpPlugin {
}
