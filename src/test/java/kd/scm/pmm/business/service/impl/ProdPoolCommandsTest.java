/*
 * Runs the other ProdPoolCommandServiceImpl commands one at a time against data built through
 * HostData. These commands build pool objects from ProdPool models and from goods ids, audit pools
 * by saving, submitting and auditing them, and clear the goods link of pools. The build tests
 * expect id 0 on the pools returned, meaning nothing has been saved yet. The audit and unlink
 * tests reload from the store to check the result.
 */
package kd.scm.pmm.business.service.impl;

import static kd.scm.pmm.HostData.bd;
import static kd.scm.pmm.HostData.days;
import static kd.scm.pmm.HostData.load;
import static kd.scm.pmm.HostData.object;
import static kd.scm.pmm.HostData.row;
import static kd.scm.pmm.HostData.save;
import static kd.scm.pmm.HostData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.scm.pmm.business.model.prodpool.LadderPrice;
import kd.scm.pmm.business.model.prodpool.ProdPool;

/**
 * The pool commands: building pools from protocols and from goods, auditing them, and unlinking
 * goods.
 */
class ProdPoolCommandsTest {

    private final ProdPoolCommandServiceImpl service = new ProdPoolCommandServiceImpl();

    /**
     * The current user 77 is expected as the creator. RequestContext.get returns one shared
     * instance, so that user stays set for the tests that run after this one. The tiers are given
     * as 20 then 5 and should come back as 5 then 20. With tiers present, price type B is
     * expected, and the expected status values belong to a validity period that ended yesterday.
     */
    @Test
    void addNewProdPoolByProtocolBuildsAnUnsavedPool() {
        RequestContext.get().setCurrUserId(77L);
        ProdPool prodPool = new ProdPool();
        prodPool.setProductId(11L);
        prodPool.setTaxPrice(bd("12"));
        prodPool.setProtocolId(21L);
        prodPool.setProtocolEntryID(22L);
        prodPool.setAuditOrgID(31L);
        prodPool.setOrgIdList(List.of(41L, 42L));
        prodPool.setEffectDate(days(-30));
        prodPool.setInvalidDate(days(-1));
        prodPool.setLadderPrices(new ArrayList<>(List.of(tier("20"), tier("5"))));

        DynamicObject pool = service.addNewProdPoolByProtocol(Set.of(prodPool)).get(0);

        // An id of 0 shows the pool was built but not saved.
        assertEquals(0L, pool.getLong("id"));
        assertEquals(11L, pool.getLong("goods_id"));
        assertEquals(21L, pool.getLong("protocol_id"));
        assertEquals(22L, pool.getLong("protocolentry_id"));
        assertEquals(31L, pool.getLong("auditorg_id"));
        assertEquals(bd("12"), pool.getBigDecimal("taxprice"));
        assertEquals(77L, pool.getLong("creator"));
        List<Long> orgs = new ArrayList<>();
        pool.getDynamicObjectCollection("entryentity").forEach(org -> orgs.add(org.getLong("orgname_id")));
        assertEquals(List.of(41L, 42L), orgs);
        List<String> qtyfroms = new ArrayList<>();
        pool.getDynamicObjectCollection("priceentry").forEach(t -> qtyfroms.add(t.getString("qtyfrom")));
        assertEquals(List.of("5", "20"), qtyfroms);
        assertEquals("B", pool.getString("pricetype"));
        assertEquals("3", pool.getString("mallstatus"));
        assertEquals("3", pool.getString("effectstatus"));
        assertEquals("0", pool.getString("salestatus"));
    }

    /**
     * The plain goods has no linked pool, so only it should get a new pool, with its audit org
     * taken from the goods' create org (51). The linked goods reaches its pool through a
     * protocolentry row, so no new pool is built for it. Its existing pool is expected to be
     * refreshed with the goods' tax price 6 and org 52.
     */
    @Test
    void addNoProtocolProdPoolBuildsPoolsForPlainGoodsAndRefreshesTheLinkedPool() {
        DynamicObject plain = saved("pmm_prodmanage", "name", "pen", "taxprice", bd("5"), "createorg_id", 51L);
        DynamicObject linked = saved("pmm_prodmanage", "taxprice", bd("6"), "createorg_id", 52L);
        DynamicObject pool = saved("pmm_prodpool", "goods", linked, "taxprice", bd("1"), "createorg_id", 1L);
        row(linked, "protocolentry", "prodpool", pool);
        save(linked);

        List<DynamicObject> created = service.addNoProtocolProdPool(Set.of(plain.getLong("id"), linked.getLong("id")));

        assertEquals(1, created.size());
        DynamicObject newPool = created.get(0);
        assertEquals(0L, newPool.getLong("id"));
        assertEquals(plain.getLong("id"), newPool.getLong("goods_id"));
        assertEquals(bd("5"), newPool.getBigDecimal("taxprice"));
        assertEquals(51L, newPool.getLong("auditorg_id"));
        assertEquals("0", newPool.getString("mallstatus"));
        assertEquals("0", newPool.getString("salestatus"));
        assertEquals("1", newPool.getString("effectstatus"));
        assertEquals("A", newPool.getString("status"));
        pool = load("pmm_prodpool", pool);
        assertEquals(bd("6"), pool.getBigDecimal("taxprice"));
        assertEquals(52L, pool.getLong("createorg_id"));
        assertEquals(52L, pool.getLong("auditorg_id"));
    }

    /**
     * The pools start unsaved. The returned ids should match, in input order, the ids the passed
     * objects carry after the call.
     */
    @Test
    void auditProdPoolSavesSubmitsAndAuditsThePools() {
        DynamicObject first = object("pmm_prodpool", "name", "first");
        DynamicObject second = object("pmm_prodpool", "name", "second");

        List<Object> audited = service.auditProdPool(List.of(first, second));

        assertEquals(List.of(first.get("id"), second.get("id")), audited);
        assertEquals("C", load("pmm_prodpool", first).getString("status"));
        assertEquals("C", load("pmm_prodpool", second).getString("status"));
    }

    /**
     * A pool already at status C is expected to fail at the submit step, with a message that
     * starts with the fixed submit-failure prefix.
     */
    @Test
    void auditProdPoolOfAnAuditedPoolFailsAtSubmit() {
        DynamicObject audited = object("pmm_prodpool", "status", "C");

        KDBizException error = assertThrows(KDBizException.class, () -> service.auditProdPool(List.of(audited)));
        assertTrue(error.getMessage().startsWith("商品池提交失败，原因："), error.getMessage());
    }

    /**
     * Only the pool of the goods at status A should lose its goods link; the pool of the audited
     * goods (status C) keeps its link.
     */
    @Test
    void deleteProdPoolRelationUnlinksPoolsOfUnauditedGoodsOnly() {
        DynamicObject saved = saved("pmm_prodmanage", "status", "A");
        DynamicObject audited = saved("pmm_prodmanage", "status", "C");
        DynamicObject savedPool = saved("pmm_prodpool", "goods", saved);
        DynamicObject auditedPool = saved("pmm_prodpool", "goods", audited);

        service.deleteProdPoolRelation(Set.of(saved.getLong("id"), audited.getLong("id")));

        assertNull(load("pmm_prodpool", savedPool).get("goods"));
        assertEquals(audited.getLong("id"), load("pmm_prodpool", auditedPool).getLong("goods_id"));
    }

    /**
     * Only the start quantity varies between tiers; the ladder price is fixed at 1.
     */
    private static LadderPrice tier(String qtyfrom) {
        LadderPrice tier = new LadderPrice();
        tier.setQtyfrom(bd(qtyfrom));
        tier.setLadprice(bd("1"));
        return tier;
    }
}
