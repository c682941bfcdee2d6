// Stand-in for the platform's metadata service: entity types come from the metadata files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Metadata;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String number) {
        return Metadata.entityType(number);
    }
}
