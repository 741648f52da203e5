/*
 * Saves an array of entities through the host's save service, then logs the id of each at info
 * level.
 */
package kd.scm.common.store;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves data and leaves a trace of what was saved.
 */
public class SRMStoreDataTraceHelper {

    private static final Log log = LogFactory.getLog(SRMStoreDataTraceHelper.class);

    /**
     * 保存数据并记录保存的id
     */
    public static void saveStoreData(DynamicObject[] dataEntities) {
        // The save runs before the ids are read, and an empty array logs an empty list.
        SaveServiceHelper.save(dataEntities);
        log.info("SRMStoreDataTraceHelper.saveStoreData ids:"
            + Arrays.toString(Arrays.stream(dataEntities).map(data -> data.get("id")).toArray()));
    }
}
