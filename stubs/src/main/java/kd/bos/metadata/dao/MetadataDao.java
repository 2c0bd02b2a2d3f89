// Stand-in for the platform's metadata store: an entity's metadata id is its number.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        EntityMetadata meta = new EntityMetadata();
        meta.setKey(id);
        return meta;
    }
}
