// Stand-in for the platform's data types of data-set fields.
package kd.bos.algo;

public enum DataType {
    LongType, StringType
}
