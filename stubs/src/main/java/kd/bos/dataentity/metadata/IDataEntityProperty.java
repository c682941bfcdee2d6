// Stand-in for the platform's property interface of a data entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
