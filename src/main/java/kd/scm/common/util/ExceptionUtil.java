/*
 * Joins the messages of operation infos into one error text.
 */
package kd.scm.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * Texts of operation errors.
 */
public class ExceptionUtil {

    /**
     * 操作错误信息，以分号连接
     */
    public static String getErrorInfoDetails(List<IOperateInfo> operateInfos) {
        // Two infos with messages x and y give "x;y", and an empty list gives an empty string.
        return operateInfos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining(";"));
    }
}
