/*
 * Turns a failed operation result into a KDBizException whose message joins all its error and
 * validation messages; a successful result passes silently.
 */
package kd.scm.common.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * Checks shared by the services.
 */
public class CommonUtil {

    /**
     * 操作失败时抛出异常，附错误信息
     */
    public static void check(OperationResult operationResult) {
        if (!operationResult.isSuccess()) {
            throw new KDBizException(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
        }
    }
}
