// Stand-in for the platform's multi-language text type.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
