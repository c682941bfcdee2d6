// Stand-in for the platform's database: global ids come from the stand-in store.
package kd.bos.db;

import standin.Store;

public class DB {
    public static long genGlobalLongId() {
        return Store.get().newId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().newId();
        }
        return ids;
    }
}
