// Stand-in for the platform's kinds of convert operations.
package kd.bos.entity.botp;

public enum ConvertOpType {
    Push
}
