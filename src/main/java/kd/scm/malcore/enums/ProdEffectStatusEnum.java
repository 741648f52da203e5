/*
 * Holds three effect status codes, "1" to "3"; ProdPool.getStatusByEffectDate picks one by
 * comparing today with the pool's dates.
 */
package kd.scm.malcore.enums;

import java.io.Serializable;

/**
 * 商品生效状态
 */
public enum ProdEffectStatusEnum implements Serializable {

    INEFFECTIVE("1"),
    EFFECTIVE("2"),
    INVALID("3");

    private final String val;

    ProdEffectStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
