// Stand-in for the platform's entity metadata cache: types built from the metadata JSON files.
package kd.bos.entity;

import kd.bos.runner.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityId) {
        return Metadata.entityType(entityId);
    }
}
