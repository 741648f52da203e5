package kd.scm.pmm.business.service;

import java.util.List;

import kd.scm.malcore.domain.GoodsPriceHistoryRecord;

/**
 * Goods price history.
 */
public interface PmmGoodsPriceService {

    /**
     * 补全并保存商品价格历史
     */
    void addGoodsPriceHistoryRecords(List<GoodsPriceHistoryRecord> goodsPriceHistoryRecords);
}
