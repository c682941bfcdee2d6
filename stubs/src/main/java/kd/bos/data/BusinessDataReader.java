// Stand-in for the platform's reader of business data: the stand-in's data entities hold their
// references already, so loading them again changes nothing.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {
    public static void loadRefence(Object[] objs, IDataEntityType type) {
    }
}
