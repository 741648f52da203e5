/*
 * Stand-in for the host platform's API (kd.bos): a plain in-memory version of the members this
 * module calls, not the platform itself.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * The rows of an entry, owned by the object that holds it.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(null);
        add(row);
        return row;
    }
}
