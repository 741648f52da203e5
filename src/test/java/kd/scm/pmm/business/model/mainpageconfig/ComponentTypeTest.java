/*
 * Checks that ComponentType.formVal matches the stored string exactly, case included, and returns
 * null when nothing matches.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ComponentTypeTest {

    @Test
    void formValFindsTheTypeOfAStoredStringAndNullForAnyOther() {
        assertEquals(ComponentType.GOODS_LIST_TWO, ComponentType.formVal("GoodsListTwo"));
        assertNull(ComponentType.formVal("goodslisttwo"));
    }
}
