// Stand-in for the platform's type interface of a data entity: its name and caption, and the type that
// holds it (an entry's entity).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {
    String getName();

    LocaleString getDisplayName();

    IDataEntityType getParent();
}
