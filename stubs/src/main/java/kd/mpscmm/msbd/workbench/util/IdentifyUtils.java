// Stand-in for a sibling module's workbench utilities: runs an action of a form, logging what fails.
package kd.mpscmm.msbd.workbench.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class IdentifyUtils {
    private static final Log log = LogFactory.getLog(IdentifyUtils.class);

    public static void executeWithCatchException(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            log.error("执行失败", e);
        }
    }
}
