// Stand-in for the platform's kinds of data set join.
package kd.bos.algo;

public enum JoinType {
    LEFT, INNER
}
