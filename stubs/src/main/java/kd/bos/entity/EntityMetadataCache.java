// Stands in for the host platform: entity metadata, read off the schema.
package kd.bos.entity;

import kd.bos.host.EntityMeta;

public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(EntityMeta.of(entity));
    }
}
