package kd.scm.malcore.enums;

import java.io.Serializable;

/**
 * 商城状态. A pool's mall status also takes the values of {@link ProdEffectStatusEnum}.
 */
public enum MallStatusEnum implements Serializable {

    TEMPSTATUS("0"),
    BACKMODIFY("4");

    private final String val;

    MallStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
