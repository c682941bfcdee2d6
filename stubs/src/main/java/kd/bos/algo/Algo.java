// Stand-in for the platform's data-set engine: it builds in-memory data sets.
package kd.bos.algo;

public class Algo {
    public static Algo create(String name) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }
}
