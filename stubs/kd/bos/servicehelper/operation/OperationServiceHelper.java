/*
 * Stand-in for the host platform's API (kd.bos): a plain in-memory version of the members this
 * module calls, not the platform itself.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Store;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Operations on bills: "save" and "sold" persist the objects, "submit" moves status A (or none)
 * to B, "audit" moves B to C, and any other key runs on existing objects and changes nothing. An
 * id not stored, or a status the step does not allow, gives an error info.
 */
public final class OperationServiceHelper {

    private static final Log log = LogFactory.getLog(OperationServiceHelper.class);

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] objects,
        OperateOption option) {
        if (!"save".equals(operationKey) && !"sold".equals(operationKey)) {
            return executeOperate(operationKey, entityName, Arrays.stream(objects).map(o -> o.get("id")).toArray(),
                option);
        }
        OperationResult result = new OperationResult();
        for (DynamicObject object : objects) {
            Store.save(object);
            result.getSuccessPkIds().add(object.get("id"));
        }
        log.info(entityName + " " + operationKey + " " + result.getSuccessPkIds());
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] ids,
        OperateOption option) {
        OperationResult result = new OperationResult();
        String from = "submit".equals(operationKey) ? "A" : "audit".equals(operationKey) ? "B" : null;
        for (Object id : ids) {
            DynamicObject stored = Store.find(entityName, ((Number) id).longValue());
            String status = stored == null ? null : stored.getString("status");
            status = status == null || status.isEmpty() ? "A" : status;
            String error = null;
            if (stored == null) {
                error = entityName + " " + id + " does not exist.";
            } else if (from != null && !from.equals(status)) {
                error = entityName + " " + id + ": cannot " + operationKey + " in status " + status + ".";
            }
            if (error != null) {
                String message = error;
                result.getAllErrorOrValidateInfo().add(() -> message);
                continue;
            }
            if (from != null) {
                stored.set("status", "A".equals(from) ? "B" : "C");
                Store.save(stored);
            }
            result.getSuccessPkIds().add(id);
        }
        log.info(entityName + " " + operationKey + " " + Arrays.toString(ids));
        return result;
    }
}
