/*
 * Stand-in for the host platform's API (kd.bos): a plain in-memory version of the members this
 * module calls, not the platform itself.
 */
package kd.bos.dataentity;

/**
 * Named variables handed to an operation. The stand-in's operations take none into account.
 */
public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
    }
}
