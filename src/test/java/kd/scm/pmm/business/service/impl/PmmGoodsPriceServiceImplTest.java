/*
 * Checks that the price history service fills in a record from its goods and pool before saving
 * it, and saves no row for a goods that has no pool.
 */
package kd.scm.pmm.business.service.impl;

import static kd.scm.pmm.HostData.bd;
import static kd.scm.pmm.HostData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.domain.GoodsPriceHistoryRecord;

class PmmGoodsPriceServiceImplTest {

    @Test
    void recordsAreCompletedFromTheirPoolAndOnlyThoseWithAPoolAreSaved() {
        // The goods' curr_id, 9, is expected as the log row's curr.
        DynamicObject goods = saved("pmm_prodmanage", "number", "G-P", "name", "pen", "curr_id", 9L);
        // The pool's protocol 61 and entry 62 match the record, and its prices 15 and 13 with
        // price type B are expected on the log row.
        DynamicObject pool = saved("pmm_prodpool", "goods", goods, "protocol_id", 61L, "protocolentry_id", 62L,
            "taxprice", bd("15"), "price", bd("13"), "pricetype", "B");
        DynamicObject withoutPool = saved("pmm_prodmanage", "number", "G-N");
        // Sets only the goods, protocol and entry ids and the last price; the service fills in the
        // rest.
        GoodsPriceHistoryRecord record = record(goods, 61L, 62L);
        record.setLastPrice(bd("14"));

        new PmmGoodsPriceServiceImpl().addGoodsPriceHistoryRecords(
            new ArrayList<>(List.of(record, record(withoutPool, 0L, 0L))));

        DynamicObjectCollection rows = QueryServiceHelper.query("pmm_newpricelog",
            "goodspool,goods,number,name,curr,lastprice,taxprice,price,pricetype",
            new QFilter("goods", "in", List.of(goods.get("id"), withoutPool.get("id"))).toArray());
        // Both goods ids are queried, yet only one row comes back, which shows the goods without a
        // pool got no log row.
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(pool.getLong("id"), row.getLong("goodspool"));
        assertEquals("G-P", row.getString("number"));
        assertEquals("pen", row.getString("name"));
        assertEquals(9L, row.getLong("curr"));
        // lastprice, 14, comes from the record and differs from the pool's taxprice, 15.
        assertEquals(bd("14"), row.getBigDecimal("lastprice"));
        assertEquals(bd("15"), row.getBigDecimal("taxprice"));
        assertEquals(bd("13"), row.getBigDecimal("price"));
        assertEquals("B", row.getString("pricetype"));
    }

    private static GoodsPriceHistoryRecord record(DynamicObject goods, long protocolId, long protocolEntryId) {
        GoodsPriceHistoryRecord record = new GoodsPriceHistoryRecord();
        record.setGoodsId(goods.getLong("id"));
        record.setProtocolId(protocolId);
        record.setProtocolEntryId(protocolEntryId);
        return record;
    }
}
