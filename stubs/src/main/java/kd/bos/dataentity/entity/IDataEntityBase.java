// Stand-in for the platform's data entity type of the ORM.
package kd.bos.dataentity.entity;

public interface IDataEntityBase {
}
