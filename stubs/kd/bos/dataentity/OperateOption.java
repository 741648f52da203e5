/*
 * Stand-in for the host platform's API (kd.bos): a plain in-memory version of the members this
 * module calls, not the platform itself.
 */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * Named variables handed to an operation.
 */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
