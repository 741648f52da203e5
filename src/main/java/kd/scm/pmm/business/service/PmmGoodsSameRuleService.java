/*
 * Builds the same-product filter for one goods item. It reads one fixed rule record and its
 * entries, then finds which index mapping fields the entries' properties use for the given source.
 * Next it reads the goods' values for those fields and turns them into an ES filter, where the
 * properties within one entry are ANDed as equality conditions and the entries are ORed together.
 * The source decides which entity is read, both for the mapping properties and for the goods
 * values: pmm_prodpool for the self platform, pbd_mallgoods_status otherwise. The result is null
 * when the rule query returns no rows.
 */
package kd.scm.pmm.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.malcore.domain.GoodsSameRule;

public class PmmGoodsSameRuleService {

    /**
     * 同品规则ID
     */
    private final static long SAMERULEID = 1893437194405041152L;

    /**
     * 根据商品ID获取同品规则，返回组装好的ES过滤字段类集合
     *
     * @param goodsId
     * @param source
     */
    public GoodsSameRule getSameGoodsRuleEsFilterByGoodsId(long goodsId, String source) {
        // Holds at most one element, the combined OR-of-ANDs filter.
        List<EsFilterField> esFilterFields = new ArrayList<>(16);
        DynamicObjectCollection sameGoodsrules = getSameGoodsCols();
        // The rule query returns one row per entry and property pair, so numbers are grouped by
        // entry id; rows (1, brand), (1, model), (2, spec) give {1: [brand, model], 2: [spec]}.
        Map<Long, List<String>> entryMap = new HashMap<>(16);
        // Distinct property numbers across all entries, used to look up their mapping fields in
        // one query.
        Set<String> esNumbers = new HashSet<>(16);
        GoodsSameRule goodsSameRule = null;
        if (null != sameGoodsrules && sameGoodsrules.size() > 0) {
            goodsSameRule = new GoodsSameRule();
            // Header fields repeat on every joined row, so they are read from the first row.
            goodsSameRule.setSimilar(sameGoodsrules.get(0).getBoolean("issimilar"));
            // 增加是否同品构件
            goodsSameRule.setSamekind(sameGoodsrules.get(0).getBoolean("issamekind"));
            // When the samekind flag is off, only the two flags are returned, with no filters and
            // no sort.
            if (!sameGoodsrules.get(0).getBoolean("issamekind")) {
                return goodsSameRule;
            }
            StringBuilder stringBuilder = new StringBuilder();
            for (DynamicObject row : sameGoodsrules) {
                long entryId = row.getLong("entryentity.id");
                String number = row.getString("number");
                List<String> prosList = new ArrayList<>(16);
                if (null != entryMap.get(entryId)) {
                    prosList = entryMap.get(entryId);
                }
                prosList.add(number);
                entryMap.put(entryId, prosList);
                esNumbers.add(number);
            }
            // 如果是电商发布的商品，去掉其中的商品信息，商品编码，供应商信息
            if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
                esNumbers.remove("materielname");
                esNumbers.remove("materielnumber");
                esNumbers.remove("suppliername");
            }
            DynamicObjectCollection esmappingPropertys = getEsMappingPropertys(esNumbers, source);
            // Deduplicated so each field is selected once even if several property numbers map to
            // it.
            Set<String> mappingfields = new HashSet<>(16);
            for (DynamicObject pro : esmappingPropertys) {
                String mappingfield = pro.getString("mappingfield");
                mappingfields.add(mappingfield);
            }
            for (String field : mappingfields) {
                stringBuilder.append(field).append(',');
            }
            // The builder is empty when no mapping property matched; the rule then keeps its flags
            // but gets no filters or sort.
            if (stringBuilder.length() > 0) {
                DynamicObject goodsInfo = getGoodsCols(stringBuilder, goodsId, source);
                Map<String, Object> valueMap = new HashMap<>(16);
                // Values are keyed by rule property number so the entry lists can look them up
                // directly.
                for (DynamicObject pro : esmappingPropertys) {
                    String key = pro.getString("mappingfield");
                    String number = pro.getString("number");
                    valueMap.put(number, goodsInfo.get(key));
                }
                // 解析同品规则，转化为对象
                EsFilterField allEsFilterField = null;
                // Entries [brand=X, model=Y] and [spec=Z] give (brand=X AND model=Y) OR (spec=Z).
                // The entry order follows HashMap iteration.
                for (Map.Entry<Long, List<String>> map : entryMap.entrySet()) {
                    List<String> pros = map.getValue();
                    EsFilterField esFilterField = null;
                    for (String key : pros) {
                        // A property whose goods value is null, or prints as an empty string, adds
                        // no condition; an entry where every value is empty contributes nothing.
                        if (null == valueMap.get(key) || StringUtils.isEmpty(String.valueOf(valueMap.get(key)))) {
                            continue;
                        }
                        if (null == esFilterField) {
                            esFilterField = new EsFilterField(key, "=", new Object[] {valueMap.get(key)});
                        } else {
                            esFilterField.and(new EsFilterField(key, "=", new Object[] {valueMap.get(key)}));
                        }
                    }
                    if (null != esFilterField) {
                        if (allEsFilterField == null) {
                            allEsFilterField = esFilterField;
                        } else {
                            allEsFilterField.or(esFilterField);
                        }
                    }
                }
                // If no entry produced a condition, the filter list and the sort stay unset.
                if (null != allEsFilterField) {
                    esFilterFields.add(allEsFilterField);
                    goodsSameRule.setEsFilterFields(esFilterFields);
                    goodsSameRule.setSort(sameGoodsrules.get(0).getString("goodssort"));
                }
            }
        }
        return goodsSameRule;
    }

    /**
     * 按来源查询商品的映射字段值
     *
     * @param stringBuilder
     * @param goodsId
     * @param source
     * @return
     */
    private DynamicObject getGoodsCols(StringBuilder stringBuilder, long goodsId, String source) {
        // Removes the trailing comma added after the last field; the caller only calls this when
        // the builder is non-empty.
        String goodsSelectors = stringBuilder.substring(0, stringBuilder.length() - 1);
        QFilter goodsQFilters;
        String formId;
        // The self source reads the product pool by goods.id; any other source reads mall goods
        // status by mallgoods.id, returning a single row.
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            goodsQFilters = new QFilter("goods.id", "=", goodsId);
            formId = "pmm_prodpool";
        } else {
            goodsQFilters = new QFilter("mallgoods.id", "=", goodsId);
            formId = "pbd_mallgoods_status";
        }
        return QueryServiceHelper.queryOne(formId, goodsSelectors, goodsQFilters.toArray());
    }

    /**
     * 按来源查询ES映射属性
     *
     * @param esNumbers
     * @param source
     * @return
     */
    private DynamicObjectCollection getEsMappingPropertys(Set<String> esNumbers, String source) {
        // Limited to properties registered for the same index entity that getGoodsCols reads, so
        // the mapping fields exist there.
        QFilter esqFilter = new QFilter("number", "in", esNumbers);
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            esqFilter.and(new QFilter("indexentity.number", "=", "pmm_prodpool"));
        } else {
            esqFilter.and(new QFilter("indexentity.number", "=", "pbd_mallgoods_status"));
        }
        String esSelectors = "mappingfield,number";
        return QueryServiceHelper.query("pbd_esmapping_property", esSelectors, esqFilter.toArray());
    }

    /**
     * 查询同品规则及其分录
     *
     * @return
     */
    private DynamicObjectCollection getSameGoodsCols() {
        QFilter qFilter = new QFilter("id", "=", SAMERULEID);
        // The aliases "mappingfield" and "number" let the main method read each property's number
        // with row.getString("number").
        String selectors =
            "issimilar,issamekind,entryentity.id,goodssort,entryentity.samerule.fbasedataid.mappingfield mappingfield,entryentity.samerule.fbasedataid.id,entryentity.samerule.fbasedataid.number number,entryentity.samerule.fbasedataid.number";
        return QueryServiceHelper.query("pmm_samegoodsrule", selectors, qFilter.toArray());
    }
}
