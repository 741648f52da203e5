/*
 * Stand-in for the host platform's API (kd.bos): a plain in-memory version of the members this
 * module calls, not the platform itself.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Store;

/**
 * Saves objects directly, without an operation.
 */
public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.save(object);
        }
    }
}
