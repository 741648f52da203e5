/*
 * Holds two sale status codes: HIDE is "0" and SALE is "1", both read through getVal.
 */
package kd.scm.malcore.enums;

import java.io.Serializable;

/**
 * 上下架状态
 */
public enum SaleStatusEnum implements Serializable {

    HIDE("0"),
    SALE("1");

    private final String val;

    SaleStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
