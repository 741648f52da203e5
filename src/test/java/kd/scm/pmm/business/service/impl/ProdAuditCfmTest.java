/*
 * Checks ProdPoolCommandServiceImpl.prodAuditCfm against data built through HostData. Each test
 * saves goods archives, pools and protocols, then builds one or more pmm_prodaudit bills with
 * entry lines. It confirms the bills by id, reloads the stored objects and checks their statuses,
 * prices, tiers, visible orgs and price log rows. The bill and line helpers fix every value except
 * business type, protocol, goods, protocol entry, result, tax price and tier starts. Every test
 * saves a bill before confirming it, because confirm hands the service only each bill's id.
 */
package kd.scm.pmm.business.service.impl;

import static kd.scm.pmm.HostData.bd;
import static kd.scm.pmm.HostData.column;
import static kd.scm.pmm.HostData.days;
import static kd.scm.pmm.HostData.load;
import static kd.scm.pmm.HostData.object;
import static kd.scm.pmm.HostData.row;
import static kd.scm.pmm.HostData.save;
import static kd.scm.pmm.HostData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Confirming goods audit bills: uploads agreed and rejected, with and without protocol, and
 * downloads.
 */
class ProdAuditCfmTest {

    /**
     * The mallstatus and effectstatus value expected after an agreed upload; the rejection test
     * also sets it up front as the state that a rejection must change.
     */
    private static final String EFFECTIVE = "2";

    /**
     * The mallstatus value a rejected upload is expected to write to the pools and goods it sends
     * back.
     */
    private static final String BACKMODIFY = "4";

    private final ProdPoolCommandServiceImpl service = new ProdPoolCommandServiceImpl();

    /**
     * The goods links two pools through its protocolentry rows: one without a protocol (tax price
     * 8) and one on a protocol (tax price 30). The agreed line (result 1, tax price 12, price 10)
     * should audit the goods and rewrite only the pool without protocol. It should also store the
     * line's tiers and log the pool's old price.
     */
    @Test
    void agreedUploadWithoutProtocolAuditsGoodsAndRewritesItsLinkedPool() {
        DynamicObject goods = saved("pmm_prodmanage", "number", "G-A", "status", "A", "taxprice", bd("10"));
        DynamicObject pool = saved("pmm_prodpool", "goods", goods, "taxprice", bd("8"), "pricetype", "A");
        // The link without a protocol: this is the pool the upload is expected to rewrite.
        row(goods, "protocolentry", "prodpool", pool);
        DynamicObject protocol = saved("pmm_protocol");
        DynamicObject protocolPool = saved("pmm_prodpool", "goods", goods, "protocol", protocol, "taxprice", bd("30"));
        // The link carrying a protocol, whose pool must keep tax price 30.
        row(goods, "protocolentry", "prodpool", protocolPool, "protocol", protocol);
        save(goods);
        DynamicObject bill = bill("1", null);
        // The tiers are given out of order (100, 20, 5) so that the sorting check further down
        // means something.
        line(bill, goods, null, "1", "12", "100", "20", "5");
        confirm(save(bill));

        // The service works on stored copies, so the goods and pool held here stay unchanged until
        // reloaded.
        goods = load("pmm_prodmanage", goods);
        assertEquals("C", goods.getString("status"));
        assertEquals(bd("12"), goods.getBigDecimal("taxprice"));
        assertEquals(bd("12"), goods.getBigDecimal("shopprice"));
        // The price is 10 because line derives it as tax price minus 2, so 12 minus 2.
        assertEquals(bd("10"), goods.getBigDecimal("price"));
        assertEquals(EFFECTIVE, goods.getString("mallstatus"));
        pool = load("pmm_prodpool", pool);
        assertEquals(bd("12"), pool.getBigDecimal("taxprice"));
        assertEquals(bd("10"), pool.getBigDecimal("price"));
        assertEquals(bill.getDynamicObjectCollection("entryentity").get(0).getDate("priceinvaliddate"),
            pool.getDate("priceinvaliddate"));
        assertEquals(EFFECTIVE, pool.getString("effectstatus"));
        // The pool starts at price type A and is expected to switch to B because the line carries
        // tiers.
        assertEquals("B", pool.getString("pricetype"));
        // The tiers are expected back in ascending order (5, 20, 100), not in the order the line
        // gave them.
        assertEquals(List.of("5", "20", "100"), column("pmm_prodpool", "priceentry.qtyfrom", "id", pool.get("id")));
        assertEquals(bd("30"), load("pmm_prodpool", protocolPool).getBigDecimal("taxprice"));
        // The log records the pool's previous tax price (8), not the goods' previous one (10).
        assertEquals(List.of("8"), column("pmm_newpricelog", "lastprice", "goods", goods.get("id")));
        assertEquals(List.of(pool.getString("id")), column("pmm_newpricelog", "goodspool", "goods", goods.get("id")));
    }

    /**
     * Three protocol entries share purchase plan 1. The line for goods1 on entry1 has no tiers, so
     * its existing pool should drop its tier and go back to price type A. The line for goods2 on
     * entry2 has no pool yet, so a new audited pool should be built. That pool takes org 500 as
     * create and audit org and copies the protocol's orgs 501 and 502 as visible orgs. The pool on
     * entry3 is not on the bill and must stay untouched.
     */
    @Test
    void agreedUploadWithProtocolRewritesTheMatchingPoolAndBuildsOneForANewEntry() {
        DynamicObject protocol = object("pmm_protocol", "org_id", 500L, "purmode", "1", "isgoodvisible", false);
        row(protocol, "entryentity", "orgname_id", 501L);
        row(protocol, "entryentity", "orgname_id", 502L);
        DynamicObject entry1 = row(protocol, "entryentity1", "purplanid", 1L);
        DynamicObject entry2 = row(protocol, "entryentity1", "purplanid", 1L);
        DynamicObject entry3 = row(protocol, "entryentity1", "purplanid", 1L);
        save(protocol);
        DynamicObject goods1 = saved("pmm_prodmanage", "number", "G-1", "status", "C", "taxprice", bd("31"));
        DynamicObject goods2 = saved("pmm_prodmanage", "number", "G-2", "status", "A", "taxprice", bd("40"));
        // Built unsaved so a tier row can be added before the save below.
        DynamicObject pool = object("pmm_prodpool", "goods", goods1, "protocol", protocol, "protocolentry", entry1,
            "taxprice", bd("30"), "pricetype", "B");
        row(pool, "priceentry", "qtyfrom", bd("1"), "ladprice", bd("29"));
        save(pool);
        DynamicObject otherEntryPool = saved("pmm_prodpool", "goods", goods1, "protocol", protocol,
            "protocolentry", entry3, "taxprice", bd("30"));
        DynamicObject bill = bill("1", protocol);
        // This line has no tiers, which leads to the expected price type A and the empty
        // priceentry.
        line(bill, goods1, entry1, "1", "28");
        line(bill, goods2, entry2, "1", "38", "10", "1");
        confirm(save(bill));

        pool = load("pmm_prodpool", pool);
        assertEquals(bd("28"), pool.getBigDecimal("taxprice"));
        assertEquals("A", pool.getString("pricetype"));
        assertTrue(pool.getDynamicObjectCollection("priceentry").isEmpty());
        assertEquals(EFFECTIVE, pool.getString("mallstatus"));
        assertEquals(bd("30"), load("pmm_prodpool", otherEntryPool).getBigDecimal("taxprice"));
        // Goods2 had no pool before the confirm, so the first pool found for it is the one the
        // service created.
        DynamicObject created = BusinessDataServiceHelper.load("pmm_prodpool", "id",
            new QFilter("goods", "=", goods2.get("id")).toArray())[0];
        assertEquals("C", created.getString("status"));
        assertEquals(500L, created.getLong("createorg_id"));
        assertEquals(500L, created.getLong("auditorg_id"));
        assertEquals("1", created.getString("salestatus"));
        assertEquals(List.of("1", "10"), column("pmm_prodpool", "priceentry.qtyfrom", "id", created.get("id")));
        assertEquals(List.of("501", "502"), column("pmm_prodpool", "entryentity.orgname", "id", created.get("id")));
        assertEquals("C", load("pmm_prodmanage", goods2).getString("status"));
        assertEquals(List.of("30"), column("pmm_newpricelog", "lastprice", "goods", goods1.get("id")));
        // With no earlier pool, the log takes goods2's own previous tax price (40).
        assertEquals(List.of("40"), column("pmm_newpricelog", "lastprice", "goods", goods2.get("id")));
    }

    /**
     * For a protocol marked differentarea, a new pool is expected to get its visible orgs from the
     * purorg of every entry sharing its entry's purchase plan. Here that is 701 and 702 from plan
     * 7. It should not get the protocol's org 601 or plan 8's org 703.
     */
    @Test
    void newPoolOfADifferentAreaProtocolSeesTheOrgsOfEveryEntryOfItsPurchasePlan() {
        DynamicObject protocol = object("pmm_protocol", "org_id", 600L, "isgoodvisible", false, "differentarea", true);
        row(protocol, "entryentity", "orgname_id", 601L);
        DynamicObject entry = row(protocol, "entryentity1", "purplanid", 7L, "purorg_id", 701L);
        row(protocol, "entryentity1", "purplanid", 7L, "purorg_id", 702L);
        row(protocol, "entryentity1", "purplanid", 8L, "purorg_id", 703L);
        save(protocol);
        DynamicObject goods = saved("pmm_prodmanage", "number", "G-D", "status", "C");
        DynamicObject bill = bill("1", protocol);
        line(bill, goods, entry, "1", "5");
        confirm(save(bill));

        List<String> orgs = column("pmm_prodpool", "entryentity.orgname", "goods", goods.get("id"));
        // Sorted in natural order so the check does not depend on the order the service adds org
        // rows.
        orgs.sort(null);
        assertEquals(List.of("701", "702"), orgs);
    }

    /**
     * Result 2 rejects. The bill without protocol should send back goods1 and every pool of
     * goods1, with or without a protocol. The bill on a protocol should send back only goods2's
     * pool on that same protocol, leaving its pool on the other protocol and goods2 itself
     * effective.
     */
    @Test
    void rejectedUploadSendsPoolsBackForModification() {
        DynamicObject protocol = saved("pmm_protocol", "org_id", 1L);
        DynamicObject otherProtocol = saved("pmm_protocol", "org_id", 1L);
        DynamicObject goods1 = saved("pmm_prodmanage", "mallstatus", EFFECTIVE);
        DynamicObject pool1 = saved("pmm_prodpool", "goods", goods1, "mallstatus", EFFECTIVE);
        DynamicObject pool2 = saved("pmm_prodpool", "goods", goods1, "protocol", protocol, "mallstatus", EFFECTIVE);
        DynamicObject goods2 = saved("pmm_prodmanage", "mallstatus", EFFECTIVE);
        DynamicObject pool3 = saved("pmm_prodpool", "goods", goods2, "protocol", protocol, "mallstatus", EFFECTIVE);
        DynamicObject pool4 = saved("pmm_prodpool", "goods", goods2, "protocol", otherProtocol,
            "mallstatus", EFFECTIVE);
        DynamicObject withoutProtocol = bill("1", null);
        line(withoutProtocol, goods1, null, "2", "1");
        DynamicObject withProtocol = bill("1", protocol);
        line(withProtocol, goods2, null, "2", "1");
        // Both bills go through a single confirm call.
        confirm(save(withoutProtocol), save(withProtocol));

        assertEquals(BACKMODIFY, load("pmm_prodpool", pool1).getString("mallstatus"));
        assertEquals(BACKMODIFY, load("pmm_prodpool", pool2).getString("mallstatus"));
        assertEquals(BACKMODIFY, load("pmm_prodmanage", goods1).getString("mallstatus"));
        assertEquals(BACKMODIFY, load("pmm_prodpool", pool3).getString("mallstatus"));
        assertEquals(EFFECTIVE, load("pmm_prodpool", pool4).getString("mallstatus"));
        assertEquals(EFFECTIVE, load("pmm_prodmanage", goods2).getString("mallstatus"));
    }

    /**
     * Bills of business type 2 are expected to run download operations through
     * OperationServiceHelper instead of changing statuses. The test captures the logged operation
     * messages. The pool on entry2 is not on any bill line, so it must not be downloaded.
     */
    @Test
    void otherBusinessTypesDownloadTheMatchingPoolsAndTheGoodsWithoutProtocol() {
        DynamicObject protocol = object("pmm_protocol");
        DynamicObject entry1 = row(protocol, "entryentity1");
        DynamicObject entry2 = row(protocol, "entryentity1");
        save(protocol);
        DynamicObject goods1 = saved("pmm_prodmanage");
        DynamicObject pool = saved("pmm_prodpool", "goods", goods1, "protocol", protocol, "protocolentry", entry1);
        saved("pmm_prodpool", "goods", goods1, "protocol", protocol, "protocolentry", entry2);
        DynamicObject goods2 = saved("pmm_prodmanage");
        DynamicObject poolWithoutProtocol = saved("pmm_prodpool", "goods", goods2);
        DynamicObject withProtocol = bill("2", protocol);
        line(withProtocol, goods1, entry1, "1", "1");
        DynamicObject withoutProtocol = bill("2", null);
        line(withoutProtocol, goods2, null, "1", "1");
        List<String> operations = new ArrayList<>();
        // Collects the message of each record logged under OperationServiceHelper's logger, which
        // this test reads as the list of operations run.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                operations.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(OperationServiceHelper.class.getName());
        logger.addHandler(handler);
        // The handler is removed in finally so that later tests do not keep adding to this list,
        // even when the confirm throws.
        try {
            confirm(save(withProtocol), save(withoutProtocol));
        } finally {
            logger.removeHandler(handler);
        }

        // One pool download covering both bills' pools, in bill order, comes first, followed by a
        // goods download of only the goods without protocol.
        assertEquals(List.of(
            "pmm_prodpool download [" + pool.get("id") + ", " + poolWithoutProtocol.get("id") + "]",
            "pmm_prodmanage download [" + goods2.get("id") + "]"), operations);
    }

    /**
     * A goods id that was never stored is expected to make the download fail with a KDBizException
     * whose message carries that id.
     */
    @Test
    void downloadOfAGoodsArchiveNotStoredFailsWithItsError() {
        DynamicObject bill = bill("2", null);
        // The row is built directly because line needs a goods object; goods_id stores a bare
        // reference by number.
        row(bill, "entryentity", "goods_id", 987_654_321L, "entryresult", "1");
        save(bill);

        KDBizException error = assertThrows(KDBizException.class, () -> confirm(bill));
        assertTrue(error.getMessage().contains("987654321"), error.getMessage());
    }

    /**
     * Gathers the ids in argument order and confirms them all in one service call.
     */
    private void confirm(DynamicObject... bills) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject bill : bills) {
            ids.add(bill.getLong("id"));
        }
        service.prodAuditCfm(ids);
    }

    /**
     * A null protocol gives a bill without protocol. The tests pass business type 1 for uploads
     * and 2 for downloads.
     */
    private static DynamicObject bill(String biztype, DynamicObject protocol) {
        return object("pmm_prodaudit", "billno", "PA-T", "origin", "0", "biztype", biztype, "protocolid", protocol,
            "org_id", 300L, "cfmdate", new Date());
    }

    /** An entry row of the bill, effective from yesterday for a year, with a tier per qtyfrom. */
    private static void line(DynamicObject bill, DynamicObject goods, DynamicObject protocolEntry, String result,
        String taxprice, String... qtyfroms) {
        DynamicObject line = row(bill, "entryentity", "goods", goods, "protocolentry", protocolEntry,
            "entryresult", result, "taxprice", bd(taxprice), "price", bd(taxprice).subtract(bd("2")),
            "priceeffectdate", days(-1), "priceinvaliddate", days(365));
        for (String qtyfrom : qtyfroms) {
            // Each tier spans 10 quantities at ladder price 9; for example, qtyfrom 5 gives 5 to
            // 14.
            row(line, "subentryentity", "qtyfrom", bd(qtyfrom), "qtyto", bd(qtyfrom).add(bd("9")), "ladprice", bd("9"));
        }
    }
}
