/*
 * Stand-in for the host platform's API (kd.bos): a plain in-memory version of the members this
 * module calls, not the platform itself.
 */
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * An entity's metadata: its properties, header fields and entries alike.
 */
public class MainEntityType {

    private final List<IDataEntityProperty> properties;

    public MainEntityType(List<IDataEntityProperty> properties) {
        this.properties = properties;
    }

    public List<IDataEntityProperty> getProperties() {
        return properties;
    }
}
