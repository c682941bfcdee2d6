// Stand-in for the platform's dispatch of a call to another app's service: the service is looked up by
// name in the stand-in's registry below and its method is called with the arguments.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DispatchServiceHelper {
    /** Service name to the class that serves it. */
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put("IsvIntegrationService", "kd.mpscmm.msisv.service.IsvIntegrationService");
        SERVICES.put("LotCodeRuleService", "kd.bd.sbd.service.LotCodeRuleService");
        SERVICES.put("NoUpdateInvService", "kd.bd.sbd.service.NoUpdateInvService");
        SERVICES.put("CommonHelperService", "kd.mpscmm.msbd.service.CommonHelperService");
        SERVICES.put("SalService", "kd.scmc.sm.service.SalService");
        SERVICES.put("BBCBosExtendService", "kd.drp.bbc.service.BBCBosExtendService");
        SERVICES.put("OCBSOCBosExtendService", "kd.occ.ocbsoc.service.OCBSOCBosExtendService");
        SERVICES.put("InvqueryService", "kd.scmc.im.business.service.InvqueryService");
        SERVICES.put("LotMainFileService", "kd.mpscmm.mscommon.service.LotMainFileService");
        SERVICES.put("ICategoryService", "kd.bd.pbd.service.ICategoryService");
    }

    /**
     * appId and cloudId only appear in the error message here; the platform routes the call to the
     * named app's service by them.
     */
    public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName, Object... args) {
        String className = SERVICES.get(serviceName);
        if (className == null) {
            throw new IllegalArgumentException("no service " + cloudId + "." + appId + "." + serviceName);
        }
        try {
            Object service = Class.forName(className).getDeclaredConstructor().newInstance();
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    return m.invoke(service, args);
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no method " + methodName + " on " + serviceName);
    }
}
