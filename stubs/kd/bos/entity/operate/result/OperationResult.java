/*
 * Stand-in for the host platform's API (kd.bos): a plain in-memory version of the members this
 * module calls, not the platform itself.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of an operation: the ids it went through for, and an info per failure.
 */
public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();

    private final List<IOperateInfo> errorInfos = new ArrayList<>();

    public boolean isSuccess() {
        return errorInfos.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errorInfos;
    }
}
