// Stand-in for the platform's property interface of a data entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    Object clone();
}
