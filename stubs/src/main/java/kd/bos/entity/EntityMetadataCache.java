// Stand-in for the platform's entity metadata cache: types come from the metadata files.
package kd.bos.entity;

import standin.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Metadata.entityType(number);
    }
}
