/*
 * Stand-in for the host platform's API (kd.bos): a plain in-memory version of the members this
 * module calls, not the platform itself.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.Store;

/**
 * Entity metadata. The stand-in has no schema: an entity's properties are those its stored
 * objects hold.
 */
public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return Store.type(entityName);
    }
}
