/*
 * Runs one goods audit confirmation from start to finish as a standalone program. It sets the
 * current user, then saves a goods archive, a protocol with one entryentity row and one
 * entryentity1 row, and a goods audit bill whose single upload row refers to both the goods and
 * that protocol entry. Every save comes before prodAuditCfm, because the bill is passed by its id
 * and its row points at the stored goods and protocol entry. It then queries the pool rows and the
 * new price log rows for the goods and prints each requested field.
 */
package kd.scm.pmm.example;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.business.service.impl.ProdPoolCommandServiceImpl;

/**
 * Plays the host's part once: stores a goods archive, a protocol and a goods audit bill with one
 * agreed upload row, confirms the bill, and prints the pools and price history read back.
 */
public class ProdAuditExample {

    public static void main(String[] args) {
        // Sets the user on the request context before any save or command runs in it.
        RequestContext.get().setCurrUserId(1001L);
        Date today = new Date();

        DynamicObject goods = BusinessDataServiceHelper.newDynamicObject("pmm_prodmanage");
        goods.set("number", "GOODS-001");
        goods.set("name", "A4 paper");
        goods.set("status", "A");
        goods.set("taxprice", new BigDecimal("25.00"));
        SaveServiceHelper.save(new DynamicObject[] {goods});

        DynamicObject protocol = BusinessDataServiceHelper.newDynamicObject("pmm_protocol");
        protocol.set("org_id", 100L);
        protocol.set("protocolstatus", "C");
        protocol.set("purmode", "1");
        protocol.set("isgoodvisible", Boolean.FALSE);
        protocol.set("differentarea", Boolean.FALSE);
        protocol.getDynamicObjectCollection("entryentity").addNew().set("orgname_id", 101L);
        // The entryentity1 row is kept in a variable because the bill's upload row refers to it as
        // its protocol entry.
        DynamicObject protocolEntry = protocol.getDynamicObjectCollection("entryentity1").addNew();
        protocolEntry.set("purplanid", 7L);
        SaveServiceHelper.save(new DynamicObject[] {protocol});

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pmm_prodaudit");
        bill.set("billno", "PA-0001");
        bill.set("origin", "0");
        bill.set("biztype", "1");
        bill.set("protocolid", protocol);
        bill.set("org_id", 100L);
        bill.set("cfmdate", today);
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("goods", goods);
        row.set("protocolentry", protocolEntry);
        row.set("entryresult", "1");
        row.set("taxprice", new BigDecimal("22.60"));
        row.set("price", new BigDecimal("20.00"));
        row.set("priceeffectdate", today);
        row.set("minorderqty", BigDecimal.ONE);
        row.set("leadtime", 3);
        // Adds two ladder tiers, the higher band first: 10 to 99 at 21.00, then 1 to 9 at 22.60,
        // which equals the row's taxprice.
        addTier(row, "10", "99", "21.00");
        addTier(row, "1", "9", "22.60");
        SaveServiceHelper.save(new DynamicObject[] {bill});

        // The bill is passed by id, so it has to be saved first.
        new ProdPoolCommandServiceImpl().prodAuditCfm(List.of(bill.getLong("id")));

        // Both printouts filter on the goods field with the stored goods id.
        QFilter byGoods = new QFilter("goods", "=", goods.getLong("id"));
        show("pmm_prodpool", "id,taxprice,status,mallstatus,pricetype,priceentry.qtyfrom,priceentry.qtyto,"
            + "priceentry.ladprice", byGoods);
        show("pmm_newpricelog", "goodspool,number,lastprice,taxprice,pricetype,srcbillno", byGoods);
    }

    /**
     * Appends one row to the upload row's subentryentity, parsing the three strings as BigDecimal,
     * e.g. "1", "9", "22.60".
     */
    private static void addTier(DynamicObject row, String qtyfrom, String qtyto, String ladprice) {
        DynamicObject tier = row.getDynamicObjectCollection("subentryentity").addNew();
        tier.set("qtyfrom", new BigDecimal(qtyfrom));
        tier.set("qtyto", new BigDecimal(qtyto));
        tier.set("ladprice", new BigDecimal(ladprice));
    }

    /**
     * Prints the entity name, then one line per query row with each requested field as name=value.
     */
    private static void show(String entityName, String fields, QFilter filter) {
        System.out.println(entityName + ":");
        for (DynamicObject row : QueryServiceHelper.query(entityName, fields, filter.toArray())) {
            StringBuilder line = new StringBuilder(" ");
            // The same comma-separated string is both the select list and the keys read back, so
            // dotted entry fields such as priceentry.qtyfrom are read by those exact names.
            for (String field : fields.split(",")) {
                line.append(' ').append(field).append('=').append(row.get(field));
            }
            System.out.println(line);
        }
    }
}
