/*
 * Builds a comma-separated select list from an entity's cached metadata.
 */
package kd.scm.common.util;

import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * Helpers on the host's entity metadata.
 */
public class DynamicObjectUtil {

    /**
     * 实体的字段，以逗号连接；不含分录时只取表头字段
     */
    public static String getSelectfields(String entityName, boolean includeEntry) {
        // Properties keep their metadata order; with includeEntry false each EntryProp is dropped,
        // so header fields a and b plus entry e give "a,b".
        return EntityMetadataCache.getDataEntityType(entityName).getProperties().stream()
            .filter(property -> includeEntry || !(property instanceof EntryProp))
            .map(IDataEntityProperty::getName).collect(Collectors.joining(","));
    }
}
