/*
 * Holds one source platform code for goods; getVal gives the stored string, "1" for
 * ECPLATFORM_SELF.
 */
package kd.scm.common.ecapi.enums;

import java.io.Serializable;

/**
 * 商品来源平台
 */
public enum EcPlatformEnum implements Serializable {

    ECPLATFORM_SELF("1");

    private final String val;

    EcPlatformEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
