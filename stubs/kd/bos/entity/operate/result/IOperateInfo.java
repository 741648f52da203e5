/*
 * Stand-in for the host platform's API (kd.bos): a plain in-memory version of the members this
 * module calls, not the platform itself.
 */
package kd.bos.entity.operate.result;

/**
 * One error or validation message of an operation.
 */
public interface IOperateInfo {

    String getMessage();
}
