/*
 * Writes price change log entries for goods. Incoming history records are collapsed to one per
 * goods id, then filled in from product pool rows for those goods. Each record with a number is
 * turned into a pmm_newpricelog object, and all of them are saved in one "save" operation. The
 * caller's list is changed in place to hold the collapsed, enriched records. Save failures are
 * logged and not thrown.
 */
package kd.scm.pmm.business.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.malcore.domain.GoodsPriceHistoryRecord;
import kd.scm.pmm.business.service.PmmGoodsPriceService;

public class PmmGoodsPriceServiceImpl implements PmmGoodsPriceService {
    private static final Log log = LogFactory.getLog(PmmGoodsPriceServiceImpl.class.getName());

    @Override
    public void addGoodsPriceHistoryRecords(List<GoodsPriceHistoryRecord> goodsPriceHistoryRecords) {
        // When the input holds several records for the same goods id, the later one replaces the
        // earlier, so at most one log is written per goods.
        Map<Long, GoodsPriceHistoryRecord> goodsMap = new HashMap<>(16);
        for (GoodsPriceHistoryRecord info : goodsPriceHistoryRecords) {
            goodsMap.put(info.getGoodsId(), info);
        }
        QFilter qFilter = new QFilter("goods.id", "in", goodsMap.keySet());
        String selectors = "protocol,protocolentry,goods.id,id,goods.taxprice,pricetype,goods.curr,taxprice,goods.name,"
            + "goods.number,taxrateid,taxrate,price";
        DynamicObjectCollection pmmProdpools =
            QueryServiceHelper.query("pmm_prodpool", selectors, qFilter.toArray());
        // A goods can have several pool rows, for example under different protocols. Currency,
        // number, name and latest price are overwritten by every row, so the last row read wins
        // for those. Pool id, price type, prices and tax come only from the row whose protocol and
        // protocol entry both equal the record's.
        for (DynamicObject row : pmmProdpools) {
            long goodsId = row.getLong("goods.id");
            long protocolentry = row.getLong("protocolentry");
            long protocol = row.getLong("protocol");
            String pricetype = row.getString("pricetype");
            if (null != goodsMap.get(goodsId)) {
                GoodsPriceHistoryRecord goodsPriceHistoryRecord = goodsMap.get(goodsId);
                goodsPriceHistoryRecord.setCurr(row.getLong("goods.curr"));
                goodsPriceHistoryRecord.setNumber(row.getString("goods.number"));
                goodsPriceHistoryRecord.setName(row.getString("goods.name"));
                goodsPriceHistoryRecord.setLatestPrice(row.getBigDecimal("taxprice"));

                // 协议及协议分录相同的取
                if (protocol == goodsPriceHistoryRecord.getProtocolId()
                    && protocolentry == goodsPriceHistoryRecord.getProtocolEntryId()) {
                    goodsPriceHistoryRecord.setGoodsPoolId(row.getLong("id"));
                    goodsPriceHistoryRecord.setLatestPrice(row.getBigDecimal("taxprice"));
                    // Pricetype "B" sets the lad-price flag; addGoodPriceDyn maps the flag back to
                    // "B", and otherwise to "A".
                    if ("B".equals(pricetype)) {
                        goodsPriceHistoryRecord.setLadPrice(true);
                    } else {
                        goodsPriceHistoryRecord.setLadPrice(false);
                    }

                    goodsPriceHistoryRecord.setTaxprice(row.getBigDecimal("taxprice"));
                    goodsPriceHistoryRecord.setPrice(row.getBigDecimal("price"));
                    goodsPriceHistoryRecord.setTaxrateid(row.getLong("taxrateid"));
                    goodsPriceHistoryRecord.setTaxrate(row.getBigDecimal("taxrate"));
                    goodsPriceHistoryRecord.setLatestPrice(row.getBigDecimal("taxprice"));
                }
            }
        }
        // The caller's list is refilled from the map, so it ends up deduplicated and in HashMap
        // order rather than in its original order.
        goodsPriceHistoryRecords.clear();
        for (Map.Entry<Long, GoodsPriceHistoryRecord> map : goodsMap.entrySet()) {
            goodsPriceHistoryRecords.add(map.getValue());
        }
        List<DynamicObject> goodsInfos = new ArrayList<>(16);
        goodsInfos.addAll(addGoodPriceDyn(goodsPriceHistoryRecords));
        if (goodsInfos.size() > 0) {
            OperateOption option = OperateOption.create();
            // Both option values are passed to the save operation as strings.
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationResult saveResult =
                OperationServiceHelper.executeOperate("save", "pmm_newpricelog",
                    goodsInfos.toArray(new DynamicObject[0]), option);
            // Success is judged by comparing the saved primary key count with the number of
            // objects sent. On a shortfall, the error details are only written to the info log.
            if (saveResult.getSuccessPkIds().size() != goodsInfos.size()) {
                log.info("saveerror" + ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
            }
        }
    }

    /**
     * 添加商品价格变化动态
     *
     * @param goodsPriceHistoryRecords
     * @return
     */
    private List<DynamicObject> addGoodPriceDyn(List<GoodsPriceHistoryRecord> goodsPriceHistoryRecords) {
        List<DynamicObject> addDyns = new ArrayList<>(16);
        for (GoodsPriceHistoryRecord goodsInfo : goodsPriceHistoryRecords) {
            // The number comes from pool rows unless the caller set it, so a record with no
            // number, such as one whose goods matched no pool row, is left out of the save.
            if (StringUtils.isEmpty(goodsInfo.getNumber())) {
                continue;
            }
            DynamicObject info = BusinessDataServiceHelper.newDynamicObject("pmm_newpricelog");
            // The goods pool id is set only when a pool row matched the record's protocol and
            // protocol entry.
            info.set("goodspool", goodsInfo.getGoodsPoolId());
            info.set("goods", goodsInfo.getGoodsId());
            if (goodsInfo.isLadPrice()) {
                info.set("pricetype", "B");
            } else {
                info.set("pricetype", "A");
            }
            info.set("curr", goodsInfo.getCurr());
            // Lastprice defaults to zero when absent; the other price fields are passed through as
            // they are, nulls included.
            info.set("lastprice", goodsInfo.getLastPrice() == null ? BigDecimal.ZERO : goodsInfo.getLastPrice());
            info.set("srcentitybilltype", goodsInfo.getSrcBillType());
            info.set("srcbillid", goodsInfo.getSrcBillId());
            info.set("srcbillno", goodsInfo.getSrcBillNo());
            info.set("adjustdate", goodsInfo.getAdjustdate());
            info.set("remark", goodsInfo.getNote());
            info.set("auditorg", goodsInfo.getAuditorg());

            info.set("taxprice", goodsInfo.getTaxprice());
            // Shopprice is filled with the same tax-inclusive price as taxprice.
            info.set("shopprice", goodsInfo.getTaxprice());
            info.set("taxrateid", goodsInfo.getTaxrateid());
            info.set("taxrate", goodsInfo.getTaxrate());
            info.set("price", goodsInfo.getPrice());

            info.set("name", goodsInfo.getName());
            info.set("number", goodsInfo.getNumber());
            info.set("origin", goodsInfo.getOrigin());
            info.set("creator", goodsInfo.getCreatorId());
            info.set("createtime", goodsInfo.getCreateDate());
            info.set("auditor", goodsInfo.getAuditorId());
            info.set("auditdate", goodsInfo.getAuditDate());
            addDyns.add(info);
        }
        return addDyns;
    }

}
