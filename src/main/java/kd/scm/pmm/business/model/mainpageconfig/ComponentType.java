/*
 * Lists the main-page component kinds, each tied to a string key that formVal maps back to its
 * constant.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;

public enum ComponentType implements Serializable {

    MODULE_TITLE("moduleTitle"),
    GOODS_LIST_THREE("GoodsListThree"),
    GOODS_LIST_TWO("GoodsListTwo"),
    GOODS_LIST_FOUR("GoodsListFour"),
    GOODS_LIST_ONE("GoodsListOne"),
    GOODS_LIST_FIVE("GoodsListFive");

    private final String val;

    ComponentType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * Matches each key in declaration order, case-sensitively, so "ModuleTitle" finds nothing; an
     * unknown key returns null, and a null argument throws NullPointerException because equals is
     * called on it.
     */
    public static ComponentType formVal(String val) {
        for (ComponentType componentType : ComponentType.values()) {
            if (val.equals(componentType.getVal())) {
                return componentType;
            }
        }
        return null;
    }
}
