/*
 * Tests how the same-goods rule service builds its search rule from a stored pmm_samegoodsrule
 * record and a goods row. Setup maps three property numbers onto goods fields once, for both
 * indexes, pmm_prodpool and pbd_mallgoods_status. Every test then saves its rule under the same
 * fixed id. The helpers flatten the resulting EsFilterField into a set of ORed groups, each a set
 * of ANDed field=value strings, so the asserts ignore order.
 */
package kd.scm.pmm.business.service;

import static kd.scm.pmm.HostData.object;
import static kd.scm.pmm.HostData.row;
import static kd.scm.pmm.HostData.save;
import static kd.scm.pmm.HostData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.malcore.domain.GoodsSameRule;

/**
 * The same-goods rule record and the goods search filter built from it.
 */
class PmmGoodsSameRuleServiceTest {

    private static final long SAMERULEID = 1893437194405041152L;

    /**
     * Filled once in setup and shared by all tests, mapping a property number to the mapping
     * property saved for it. Both indexes use the same numbers, so the pbd_mallgoods_status
     * properties replace the pmm_prodpool ones, and every rule refers to the second index's
     * properties.
     */
    private static final Map<String, DynamicObject> PROPERTIES = new HashMap<>();

    private final PmmGoodsSameRuleService service = new PmmGoodsSameRuleService();

    /** Mapping properties: brand, model and materielnumber onto goods fields, for both indexes. */
    @BeforeAll
    static void mapProperties() {
        for (String index : new String[] {"pmm_prodpool", "pbd_mallgoods_status"}) {
            DynamicObject indexEntity = saved("bos_entityobject", "number", index);
            for (String[] numberAndField : new String[][] {{"brand", "brand"}, {"model", "model"},
                {"materielnumber", "goodsnumber"}}) {
                PROPERTIES.put(numberAndField[0], saved("pbd_esmapping_property", "number", numberAndField[0],
                    "mappingfield", numberAndField[1], "indexentity", indexEntity));
            }
        }
    }

    @Test
    void ruleWithoutSameKindGivesOnlyItsFlags() {
        saveRule(false, List.of("brand"));

        // Without same kind, the rule carries only its two flags; filter and sort stay null even
        // though goodssort is "price". Goods id 1 has no pool row.
        GoodsSameRule rule = service.getSameGoodsRuleEsFilterByGoodsId(1L, "1");

        assertTrue(rule.isSimilar());
        assertEquals(false, rule.isSamekind());
        assertNull(rule.getEsFilterFields());
        assertNull(rule.getSort());
    }

    @Test
    void twoRuleEntriesGiveAnOrOfAnds() {
        // Saves two entries: brand and model in the first, materielnumber in the second.
        saveRule(true, List.of("brand", "model"), List.of("materielnumber"));
        long goodsId = 4_001L;
        // materielnumber maps to goodsnumber, so the pool's N-1 appears as materielnumber=N-1.
        saved("pmm_prodpool", "goods_id", goodsId, "brand", "Acme", "model", "X1", "goodsnumber", "N-1");

        GoodsSameRule rule = service.getSameGoodsRuleEsFilterByGoodsId(goodsId, "1");

        assertEquals(1, rule.getEsFilterFields().size());
        // Expects one top filter whose ANDs come from the first entry and whose single OR is the
        // second: (brand=Acme AND model=X1) OR materielnumber=N-1.
        assertEquals(Set.of(Set.of("brand=Acme", "model=X1"), Set.of("materielnumber=N-1")),
            groups(rule.getEsFilterFields().get(0)));
        assertEquals("price", rule.getSort());
    }

    @Test
    void otherSourcesDropGoodsNumberAndEmptyValuesDropOut() {
        saveRule(true, List.of("brand", "model"), List.of("materielnumber"));
        long mallGoodsId = 4_002L;
        saved("pbd_mallgoods_status", "mallgoods_id", mallGoodsId, "brand", "Acme", "model", "",
            "goodsnumber", "N-2");

        // Source "2" reads the pbd_mallgoods_status row. The empty model drops out and
        // materielnumber is left out, so only brand=Acme remains in one group.
        GoodsSameRule rule = service.getSameGoodsRuleEsFilterByGoodsId(mallGoodsId, "2");

        assertEquals(Set.of(Set.of("brand=Acme")), groups(rule.getEsFilterFields().get(0)));
    }

    /** Stores the rule, one entry per list of property numbers. */
    @SafeVarargs
    private static void saveRule(boolean samekind, List<String>... entries) {
        // goodssort "price" becomes the rule's sort when same kind is on.
        DynamicObject rule = object("pmm_samegoodsrule", "id", SAMERULEID, "issimilar", true,
            "issamekind", samekind, "goodssort", "price");
        for (List<String> numbers : entries) {
            DynamicObject entry = row(rule, "entryentity");
            // Each property is a row in the entry's samerule collection, referring to the mapping
            // property through fbasedataid.
            numbers.forEach(number -> row(entry, "samerule", "fbasedataid", PROPERTIES.get(number)));
        }
        save(rule);
    }

    /** The filter as its ORed groups, each the set of its ANDed conditions. */
    private static Set<Set<String>> groups(EsFilterField filter) {
        Set<Set<String>> groups = new HashSet<>();
        // The top filter's own condition plus its ANDs form the first group, and each OR filter
        // adds another.
        groups.add(conditions(filter));
        filter.getOrFilters().forEach(or -> groups.add(conditions(or)));
        return groups;
    }

    private static Set<String> conditions(EsFilterField filter) {
        Set<String> conditions = new HashSet<>();
        // Reads only the first value of each condition and joins compare directly, so field brand,
        // compare = and value Acme give "brand=Acme".
        conditions.add(filter.getField() + filter.getCompare() + filter.getValues()[0]);
        filter.getAndFilters().forEach(and -> conditions.add(and.getField() + and.getCompare() + and.getValues()[0]));
        return conditions;
    }
}
