// Stand-in for the platform's provider that fills the references of loaded data entities.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] objs, IDataEntityType type);
}
