package kd.scm.common.enums;

import java.io.Serializable;

/**
 * 单据状态 (the host's bill status codes; submit gives B)
 */
public enum BillStatusEnum implements Serializable {

    SAVE("A"),
    AUDIT("C");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
