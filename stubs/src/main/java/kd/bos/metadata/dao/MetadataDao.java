// Stand-in for the platform's design-metadata store: a form's layout is the metadata file's "layout"
// (controls with type, key, name, parent, visible, invisible); an entity's fields are its fields. The
// id of a design is its number.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return category == MetaCategory.Form ? new FormMetadata(id) : new EntityMetadata(id);
    }
}
