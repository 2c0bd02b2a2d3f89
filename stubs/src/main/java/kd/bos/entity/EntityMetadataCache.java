// Stand-in for the platform's entity metadata cache: types built from the metadata JSON files.
package kd.bos.entity;

import kd.bos.runner.Metadata;

public class EntityMetadataCache {
    /** A type built anew from the metadata, apart from the cached one. */
    public static MainEntityType getDataEntityTypeNoCache(String entityId) {
        return Metadata.freshEntityType(entityId);
    }

    public static MainEntityType getDataEntityType(String entityId) {
        return Metadata.entityType(entityId);
    }
}
