// Stand-in for the platform's service factory. The operation log it gives prints each entry; the
// metadata service reads the metadata files.
package kd.bos.service;

import kd.bos.log.api.ILogService;
import kd.bos.service.metadata.MetadataService;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) (ILogService) info -> System.out.println("  oplog: " + info);
        }
        if (type == MetadataService.class) {
            return (T) new MetadataService();
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
