/*
 * Stand-in for the host platform's API (kd.bos): a plain in-memory version of the members this
 * module calls, not the platform itself.
 */
package kd.bos.dataentity.metadata;

/**
 * A property of an entity's metadata.
 */
public interface IDataEntityProperty {

    String getName();
}
