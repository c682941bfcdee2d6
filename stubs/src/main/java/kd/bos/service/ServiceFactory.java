// Stand-in for the platform's service factory. The operation log it gives prints each entry.
package kd.bos.service;

import kd.bos.log.api.ILogService;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) (ILogService) info -> System.out.println("  oplog: " + info);
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
